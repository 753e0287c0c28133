/*
 * Tests the thread helpers. CentralThreadPool runs shared and daemon tasks, DaemonThreadFactory
 * makes named daemon threads, and SingleThreadQueuedExecutor is a one-thread queue with length
 * tracking and an error handler. EDT runs work on the Swing event thread. Failures come out of the
 * wait helpers as RuntimeExceptions, except in the queued executor, which hands them to its
 * handler and completes the future with null.
 */
package com.dalvelio.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ExecutorsTest {

    @Test
    void centralPoolRunsTasksAndDaemonTasksOnNamedDaemons() throws Exception {
        // submit returns a Future that yields the callable's result.
        assertEquals(4, CentralThreadPool.submit(() -> 2 + 2).get());
        AtomicReference<Thread> t = new AtomicReference<>();
        CentralThreadPool.waitUntilDone(CentralThreadPool.submitDaemon(() -> t.set(Thread.currentThread())));
        assertTrue(t.get().isDaemon());
        // Daemon pool threads are named with the prefix "daemon threadpool no. " followed by a
        // number.
        assertTrue(t.get().getName().startsWith("daemon threadpool no. "));
        Future<?> failing = CentralThreadPool.submit(() -> { throw new IllegalStateException(); });
        while (!failing.isDone()) Thread.sleep(5);
        // waitUntilDone rethrows the task's failure as a RuntimeException.
        assertThrows(RuntimeException.class, () -> CentralThreadPool.waitUntilDone(failing));

        CountDownLatch go = new CountDownLatch(1);
        Future<?> slow = CentralThreadPool.submit(() -> { go.await(); return null; });
        // Interrupts the test thread before waiting; waitUntilDone still waits for slow to finish,
        // and the interrupt flag is set again afterwards.
        Thread.currentThread().interrupt();
        // Counting down on a daemon thread releases slow while this thread is inside
        // waitUntilDone.
        CentralThreadPool.executeDaemon(go::countDown);
        CentralThreadPool.waitUntilDone(slow);
        assertTrue(Thread.interrupted(), "the interrupt is restored after waiting");
    }

    @Test
    void daemonThreadFactoryNumbersItsThreads() throws Exception {
        DaemonThreadFactory f = new DaemonThreadFactory("cam", Thread.MAX_PRIORITY);
        // Numbers start at 1 and count up for each factory, placed after the given name and " no.
        // ".
        assertEquals("cam no. 1", f.newThread(() -> { }).getName());
        Thread second = f.newThread(() -> { });
        assertEquals("cam no. 2", second.getName());
        assertEquals(Thread.MAX_PRIORITY, second.getPriority());
        assertTrue(second.isDaemon());
        // A single daemon thread takes the name exactly, with no number added.
        assertEquals("solo", DaemonThreadFactory.newDaemonThread(() -> { }, "solo").getName());
        ExecutorService single = DaemonThreadFactory.newSingleDaemonThreadExecutor("one");
        assertEquals("one no. 1", single.submit(() -> Thread.currentThread().getName()).get());
        single.shutdown();
    }

    @Test
    void queuedExecutorCountsTimesAndReportsErrors() throws Exception {
        AtomicReference<Throwable> error = new AtomicReference<>();
        SingleThreadQueuedExecutor ex = DaemonThreadFactory.newSingleDaemonThreadQueuedExecutor("q")
                .setExecutorErrorHandler(error::set);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch started = new CountDownLatch(1);
        // Keeps the only worker thread busy until release, so the next task has to wait in the
        // queue.
        ex.execute(() -> { started.countDown(); try { release.await(); Thread.sleep(20); } catch (InterruptedException e) { } });
        started.await();
        Future<?> queued = ex.submit(() -> { throw new IllegalArgumentException("boom"); });
        // The count includes the task that is still running, hence 2.
        assertEquals(2, ex.getQueueLength());
        // The length in nanoseconds is positive while tasks wait, and drops back to 0 once the
        // queue is empty.
        assertTrue(ex.getQueueLengthInNanoSeconds() > 0);
        release.countDown();
        // A task's exception goes to the error handler, and its future completes normally with
        // null.
        assertNull(queued.get(), "the failure goes to the handler, not the future");
        assertEquals("boom", error.get().getMessage());
        java.util.concurrent.Callable<Integer> failingCall = () -> { throw new IllegalStateException(); };
        // A failing Callable also yields null, and its exception replaces the earlier one in the
        // handler.
        assertNull(ex.submit(failingCall).get());
        assertTrue(error.get() instanceof IllegalStateException);
        assertEquals(0, ex.getQueueLength());
        assertEquals(0, ex.getQueueLengthInNanoSeconds());
        // There is no latest event once the queue is empty.
        assertNull(ex.getLatestEvent());
        ex.shutdown();
        assertTrue(ex.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(0, ex.getQueueLength());
        // After shutdown, submit returns null instead of throwing, and the rejection goes to the
        // handler.
        assertNull(ex.submit(() -> { }));
        assertTrue(error.get() instanceof java.util.concurrent.RejectedExecutionException);
    }

    @Test
    void edtHelpersRunOnTheEventThread() throws Exception {
        AtomicReference<Boolean> onEdt = new AtomicReference<>();
        // executeAndWait runs the task on the event thread and waits for it to finish.
        EDT.executeAndWait(() -> onEdt.set(EventQueue.isDispatchThread()));
        assertTrue(onEdt.get());
        RuntimeException thrown = assertThrows(RuntimeException.class,
                () -> EDT.executeAndWait(() -> { throw new IllegalStateException("in edt"); }));
        // An exception in the task comes out as a RuntimeException with that exception as its
        // cause.
        assertEquals("in edt", thrown.getCause().getMessage());

        // Blocking on the EDT must keep events flowing, or the latch below is never counted down.
        AtomicReference<String> result = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            CountDownLatch fromEdt = new CountDownLatch(1);
            Future<String> f = CentralThreadPool.submit(() -> { fromEdt.await(); return "done"; });
            EventQueue.invokeLater(fromEdt::countDown);
            try {
                // This runs on the event thread itself and returns the future's result, "done",
                // once the latch is released.
                result.set(EDT.waitUntilDoneKeepEDTAlive(f));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("done", result.get());
    }
}
