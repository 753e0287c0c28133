/*
 * Creates daemon threads with a set priority and numbered names, and builds executors that draw
 * their threads from such a factory. Static helpers use either a shared factory with an empty name
 * or a fresh factory for each executor.
 */
package com.dalvelio.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A factory creating daemon threads. Each thread is named after the name
 * given to the factory followed by a running number, beginning with 1.
 */
public class DaemonThreadFactory implements ThreadFactory {

    private final String name;
    private int n;
    /**
     * Applied to every thread created; it stays Thread.NORM_PRIORITY unless the two-argument
     * constructor sets it.
     */
    private int priority;

    public DaemonThreadFactory(String name) {
        this.name = name;
        n = 0;
        priority = Thread.NORM_PRIORITY;
    }

    public DaemonThreadFactory(String name, int priority) {
        this(name);
        this.priority = priority;
    }

    /**
     * Synchronized so that concurrent callers never read the same number from the counter.
     */
    @Override
    public synchronized Thread newThread(Runnable r) {
        Thread t = new Thread(r);
        t.setName(name + " no. " + ++n);
        t.setDaemon(true);
        t.setPriority(priority);
        return t;
    }
    
    /** Shared instance used by {@link #newDaemonThread(Runnable, String)}.
     */
    private static final DaemonThreadFactory staticFactory = new DaemonThreadFactory("");
    
    /**
     * Uses the shared factory for daemon status and normal priority, then replaces the generated
     * name, so the shared counter still advances with every call.
     */
    public static Thread newDaemonThread(Runnable runnable, String name) {
        Thread thread = staticFactory.newThread(runnable);
        thread.setName(name);
        return thread;
    }
    
    public static ExecutorService newSingleDaemonThreadExecutor(String name) {
        return Executors.newSingleThreadExecutor(new DaemonThreadFactory(name));
    }
    
    public static SingleThreadQueuedExecutor newSingleDaemonThreadQueuedExecutor(String name) {
        return new SingleThreadQueuedExecutor(new DaemonThreadFactory(name));
    }
    
     public static SingleThreadQueuedExecutor newSingleDaemonThreadQueuedExecutor(String name, int priority) {
        return new SingleThreadQueuedExecutor(new DaemonThreadFactory(name, priority));
    }
    
}
