/*
 * Tests CamCanvas, which shows camera frames or offline images scaled to fit and centred, with a
 * caller's overlays drawn on top. Live tests open a StandIn camera, link it to the canvas through
 * live(), and check scaling, coordinate conversion, mirroring and swapping, the crosshair and the
 * rendering quality; offline tests draw GrayscaleImage or BufferedImage pictures on the EDT and
 * check margins, overlays, clipboard copies and saving. Popup tests open the right-click menu and
 * drive its items. Tests keep camera and frame in fields so close() releases them after each one.
 */
package com.dalvelio.camera_access;

import static com.dalvelio.camera_access.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dalvelio.image.GrayscaleImage;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CamCanvasTest {

    /** A caller's overlayer: a red dot on source point (10, 10). */
    static class Dot implements CanvasOverlayer {
        /**
         * Set by the test after construction; paintOverlays converts its fixed source point
         * through this canvas.
         */
        CamCanvas canvas;
        boolean emptied;

        public void paintOverlays(Graphics g) {
            g.setColor(Color.RED);
            // A 5x5 square from x-2 to x+2 centres the dot on the canvas position of source point
            // (10, 10).
            g.fillRect(canvas.convertXcoordinate(10) - 2, canvas.convertYcoordinate(10) - 2, 5, 5);
        }
        /**
         * Records that the canvas emptied the paint queue, which drawGrayScale(img, true) is
         * expected to do.
         */
        public void emptyPaintQueue() { emptied = true; }
        public void rescaleOverlayData() { }
        public void linkCameraToOverlayer(Camera camera, boolean noCallbacks) { }
        public boolean needsFixedPrimaryImage() { return false; }
        public void mouseClicked(MouseEvent e) { }
        public void mousePressed(MouseEvent e) { }
        public void mouseReleased(MouseEvent e) { }
        public void mouseEntered(MouseEvent e) { }
        public void mouseExited(MouseEvent e) { }
        public void mouseDragged(MouseEvent e) { }
        public void mouseMoved(MouseEvent e) { }
        public void mouseWheelMoved(MouseWheelEvent e) { }
    }

    @TempDir
    Path dir;
    Camera<CamCanvas> camera;
    JFrame frame;

    @AfterEach
    void close() throws Exception {
        if (camera != null) camera.cleanup();
        if (frame != null) onEdt(frame::dispose);
    }

    /** Shows the running camera in the canvas and waits until its picture is painted. */
    BufferedImage live(CamCanvas canvas) throws Exception {
        if (frame != null) onEdt(frame::dispose);
        frame = show(canvas, 500, 300);
        camera.stop();
        assertEquals(Camera.cfrSUCCESS, camera.set_drawing_surface(canvas));
        assertTrue(camera.start());
        // Polls up to 300 times 20 ms, about six seconds, until one of two points inside the
        // picture is no longer black, meaning a frame has been painted.
        for (int i = 0; i < 300; i++) {
            BufferedImage bi = paint(canvas);
            if (gray(bi, 250, 150) > 0 || gray(bi, 150, 250) > 0) return bi;
            Thread.sleep(20);
        }
        throw new AssertionError("no live picture");
    }

    @Test
    void liveFramesAreScaledIntoTheDestinationArea() throws Exception {
        camera = StandIn.open(StandIn.BASLER, 0);
        CamCanvas canvas = new CamCanvas();
        Dot dot = new Dot();
        dot.canvas = canvas;
        canvas.setOverlayer(dot);
        BufferedImage shown = live(canvas);
        assertSame(camera, canvas.getCamera());
        // A 640x480 frame in the 500x300 canvas scales by 300 / 480 = 0.625 to 400x300, centred
        // with (500 - 400) / 2 = 50 pixels on each side.
        assertEquals(400, canvas.getDestinationWidth());
        assertEquals(300, canvas.getDestinationHeight());
        assertEquals(50, canvas.getDestinationXoffset());
        assertEquals(0.625f, camera.scaling);
        GrayscaleImage source = StandIn.frame(camera);
        for (int[] p : new int[][] {{40, 40}, {200, 150}, {390, 290}, {100, 250}})
            assertEquals(source.getIntensityAt((int) (p[0] / 0.625), (int) (p[1] / 0.625)), gray(shown, 50 + p[0], p[1]), 10);
        // Live, convertXcoordinate leaves out the offset, so 50 is added to find the dot: source
        // (10, 10) lands at about canvas (56, 6).
        assertEquals(Color.RED.getRGB(), shown.getRGB(50 + canvas.convertXcoordinate(10), canvas.convertYcoordinate(10)));

        // 100 * 0.625 = 62.5 gives 63; the reverse takes a canvas x that includes the offset, (113
        // - 50) / 0.625 = 100.8.
        assertEquals(63, canvas.convertXcoordinate(100));
        assertEquals(100.8, canvas.convertFromXcoordinate(50 + 63), 1e-9);
        // With true the y counts up from the bottom of the 300-pixel height: 10 source rows are
        // 6.25 canvas rows, giving 293.
        assertEquals(293, canvas.convertYcoordinate(10, true));
        assertEquals(1.6, canvas.recipScaleFactor(), 1e-6);

        canvas.showMiddlePoint(true);
        Thread.sleep(100);
        // Samples 30 pixels right of the centre at x 50 + 200, on the horizontal arm of the
        // crosshair through y 150.
        int rgb = paint(canvas).getRGB(50 + 200 + 30, 150);
        assertEquals(0x0000FF, rgb & 0xFFFFFF, "the blue crosshair sits in the middle");

        Thread.sleep(1000);
        // After a second of live display the measured display lag is positive and the first scaled
        // buffer has raised its rendering mode to 2; the static cap then brings it down to 1
        // within 300 ms.
        assertTrue(camera.display_lag_ams > 0);
        assertEquals(2, camera.scaledBuffers[0].newRenderingMode, "quality rises while the display keeps up");
        Camera.globalMaxRenderingQuality = 1;
        Thread.sleep(300);
        assertEquals(1, camera.scaledBuffers[0].newRenderingMode, "and never past the global maximum");
        ScaledBufferInfo latest = null;
        // reserveLatestScaled is retried with growing pauses of 0 to 99 ms, and the reservation is
        // released once taken.
        for (int i = 0; i < 100 && latest == null; i++) {
            // null while the camera is rendering into it
            latest = camera.reserveLatestScaled(400, 300);
            Thread.sleep(i);
        }
        assertNotNull(latest);
        latest.release(0);
    }

    @Test
    void aScaledBufferReallocatedUnderItsReservationStaysReserved() throws Exception {
        ScaledBufferInfo buffer = new ScaledBufferInfo();
        frame = fromEdt(JFrame::new);
        buffer.targetComponentForGraphics = frame;
        // The first reservation of a fresh buffer allocates it at 40x30 and reports rREALLOCATED
        // while keeping the reservation, so a second request sees rRESERVED until release.
        assertEquals(ScaledBufferInfo.rREALLOCATED, buffer.reserveWithSize(0, 40, 30));
        assertEquals(ScaledBufferInfo.rRESERVED, buffer.reserveWithSize(0, 40, 30), "the reserver is still drawing");
        buffer.release(1);
        assertEquals(ScaledBufferInfo.rSUCCESS, buffer.reserveWithSize(ScaledBufferInfo.bREAD, 40, 30));
    }

    @Test
    void swapAndMirrorTransformTheLivePicture() throws Exception {
        camera = StandIn.open(StandIn.BASLER, 0);
        // (false, true, false) mirrors top to bottom, (false, false, true) left to right and
        // (true, false, false) swaps the axes, judged by where the gradient's bright side ends up.
        BufferedImage mirrorX = live(new CamCanvas(false, true, false));
        assertTrue(gray(mirrorX, 250, 10) > gray(mirrorX, 250, 290) + 10, "upside down");
        assertTrue(gray(mirrorX, 60, 150) < gray(mirrorX, 440, 150));
        BufferedImage mirrorY = live(new CamCanvas(false, false, true));
        assertTrue(gray(mirrorY, 60, 150) > gray(mirrorY, 440, 150) + 50, "left to right");
        CamCanvas swapped = new CamCanvas(true, false, false);
        BufferedImage swap = live(swapped);
        // Swapped, the 480-pixel source height spans the 500-pixel width and 640 spans the
        // 300-pixel height, so the scale is 300 / 640 = 0.46875; the destination sizes stay in
        // source order, 640 and 480 scaled to 300 and 225.
        assertEquals(300, swapped.getDestinationWidth());
        assertEquals(225, swapped.getDestinationHeight());
        assertTrue(gray(swap, 200, 290) > gray(swap, 200, 10) + 50, "the source's x runs down the canvas");
        assertTrue(gray(swap, 300, 150) > gray(swap, 100, 150));
    }

    @Test
    void offlineImagesAreShownWithTheCallersOverlays() throws Exception {
        CamCanvas canvas = new CamCanvas();
        Dot dot = new Dot();
        dot.canvas = canvas;
        canvas.setOverlayer(dot);
        frame = show(canvas, 500, 300);
        GrayscaleImage img = new GrayscaleImage(64, 48);
        // Before anything is drawn offline there is no native-size picture, so
        // getImageInNativeSize throws IllegalStateException.
        img.initialize(90);
        assertThrows(IllegalStateException.class, canvas::getImageInNativeSize);
        onEdt(() -> {
            canvas.setLiveImage(false);
            canvas.drawGrayScale(img, true);
        });
        assertTrue(dot.emptied);
        assertFalse(canvas.isLiveImage());
        // 48 rows fill 300 pixels at 300 / 48 = 6.25, so the 64 columns span 400 and the picture
        // starts at x 50; offline, convertXcoordinate includes that offset, 50 + 62.5 giving 113.
        assertEquals(6.25, canvas.scaleFactor(), 1e-6);
        assertEquals(113, canvas.convertXcoordinate(10), "offline coordinates include the offset");
        // getImageWithOverlays holds only the 400-pixel picture, so the dot drawn at canvas x 113
        // appears at 63 with the offset removed.
        BufferedImage with = fromEdt(canvas::getImageWithOverlays);
        assertEquals(400, with.getWidth());
        assertEquals(90, gray(with, 300, 200));
        assertEquals(Color.RED.getRGB(), with.getRGB(63, 63));
        BufferedImage still = canvas.getImageInNativeSize();
        assertEquals(64, still.getWidth());
        assertEquals(90, still.getRaster().getSample(10, 10, 0));
        canvas.copyToClipBoard(false);
        assertSame(still, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor));
        canvas.copyToClipBoard(true);
        assertEquals(400, ((BufferedImage) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor)).getWidth());

        BufferedImage other = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        onEdt(() -> canvas.drawBufferedImage(other));
        assertEquals(100, canvas.getSourceWidth());
        assertSame(other, canvas.getImageInNativeSize());
        onEdt(() -> canvas.drawGrayScale(null, false));
        assertEquals(1, canvas.getSourceWidth());
    }

    @Test
    void swappedImageWithOverlaysIsThePictureAsShown() throws Exception {
        CamCanvas canvas = new CamCanvas(true, false, false);
        frame = show(canvas, 300, 500);
        // Left half red, right half yellow; swapped into the 300x500 canvas, the 200x100 picture
        // scales by min(300 / 100, 500 / 200) = 2.5 to 250x500, source x 0 to 99 becoming rows 0
        // to 249.
        BufferedImage picture = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics g = picture.getGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 100, 100);
        g.setColor(Color.YELLOW);
        g.fillRect(100, 0, 100, 100);
        onEdt(() -> {
            canvas.setLiveImage(false);
            canvas.drawBufferedImage(picture);
        });
        BufferedImage with = fromEdt(canvas::getImageWithOverlays);
        assertEquals(250, with.getWidth(), "turned, without the margins at the sides");
        assertEquals(500, with.getHeight());
        // Rows 240 and 260 sit either side of the boundary at row 250, and x 0 and 249 are the two
        // edges of the picture.
        for (int x : new int[]{0, 249}) {
            assertEquals(Color.RED.getRGB(), with.getRGB(x, 0), "the source's left half on top");
            assertEquals(Color.RED.getRGB(), with.getRGB(x, 240));
            assertEquals(Color.YELLOW.getRGB(), with.getRGB(x, 260));
            assertEquals(Color.YELLOW.getRGB(), with.getRGB(x, 499));
        }
    }

    /** An offline canvas 500x300 in a shown frame, with a 64x48 gray picture (400x300 at x 50). */
    CamCanvas offline(boolean middlePoint) throws Exception {
        CamCanvas canvas = new CamCanvas();
        canvas.showMiddlePoint(middlePoint);
        frame = show(canvas, 500, 300);
        GrayscaleImage img = new GrayscaleImage(64, 48);
        img.initialize(90);
        onEdt(() -> {
            canvas.setLiveImage(false);
            canvas.drawGrayScale(img, false);
        });
        return canvas;
    }

    @Test
    void offlineSizeChangeClearsTheOldPictureFromTheNewMargins() throws Exception {
        CamCanvas canvas = offline(false);
        // screen is given the condition the shown pixels must meet; here the old gray picture must
        // reach the top row at y 10.
        assertEquals(90, gray(screen(canvas, s -> gray(s, 250, 10) == 90), 250, 10));
        // The 200x100 picture scales by min(500 / 200, 300 / 100) = 2.5 to 500x250, leaving
        // 25-pixel margins above and below where the 64x48 picture used to be painted.
        onEdt(() -> canvas.drawBufferedImage(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB)));
        int background = canvas.getBackground().getRGB();
        BufferedImage shown = screen(canvas, s -> s.getRGB(250, 10) == background && s.getRGB(250, 290) == background);
        assertEquals(background, shown.getRGB(250, 10), "the margin above the 500x250 picture");
        assertEquals(background, shown.getRGB(250, 290), "the margin below it");
        assertEquals(0, gray(shown, 250, 150));
    }

    @Test
    void offlineCrosshairSitsInThePicturesMiddle() throws Exception {
        // The crosshair's vertical arm runs through x 250, checked at y 120 away from the
        // horizontal arm at y 150; x 200 on that row is plain picture.
        BufferedImage shown = screen(offline(true), s -> (s.getRGB(250, 120) & 0xFFFFFF) == 0x0000FF);
        assertEquals(0x0000FF, shown.getRGB(250, 120) & 0xFFFFFF, "the vertical line through x 50 + 200");
        assertEquals(0x0000FF, shown.getRGB(280, 150) & 0xFFFFFF);
        assertEquals(90, gray(shown, 200, 120));
    }

    static JPopupMenu popup(CamCanvas canvas) throws Exception {
        // A press at (20, 20) with button 3 and the popup-trigger flag set opens the menu, which
        // then heads the menu selection manager's selected path.
        onEdt(() -> canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, 20, 20, 1, true, MouseEvent.BUTTON3)));
        return fromEdt(() -> (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0]);
    }

    static JMenuItem item(JPopupMenu popup, String text) {
        return (JMenuItem) find(popup, JMenuItem.class, i -> text.equals(i.getText()));
    }

    @Test
    void offlinePopupCopiesAndSavesThePicture() throws Exception {
        CamCanvas canvas = new CamCanvas();
        frame = show(canvas, 500, 300);
        GrayscaleImage img = new GrayscaleImage(64, 48);
        img.initialize(90);
        onEdt(() -> canvas.setLiveImage(false));
        JPopupMenu menu = popup(canvas);
        // Five items offline; "Copy picture in native size" is clicked here before any picture has
        // been drawn.
        assertEquals(5, menu.getComponentCount());
        assertFalse(item(menu, "Save video").isEnabled(), "no listener yet");
        onEdt(() -> item(menu, "Copy picture in native size").doClick());
        onEdt(() -> canvas.drawGrayScale(img, false));

        AtomicInteger videos = new AtomicInteger();
        canvas.setSaveVideoAction(e -> videos.incrementAndGet());
        JPopupMenu withVideo = popup(canvas);
        onEdt(() -> item(withVideo, "Save video").doClick());
        assertEquals(1, videos.get());

        File native_ = dir.resolve("native.png").toFile();
        // invokeLater, not onEdt, because the file chooser dialog is modal and would hold the
        // clicking call until closed; the test finds the dialog and approves the file from
        // outside.
        SwingUtilities.invokeLater(() -> item(withVideo, "Save picture in native size").doClick());
        JDialog chooserDialog = window(JDialog.class, d -> find(d, JFileChooser.class, c -> true) != null);
        JFileChooser chooser = find(chooserDialog, JFileChooser.class, c -> true);
        onEdt(() -> {
            chooser.setSelectedFile(native_);
            chooser.approveSelection();
        });
        // Waits up to 200 times 20 ms for the file to appear, then 100 ms more so the writing can
        // end before it is read.
        for (int i = 0; i < 200 && !native_.exists(); i++) Thread.sleep(20);
        Thread.sleep(100);
        BufferedImage saved = ImageIO.read(native_);
        assertEquals(64, saved.getWidth());
        assertEquals(90, saved.getRaster().getSample(5, 5, 0));
    }

    @Test
    void livePopupOpensTheCameraParameters() throws Exception {
        camera = StandIn.open(StandIn.BASLER, 0);
        CamCanvas canvas = new CamCanvas();
        live(canvas);
        // On a live canvas the "Camera parameters" item is enabled and opens a
        // ParameterAdjusterDialog tied to the running camera, which doClose then closes.
        JMenuItem parameters = item(popup(canvas), "Camera parameters");
        assertTrue(parameters.isEnabled());
        onEdt(parameters::doClick);
        ParameterAdjusterDialog dialog = window(ParameterAdjusterDialog.class, d -> true);
        assertSame(camera, dialog.camera);
        onEdt(dialog::doClose);
    }
}
