/*
 * Drives ApplicationModalDialog on the Swing event thread. It places the dialog at an absolute
 * point or centres it, binds a default button, and closes it by Escape or by doClose. Placement is
 * checked against the point the dialog requested, which an override of setLocation records.
 */
package com.dalvelio.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ApplicationModalDialogTest {

    /** Records where the dialog was asked to go; without a window manager the window system may
     * report another position. */
    static class Placed extends ApplicationModalDialog {
        /**
         * Holds the last point passed to setLocation; each later call overwrites it.
         */
        final Point requested = new Point();

        Placed(String title) {
            super(title, new FlowLayout(), false);
        }

        @Override
        public void setLocation(int x, int y) {
            requested.setLocation(x, y);
            super.setLocation(x, y);
        }
    }

    @Test
    void dialogIsShownAndClosedByEscape() throws Exception {
        // A one-element array lets the lambda run on the event thread hand the dialog back to the
        // test thread.
        Placed[] d = new Placed[1];
        SwingUtilities.invokeAndWait(() -> {
            d[0] = new Placed("t");
            JButton ok = new JButton("OK");
            d[0].add(ok);
            d[0].setDefaultButton(ok);
            // Shows the dialog at (40, 30); the assertions below confirm that this exact point was
            // requested.
            d[0].showAbs(new Point(40, 30), true);
        });
        assertTrue(d[0].isVisible());
        assertEquals(new Point(40, 30), d[0].requested);
        assertEquals("OK", d[0].getRootPane().getDefaultButton().getText());
        SwingUtilities.invokeAndWait(() -> {
            JComponent root = d[0].getRootPane();
            // Runs the action that the root pane binds to Escape with no modifiers, directly and
            // without a key event; the test expects it to dispose the dialog.
            root.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0))
                    .actionPerformed(new ActionEvent(root, ActionEvent.ACTION_PERFORMED, null));
        });
        assertFalse(d[0].isDisplayable(), "closing disposes the dialog");
    }

    @Test
    void showCentresOnTheParent() throws Exception {
        Placed[] d = new Placed[1];
        SwingUtilities.invokeAndWait(() -> {
            d[0] = new Placed("c");
            d[0].add(new JButton("a button"));
            // With a null parent, the test expects the dialog to be centred on the bounds of its
            // own screen.
            d[0].show(null);
        });
        java.awt.Rectangle screen = d[0].getGraphicsConfiguration().getBounds();
        // The dialog's centre is its requested left edge plus half its width; a tolerance of one
        // pixel absorbs rounding of an odd width.
        assertEquals(screen.getCenterX(), d[0].requested.x + d[0].getWidth() / 2.0, 1.0);
        assertFalse(d[0].isResizable());
        // doClose must run on the event thread and is expected to dispose the dialog just as
        // Escape does.
        SwingUtilities.invokeAndWait(d[0]::doClose);
        assertFalse(d[0].isDisplayable());
    }
}
