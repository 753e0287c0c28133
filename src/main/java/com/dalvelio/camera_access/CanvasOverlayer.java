/*
 * Interface for objects that paint overlays on a canvas and take its mouse, motion and wheel
 * events, linked to a camera and told to rescale data and clear pending paints.
 */
package com.dalvelio.camera_access;

import java.awt.Graphics;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

public interface CanvasOverlayer extends MouseListener, MouseMotionListener, MouseWheelListener {

    public void rescaleOverlayData();

    public void emptyPaintQueue();

    public void linkCameraToOverlayer(Camera camera, boolean noCallbacks);

    public boolean needsFixedPrimaryImage();

    public void paintOverlays(Graphics g);

}
