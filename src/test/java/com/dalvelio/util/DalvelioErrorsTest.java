/*
 * Tests DalvelioErrors, which turns exceptions into messages for users. It follows cause chains,
 * gives known types and database error codes their own texts, and finds interruptions inside cause
 * chains. A last test shows DalvelioMessages.showError opening a blocking dialog for a failure and
 * showing nothing for an interruption.
 */
package com.dalvelio.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.openjdk.nashorn.internal.runtime.regexp.joni.exception.InternalException;

class DalvelioErrorsTest {

    @Test
    void messagesFollowTheCauseChain() {
        Throwable e = new RuntimeException("a", new ExecutionException(new IOException("b")));
        // The ExecutionException in the middle adds no line of its own: only "a" and "b" appear,
        // joined by "Caused by:" when the flag is true and by a bare line break when it is false.
        assertEquals("a\nCaused by:\nb", DalvelioErrors.getExceptionMessageWithCause(e, true));
        assertEquals("a\nb", DalvelioErrors.getExceptionMessageWithCause(e, false));
        // With no message, the class name appears in parentheses instead.
        assertEquals("Internal error (java.lang.NullPointerException)", DalvelioErrors.getExceptionMessage(new NullPointerException()));
        assertEquals("Internal error (x)", DalvelioErrors.getExceptionMessage(new InternalException("x")));
        assertEquals("Error: Can not convert text to a number. (q)", DalvelioErrors.getExceptionMessage(new NumberFormatException("q")));
        assertEquals("Cannot find the file f", DalvelioErrors.getExceptionMessage(new FileNotFoundException("f")));
        // OutOfMemoryError gets a fixed text.
        assertEquals("Not enough memory", DalvelioErrors.getExceptionMessage(new OutOfMemoryError()));
        // A type with no text of its own and no message falls back to its class name.
        assertEquals("java.lang.IllegalStateException", DalvelioErrors.getExceptionMessage(new IllegalStateException()));
    }

    @Test
    void databaseCodesGetTheirOwnTexts() {
        // Error code 17002 maps to a lost-connection text.
        assertTrue(DalvelioErrors.getExceptionMessage(new SQLException("m", "s", 17002)).startsWith("Lost connection"));
        assertEquals("Database disk is out of space (error 28 from storage engine)",
                DalvelioErrors.getExceptionMessage(new SQLException("error 28 from storage engine", "s", 1030)));
        assertEquals("Database error (other; Error code: 1030)",
                DalvelioErrors.getExceptionMessage(new SQLException("other", "s", 1030)));
    }

    @Test
    void interruptsAreFoundAndRethrown() {
        Throwable chained = new RuntimeException(new InterruptedException());
        assertTrue(DalvelioErrors.isInterruptException(chained));
        assertFalse(DalvelioErrors.isInterruptException(null));
        // An interruption found anywhere in the cause chain is rethrown as
        // DalvelioInterruptedException.
        assertThrows(DalvelioInterruptedException.class, () -> DalvelioErrors.checkInterruptExceptionNoThrow(chained));
        // An IOException with no interruption in its chain passes without throwing.
        DalvelioErrors.checkInterruptExceptionNoThrow(new IOException());
        // With the thread's interrupt flag set, even null leads to a RuntimeException, so the flag
        // is checked as well as the chain.
        Thread.currentThread().interrupt();
        try {
            assertThrows(RuntimeException.class, () -> DalvelioErrors.checkInterruptExceptionNoThrow(null));
        } finally {
            // Clears the flag so it does not leak into later tests on this thread.
            Thread.interrupted();
        }
    }

    @Test
    void asRuntimeExceptionWrapsOnlyCheckedOnes() {
        RuntimeException r = new IllegalStateException();
        assertSame(r, DalvelioErrors.asRuntimeException(r));
        IOException io = new IOException();
        // Checked exceptions are wrapped, with the original kept as the cause.
        assertSame(io, DalvelioErrors.asRuntimeException(io).getCause());
        // Errors are thrown as they are, not wrapped.
        assertThrows(StackOverflowError.class, () -> DalvelioErrors.asRuntimeException(new StackOverflowError()));
    }

    @Test
    void showErrorOpensADialogWithTheMessageAndCause() throws Exception {
        // showError blocks until its dialog closes, so it runs on a thread of its own while this
        // thread looks for the dialog.
        Thread shower = new Thread(() -> DalvelioMessages.showError("Save failed", new IOException("disk")));
        shower.start();
        JOptionPane pane = null;
        // Polls for up to 100 × 50 ms = 5 s for a visible JDialog, and takes the JOptionPane as
        // the first component of its content pane.
        for (int i = 0; i < 100 && pane == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing())
                    pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
        }
        assertNotNull(pane);
        assertEquals("Save failed\nCaused by:\ndisk", pane.getMessage());
        JOptionPane shown = pane;
        // Disposing the window counts as closing the dialog and lets showError return.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(shown).dispose());
        shower.join(5000);
        assertFalse(shower.isAlive(), "showError returns once the dialog is closed");

        int before = Window.getWindows().length;
        // This call runs on the test thread and returns at once, because an interruption in the
        // chain is not shown.
        DalvelioMessages.showError(new RuntimeException(new InterruptedException()));
        assertEquals(before, Window.getWindows().length, "interruptions are not shown");
    }
}
