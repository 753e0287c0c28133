/*
 * Shows camera images on an AWT canvas, either live from scaled buffers that the linked camera
 * hands out, or offline from a stored BufferedImage set by drawBufferedImage or drawGrayScale. The
 * source size comes from the camera format or the stored image, and updateScaling fits it into the
 * component keeping its aspect ratio. It also computes centred offsets and an optional
 * AffineTransform for swapping and mirroring, which the coordinate conversions and both paint
 * paths share. paint picks paintLive or paintOffline, and repaintDestArea schedules a direct paint
 * of only the image area on the Event Dispatch Thread. linkCameraInEDT lets other threads block
 * until the camera is linked on that thread, using a counter with wait/notifyAll, and offline
 * painting steps interpolation quality up or down according to measured draw time.
 */
package com.dalvelio.camera_access;

import com.dalvelio.image.BasicColorModels;
import com.dalvelio.image.Draw;
import com.dalvelio.image.GrayscaleImage;
import com.dalvelio.image.ImageRW;
import com.dalvelio.util.EDT;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JSplitPane;

public class CamCanvas
        extends Canvas
        implements CamSurface, OverlayCanvas, ComponentListener, MouseListener {

    /**
     * Default: no axis swap and no mirroring, so updateScaling leaves the transform null.
     */
    public CamCanvas() {
        this(false, false, false);
    }
    /*
     * Reports this canvas as completely opaque.
     */

    @Override
    public boolean isOpaque() {
        return true;
    }
    /*
     * Repaints the whole canvas, cancelling any pending destination-area repaint.
     */

    @Override
    public final void repaint() {
        // A DestAreaRepainter already queued finds the flag cleared and does nothing, since the
        // full repaint covers the image area as well.
        isDestAreaPaintPending = false;
        super.repaint();
    }

    /**
     * Initiates painting of the 'destination area', which is by definition <i> inside </i> canvas
     * bounds. A task is scheduled with the Event Dispatch Thread to repaint it.
     */
    @Override
    public final void repaintDestArea() {
        // Each call posts the same runnable, but paint clears the flag, so runners queued by
        // earlier calls skip painting once one paint has happened.
        isDestAreaPaintPending = true;
        EDT.execute(destAreaRepainter);
    }

    /**
     * Paints with a fresh Graphics from getGraphics instead of the AWT repaint path; getGraphics
     * gives null when the canvas cannot be drawn, and then nothing happens.
     */
    protected class DestAreaRepainter implements Runnable {

        @Override
        public void run() {
            if (isDestAreaPaintPending) {
                Graphics g = getGraphics();
                if (g != null) {
                    // While this flag is set, paintLive and paintOffline skip fillBlankAreas, so
                    // only the image rectangle is redrawn and the margins are left alone.
                    nowCallingDestAreaPaint = true;
                    paint(g);
                    nowCallingDestAreaPaint = false;
                    // The context from getGraphics belongs to this runner and must be disposed
                    // here.
                    g.dispose();
                }
            }
        }
    }
    /**
     * One shared instance, posted again by every repaintDestArea call.
     */
    protected final DestAreaRepainter destAreaRepainter = new DestAreaRepainter();

    /**
     * @param ov Callback from CanvasOverlayer
     */
    @Override
    public final void setOverlayer(CanvasOverlayer ov) {
        overlayer = ov;
    }
    /**
     * Every use of overlayer in this class checks it for null first.
     */
    protected CanvasOverlayer overlayer;

    public CamCanvas(boolean swapXY, boolean mirrorX, boolean mirrorY) {
		/*
	     * We don't want any super size limits for canvas. This is because canvas is
	     * usually in a split-pane and such components can get very small when the
	     * split-pane divider is moved.
	     */
        super.setMinimumSize(new Dimension(0, 0));

        // Resize events drive updateScaling; mouse press and release events may open the popup.
        super.addComponentListener(this);
        addMouseListener(this);

        // The popup starts with the initial live state, which is true.
        popup.setLive(liveImage);
        popup.setCanvas(this);

        // These flags are final; updateScaling builds the transform from them.
        this.swapXY = swapXY;
        this.mirrorX = mirrorX;
        this.mirrorY = mirrorY;

        addHierarchyListener(new HierarchyListener() {

            public void hierarchyChanged(HierarchyEvent e) {
                // paint draws nothing while the canvas is not showing, so it is repainted as soon
                // as it becomes visible.
                if ((HierarchyEvent.SHOWING_CHANGED & e.getChangeFlags()) != 0 && isShowing()) {
                    repaint();
                }
            }
        });
    }

    @Override
    public void setLiveImage(boolean liveSetting) {
        // Going live takes the size from the camera; going offline takes it from the stored image;
        // in any other case the source size stays as it was.
        if (!liveImage && liveSetting && null != cam) {
            setSourceDimensions(cam.getSourceWidth(), cam.getSourceHeight());
        } else if (liveImage && !liveSetting && null != sourceBufferedImage) {
            setSourceDimensions(sourceBufferedImage.getWidth(), sourceBufferedImage.getHeight());
        } else if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "CamCanvas#setLiveImage went through without setting source dimensions. liveSetting={0}", Boolean.toString(liveSetting));
        }
        liveImage = liveSetting;
        popup.setLive(liveImage);
    }

    @Override
    public boolean isLiveImage() {
        return liveImage;
    }

    /**
     * SHOULD ONLY BE USED FOR LIVE CAMERAS.
     *
     * @param parameterSaver
     */
    public void setParameterSaver(CanvasPopup.ParameterSaver parameterSaver) {
        popup.setParameterSaver(parameterSaver);
    }

    /**
     * Calls method @ref linkCamera with a non-notifying argument.
     *
     * @param camera_object
     */
    @Override
    public void linkCamera(Camera camera_object) {
        // The non-notifying form never touches linkCameraNotify, which only queued calls from
        // linkCameraInEDT count.
        linkCamera(camera_object, false);
    }

    /**
     * Gives this (main image) canvas a link to the camera object, through which
     * this can find out about source dimensions. Also resets the source
     * dimensions at the same time!
     *
     * @param camera_object
     * @param notify
     */
    public void linkCamera(Camera camera_object, boolean notify) {
        assert EventQueue.isDispatchThread() : "linkCamera called in non-EDT context.";
        cam = camera_object;
        // A null camera is stored but causes no size change, no notification, no repaint and no
        // popup update.
        if (null != cam) {
            TImgFormat fmt = cam.image_parameters;
            try {
                if (null != fmt) {
                    setSourceDimensions(fmt.Width, fmt.Height);
                }
            } finally {
                // The decrement sits in finally so that a thread blocked in linkCameraInEDT is
                // released even when setSourceDimensions throws.
                if (notify) {
                    synchronized (this) {
                        if (--linkCameraNotify <= 0) {
                            notifyAll();
                        }
                    }
                }
            }
            // Runs after the new source size is set, so it compares the current height against the
            // container's maximum size.
            enforceSizeLimits();
            if (null != overlayer) {
                overlayer.linkCameraToOverlayer(camera_object, notify);
            }
            repaint();
            popup.setCamera(cam);
        }
    }
    /**
     * Count of linkCamera calls queued by linkCameraInEDT and not yet run; read and written only
     * while holding this object's monitor.
     */
    private byte linkCameraNotify = 0;

    /**
     * Only in live mode with an overlayer: if the canvas is taller than the grandparent's maximum
     * height, the divider of the split pane above it moves to that height minus the pane's top
     * inset, e.g. maximum 480 and inset 2 put it at 478. The third ancestor must be a JSplitPane
     * for the cast.
     */
    protected void enforceSizeLimits() {
        if (null != overlayer && liveImage) {
            Container c = getParent();
            if (null != c) {
                c = c.getParent();
                if (null != c) {
                    Dimension mx = c.getMaximumSize();
                    if (null != mx) {
                        if (getHeight() > mx.height) {
                            JSplitPane sp = (JSplitPane) c.getParent();
                            if (null != sp) {
                                sp.setDividerLocation(mx.height - sp.getInsets().top);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * On the EDT this links directly; otherwise it counts a pending link, but only for a non-null
     * camera because only then does linkCamera decrement, queues the call and blocks. The counter
     * is shared, so the caller waits until every pending link from every thread has run.
     */
    public void linkCameraInEDT(final Camera camera) {
        if (EventQueue.isDispatchThread()) {
            linkCamera(camera, false);
        } else {
            if (null != camera) {
                synchronized (this) {
                    ++linkCameraNotify;
                }
            }
            EventQueue.invokeLater(
                new Runnable() {
                    public void run() {
                        linkCamera(camera, true);
                    }
                }
            );
            try {
                synchronized (this) {
                    while (linkCameraNotify > 0) {
                        this.wait();
                    }
                }
            } catch (Throwable ex) {
                // An interrupt during the wait surfaces as an unchecked RuntimeException wrapping
                // it.
                throw new RuntimeException(ex);
            }
        }
    }

    /*
     * This method normally gets called by the Event Dispatch Thread.
     * Method repaint calls this method (and others) through a complicated call-chain.
     */
    @Override
    public void paint(Graphics g) {
        // Invalidating the timestamp makes the next timed paint start a fresh measurement instead
        // of timing across the hidden period.
        if (!isShowing()) {
            lastTimeValid = false;
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("CamCanvas#paint: isShowing() returned false.");
            }
            return;
        }

        ScaledBufferInfo sbuf = null;
        // This paint fulfils any pending destination-area paint.
        isDestAreaPaintPending = false;
        if (liveImage) {
            // The camera supplies a buffer already scaled to the destination size; without one
            // nothing is drawn and the margins stay as they are.
            sbuf = (null != cam) ? cam.reserveLatestScaled(destinationWidth, destinationHeight) : null;
            if (null == sbuf) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "CamCanvas#paint: Omitting image drawing: {0} null.",
                            cam == null ? "cam and sbuf are" : "sbuf is");
                }
                return;
            } else if (null != overlayer) {
                // In live mode overlays are drawn into the buffer itself, so they end up in the
                // image drawn below.
                overlayer.paintOverlays(sbuf.graphics);
            }

            paintLive(g, sbuf);
        } else {
            paintOffline(g);
        }
    }

    /**
     * Reads the transform once and composes it onto g; a context that is not Graphics2D is drawn
     * untransformed.
     */
    private void applyTransform(Graphics g) {
        final AffineTransform t = transform;

        if (null != t && g instanceof Graphics2D) {
            ((Graphics2D)g).transform(t);
        }
    }

    /**
     * Draws the reserved buffer at the destination offset, then reports the time since the
     * previous live frame to the camera as display lag.
     */
    protected final void paintLive(Graphics g, ScaledBufferInfo sbuf) {
        assert finestLog("Entered paintLive: sbuf=={0}, isDestAreaPaintPending=={1}, nowCallingDestAreaPaint=={2}.",
                new Object[]{sbuf, isDestAreaPaintPending, nowCallingDestAreaPaint});

        try {
            applyTransform(g);
            if(showMiddlePoint) {
                // The buffer's origin is the image corner, so the crosshair goes at half the
                // destination size without offsets.
                drawMiddlePoint(sbuf.graphics);
            }
            g.drawImage(sbuf.img, destinationXoffset, destinationYoffset, null);
        } finally {
            // Release happens in finally so the buffer goes back to the camera even if drawing
            // throws.
            sbuf.release(0);
            // drop sbuf at once to be reused by next image
        }
        final int time = Camera.amTime();

        // The first frame after invalidation only records its time; frames at 1000 and 1040 then
        // report a lag of 40.
        if (false == lastTimeValid) {
            lastTimeValid = true;
        } else {
            cam.updateDisplayLag(time - lastDisplayOrChangeTime);
        }

        lastDisplayOrChangeTime = time;
        if (false == nowCallingDestAreaPaint) {
            fillBlankAreas(g);
        }
    }

    /**
     * Times the scaled draw and steps the interpolation quality; here lastDisplayOrChangeTime only
     * records the first paint or the last quality change.
     */
    protected final void paintOffline(Graphics g) {
        applyTransform(g);

        if (null == sourceBufferedImage) {
            return;
        }
        if (g instanceof Graphics2D) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, renderingMode);
        }

        final int time = Camera.amTime();
        // Scales the whole source into the destination rectangle with the current interpolation
        // hint.
        g.drawImage(sourceBufferedImage, destinationXoffset, destinationYoffset, destinationWidth, destinationHeight, null);
        final int diff = Camera.amTime() - time;

        // Examples: a 60 ms draw 2 s after the last change leaves quality alone, a 100 ms draw
        // lowers it at once, and a 20 ms draw 12 s after the last change raises it one step.
        if (false == lastTimeValid) {
            lastDisplayOrChangeTime = time;
            lastTimeValid = true;
        } else if (diff >= 50) {
            /*
             * Drawing took 50 ms or more
             * -> Lower the rendering quality, at once on a major slowdown,
             * otherwise at most every 3 seconds.
             */
            if (diff >= 95 || time - lastDisplayOrChangeTime >= 3000) {
                adjustRendering(false, time);
            }
        } else if (diff < 30
                && time - lastDisplayOrChangeTime >= 10000) {
            /*
             * Drawing took less than 30 ms.
             * -> Increase the rendering quality, at most every 10 seconds.
             */
            adjustRendering(true, time);
        }

        if(showMiddlePoint) {
            // Here the picture starts at the destination offsets, not at 0,0 as in the live buffer.
            g.translate(destinationXoffset, destinationYoffset);
            drawMiddlePoint(g);
            g.translate(-destinationXoffset, -destinationYoffset);
        }

        if (false == nowCallingDestAreaPaint) {
            fillBlankAreas(g);
        }

        if (null != overlayer) {
            // The clip keeps overlays inside the image rectangle and stays on g after this call.
            g.setClip(destinationXoffset, destinationYoffset, destinationWidth, destinationHeight);
            overlayer.paintOverlays(g);
        }
    }

    /**
     * Draws a blue crosshair at half the destination size relative to g's origin, e.g. (320, 240)
     * for a 640x480 destination.
     */
    private void drawMiddlePoint(Graphics g) {
        Point center = new Point(destinationWidth >> 1, destinationHeight >> 1);

        g.setColor(Color.BLUE);
        Draw.crosshair(g, center, 20, 2);
    }

    /**
     * Clears the margin strips: left and right when the x offset is positive, top and bottom when
     * the y offset is positive. A component 800 wide with a 640 wide image clears x 0 to 80 and
     * 720 to 800.
     */
    private void fillBlankAreas(Graphics g) {
        if (destinationXoffset > 0) {
            g.clearRect(0, 0, destinationXoffset, destinationHeight);
            g.clearRect(destinationWidth + destinationXoffset, 0, destinationXoffset, destinationHeight);
        }
        if (destinationYoffset > 0) {
            g.clearRect(0, 0, destinationWidth, destinationYoffset);
            g.clearRect(0, destinationHeight + destinationYoffset, destinationWidth, destinationYoffset);
        }
    }
    /**
     * Volatile because paint on the EDT resets it.
     */
    protected volatile boolean lastTimeValid = false;
    /**
     * Live mode: time of the last frame shown; offline: time of the first paint or of the last
     * quality change.
     */
    int lastDisplayOrChangeTime;
    /**
     * Starts at the highest of the three quality steps.
     */
    Object renderingMode = RenderingHints.VALUE_INTERPOLATION_BICUBIC;

    /**
     * Moves one step along nearest neighbour, bilinear, bicubic; at either end it returns before
     * recording the time. Any value other than these three steps to bilinear.
     */
    final void adjustRendering(boolean up, int time) {
        if (up) {
            if (renderingMode == RenderingHints.VALUE_INTERPOLATION_BICUBIC) {
                return;
            }
            if (renderingMode == RenderingHints.VALUE_INTERPOLATION_BILINEAR) {
                renderingMode = RenderingHints.VALUE_INTERPOLATION_BICUBIC;
            } else {
                renderingMode = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
            }
        } else {
            if (renderingMode == RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR) {
                return;
            }
            if (renderingMode == RenderingHints.VALUE_INTERPOLATION_BILINEAR) {
                renderingMode = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
            } else {
                renderingMode = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
            }
        }
        lastDisplayOrChangeTime = time;
    }

    /**
     * Synchronized with the block in updateScaling, so the camera gets width, height and scaling
     * from the same computation.
     */
    public final synchronized void getDestDimensions(Camera target) {
        target.target_width = this.destinationWidth;
        target.target_height = this.destinationHeight;
        target.scaling = this.scaling;
    }

    @Override
    public void setSourceDimensions(int width, int height) {
        assert EventQueue.isDispatchThread() : "setSourceDimensions called outside EDT.";

        // An unchanged size returns without scaling work or a repaint.
        if (sourceWidth != width || sourceHeight != height) {
            sourceWidth = width;
            sourceHeight = height;
            // A 640x480 source gives a maximum of 2560x1920 and a preferred size of 640x480.
            setMaximumSize(new Dimension(sourceWidth << 2, sourceHeight << 2));  // times 4 reasonable
            setPreferredSize(new Dimension(sourceWidth, sourceHeight));
            
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Source dimensions updated: sourceWidth={0} and sourceHeight={1}.",
                        new Object[]{Integer.toString(sourceWidth), Integer.toString(sourceHeight)});
            }
            updateScaling();
            // The margins of the new layout are cleared by a whole repaint.
            repaint();
        }
    }

    @Override
    public boolean needsFixedPrimaryImage() {
        return (null != overlayer) ? overlayer.needsFixedPrimaryImage() : false;
    }

    @Override
    public final double scaleFactor() {
        return scaling;
    }

    @Override
    public final double recipScaleFactor() {
        // Before any scaling has been set, this gives 0 instead of infinity.
        return (scaling != 0) ? (1.0 / scaling) : 0.0;
    }

    @Override
    public int convertXcoordinate(double sourceX) {
        // Live buffers start at their own origin, so only offline adds the offset: scaling 0.5 and
        // x 101 give 50.5, rounded to 51, then 131 with an offset of 80.
        final int rounded = Math.round(scaling * (float) sourceX);
        return liveImage ? rounded : (getDestinationXoffset() + rounded);
    }

    @Override
    public double convertFromXcoordinate(int sourceX) {
        // Unlike convertXcoordinate, this subtracts the offset in live mode too.
        return (sourceX - getDestinationXoffset()) * recipScaleFactor();
    }

    @Override
    public int convertYcoordinate(final double sourceY) {
        return liveImage ? Math.round((float) this.scaleFactor() * (float) sourceY)
                : (this.getDestinationYoffset() + Math.round((float) this.scaleFactor() * (float) sourceY));
    }

    @Override
    public int convertYcoordinate(final double sourceY, final boolean flipY) {
        // Flips inside the source height: with 480 rows, 0 maps to 479.
        return convertYcoordinate(flipY ? (this.sourceHeight - 1 - sourceY) : sourceY);
    }

    @Override
    public double convertFromYcoordinate(int sourceY) {
        return (sourceY - getDestinationYoffset()) * recipScaleFactor();
    }

    /**
     * Recomputes the scaling, the destination area and the display transform
     * from the component size and the source dimensions.
     */
    protected final void updateScaling() {
        // Without a positive source size, the scaling, destination area and transform keep their
        // previous values.
        if (sourceWidth > 0 && sourceHeight > 0) {
            final int componentWidth = super.getWidth();
            final int componentHeight = super.getHeight();

            // With swapXY the component width is set against the source height. Example: component
            // 800x600, source 640x480 swapped gives min(800/480, 600/640) = 0.9375, so the
            // destination is 600x450.
            final float conversionRatio = Math.min((float) componentWidth / (swapXY ? sourceHeight : sourceWidth),
                    (float) componentHeight / (swapXY ? sourceWidth : sourceHeight));

            final int dW = Math.round(sourceWidth * conversionRatio);
            final int dH = Math.round(sourceHeight * conversionRatio);

            // Offsets are written outside this lock; only the values read by getDestDimensions are
            // guarded.
            synchronized (this) {
                scaling = conversionRatio;
                destinationWidth = dW;
                destinationHeight = dH;
            }

            // Adding 1 before halving rounds an odd margin up: 801 minus 640 gives 161, offset 81.
            // Swapped example above: x = (600-600+1)>>1 = 0, y = (800-450+1)>>1 = 175.
            destinationXoffset = (((swapXY ? componentHeight : componentWidth) - destinationWidth + 1) >> 1);
            destinationYoffset = (((swapXY ? componentWidth : componentHeight) - destinationHeight + 1) >> 1);

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "CamCanvas#updateScaling: destinationWidth={0}, destinationHeight={1}, conversionRatio={2}.",
                        new Object[]{Integer.toString(destinationWidth), Integer.toString(destinationHeight), Float.toString(conversionRatio)});
            }

            // A null transform makes applyTransform leave g unchanged.
            if (!swapXY && !mirrorX && !mirrorY) {
                transform = null;
            } else {
                transform = new AffineTransform();

                // Each rotation or flip is followed by a translation by the full extent, image
                // plus both margins, so the picture lands back inside the component.
                if (swapXY) {
                    transform.quadrantRotate(-1);
                    transform.translate(-destinationWidth - 2 * destinationXoffset, 0.0);
                }
                if (mirrorX) {
                    transform.scale(1.0, -1.0);
                    transform.translate(0.0, -destinationHeight - 2 * destinationYoffset);
                }
                if (mirrorY ^ swapXY) {        // these parity checks are so that the image isn't mirrored twice
                    transform.scale(-1.0, 1.0);
                    transform.translate(-destinationWidth - 2 * destinationXoffset, 0.0);
                }
            }
        }
    }

    @Override
    public void update(Graphics g) {
        // Calling paint directly skips the default background clear; fillBlankAreas clears the
        // margins instead.
        paint(g);
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentResized(ComponentEvent e) {
        // Scaling is recomputed first so the overlay rescale and the full repaint both see the new
        // values.
        updateScaling();
        if (null != overlayer) {
            overlayer.rescaleOverlayData();
        }
        repaint();
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }

    /**
     * Ignored in live mode. The image is kept by reference; only a size change causes a full
     * repaint through setSourceDimensions, otherwise just the image area is redrawn.
     */
    public void drawBufferedImage(BufferedImage imageObject) {
        if (liveImage) {
            return;
        }
        sourceBufferedImage = imageObject;

        final int iw = imageObject.getWidth();
        final int ih = imageObject.getHeight();

        if (iw != sourceWidth || ih != sourceHeight) {
            setSourceDimensions(iw, ih);
        }
        repaintDestArea();
    }

    @Override
    public final void drawGrayScale(GrayscaleImage imageObject, boolean removeOldOverlays) {
        if (liveImage) {
            return;
        }
        if (null != overlayer && removeOldOverlays) {
            overlayer.emptyPaintQueue();
        }
        final int width;
        final int height;
        final byte[] image;

        // A null image becomes a 1x1 image holding a single zero byte.
        if (null == imageObject) {
            width = 1;
            height = 1;
            image = new byte[Math.max(width, height)];
        } else {
            width = imageObject.getWidth();
            height = imageObject.getHeight();
            image = imageObject.getImage();
        }
        // The backing image is reused when its size matches; otherwise a new indexed image with
        // the grayscale color model is made. Pixels are copied in, so the caller's array is not
        // kept, and it must not be longer than the raster's byte count.
        if (null == sourceBufferedImage
                || sourceBufferedImage.getWidth() != width
                || sourceBufferedImage.getHeight() != height
                || sourceWidth != width || sourceHeight != height) {
            sourceBufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, indexColorModel);
            setSourceDimensions(width, height);
        }
        DataBuffer dataBuffer = sourceBufferedImage.getRaster().getDataBuffer();

        if (dataBuffer instanceof DataBufferByte) {
            System.arraycopy(image, 0, ((DataBufferByte) dataBuffer).getData(), 0, image.length);
            repaintDestArea();
        } else {
            throw new AssertionError("Expected DataBufferByte instance from bufferedImage.getRaster().getDataBuffer(), but got " + dataBuffer.getClass());
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Both press and release are checked because which one is the popup trigger depends on the
        // platform.
        if (usePopup && e.isPopupTrigger()) {
            popup.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (usePopup && e.isPopupTrigger()) {
            popup.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    @Override
    public void launchParameterAdjuster(ParameterAdjusterDialog.ParamAdjusterCallback pac) {
        popup.launchParameterAdjuster(pac);
    }
    protected ActionListener saveVideoListener;

    /**
     * Set listener to be called on user request to save video in live mode.
     */
    @Override
    public void setSaveVideoAction(ActionListener l) {
        saveVideoListener = l;
        popup.updateState();
    }

    /**
     * @return saveVideoListener
     */
    @Override
    public final ActionListener getSaveVideoListener() {
        return saveVideoListener;
    }

    @Override
    public void copyToClipBoard(boolean withOverlays) {
        // In live mode, copying without overlays throws IllegalStateException from
        // getImageInNativeSize.
        ImageRW.copyToClipboard(withOverlays ? getImageWithOverlays() : getImageInNativeSize());
    }

    /*
     * Paints the canvas into a new image and crops it to the destination area.
     */

    @Override
    public BufferedImage getImageWithOverlays() {
        // Paints the whole canvas into an image of component size, then copies out the destination
        // area 1:1. With swapXY the area lies turned on the component, offsets and sizes exchanged.
        BufferedImage wholeImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
        paint(wholeImage.getGraphics());
        // Swapped example from updateScaling: x = 175, y = 0, w = 450, h = 600.
        final int x = swapXY ? getDestinationYoffset() : getDestinationXoffset(), y = swapXY ? getDestinationXoffset() : getDestinationYoffset();
        final int w = swapXY ? getDestinationHeight() : getDestinationWidth(), h = swapXY ? getDestinationWidth() : getDestinationHeight();
        BufferedImage croppedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        croppedImage.getGraphics().drawImage(wholeImage, 0, 0, w, h, x, y, x + w, y + h, null);
        return croppedImage;
    }

    @Override
    public BufferedImage getImageInNativeSize() {
        if (liveImage) {
            throw new IllegalStateException("Get native not supported in live!");
        }
        // Returns the stored image itself; with none, a blank 10x10 image in the grayscale model.
        return hasOfflineImage() ? sourceBufferedImage : new BufferedImage(10, 10, BufferedImage.TYPE_BYTE_INDEXED, indexColorModel);
    }

    @Override
    public boolean hasOfflineImage() {
        return null != sourceBufferedImage;
    }

    /**
     * Enables or disables the popup menu.
     *
     * @param use
     */
    public void setUsePopup(boolean use) {
        usePopup = use;
    }

    public void showMiddlePoint(boolean show) {
        showMiddlePoint = show;
    }
    /*
     * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
     * Logging utilities.
     *
     * finestLog always returns true so that it can be used in assertions.
     *
     * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
     */

    protected boolean finestLog(String txt, Object[] values) {
        if (null != values) {
            logger.log(Level.FINEST, txt, values);
        } else {
            logger.finest(txt);
        }
        return true;
    }

    protected static final Logger logger = Logger.getLogger(CamCanvas.class.getName());

    protected Camera cam;

    @Override
    public Camera getCamera() {
        return cam;
    }

    /**
     * Live mode is the default, so painting needs a linked camera until setLiveImage(false).
     */
    protected volatile boolean liveImage = true;
    /*
     * For image representation.
     */
    private static IndexColorModel indexColorModel = BasicColorModels.getGrayscaleColorModel();
    /**
     * The offline image; it is still kept in live mode, so switching back can use its size.
     */
    protected BufferedImage sourceBufferedImage;
    /*
     * Source and destination area parameters
     */
    protected int sourceWidth,  sourceHeight,  destinationWidth,  destinationHeight;

    @Override
    public final int getSourceWidth() {
        return sourceWidth;
    }

    @Override
    public final int getSourceHeight() {
        return sourceHeight;
    }

    /**
     * @return destinationWidth
     */
    @Override
    public final int getDestinationWidth() {
        return destinationWidth;
    }

    /**
     * @return destinationHeight
     */
    @Override
    public final int getDestinationHeight() {
        return destinationHeight;
    }

    /**
     * @return destinationXoffset
     */
    @Override
    public final int getDestinationXoffset() {
        return destinationXoffset;
    }

    /**
     * @return destinationYoffset
     */
    @Override
    public final int getDestinationYoffset() {
        return destinationYoffset;
    }
    protected int destinationXoffset = 0;
    protected int destinationYoffset = 0;
    /**
     * Zero until updateScaling first runs with a positive source size.
     */
    public float scaling;
    private final CanvasPopup popup = new CanvasPopup();
    private boolean usePopup = true;
    /**
     * Set from any thread by repaintDestArea and cleared on the EDT, hence volatile.
     */
    protected volatile boolean isDestAreaPaintPending = false;
    /**
     * Set and cleared only around the paint call in DestAreaRepainter.
     */
    protected boolean nowCallingDestAreaPaint = false;
    private final boolean swapXY,  mirrorX,  mirrorY;
    private AffineTransform transform;
    /**
     * Volatile so a toggle from another thread is seen by the next paint.
     */
    private volatile boolean showMiddlePoint = false;
}
