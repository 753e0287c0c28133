/*
 * Helpers that inspect a throwable and its cause chain: they spot interruptions anywhere in the
 * chain, turn checked throwables into unchecked ones, and build English messages for users.
 * getExceptionMessageWithCause builds on getExceptionMessage and adds one line per cause.
 */
package com.dalvelio.util;

import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.FileNotFoundException;
import java.net.UnknownHostException;
import java.nio.file.AccessDeniedException;
import java.sql.SQLException;
import java.util.MissingFormatArgumentException;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;

import org.openjdk.nashorn.internal.runtime.regexp.joni.exception.InternalException;

/**
 * A set of utility methods all of which work with
 * {@link java.lang.Exception}/{@link java.lang.Throwable} objects.
 */
public class DalvelioErrors {

    /**
     * Throws DalvelioInterruptedException for the first InterruptedException in the cause chain. If
     * there is none but the thread's interrupt flag is set, it throws RuntimeException. A null
     * argument only checks the flag.
     */
    public static void checkInterruptExceptionNoThrow(Throwable error) {
        Throwable e = error;
        while (e != null)
        {
            if (e instanceof InterruptedException)
                throw new DalvelioInterruptedException((InterruptedException) e);
            e = e.getCause();
        }
        // Reached only when no InterruptedException is in the chain, which includes a null
        // argument. The interrupt flag is read but not cleared.
        if (Thread.currentThread().isInterrupted()) {
            throw new RuntimeException("Interrupted", new InterruptedException());
        }
    }
    
    /**
     * Returns true as soon as any throwable in the cause chain, starting with the argument itself,
     * is an InterruptedException; null gives false.
     */
    public static boolean isInterruptException(Throwable error)
    {
        Throwable e = error;
        while (e != null)
        {
            if (e instanceof InterruptedException) {
                return true;
            }
            e = e.getCause();
        }
        return false;
    }

    /**
     * Starts from the message of the error itself, then appends one line per cause. The walk stops
     * at a null cause or at a throwable that is its own cause. An ExecutionException that has a
     * cause of its own adds no line, since its cause follows. With addCausedByToFirstCause set, a
     * "Caused by:" header goes before the first appended cause only.
     */
    public static String getExceptionMessageWithCause(Throwable error, boolean addCausedByToFirstCause)
    {
        StringBuffer result = new StringBuffer(getExceptionMessage(error));
        Throwable prev = error;
        while (true)
        {
            Throwable cause = prev.getCause();
            if ((cause == null) || (cause == prev))
                break;
            prev = cause;

            // Skip ExecutionException if it has a cause (common).
            if ((prev instanceof ExecutionException) && (prev.getCause() != null))
                continue;

            // The flag is cleared after use, so the header appears at most once.
            if (addCausedByToFirstCause)
            {
                result.append("\nCaused by:");
                addCausedByToFirstCause = false;
            }
            result.append("\n").append(getExceptionMessage(prev));
        }
        return result.toString();
    }

    /**
     * Returns a RuntimeException unchanged, rethrows an Error directly, and wraps any other
     * throwable, such as a checked exception, in a new RuntimeException.
     */
    public static RuntimeException asRuntimeException(Throwable error)
    {
        if (error instanceof RuntimeException)
            return (RuntimeException) error;
        if (error instanceof Error)
            throw (Error) error;
        return new RuntimeException(error);
    }

    /**
     * Generates a user-readable error message in English.
     *
     * @param error             a {@code java.lang.Throwable} of the problem
     * @return                a user-readable description of the problem
     */
    public static String getExceptionMessage(Throwable error) {
        String message = "";
        // Any of these listed types skips the specific messages below and is reported as "Internal
        // error (" plus its toString, which includes the class name.
        if (!(error instanceof ArrayIndexOutOfBoundsException)
                && !(error instanceof ClassCastException)
                && !(error instanceof MissingFormatArgumentException)
                && !(error instanceof NoSuchMethodException)
                && !(error instanceof NoSuchElementException)
                && !(error instanceof NullPointerException)
                && !(error instanceof UnsupportedFlavorException)
                && !(error instanceof IndexOutOfBoundsException)
                && !(error instanceof UnsupportedOperationException)) {
            if (error instanceof InternalException)
                message = "Internal error (" + ((InternalException)error).getMessage() + ")";
            else if (error instanceof NoClassDefFoundError)
                message = "Internal error (The class " + error.getMessage() + " is not defined)";
            else if (error instanceof NumberFormatException)
                message = "Error: Can not convert text to a number. (" + error.getMessage() + ")";
            else if (error instanceof OutOfMemoryError)
                message = "Not enough memory";
            else if (error instanceof FileNotFoundException)
                message = "Cannot find the file " + error.getMessage();
            else if (error instanceof AccessDeniedException)
                message = "Cannot access the file " + error.getMessage();
            else if (error instanceof SQLException) {
                SQLException se = (SQLException)error;
                int errorCode = se.getErrorCode();
                // Only three error codes get their own text, and code 1030 gets one only when the
                // message contains " 28 from storage engine". Any other code, or 1030 without that
                // text, leaves message empty and falls through to the generic database message.
                switch (errorCode) {
                    case 17002:
                        message = "Lost connection to database. You have to reconnect. (SQL error 17002, " + error.getMessage() + ")";
                        break;
                    case 17006:
                        message = "Internal error (Invalid database column name)";
                        break;
                    case 1030:
                        if (error.getMessage().contains(" 28 from storage engine"))
                            message = "Database disk is out of space (" + error.getMessage() + ")";
                        break;
                }
                if (message.isEmpty())
                    message = "Database error (" + error.getMessage() + "; Error code: " + errorCode + ")";
            } else if (error instanceof UnknownHostException)
                message = "Unknown host: '" + error.getMessage() + "'";
            else
                message = error.getMessage();
        } else
            message = "Internal error (" + error.toString() + ")";
        // A null or empty message, as the last branch gets from an exception without one, is
        // replaced by toString.
        if (message == null || message.length() == 0)
            message = error.toString();
        return message;
    }

}
