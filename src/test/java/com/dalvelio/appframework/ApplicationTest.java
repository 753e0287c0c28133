/*
 * Checks that Application.shutdown(false) flags the application as shutting down and returns while
 * a registered hook is still blocked, that the hook then completes once released, and that
 * addShutdownHook refuses new hooks once shutdown has begun.
 */
package com.dalvelio.appframework;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvelio.shutdown.ShutdownHook;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ApplicationTest {

    @Test
    void shutdownRunsTheHooksWithoutBlockingTheCaller() throws Exception {
        CountDownLatch release = new CountDownLatch(1), ran = new CountDownLatch(1);
        assertTrue(Application.addShutdownHook(new ShutdownHook(1) {
            @Override public void run() {
                // The hook waits on release, so if shutdown ran the hooks on the calling thread
                // the shutdown call below would never return.
                try { release.await(); } catch (InterruptedException e) { }
                ran.countDown();
            }
        }));
        assertFalse(Application.isShuttingDown());
        Application.shutdown(false);
        assertTrue(Application.isShuttingDown());
        assertEquals(1, ran.getCount(), "the caller returns before the hooks finish");
        release.countDown();
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertFalse(Application.addShutdownHook(new ShutdownHook(1) {
            @Override public void run() { }
        }));
    }
}
