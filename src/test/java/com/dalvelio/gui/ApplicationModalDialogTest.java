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

    @Test
    void dialogIsShownAndClosedByEscape() throws Exception {
        ApplicationModalDialog[] d = new ApplicationModalDialog[1];
        Point[] shownAt = new Point[1];
        SwingUtilities.invokeAndWait(() -> {
            d[0] = new ApplicationModalDialog("t", new FlowLayout(), false);
            JButton ok = new JButton("OK");
            d[0].add(ok);
            d[0].setDefaultButton(ok);
            d[0].showAbs(new Point(40, 30), true);
            // Read before the window system's own reports come in: without a window manager they
            // may move the window.
            shownAt[0] = d[0].getLocation();
        });
        assertTrue(d[0].isVisible());
        assertEquals(new Point(40, 30), shownAt[0]);
        assertEquals("OK", d[0].getRootPane().getDefaultButton().getText());
        SwingUtilities.invokeAndWait(() -> {
            JComponent root = d[0].getRootPane();
            root.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0))
                    .actionPerformed(new ActionEvent(root, ActionEvent.ACTION_PERFORMED, null));
        });
        assertFalse(d[0].isDisplayable(), "closing disposes the dialog");
    }

    @Test
    void showCentresOnTheParent() throws Exception {
        ApplicationModalDialog[] d = new ApplicationModalDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            d[0] = new ApplicationModalDialog("c", new FlowLayout(), false);
            d[0].add(new JButton("a button"));
            d[0].show(null);
        });
        java.awt.Rectangle screen = d[0].getGraphicsConfiguration().getBounds();
        assertEquals(screen.getCenterX(), d[0].getBounds().getCenterX(), 1.0);
        assertFalse(d[0].isResizable());
        SwingUtilities.invokeAndWait(d[0]::doClose);
        assertFalse(d[0].isDisplayable());
    }
}
