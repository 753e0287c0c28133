/*
 * Static front for two cached thread pools: one with default threads, and one whose threads come
 * from a DaemonThreadFactory. Callers submit or execute work on either pool. waitUntilDone blocks
 * on a future, and shutdown stops only the non-daemon pool.
 */
package com.dalvelio.util;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CentralThreadPool {

    private CentralThreadPool() {}

    private static final ExecutorService exec = Executors.newCachedThreadPool();

    private static final ExecutorService daemonExec = Executors.newCachedThreadPool(new DaemonThreadFactory("daemon threadpool"));

    /**
     * Repeats get until the future is done, remembering an interruption instead of giving up. Any
     * other failure, including the task's own exception, is wrapped in RuntimeException. The
     * interrupt flag is restored on exit.
     */
    public static void waitUntilDone(Future f) {
        boolean wasInterrupted = false;
        try {
            do {
                try {
                    f.get();
                } catch (Throwable ex) {
                    if (ex instanceof InterruptedException) {
                        wasInterrupted = true;
                    } else {
                        throw new RuntimeException(ex);
                    }
                }
            } while (!f.isDone());
        } finally {
            if (wasInterrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
    
    public static void execute(Runnable r) {
        exec.execute(r);
    }
    
    public static void executeDaemon(Runnable r) {
        daemonExec.execute(r);
    }
    
    public static Future<?> submit(Runnable task) {
        return exec.submit(task);
    }
    
    public static Future<?> submitDaemon(Runnable task) {
        return daemonExec.submit(task);
    }
    
    public static <T> Future<T> submit(Runnable task, T result) {
        return exec.submit(task, result);
    }

    public static <T> Future<T> submitDaemon(Runnable task, T result) {
        return daemonExec.submit(task, result);
    }
    public static <T> Future<T> submit(Callable<T> task) {
        return exec.submit(task);
    }

    public static <T> Future<T> submitDaemon(Callable<T> task) {
        return daemonExec.submit(task);
    }
    
    /**
     * Calls shutdownNow on the non-daemon pool only and returns the tasks that never started; the
     * daemon pool keeps accepting work.
     */
    public static List<Runnable> shutdown() {
        return exec.shutdownNow();
    }
}
