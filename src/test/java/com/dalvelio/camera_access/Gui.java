/*
 * Test helpers for Swing code. They run code on the event thread and hand results back to the test
 * thread, show a canvas in a frame, and capture what the canvas draws either off-screen or from
 * the real screen. They also poll for shown windows and search component trees depth-first.
 * fromEdt and onEdt both block until the event thread has run the code, so a caller can read their
 * results right away.
 */
package com.dalvelio.camera_access;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/** Swing helpers for the display tests. */
final class Gui {

    /**
     * Like Callable: lets code run on the event thread throw checked exceptions.
     */
    interface EdtCall<T> {
        T call() throws Exception;
    }

    static <T> T fromEdt(EdtCall<T> call) throws Exception {
        // A lambda can't assign a local variable, so a one-element array carries the result back
        // from the event thread.
        Object[] out = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                out[0] = call.call();
            } catch (Exception e) {
                // invokeAndWait reports a failure of the runnable as an InvocationTargetException,
                // so a checked exception from call reaches the caller wrapped twice.
                throw new RuntimeException(e);
            }
        });
        // The cast only restores the type that call returned.
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    static JFrame show(CamCanvas canvas, int width, int height) throws Exception {
        return fromEdt(() -> {
            JFrame frame = new JFrame("test");
            // With no title bar or border, the canvas fills the window.
            frame.setUndecorated(true);
            frame.add(canvas);
            frame.setSize(width, height);
            frame.setVisible(true);
            return frame;
        });
    }

    /** The canvas as painted, in the canvas's own coordinates. */
    static BufferedImage paint(CamCanvas canvas) throws Exception {
        // The image takes the canvas's current size, so the canvas must already be laid out with a
        // non-zero size.
        BufferedImage bi = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
        // invokeAndWait returns only after paint has filled bi.
        onEdt(() -> canvas.paint(bi.getGraphics()));
        return bi;
    }

    /** The canvas as the screen shows it, once the condition holds or after two seconds. */
    static BufferedImage screen(CamCanvas canvas, Predicate<BufferedImage> until) throws Exception {
        Robot robot = new Robot();
        BufferedImage shot = null;
        // Up to 100 captures with 20 ms pauses between them, about two seconds in all. If the
        // condition never holds, the last shot is returned anyway, so the caller must check it.
        for (int i = 0; i < 100 && (shot == null || !until.test(shot)); i++) {
            if (shot != null) Thread.sleep(20);
            // The location is read again on the event thread for each capture, so the capture
            // follows a window that has moved.
            shot = robot.createScreenCapture(fromEdt(() -> new Rectangle(canvas.getLocationOnScreen(), canvas.getSize())));
        }
        return shot;
    }

    static int gray(BufferedImage bi, int x, int y) {
        // Returns bits 8–15, the green channel. For a gray pixel R = G = B, so 0x808080 gives 0x80
        // = 128.
        return (bi.getRGB(x, y) >> 8) & 0xFF;
    }

    static <T extends Window> T window(Class<T> type, Predicate<T> which) throws InterruptedException {
        // Up to 500 polls 20 ms apart, about ten seconds, before the test fails.
        for (int i = 0; i < 500; i++) {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing() && which.test(type.cast(w))) return type.cast(w);
            Thread.sleep(20);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /**
     * Pre-order search: a matching container is returned before any of its children. Returns the
     * first match, or null if there is none.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> which) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && which.test(type.cast(c))) return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type, which);
                if (found != null) return found;
            }
        }
        return null;
    }

    static AbstractButton button(Container root, String text) {
        // A button whose text is null never matches.
        AbstractButton b = find(root, AbstractButton.class, x -> text.equals(x.getText()));
        assertNotNull(b, text);
        return b;
    }

    private Gui() {
    }
}
