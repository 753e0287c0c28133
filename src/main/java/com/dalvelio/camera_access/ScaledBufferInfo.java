/*
 * Guards one off-screen VolatileImage and its Graphics2D, sized for a target component, with a
 * reservation protocol on this object's monitor. A thread reserves the buffer, draws into or reads
 * from img, then calls release to say whether it now holds a drawn image; blocked threads are
 * woken by notifyAll. reserveWithSize also checks size and validity through checkDimensions,
 * reallocating when needed, and applies the requested interpolation mode. stopFlag lets woken
 * waiters give up.
 */
package com.dalvelio.camera_access;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.ImageCapabilities;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.VolatileImage;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ScaledBufferInfo 
{
    /**
     * Bit flags for the bits argument of reserveWithSize: bWAIT blocks while the buffer is
     * reserved instead of failing, and bREAD demands an existing drawn image.
     */
    public final static int bWAIT = 1;
    public final static int bREAD = 2;
    
    /**
     * A non-negative result leaves the caller holding the reservation. A negative one means it was
     * never taken or has been dropped. rREFRESHED and rSUCCESS reuse the flag values 2 and 1.
     */
    public final static int rREFRESHED = bREAD;
    public final static int rSUCCESS = bWAIT;
    public final static int rREALLOCATED = 0;
    public final static int rNO_GRAPH_CONF = -1;
    public final static int rNOTHING_TO_READ = -2;
    public final static int rRESERVED = -3;
    public final static int rINTERRUPTED = -4;
    public final static int rTIME_TO_STOP = -5;
    public final static int rBAD_ARGUMENTS = -6;
    
    public static String rValToString(int rv)
    {
        return
            rv == rREFRESHED        ? "rREFRESHED" :
            rv == rSUCCESS          ? "rSUCCESS" :
            rv == rREALLOCATED      ? "rREALLOCATED" :
            rv == rNO_GRAPH_CONF    ? "rNO_GRAPH_CONF":
            rv == rNOTHING_TO_READ  ? "rNOTHING_TO_READ" :
            rv == rRESERVED         ? "rRESERVED" :
            rv == rINTERRUPTED      ? "rINTERRUPTED" :
            rv == rTIME_TO_STOP     ? "rTIME_TO_STOP" :
            rv == rBAD_ARGUMENTS    ? "rBAD_ARGUMENTS" : "<UNKNOWN>";
    }
    
    /**
     * Bits kept in state share values with bWAIT and bREAD, so a state of 3 means reserved with a
     * drawn image present.
     */
    public final static int stbRESERVED = bWAIT;
    public final static int stbHAS_IMAGE = bREAD;

    public synchronized final int reserve() throws InterruptedException
    {

        // stopFlag is read only after a wait, so a free buffer is reserved even while stopFlag is
        // set; an interrupt during wait propagates as InterruptedException.
        while((state & stbRESERVED) != 0 )
        {
            wait();
            if (this.stopFlag)
                return rTIME_TO_STOP;
        }
        
        state |= stbRESERVED;
        return rSUCCESS;
    }
    
    public final int reserveWithSize(int bits, int width, int height)
    {
        if(width <= 0 || height <= 0 )
            return rBAD_ARGUMENTS;
        
        synchronized(this)
        {
            for(;;)
            {
                if ( (state & stbRESERVED) != 0)
                    if ((bits & bWAIT) != 0)
                        try
                        {
                            wait();
                            if (stopFlag)
                                return rTIME_TO_STOP;
                        }
                        catch(Throwable thrown)
                        {
                            return rINTERRUPTED;
                        }
                    else
                        return rRESERVED;
                else
                {
                    // With bREAD and no drawn image, the call returns before reserving, so there
                    // is nothing to release.
                    if ((state & stbHAS_IMAGE) == 0 && (bits & bREAD) != 0)
                        return rNOTHING_TO_READ;

                    state |= stbRESERVED;
                    break;
                }
            }
        }
        
        // Sizing and hint updates run outside the monitor; meanwhile the reservation bit alone
        // keeps other reservers out.
        final int checkReturn = checkDimensions(width, height);
        updRendering();
        
        // A negative check, or a read request whose buffer was just reallocated or restored and so
        // holds no valid picture, clears all state and wakes waiters. Example: bits bWAIT|bREAD
        // with a new size gets rREALLOCATED and returns rNOTHING_TO_READ, unreserved.
        if (checkReturn < 0 || ((bits & bREAD) != 0  &&  (checkReturn == rREALLOCATED || checkReturn == rREFRESHED)))
            synchronized(this)
            {
		state = 0;
		notifyAll();
                return checkReturn == rREALLOCATED || checkReturn == rREFRESHED ? rNOTHING_TO_READ : checkReturn;
            }
        else
            return checkReturn;
    }

    
    // positive: image available; zero: only the reservation is released; negative: image state is discarded
    public final synchronized void release(int imgStateChange)
    {
        // Each case clears the reservation; notifyAll wakes threads blocked in reserve,
        // reserveWithSize or freeBuffers.
        if (imgStateChange > 0) state = stbHAS_IMAGE;
        else if (imgStateChange == 0) state &= ~stbRESERVED;
        else state = 0;
        notifyAll();
    }

    int state = 0;
    int width = 0, height = 0;
    
    public VolatileImage img;
    public Graphics2D graphics;
    public Component targetComponentForGraphics = null;
    
    public volatile boolean stopFlag = false;
    
    /**
     * Written by other threads and read once per updRendering: 2 selects bicubic, 1 bilinear, and
     * any other value nearest neighbour. A currentRenderingMode of -1 forces the hint onto fresh
     * graphics.
     */
    volatile byte newRenderingMode = 1;
    byte currentRenderingMode = -1;
    
    /**
     * Millisecond clock truncated to int; the subtraction in checkDimensions still gives the
     * elapsed time across wrap-around while under about 24 days pass.
     */
    int lastValidityCheck = (int)System.currentTimeMillis();
    
    private int checkDimensions(int w, int h)
    {
        GraphicsConfiguration gc = null;
        int time = (int)System.currentTimeMillis();
        // The graphics configuration and image validity are checked at most about once a second;
        // in between, a matching size returns rSUCCESS without validation.
        if(time - lastValidityCheck > 1000)
        {
            lastValidityCheck = time;
            gc = null != targetComponentForGraphics ? targetComponentForGraphics.getGraphicsConfiguration() : null;
            if (null == gc)
            {
                freBufs();
                return rNO_GRAPH_CONF;
            }
            else if (img != null)
            {
                // IMAGE_OK or IMAGE_RESTORED with a different size, and IMAGE_INCOMPATIBLE always,
                // fall through to reallocation below.
                switch (img.validate(gc))
                {
                    case VolatileImage.IMAGE_OK:
                        if (w == this.width && h == this.height)
                            return rSUCCESS;
                        break;
                    case VolatileImage.IMAGE_RESTORED:
                        if (w == this.width && h == this.height)
                        {
                            if (this.graphics != null)
                                this.graphics.dispose();
                            // A restored image has lost its contents, so new graphics are made and
                            // currentRenderingMode is reset so that updRendering reapplies the
                            // hint.
                            this.graphics = img.createGraphics();
                            currentRenderingMode = -1;
                            return rREFRESHED;
                        }
                        break;
                }
            }
        }
        else if (w == this.width && h == this.height)
            return rSUCCESS;
        

        freBufs();
        
        gc = null != targetComponentForGraphics ? targetComponentForGraphics.getGraphicsConfiguration() : null;
        if (null == gc)
            return rNO_GRAPH_CONF;
        
        // This path is reached on a size change, an incompatible image, or no image yet; the new
        // buffer is opaque and requests high acceleration priority.
        img = gc.createCompatibleVolatileImage(w, h, Transparency.OPAQUE);
        img.setAccelerationPriority(1/*high*/);
        
        if(logger.isLoggable(Level.FINE))
        {
            ImageCapabilities ic = img.getCapabilities();
            logger.log(Level.FINE,
                "Created a VolatileImage for off-screen drawing: isTrueVolatile: {0}, isAccelerated: {1}",
                    new Object[]{Boolean.valueOf(ic.isTrueVolatile()),Boolean.valueOf(ic.isAccelerated())});
        }
        
        graphics = img.createGraphics();
        
        this.width = w; this.height = h;
        return rREALLOCATED;
    }
    
    private void updRendering() {
        if (graphics != null) {
            // Reading the volatile once keeps the applied hint and the recorded mode equal if
            // another thread changes it meanwhile.
            byte nrMode = newRenderingMode;
            if (nrMode != currentRenderingMode) {
                graphics.setRenderingHint(
                    RenderingHints.KEY_INTERPOLATION, 
                    nrMode == 2 ? RenderingHints.VALUE_INTERPOLATION_BICUBIC : 
                    nrMode == 1 ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : 
                        RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                currentRenderingMode = nrMode;
            }
        }
    }
    
    public final synchronized void freeBuffers()
    {
        try
        {
            // Waits until no reservation is held, so buffers are not disposed while reserved; any
            // Throwable, an interrupt included, is rethrown wrapped in a RuntimeException.
            while ((state & stbRESERVED) != 0)
                wait();
            
            freBufs();
        }
        catch(Throwable error)
        {
            throw new RuntimeException("Cannot free buffers", error);
        }
    }
    
    private void freBufs()
    {
        if(img != null)
        {
            img.flush();
            img = null;
        }
        if(graphics != null)
        {
            graphics.dispose();
            graphics = null;
        }
        // Zeroing width alone forces the next size check to reallocate, because reserveWithSize
        // rejects a width of 0. Resetting currentRenderingMode makes updRendering apply the hint
        // to the new graphics. A reservation held by the caller of checkDimensions stays.
        width = 0;
        currentRenderingMode = -1;
        state &= stbRESERVED;
    }
    
    private static final Logger logger = Logger.getLogger(ScaledBufferInfo.class.getName());
    
}
