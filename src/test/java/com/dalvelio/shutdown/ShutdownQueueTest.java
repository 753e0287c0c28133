/*
 * Tests ShutdownQueue, which runs its registered ShutdownHooks in rising order of their float
 * ordinal. Hooks with the same ordinal run in parallel, and all of them finish before the next
 * ordinal starts. Once processing has started, the queue takes no new hooks, answers removals with
 * -2, and does nothing if processing is started again.
 */
package com.dalvelio.shutdown;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ShutdownQueueTest {

    /**
     * Wraps a runnable in a hook with the given ordinal.
     */
    static ShutdownHook hook(float ord, Runnable r) {
        return new ShutdownHook(ord) {
            @Override public void run() { r.run(); }
        };
    }

    static void sleep(int ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    @Test
    void hooksRunByOrdinalAndTheQueueClosesOnceStarted() {
        ShutdownQueue q = new ShutdownQueue();
        List<String> ran = new CopyOnWriteArrayList<>();
        q.addShutdownHook(hook(3, () -> ran.add("3")));
        // 1a sleeps 50 ms, so when both ordinal-1 hooks run together, 1b finishes first.
        q.addShutdownHook(hook(1, () -> { sleep(50); ran.add("1a"); }));
        q.addShutdownHook(hook(1, () -> ran.add("1b")));
        q.addShutdownHook(hook(2, () -> { throw new IllegalStateException("failing hook"); }));
        q.addShutdownHook(hook(2, () -> ran.add("2")));
        ShutdownHook removed = hook(0, () -> ran.add("removed"));
        assertTrue(q.addShutdownHook(removed));
        // removeShutdownHook returns 1 when the hook was present and -1 when it was not.
        assertEquals(1, q.removeShutdownHook(removed));
        assertEquals(-1, q.removeShutdownHook(removed));
        assertFalse(q.hasProcessingStarted());

        ShutdownQueue.ShutdownStarter starter = q.getShutdownStarter();
        // Keeps the starter from calling System.exit, which would end the test JVM.
        starter.useSystemExit = false;
        starter.run();
        assertEquals(List.of("1b", "1a", "2", "3"), ran, "equal ordinals run together, a failing hook stops nothing");
        assertTrue(q.hasProcessingStarted());
        assertFalse(q.addShutdownHook(hook(1, () -> { })));
        // Once processing has begun, removal answers -2, even for a hook that is no longer
        // registered.
        assertEquals(-2, q.removeShutdownHook(removed));
        q.processShutdownQueue(false);
        assertEquals(4, ran.size(), "a second processing does nothing");
    }

    @Test
    void atMostSixteenHooksOfOneOrdinalRunAtOnce() {
        ShutdownQueue q = new ShutdownQueue();
        AtomicInteger running = new AtomicInteger(), peak = new AtomicInteger(), done = new AtomicInteger();
        // Registers 17 hooks with one ordinal, each busy for 100 ms.
        for (int i = 0; i < 17; i++) {
            q.addShutdownHook(hook(5, () -> {
                // peak keeps the highest number of hooks seen running at once.
                peak.accumulateAndGet(running.incrementAndGet(), Math::max);
                sleep(100);
                running.decrementAndGet();
                done.incrementAndGet();
            }));
        }
        q.processShutdownQueue(false);
        assertEquals(17, done.get());
        // At most 16 ran together, so the 17th had to wait for a free slot.
        assertEquals(16, peak.get());
    }
}
