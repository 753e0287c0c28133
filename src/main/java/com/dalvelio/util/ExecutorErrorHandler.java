package com.dalvelio.util;

/**
 * Receives errors raised while executing tasks.
 */
public interface ExecutorErrorHandler {

    /**
     * Receives the throwable that ended a task, and decides how it is reported.
     */
    void triggerError(Throwable exception);
}
