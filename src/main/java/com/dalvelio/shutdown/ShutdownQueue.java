package com.dalvelio.shutdown;

import com.dalvelio.util.CentralThreadPool;

import java.util.PriorityQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds shutdown hooks and runs them in the order of their ordinal values.
 * Hooks sharing the same ordinal value are executed concurrently in the
 * central {@link CentralThreadPool thread pool}; if the pool rejects a hook,
 * it is run directly in the calling thread.
 */
public class ShutdownQueue {

    /** Registers a shutdown hook to this queue.
     *
     *  <p>
     *
     *  <b>Note:</b> The registration has no effect if the queue processing has
     *  already begun. In this case {@code false} is returned.
     *
     * @param sh   The hook to be registered.
     * @return     {@code true} if the hook was added;
     *             {@code false} if the processing of the shutdown queue has
     *             already started. See also {@link #hasProcessingStarted()}.
     */
    synchronized public boolean addShutdownHook(ShutdownHook sh) {
        // The flag is read under the same lock that processShutdownQueue takes to set it. A hook
        // is therefore either queued before processing begins or refused.
        if (this.processingShutdownQueue) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Tried to add hook {0} with ordinal value {1} but shutdown hooks were already being run.",
                        new Object[]{sh, Float.toString(sh.ordVal)});
            }
            return false;
        }
        this.queue.add(sh);
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Added hook {0} with ordinal value {1} into shutdown queue.",
                    new Object[]{sh, Float.toString(sh.ordVal)});
        }
        return true;
    }

    /**
     * Removes the given ShutdownHook object if it was present in this queue's
     * pending hook's list.
     *
     * @param sh    The hook to be removed.
     * @return      One of the values:
     *                 -2: If this method was called after the queue processing
     *                     had already begun.
     *                 -1: If the object was not found in this queue.
     *                  1: If the object was found in this queue and removed
     *                     from it.
     */
     synchronized public int removeShutdownHook(ShutdownHook sh) {
        final int returnValue;
        // Once processing has begun, the queue is being drained, so removal is refused instead of
        // attempted.
        if (this.processingShutdownQueue) {
            returnValue = -2;
        } else if (this.queue.remove(sh)) {
            returnValue = 1;
        } else {
            returnValue = -1;
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "removeShutdownHook: Returning with value {0} for hook {1}.",
                new Object[] {Integer.toString(returnValue), sh});
        }
        return returnValue;
    }
    
    /**
     * Volatile so that hasProcessingStarted, which takes no lock, sees the value set under the
     * lock.
     */
    private volatile boolean processingShutdownQueue = false;
    
    /**
     * Return true only if the processing of this shutdown queue has already
     * started.
     * @return
     */
    public boolean hasProcessingStarted() {
        return processingShutdownQueue;
    }
    
    public ShutdownStarter getShutdownStarter() {
        return new ShutdownStarter();
    }
    
    public void processShutdownQueue(boolean exitAtEnd) {
        // Only the first caller processes the queue. Later or concurrent callers return at once
        // and do not wait for the hooks to finish.
        synchronized (this) {
            if (processingShutdownQueue) {
                logger.fine("processShutdownQueue was called while already in progress (processingShutdownQueue==true).");
                return;
            }
            processingShutdownQueue = true;
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Beginning the processing of shutdown hooks. There are " + queue.size() + " hooks registered.");
        }
        // At most 16 hooks of one ordinal value run at once. For example, a 17th hook with the
        // same value waits until the first 16 are done.
        int sz = 16;
        Future<?>[] executingHooks = new Future[sz];
        int index = 0;
        // When the first hook's value is not 0, the first pass waits on zero futures, which
        // returns at once.
        float currentPrio = 0;
        ShutdownHook sdh;
        boolean notifiedOneByOne = false;
        while ((sdh = queue.poll()) != null) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "ShutdownHook {0}: ordVal=={1}, currentPrio=={2}, index=={3}...",
                    new Object[] {sdh, Float.toString(sdh.ordVal), Float.toString(currentPrio), Integer.toString(index)});
            }
            // A new ordinal value or a full batch: let the running hooks finish first
            if (sdh.ordVal != currentPrio || index == sz) {
                // Waits for every hook of the batch in submission order, even if some of them
                // fail.
                waitUntilProcessed(executingHooks, index);
                index = 0;
                currentPrio = sdh.ordVal;
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Processing ShutdownHook \"" + sdh.toString() + "\", ordering value=" + sdh.ordVal);
            }
            try {
                // Rejected once the central pool has been shut down, for example by
                // CentralThreadPool.shutdown().
                Future<?> thisFuture = CentralThreadPool.submit(sdh);
                executingHooks[index++] = thisFuture;
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Submitted hook {0} for execution, received Future instance {1}. executingHooks now contains {2} hooks.",
                            new Object[]{sdh, thisFuture, Integer.toString(index)});
                }
            } catch (RejectedExecutionException e) {
                // The warning with the stack trace is logged only once. Each later rejected hook
                // is logged at INFO.
                if (!notifiedOneByOne) {
                    logger.log(Level.WARNING, "Processing shutdown hooks one-by-one since the thread pool rejected execution: ", e);
                    notifiedOneByOne = true;
                }
                logger.log(Level.INFO, "The central thread pool seems shut down; running ShutdownHook {0} directly. The exception was: {1}", new Object[]{sdh, e});
                try {
                    // Runs synchronously in this thread, so the following hooks start only after
                    // this one has returned. Hooks already submitted to the pool may still be
                    // running at this point.
                    sdh.run();
                } catch (Throwable ex) {
                    logger.log(Level.WARNING, "An exception in processing a shutdown hook without thread pool: ", ex);
                }
            }
        }
        // The last batch is never followed by a new ordinal value, so it has to be waited for
        // here.
        waitUntilProcessed(executingHooks, index);
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "All shutdown hooks finished. exitAtEnd=={0}", Boolean.toString(exitAtEnd));
        }
        if (exitAtEnd) {
            // Status 0 is used even when hooks failed. System.exit blocks forever when called from
            // inside a JVM shutdown hook.
            System.exit(0);
        }
    }

    /**
     * Exceptions from a hook, cancellation and interruption of the wait are all logged and
     * swallowed, so one failing hook never stops the remaining ones.
     */
    private void waitUntilProcessed(Future<?>[] execHooks, int count) {
        for (int i = 0; i < count; ++i) {
            try {
                execHooks[i].get();
            } catch (Throwable e) {
                logger.log(Level.WARNING, "A shutdown hook ended with an exception: ", e);
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "waitUntilProcessed: Done with the set of {0} concurrent shutdown hooks.", count);
        }
    }

    /**
     * PriorityQueue is not thread-safe. It is changed under this object's lock until the
     * processing flag is set, and only the processing thread polls it afterwards.
     */
    PriorityQueue<ShutdownHook> queue = new PriorityQueue<>();
    static final Logger logger = Logger.getLogger(ShutdownQueue.class.getName());
    
    /**
     * Bound to its enclosing queue. getShutdownStarter returns a new instance on every call.
     */
    public class ShutdownStarter implements Runnable {
    
        /**
         * When true, the JVM exits with status 0 after all hooks have run.
         */
        public boolean useSystemExit = true;

        @Override
        public void run() {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "ShutdownStarter {0} started (useSystemExit=={1})...", new Object[]{this, Boolean.toString(useSystemExit)});
            }
            processShutdownQueue(useSystemExit);
        }
    }
}
