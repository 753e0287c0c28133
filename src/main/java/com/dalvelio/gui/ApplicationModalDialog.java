/*
 * A dialog that is application-modal unless asked otherwise, is disposed on close, and is packed
 * before it is shown centred on a component or at a given screen point. Pressing Escape anywhere
 * in the dialog closes it through the same window-closing path as the title-bar close button.
 */
package com.dalvelio.gui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class ApplicationModalDialog extends JDialog {

    public ApplicationModalDialog(String title, LayoutManager layoutManager) {
        this(title, layoutManager, true);
    }

    public ApplicationModalDialog(String title, LayoutManager layoutManager, boolean isApplicationModal) {
        // With a null owner and the flag set, the dialog blocks input to every other window of the
        // application.
        this((Frame) null, title, layoutManager, isApplicationModal);
    }

    public ApplicationModalDialog(Frame parentFrame, String title, LayoutManager layoutManager, boolean isApplicationModal) {
        super(parentFrame, title, isApplicationModal);
        super.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        super.setLayout(layoutManager);
    }

    public void show(Component parentComponent) {
        this.show(parentComponent, false);
    }

    public void show(Component parentComponent, boolean isResizable) {
        // Packing first gives the dialog its final size, which centring relies on.
        super.pack();
        super.setResizable(isResizable);
        //Center the dialog
        super.setLocationRelativeTo(parentComponent);
        // For a modal dialog this call blocks until the dialog is closed.
        super.setVisible(true);
    }

    public void showAbs(Point absPoint, boolean isResizable) {
        super.pack();
        super.setResizable(isResizable);
        super.setLocation(absPoint);
        super.setVisible(true);
    }

    public void setDefaultButton(JButton defaultActionButton) {
        getRootPane().setDefaultButton(defaultActionButton);
    }

    /**
     * JDialog's constructor calls this, so the Escape binding exists before any content is added.
     */
    @Override
    protected JRootPane createRootPane() {

        final KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

        JRootPane jRootPane = new JRootPane();
        ActionListener exitAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                try {
                    doClose();
                } catch (Throwable t) {
                    throw new RuntimeException(t);
                }
            }
        };
        // This condition fires Escape whichever child component has focus.
        jRootPane.registerKeyboardAction(exitAction, escapeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return jRootPane;
    }

    public void doClose() {
        // Window listeners run as for a user close, and DISPOSE_ON_CLOSE then disposes the dialog.
        this.processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }


}
