/*
 * Declares what callers need from a canvas that shows a camera image: its Camera, live versus
 * offline display, an overlayer drawn on top, scaling between the source image and a destination
 * area with offsets, coordinate conversion both ways, grayscale drawing, video-save and
 * parameter-adjuster hooks, and export with or without overlays.
 */
package com.dalvelio.camera_access;

import com.dalvelio.image.GrayscaleImage;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;

public interface OverlayCanvas{
    public Camera getCamera();
    
    public void repaint();
    public void repaintDestArea();
    public void setOverlayer(CanvasOverlayer overlayer);
    public void setLiveImage(boolean liveImage);
    public boolean isLiveImage();
    
    public double scaleFactor();
    public double recipScaleFactor();
    public int getSourceWidth();
    public int getSourceHeight();
    
    public int getDestinationWidth();
    public int getDestinationHeight();
    public int getDestinationXoffset();
    public int getDestinationYoffset();
    
    /**
     * The convert methods take a double and return an int, while the convertFrom methods take an
     * int and return a double; only the Y direction has an overload with a flip flag.
     */
    public int convertXcoordinate(double xCoordinate);
    public double convertFromXcoordinate(int xCoordinate);
    public int convertYcoordinate(double yCoordinate);
    public int convertYcoordinate(double yCoordinate, boolean flip);
    public double convertFromYcoordinate(int yCoordinate);

    public void drawGrayScale(GrayscaleImage img, boolean b);
    
    
    public void launchParameterAdjuster(ParameterAdjusterDialog.ParamAdjusterCallback listener);
    
    public void setSaveVideoAction(ActionListener listener);
    public ActionListener getSaveVideoListener();

    public void copyToClipBoard(boolean withOverlays);
    
    public BufferedImage getImageWithOverlays();
    public BufferedImage getImageInNativeSize();
    
    public boolean hasOfflineImage();
    
    /**
     * These match java.awt.Component methods of the same signature, so an implementing class that
     * extends Component satisfies them by inheritance.
     */
    public void addMouseListener(MouseListener listener);
    public void addMouseMotionListener(MouseMotionListener listener);
    public void addMouseWheelListener(MouseWheelListener listener);
    public void setPreferredSize(Dimension preferredSize);
    public int getWidth();
    public int getHeight();
    public Font getFont();
    public Point getLocationOnScreen();
    
}
