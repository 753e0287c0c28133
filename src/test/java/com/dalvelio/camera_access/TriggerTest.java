/*
 * Checks Trigger on a simulated 640×480 camera. Watch points outside the picture are refused, and
 * an unchanged picture fires nothing. A listener fires once when an exposure change alters its
 * point, and is then removed. The test also covers cancelling, re-registering from inside the
 * callback, and cancelAll. The trigger and camera are released in finally.
 */
package com.dalvelio.camera_access;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvelio.camera_access.imgprop.ImgProperty;

import java.awt.Point;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class TriggerTest {

    @Test
    void firesOnceWhenTheWatchedPointMovesPastItsThreshold() throws Exception {
        Camera<CamCanvas> camera = StandIn.open(StandIn.BASLER, 0);
        Trigger trigger = new Trigger(camera);
        try {
            camera.start();
            StandIn.frame(camera);
            AtomicInteger fired = new AtomicInteger(), cancelledFired = new AtomicInteger();
            Trigger.TriggerListener listener = fired::incrementAndGet;
            Trigger.TriggerListener cancelled = cancelledFired::incrementAndGet;
            assertTrue(trigger.initTrigger(listener, new Point(320, 240)));
            assertTrue(trigger.initTrigger(cancelled, new Point(10, 10)));
            // Column 640 is one past the last column of a 640-wide picture.
            assertFalse(trigger.initTrigger(() -> { }, new Point(640, 0)), "outside the picture");
            // Rows above and below the picture must be refused. The preemptive timeout fails the
            // test if any of these calls hangs.
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
                for (int y : new int[] {-2, -30, 481, 520})
                    assertFalse(trigger.initTrigger(() -> { }, new Point(5, y)), "rows outside the picture, y " + y);
            });
            assertTrue(trigger.isActive());
            // 400 ms with nothing changing must not fire the trigger.
            Thread.sleep(400);
            assertEquals(0, fired.get(), "nothing changed in the picture");
            assertTrue(trigger.isWaiting(listener));
            trigger.cancelTrigger(cancelled);
            assertFalse(trigger.isWaiting(cancelled));

            CameraTest.set(camera, ImgProperty.Exposure, 9000);
            // Waits up to two seconds for the first firing, then 200 ms more so a second firing
            // would be seen.
            for (int i = 0; i < 200 && fired.get() == 0; i++) Thread.sleep(10);
            Thread.sleep(200);
            assertEquals(1, fired.get());
            assertEquals(0, cancelledFired.get());
            assertFalse(trigger.isWaiting(listener));
            // The fired listener is removed, and the cancelled one is already gone, so nothing
            // keeps the trigger active.
            assertFalse(trigger.isActive());

            AtomicInteger rearmedFired = new AtomicInteger();
            // A one-element array lets the lambda refer to itself.
            Trigger.TriggerListener[] rearmed = new Trigger.TriggerListener[1];
            rearmed[0] = () -> {
                rearmedFired.incrementAndGet();
                trigger.initTrigger(rearmed[0], new Point(320, 240));
            };
            assertTrue(trigger.initTrigger(rearmed[0], new Point(320, 240)));
            CameraTest.set(camera, ImgProperty.Exposure, 2000);
            for (int i = 0; i < 200 && rearmedFired.get() == 0; i++) Thread.sleep(10);
            Thread.sleep(200);
            assertEquals(1, rearmedFired.get());
            // Exactly one firing, and the listener is registered again from within its own
            // callback.
            assertTrue(trigger.isWaiting(rearmed[0]), "registered again in its own callback");

            assertTrue(trigger.initTrigger(listener, new Point(1, 1)));
            // Removes both the re-armed listener and this one.
            trigger.cancelAll();
            assertFalse(trigger.isActive());
        } finally {
            trigger.dispose();
            camera.cleanup();
        }
    }
}
