package com.dalvelio.util;

import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Utilities for EDT queues.
 */
public class EDT
{
    /**
     * Runs code on the EDT by either calling Runnable.run() or placing it on the EventQueue.
     * @param runnable
     */
    public static void execute(Runnable runnable)
    {
        // On the EDT the runnable has completed when this returns. Elsewhere this returns before
        // it has run.
        if (EventQueue.isDispatchThread())
            runnable.run();
        else
            EventQueue.invokeLater(runnable);
    }

    /**
     * Runs code on the EDT by either calling Runnable.run() or placing it on the EventQueue.
     * Blocks the caller until the runnable has been run.
     * @param runnable
     */
    public static void executeAndWait(Runnable runnable)
    {
        // invokeAndWait throws an Error when called from the EDT, so the runnable is run inline
        // there.
        if (EventQueue.isDispatchThread())
            runnable.run();
        else
            try
            {
                // An exception thrown by the runnable arrives wrapped in
                // InvocationTargetException, and only its cause is rethrown.
                EventQueue.invokeAndWait(runnable);
            }
            catch (Throwable ex)
            {
                // An interruption only restores the thread's interrupt flag
                if (ex instanceof InterruptedException)
                {
                    Thread.currentThread().interrupt();
                }
                else
                    throw new RuntimeException(ex.getCause());
            }
    }
    
    public static EventQueue getEventQueue() {
        return Toolkit.getDefaultToolkit().getSystemEventQueue();
    }

/// Keep the EDT alive and accessible while blocking the calling thread until a passed future is done.
    public static <T> T waitUntilDoneKeepEDTAlive(final Future<T> future) throws InterruptedException, ExecutionException
    {
        // The secondary loop keeps dispatching events while the caller is blocked, so calling this
        // on the EDT does not freeze the UI.
        final BsSecondaryLoop loop = new BsSecondaryLoop();
        CentralThreadPool.submit(
            new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Failures are only printed here. The final future.get() rethrows them to
                        // the caller.
                        future.get();
                    }
                    catch (Throwable ex)
                    {
                        System.out.println(ex);
                    }
                    finally
                    {
                        // In finally, so that the loop is always exited and block() returns even
                        // if the future fails.
                        loop.release();
                    }
                }
            }
        );
        loop.block();
        // The future is done by now, so this returns without blocking or throws ExecutionException
        // or CancellationException.
        return future.get();
    }
    
    
    private EDT() {}

    /** One-use wrapper around a {@link java.awt.SecondaryLoop} of the system
     *  event queue: {@link #block()} enters the loop, {@link #release()} exits it.
     */
    public static final class BsSecondaryLoop {
        /**
         * Each instance creates its own loop and is meant for a single block and release pair.
         */
        private final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();

        public void block() {
            // Does not return until release() exits the loop.
            if (loop.enter() != true)
                throw new AssertionError("loop.enter() returned false, shouldn't be possible!");
        }
        
        // Retries until the loop has been entered and can be exited
        public void release() {
            while (loop.exit() != true) Thread.yield();
        }
    }
}
