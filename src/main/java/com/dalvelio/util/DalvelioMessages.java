/*
 * Builds an error text from a message and an optional throwable's cause chain, then shows it in a
 * modal error dialog on the event dispatch thread. The caller is blocked until the dialog code
 * returns. Display goes through a ShowError instance held in a static field.
 */
package com.dalvelio.util;

import java.awt.Frame;

import javax.swing.JOptionPane;

/**
 * Shows error messages to the user in a dialog on the EDT.
 */
public class DalvelioMessages
{
    /** Shows the message of the given error and its causes.
     */
    public static void showError(Throwable error) {
        showError("", error);
    }
    
    public static void showError(String message) {
        showError(message, null);
    }
    
    public static void showError(final String message, final Throwable error) {
        // Interruptions are not reported to the user
        if ((error != null) && DalvelioErrors.isInterruptException(error))
            return;	
        
        try
        {
            EDT.executeAndWait(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // When both a message and an error are given, the message comes first,
                        // followed by a "Caused by:" line. With an empty message,
                        // getExceptionMessageWithCause adds that header before the first cause
                        // instead.
                        String completeMessage = message;
                        if (error != null) {
                            if (!completeMessage.isEmpty()) {
                                completeMessage = completeMessage + "\nCaused by:\n";
                            }
                            completeMessage = completeMessage + DalvelioErrors.getExceptionMessageWithCause(error, message.isEmpty());
                        }
                        // Failures in the dialog are rethrown unchecked, EDT.executeAndWait wraps
                        // them again, and the outer catch wraps them once more with the same text.
                        try {
                            showError.showErrorDialog(completeMessage);
                        } catch (Throwable e) {
                            throw new RuntimeException("Cannot show error message", e);
                        }
                    }
                }
            );
        }
        catch (Throwable e) {
            throw new RuntimeException("Cannot show error message", e);
        }
    }

    private static ShowError showError = new ShowError() {

        @Override
        public void showErrorDialog(String message) {
            JOptionPane.showMessageDialog(
                DalvelioMessages.getMainFrame(),
                message,
                "Error",
                JOptionPane.ERROR_MESSAGE
            );
        }
    };

    /**
     * Uses the shared root frame of JOptionPane as the parent of the dialog.
     */
    public static Frame getMainFrame() {
        return JOptionPane.getRootFrame();
    }

    /** Displays an error message to the user.
     */
    public static interface ShowError {
        public void showErrorDialog(String message) throws Exception;

    }
}
