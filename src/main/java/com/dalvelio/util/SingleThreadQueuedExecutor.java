/*
 * Wraps a single-thread executor so that every task handed to execute or submit is counted and
 * timed as it passes through. The submitting thread bumps a shared counter and records an arrival
 * time when a task is wrapped. The worker thread later records start time, the running task and
 * duration, and decrements the counter when the task ends. The volatile fields and the atomic
 * counter carry these figures from the worker thread to whoever calls the getters. Failures thrown
 * by tasks go to an optional error handler, or to a logged warning when none is set.
 */
package com.dalvelio.util;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SingleThreadQueuedExecutor implements ExecutorService {

    /**
     * Every lifecycle call (shutdown, isShutdown, awaitTermination and so on) is forwarded
     * unchanged to this delegate.
     */
    protected ExecutorService executor;

    public SingleThreadQueuedExecutor() {
        executor = Executors.newSingleThreadExecutor();
    }

    public SingleThreadQueuedExecutor(ThreadFactory threadFactory) {
        executor = Executors.newSingleThreadExecutor(threadFactory);
    }

    /**
     * @return 0 if shutdown and terminated, 1 if shutdown and not terminated.
     * Otherwise, if "normal" the size of the queue is returned. (Note this
     * is an EVENT count, not a time based length.)
     */
    public int getQueueLength() {
        // Once shut down, the count is not reported; 0 or 1 only signals whether the worker has
        // finished draining.
        if (executor.isShutdown()) {
            if (executor.isTerminated()) {
                return 0;
            } else {
                return 1;
            }
        } else {
            // Counts tasks that were wrapped but have not finished, including the one running:
            // with three submitted and the first still running, this returns 3.
            return queueLength.get();
        }
    }

    /**
     * Get the most recent calculation for queue length in time.
     * This value is the difference between:
     * <ul>
     *     <li>
     *         The arrival time of the most recently submitted task
     *     </li>
     *     <li>
     *         The arrival time of the most recently started task
     *     </li>
     * </ul>
     */
    public long getQueueLengthInNanoSeconds() {
        // Example: tasks arrive at 100, 150 and 230 ns; while the second runs this gives 230 - 150
        // = 80 ns of waiting work behind it.
        return mostRecentlyArrivedTime - mostRecentlyStartedArrivalTime;
    }

    public long getLatestEventExecutionTimeInNanoSeconds() {
        // Measured from the start of the most recently started task, so after that task ends the
        // value keeps growing until another task starts.
        return System.nanoTime() - mostRecentlyStartedStartTime;
    }

    public long getLastCompletedEventExecutionTimeInNanoSeconds() {
        // Holds a duration, not a timestamp: the finally block stores completion time minus start
        // time of the last finished task.
        return mostRecentlyCompletedCompletionTime;
    }

    @Override
    public void shutdown() {
        executor.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return executor.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return executor.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return executor.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return executor.awaitTermination(timeout, unit);
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(incrementQueueDecrementWhenDone(task));
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        return executor.submit(incrementQueueDecrementWhenDone(task), result);
    }

    @Override
    public Future<?> submit(Runnable task) {
        // Only this overload catches rejection; the error goes to triggerError and null is
        // returned instead of an exception.
        try {
            return executor.submit(incrementQueueDecrementWhenDone(task));
        } catch (RejectedExecutionException ex) {
            triggerError(ex);
            return null;
        }
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void execute(Runnable command) {
        // Uses the same wrapper as submit, so plain execute calls also count toward the queue
        // length and timings.
        executor.execute(incrementQueueDecrementWhenDone(command));
    }

    /**
     * Returns this so the call can be chained right after construction.
     */
    public SingleThreadQueuedExecutor setExecutorErrorHandler(ExecutorErrorHandler executorErrorHandler) {
        this.executorErrorHandler = executorErrorHandler;
        return this;
    }

    /**
     * With no handler set, the throwable is only logged at WARNING and otherwise dropped.
     */
    protected void triggerError(Throwable throwable) {
        if (null != executorErrorHandler) {
            executorErrorHandler.triggerError(throwable);
        } else {
            Logger.getLogger(SingleThreadQueuedExecutor.class.getName()).log(Level.WARNING, "No error handler set for this executor, but an error happened: ", throwable);
        }
    }

    protected Runnable incrementQueueDecrementWhenDone(final Runnable runnable) {
        // Counting and the arrival stamp happen on the submitting thread at wrap time, before the
        // task reaches the delegate.
        queueLength.incrementAndGet();
        final long thisArrivalTime = System.nanoTime();
        mostRecentlyArrivedTime = thisArrivalTime;
        return new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; the fields are set before the task runs so
                // getLatestEvent and the timing getters describe this task while it is running.
                mostRecentlyStartedArrivalTime = thisArrivalTime;
                mostRecentlyStartedStartTime = System.nanoTime();
                latestEvent = runnable;
                try {
                    runnable.run();
                } catch (Throwable ex) {
                    // The throwable is handed to triggerError and not rethrown, so the Future
                    // completes normally; the return still passes through finally.
                    triggerError(ex);
                    return;
                } finally {
                    // Runs on success and failure alike, so every task that starts is subtracted
                    // from the count exactly once.
                    mostRecentlyCompletedCompletionTime = System.nanoTime() - mostRecentlyStartedStartTime;
                    queueLength.decrementAndGet();
                    latestEvent = null;
                }
            }
        };
    }

    protected <T> Callable<T> incrementQueueDecrementWhenDone(final Callable<T> callable) {
        queueLength.incrementAndGet();
        final long thisArrivalTime = System.nanoTime();
        mostRecentlyArrivedTime = thisArrivalTime;
        return new Callable<T>() {
            @Override
            public T call() {
                mostRecentlyStartedArrivalTime = thisArrivalTime;
                mostRecentlyStartedStartTime = System.nanoTime();
                latestEvent = callable;
                try {
                    return callable.call();
                } catch (Throwable ex) {
                    triggerError(ex);
                    // A failing callable yields null from its Future rather than an
                    // ExecutionException.
                    return null;
                } finally {
                    mostRecentlyCompletedCompletionTime = System.nanoTime() - mostRecentlyStartedStartTime;
                    queueLength.decrementAndGet();
                    latestEvent = null;
                }
            }
        };
    }

    public Object getLatestEvent() {
        return latestEvent;
    }

    /**
     * Atomic because increments happen on submitting threads while decrements happen on the worker
     * thread.
     */
    protected AtomicInteger queueLength = new AtomicInteger();
    /**
     * Volatile so values written by one thread are seen by readers on another without locking.
     */
    protected volatile long mostRecentlyArrivedTime;
    protected volatile long mostRecentlyStartedArrivalTime;
    protected volatile long mostRecentlyStartedStartTime, mostRecentlyCompletedCompletionTime;
    protected volatile Object latestEvent;
    protected ExecutorErrorHandler executorErrorHandler;

}
