package com.dalvelio.camera_access;

import com.dalvelio.appframework.Application;
import com.dalvelio.camera_access.imgprop.ImgProperty;
import com.dalvelio.camera_access.imgprop.ImgPropertyCmd;
import com.dalvelio.image.BasicColorModels;
import com.dalvelio.image.GrayscaleImage;
import com.dalvelio.shutdown.ShutdownHook;
import com.dalvelio.util.DalvelioErrors;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.lang.ref.SoftReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Camera<SurfaceComponent extends CamCanvas> {
    public Camera() {
        // The shutdown hook runs cleanup, which waits for every hold before freeing the native
        // camera.
        this.sdh = new ShutdownHook(3.0F) {
            public void run() {
                Camera.this.cleanup();
            }
        };
    }

    private static final Logger logger = Logger.getLogger (Camera.class.getName());

    /**
     * Floor of the lag limit in updateRendering, in ams.
     */
    static final float live_display_lag_limit = 60;

    // Filtered display lag in approximate milliseconds.
    volatile float display_lag_ams;

    /**
     * Set by updateDisplaySkipPeriod. When it exceeds live_display_lag_limit, it becomes the lag
     * limit.
     */
    volatile float augmentedTotalDisplaySkipPeriod_ms;

    public boolean isCameraRunning() {
	// Waits while a reconfiguration holds the stability count.
	incStCount();
        try {
            return cameraRunning;
        } finally {
	    decStCount();
	}
    }

    private byte renderingMode = 1;
    int renderingModeWidthLimit;
    
    public static final int minRenderingQuality = 0, maxRenderingQuality = 2;
    /**
     * Static, so shared by all Camera instances. updateRendering clamps quality into this range.
     */
    public static int globalMaxRenderingQuality = 2, globalMinRenderingQuality = 1;

    /**
     * slowOrModerateMode is 0, 1 or 2 from determineSlowOrModerate and indexes
     * displayLagFilterFactors.
     */
    int renderingChangeOffTime, slowOrModerateMode;


    // Frame rates below this limit use the slow mode (0).
    static final float slowModeLimit = 16;

    // Frame rates below this limit (and not slow) use the moderate mode (1); faster ones the fast mode (2).
    static final float moderateModeLimit = 220;

    /**
     * The off times are counted in updateRendering calls: slow 7, moderate 18, fast 40. The lag is
     * halved, quartered or cleared in the same order.
     */
    private void resetOffTimeAndDisplayLag() {
	switch (slowOrModerateMode) {
	    case 0:
		renderingChangeOffTime = 3 + 4;
		display_lag_ams *= 0.5f;
		break;
		
	    case 1:
		renderingChangeOffTime = 18;
		display_lag_ams *= 0.25f;
		break;
		
	    case 2:
		renderingChangeOffTime = 40;
		display_lag_ams = 0;
		break;
	}
    }

    // Smoothing factors of the display lag filter, indexed by slowOrModerateMode.
    static final float[] displayLagFilterFactors = new float[] {
        .28f,	// Slow
    	.17f,	// Moderate
    	.06f	// Fast
    };


    public BufferedImage primary_image;

    /**
     * For example, 15 fps gives 0, 30 fps gives 1 and 250 fps gives 2.
     */
    static int determineSlowOrModerate(float fps) {
	return fps < slowModeLimit ? 0 :
	    fps < moderateModeLimit ? 1 : 2;
    }

    // Time in approximate milliseconds, good for timing intervals.
    public static final int amTime() {
        // Shifting by 20 gives units of 1,048,576 ns, about 1.05 ms. The int wraps, so only
        // differences are meaningful.
        return (int)(System.nanoTime() >> 20);
    }

    final void updateDisplayLag(int time) {
        double
    	    newFactor = displayLagFilterFactors[slowOrModerateMode];

        // Exponential smoothing. In fast mode (factor 0.06), a previous lag of 50 and a new sample
        // of 100 give 0.06 * 100 + 0.94 * 50 = 53.
        display_lag_ams = (float)(time * newFactor + (1 - newFactor) * this.display_lag_ams);

	assert finestLog("Updated display_lag_ams by " + time + " ams to " + display_lag_ams);
    }

    protected volatile boolean cameraRunning = false;

    // Display component receiving the rendered frames.
    public SurfaceComponent panel_or_canvas;

    public final CamCanvas getImageSurface() {
	return panel_or_canvas;
    }

    /**
     * Returns the binning factor of the current mode.
     * 
     * @return the binning factor of the current mode
     */
    
    public final int getCurrentBinning() {
	return cameraData.getBinning (activeFormat);
    }

    public static final ColorModel cm = BasicColorModels.getGrayscaleColorModel();

    public float scaling = 0f;
    public int target_width, target_height;

    ShutdownHook sdh;

    // 0 means uninitialized or shut down.
    int native_handle;

    private int
    	// Set to -1 while reserved exclusively for cleanup or initialization.
    	handleRefCount = 0,
    	
    	// Set to -1 while reserved exclusively for reconfiguration.
	stabilityRefCount = 0;
    
    private boolean
        // Prevents access from multiple threads to get/set
        // property functions.
	propertyOpsLocked = false;

    /**
     * Shared hold against reconfiguration. It waits while the count is reserved (-1). It is not
     * reentrant with a reservation: a thread holding one that calls this waits forever.
     */
    private synchronized void incStCount() {
	try {
	    while (stabilityRefCount < 0) {
		wait();
	    }
	} catch (Throwable he) {
	    // An interrupt while waiting becomes a RuntimeException, and no hold is taken.
	    throw new RuntimeException (he);
	}

	stabilityRefCount ++;
    }

    private synchronized void decStCount() {
	stabilityRefCount --;
	notifyAll();
    }

    /**
     * Shared hold on the native handle. It waits only for reserveHdCount, so handle holders may
     * run during a stability reservation.
     */
    private synchronized void incHdCount() {
	try {
	    while (handleRefCount < 0) {
		wait();
	    }
	} catch (Throwable he) {
	    throw new RuntimeException (he);
	}

	handleRefCount ++;
    }

    private synchronized void decHdCount() {
	handleRefCount --;
	notifyAll();
    }

    // Waits until no stability references are held, then reserves the count exclusively (-1).
    private synchronized void reserveStCount() {
	try {
	    while (stabilityRefCount != 0) {
		wait();
	    }
	} catch (Throwable he) {
	    throw new RuntimeException (he);
	}

	stabilityRefCount = -1;
    }

    private synchronized void freeStCount() {
	stabilityRefCount = 0;
	notifyAll();
    }

    /**
     * Exclusive over everything: waits for all stability, handle and property-lock holders, since
     * the property lock also counts as a handle hold.
     */
    private synchronized void reserveHdCount() {
	try {
	    while (stabilityRefCount != 0 || handleRefCount != 0) {
		wait();
	    }
	} catch (Throwable he) {
	    throw new RuntimeException (he);
	}

	stabilityRefCount = -1;
	handleRefCount = -1;
    }

    private synchronized void freeHdCount() {
	stabilityRefCount = 0;
	handleRefCount = 0;
	notifyAll();
    }

    // Takes a handle reference together with the exclusive property-operation lock.
    private synchronized void reservePropLock() {
	try {
	    // Only one property operation runs at a time, and never while the handle is reserved.
	    while (handleRefCount < 0 || propertyOpsLocked) {
		wait();
	    }
	} catch (Throwable he) {
	    throw new RuntimeException (he);
	}

	handleRefCount ++;
	propertyOpsLocked = true;
    }

    private synchronized void freePropLock() {
	handleRefCount --;
	propertyOpsLocked = false;
	notifyAll();
    }

    public enum PackingMode { UNPACKED, GZIP }

    private int dispLagLoggingTime = amTime();

    public TImgFormat
    	// Format of the active mode.
	image_parameters;

    public CameraData cameraData;
    
    int activeFormat;

    /** Predicted or actual memory shortage */
    public static final int
	smcFAILED		= 0x80000000,
	smcHARD_LIMITED	= 0x40000000,
	smcSOFT_LIMITED	= 0x20000000,
	smcEXCEPTION	= 0x10000000,
	smcOVERFLOW		= 0x08000000;

    /** The operation was not performed */
    public static final int cfrCANCELED = -2;
    /** An error happened */
    public static final int cfrFAILED = -1;
    /** The operation succeeded */
    public static final int cfrSUCCESS = 1;

    private void setRenderingHint(int mode) {
	scaledBuffers[0].newRenderingMode =
	    scaledBuffers[1].newRenderingMode = (byte)mode;
    }

    private void updateRendering() {
	boolean changed = false;

	int rMode = renderingMode;

	assert finestLog("Entered updateRendering: rMode==0x" + Integer.toHexString(rMode) + ", display_lag_ams==" + display_lag_ams + ", target_width==" + target_width + ", renderingModeWidthLimit==" + renderingModeWidthLimit + ", globalMinRenderingQuality==" + globalMinRenderingQuality + ", globalMaxRenderingQuality==" + globalMaxRenderingQuality + ", renderingChangeOffTime==" + renderingChangeOffTime);

	// renderingMode keeps the quality (0 to 2) in its low two bits plus two flags. Flag 8 marks a
	// pending decrease at the width held in renderingModeWidthLimit, and flag 4 marks a decrease
	// already made. Qualities outside gmin..gmax are clamped first.
	int	rm = rMode & 3,
		gmax = globalMaxRenderingQuality,
		gmin = globalMinRenderingQuality;

	brk:
 	if (gmax < rm) {
 	    rMode = gmax | ((rMode & 8) == 0 || gmax != rm - 1 ? 0 : 4);
 	    changed = true;
 	} else if (gmin > rm) {
 	    // Clamping up keeps a single flag 8 if either flag was set.
 	    rMode = gmin | ((rMode & 0xC) == 0 ? 0 : 8);
 	    changed = true;
 	} else {
 	    // The limit never falls below 60, and a larger display skip period raises it.
 	    float effectiveLagLimit = Math.max (augmentedTotalDisplaySkipPeriod_ms, live_display_lag_limit);
 	    	
 	    if (rm > gmin) {
 		if (display_lag_ams > effectiveLagLimit) {
 		    if ((rMode & 8) == 0 || renderingModeWidthLimit > target_width)
 			renderingModeWidthLimit = target_width;
 		    // Sets flag 8 and clears flag 4. While a decrease is already pending, the width limit
 		    // only ever shrinks.
 		    rMode = rm | 8;
 		}
 		if ((rMode & 8) != 0) {
 		    if (target_width >= renderingModeWidthLimit) {
 			// Drops one quality level and turns flag 8 into flag 4. For example, 0xA (quality 2,
 			// flag 8) minus 5 gives 0x5 (quality 1, flag 4).
 			rMode -= 5;
 			changed = true;
 		    }
 		    // While flag 8 is set, the raise logic below is skipped.
 		    break brk;
 		}
 	    }

 	    // Quality is raised only while no decrease is pending.
 	    if ((rMode & 8) == 0) {
 		// renderingChangeOffTime counts calls, not time. A raise also needs headroom: with a limit
 		// of 60 the lag must be at most about 46.2 (60 / 1.3).
 		if (renderingChangeOffTime > 0)
 		    renderingChangeOffTime --;
 		else if ((rMode & 3) < gmax && (target_width < renderingModeWidthLimit || (rMode & 4) == 0) && display_lag_ams * 1.3f <= effectiveLagLimit) {
 		    // Adding 4 and then 1 turns flag 4 into flag 8 while raising, so 0x5 becomes 0xA. The
 		    // raised quality then drops again on the next call if target_width has reached
 		    // renderingModeWidthLimit.
 		    if ((rMode & 4) != 0)
 			rMode += 4;

 		    rMode ++;

 		    changed = true;
 		}
 	    }
 	}

	if (changed) {
	    renderingMode = (byte)rMode;

	    // After any change, the off time restarts and the filtered lag is partly or fully reset
	    // before the next decision.
	    resetOffTimeAndDisplayLag();
	    setRenderingHint(rMode & 3);

	    // Clear lastTimeValid following adjustment of scaling.
	    panel_or_canvas.lastTimeValid = false;

	    if (logger.isLoggable (Level.FINE))
		logger.log (Level.FINE, "updateRendering: display_lag_ams=={0}, renderingMode==0x{1} (mode=={2}, constr=={3}), globalMaxRenderingQuality=={4}, renderingModeWidthLimit=={5}, augTotalDisplaySkipPeriod_ms == {6}, scaling=={7}, renderingChangeOffTime=={8}",

		    new Object[] { Float.toString(display_lag_ams), Integer.toHexString(renderingMode), Integer.toString(renderingMode & 3), Integer.toString(renderingMode & 12), Integer.toString(globalMaxRenderingQuality), Integer.toString(renderingModeWidthLimit), Float.toString(augmentedTotalDisplaySkipPeriod_ms), Float.toString(scaling), Integer.toString(renderingChangeOffTime) });
	}
    }

    // Renders the primary image into the back scaled buffer and requests a repaint.
    protected final void update_image() {
        CamCanvas pc = panel_or_canvas;

	if (pc != null && cameraRunning) {
	    try {
		if (pc.isShowing()) {
		    pc.getDestDimensions (this);

		    // Scaling 1 draws unscaled and 0 is skipped, so adaptive rendering runs only for real
		    // scaling.
		    if (scaling != 1 && scaling != 0)
			updateRendering();

		    // Double buffering: rendering goes into the buffer that is not the newest, so readers
		    // of newestScaled keep a complete image.
		    int
			imgId = newestScaled ^ 1;

		    ScaledBufferInfo sbuf = scaledBuffers [imgId];

		    // A negative status means the buffer could not be taken, and rNO_GRAPH_CONF also rebinds
		    // it to pc. rREALLOCATED asks for a full repaint, and a positive status repaints only the
		    // destination area.
		    int st = sbuf.reserveWithSize (ScaledBufferInfo.bWAIT, target_width, target_height);

		    if (st >= 0) {
			assert finestLog ("Camera: Begin rendering.");

			boolean drawResult = false;
			try {
			    if (scaling == 1)
				drawResult = sbuf.graphics.drawImage (primary_image, 0, 0, null);
			    else {
				drawResult = sbuf.graphics.drawImage (
				    primary_image,
				    0, 0, target_width, target_height,
				    0, 0, primary_image.getWidth(), primary_image.getHeight(),
				    null);
			    }
			} finally {
			    sbuf.release (drawResult ? 1 : 0);
			}

			// Only a complete drawImage makes this buffer the newest.
			if (drawResult) {
			    newestScaled = imgId;
			}

			assert finestLog ("Camera: End rendering. drawResult==" + drawResult);

			if (st == ScaledBufferInfo.rREALLOCATED)
			    pc.repaint();
			else
			    pc.repaintDestArea();

			if (logger.isLoggable (Level.FINER)) {
			    int time = amTime();

			    // Logged at most about once per 5000 ams (about 5.2 s). Int subtraction stays
			    // correct across wraparound of amTime.
			    if (time - dispLagLoggingTime > 5000) {
				logger.log (Level.FINER, "update_image snapshot: display_lag_ams=={0} ms. renderingMode==0x{1}, renderingModeLimit=={2}, scaling=={3}, renderingChangeOffTime=={4}, drawResult=={5}.", new Object[] { Float.toString(display_lag_ams), Integer.toHexString(renderingMode), Integer.toString(renderingModeWidthLimit), Float.toString(scaling), Integer.toString(renderingChangeOffTime), drawResult ? "true" : "false" });

				dispLagLoggingTime = time;
			    }
			}

			return;
		    } else {
			if (st == ScaledBufferInfo.rNO_GRAPH_CONF)
			    sbuf.targetComponentForGraphics = pc;
		    }
		} else {
		    assert finestLog ("Camera#update_image: isShowing() returned false.");
		}

		// Reached whenever nothing was rendered.
		pc.lastTimeValid = false;
	    } catch (Throwable e) {
		throw new RuntimeException (e);
	    }
	}
    }

    private boolean finestLog(String st) {
	logger.finest (st);

	return true;
    }

    /**
     * Copies the current image from camera memory into img, resizing img first
     * if its dimensions do not match the current format.
     *
     * @param img image receiving the copy
     * @return true if successful, otherwise false.
     */

    public final boolean getCurrentImage(GrayscaleImage img) {
	incStCount();

	try {
	    if (image_parameters == null || native_handle == 0)
		return false;

	    // Adjust requisite image dimensions

	    if (image_parameters.Height != img.getHeight() || image_parameters.Width != img.getWidth() || ! img.isConsistent()) {
		img.setHeight(image_parameters.Height);
		img.setWidth(image_parameters.Width);
		img.initialize();
	    }

	    long ts = nat_getCurrentImage (native_handle, img.getImage());

	    if (logger.isLoggable (Level.FINER))
		logger.log (Level.FINER, "Thread {0} returned from nat_getCurrentImage with timestamp {1}", new Object[] { Thread.currentThread().getName(), Long.toString (ts) });

	    // -1 from native means nothing was copied, and the timestamp is left unset.
	    if (ts == -1)
		return false;

	    img.setTimestamp (ts);

	    return true;
	} finally {
	    decStCount();
	}
    }

    public final long getCurrentImage (byte[] imageArray) {
	incStCount();

	try {
	    if (native_handle == 0 || image_parameters == null || imageArray == null || imageArray.length < image_parameters.ImgTotalBytes)
		return -1;

	    return nat_getCurrentImage (native_handle, imageArray);
	} finally {
	    decStCount();
	}
    }

    /**
     * Copies lines firstY to lastY of the current image into smallImageArray.
     *
     * @param smallImageArray array receiving the lines; must hold at least
     * Width * (lastY - firstY + 1) bytes.
     * @param firstY first accepted line
     * @param lastY last accepted line
     *
     * @return the native result if successful, otherwise -1.
     */

    public final long copyLinesFromCurrentImage (
	byte[] smallImageArray,
	int firstY, int lastY) {
	// Reversed ranges are swapped. A null array returns before any hold is taken.
	if (firstY > lastY) {
	    int t =
		firstY;
		firstY = lastY;
		lastY = t;
	}

	if (smallImageArray == null)
	    return -1;

	incStCount();

	try {
	    // For example, Width 640 and lines 10 to 19 need 6400 bytes.
	    if (native_handle == 0 || image_parameters == null || image_parameters.Width * (lastY - firstY + 1) > smallImageArray.length)
		return -1;

	    return nat_copyLinesFromCurrentImage (native_handle, smallImageArray, firstY, lastY);
	} finally {
	    decStCount();
	}
    }

    public long copyRectangleFromCurrentImage (
	byte[] smallImageArray,
	int firstX, int firstY,
	int lastX, int lastY) {
	if (firstX > lastX) {
	    int t =
		firstX;
		firstX = lastX;
		lastX = t;
	}
	if (firstY > lastY) {
	    int t =
		firstY;
		firstY = lastY;
		lastY = t;
	}

	if (smallImageArray == null)
	    return -1;

	incStCount();

	try {
	    // For example, x 10 to 29 and y 0 to 9 need 20 * 10 = 200 bytes.
	    if (native_handle == 0 || image_parameters == null || smallImageArray.length < (lastX - firstX + 1) * (lastY - firstY + 1))
		return -1;

	    return nat_copyRectangleFromCurrentImage (native_handle, smallImageArray, firstX, firstY, lastX, lastY);
	} finally {
	    decStCount();
	}
    }

    public final TImgFormat getImgFormat() {
	return image_parameters;
    }

    public final TImgFormat getImageFormat() {
	int
	    retries =
		0;

	TImgFormat
	    fmt =
		null;

	for (;;) {
	    incStCount();

	    fmt = image_parameters;

	    decStCount();

	    // At most 5 reads with 1 ms sleeps between them. Returns null if no format appears.
	    if (fmt != null || ++ retries >= 5) {
		return fmt;
	    }

	    try {
		Thread.sleep (1);
	    } catch (Throwable joe) {
		throw new RuntimeException (joe);
	    }
	}
    }

    /**
     * Returns image width
     */

    public int getSourceWidth() {
	incStCount();

	try {
	    return image_parameters.Width > 0 ? image_parameters.Width : 0;
	} finally {
	    decStCount();
	}
    }

    public int getSrcWidth() {
	// No lock held;
	return image_parameters.Width > 0 ? image_parameters.Width : 0;
    }

    /**
     * Returns image height
     */

    public int getSourceHeight() {
	incStCount();

	try {
	    return image_parameters.Height > 0 ? image_parameters.Height : 0;
	} finally {
	    decStCount();
	}
    }

    public int getSrcHeight() {
	// No lock held;
	return image_parameters.Height > 0 ? image_parameters.Height : 0;
    }

    /**
     * Extracts the allocation count from a status returned by surveyMemoryCapacity.
     * 
     * @param status
     *     Flags and count returned by surveyMemoryCapacity.
     * 
     * @return
     *     the low 24 bits of status
     */

    public static final int smcExtractAllocCount (int status) { return status & 0xFFFFFF; }

    /**
     * Surveys how much memory can be allocated in units of unitSize.
     * 20 spare MiB chunks are held through soft references during the survey;
     * if all of them get released, smcFAILED is set in the result.
     *
     * @param unitSize - Anticipated allocation size
     * @return
     *     allocation count combined with smc flags
     */
    
    public static int surveyMemoryCapacity (int unitSize) {
	final int spareMiBUnits = 20;
	
	SoftReference<?>[]
	    spareMemory =
		new SoftReference <?> [spareMiBUnits];

	final int[][] spareMemHardRefs = new int [spareMiBUnits][];

	// 20 chunks of 262144 ints, 1 MiB each.
	for (int i = 0; i < spareMiBUnits; i ++)
	    spareMemHardRefs[i] = new int [(1 << 20) / 4];

	// Once all are allocated, only the soft references hold them during the survey.
	for (int i = 0; i < spareMiBUnits; i ++) {
	    spareMemory [i] =
		new SoftReference <> (spareMemHardRefs[i]);
	    spareMemHardRefs[i] = null;
	}

	int
	    ret = nat_surveyMemoryCapacity (unitSize),
	    sparesCleared = 0;

	// Cleared soft references show memory pressure during the native survey. Only when all 20 are
	// gone is smcFAILED set; partial clearing is only logged.
	for (int i = 0; i < spareMiBUnits; i ++)
	    if (spareMemory[i].get() == null) {
		sparesCleared ++;
	}

	if (sparesCleared > 0) {
	    StringBuilder
		sb =
		    new StringBuilder (80);

	    if (sparesCleared >= spareMiBUnits)
		sb.append ("*** ");

	    sb .append ("During memory scan ")
		.append (sparesCleared)
		.append (" / ").append (spareMiBUnits)
		.append (" spare MiB chunks had been released.");

	    logger.info (sb.toString());
	}

	if (sparesCleared >= spareMiBUnits)
	    ret |= smcFAILED;

	if (logger.isLoggable (Level.FINE))
	    logger.log (Level.FINE, "surveyMemoryCapacity allocated {0} MiB. Full return status: 0x{1}.", new Object [] { Integer.toString(smcExtractAllocCount (ret)), Integer.toHexString(ret) });

	return ret;
    }

    /**
     * Initializes the native camera and selects the given mode.
     *
     * @param cameraDataObject description of the camera and its formats
     * @param mode index of the mode in cameraData.formats; negative values select mode 0.
     *
     * @return whether the initialization is successful and camera is ready to run
     */

    public boolean initialize (CameraData cameraDataObject, int mode) {
	if (cameraDataObject.formats.length == 0)
	    return false;

	if (mode < 0) mode = 0;

	// Exclusive: no other hold exists while the native handle is created.
	reserveHdCount();

	try {
	    if (cameraRunning)
		return false;

	    if (native_handle != 0)
		return false;

	    // The hook is registered before the native handle exists. cancelFailedInit removes it
	    // again on each failure path after this.
	    Application.shutdownQueue.addShutdownHook (sdh);

	    native_handle = nat_initialize (cameraDataObject.cameraName, cameraDataObject.DLL_or_directory, cameraDataObject.formats.length > 1);

	    if (native_handle == 0) {
		cancelFailedInit();
		return false;
	    }

	    image_parameters = cameraDataObject.formats[mode];
	    // cameraData and cameraType must be set before chgFrameRate, which reads
	    // cameraData.formats and checks cameraType.
	    cameraData = cameraDataObject;
	    cameraType = CameraType.detectCameraType(cameraData.cameraName);

	    if (logger.isLoggable (Level.FINE))
		logger.log (Level.FINE, "Camera {0} detected as {1}", new Object[] { cameraData.cameraName, cameraType.toString() });

	    if (cameraDataObject.formats.length > 1) {
		// With several formats the mode is applied natively. chgFrameRate also sets activeFormat,
		// slowOrModerateMode and the display skip period.
		if (chgFrameRate (mode) != cfrSUCCESS) {
		    cancelFailedInit();

		    logger.log (Level.WARNING, "Method initialize failed to change frame rate.");

		    return false;
		}
	    } else {
		activeFormat = 0;

		slowOrModerateMode = determineSlowOrModerate ((float)GetNominalFPS());
	    }

	    cameraType.init (this);

	    updateDisplaySkipPeriod();

	    cameraSaving = false;

	    return true;
	} finally {
	    freeHdCount();
	}
    }

    private void cancelFailedInit() {
	Application.shutdownQueue.removeShutdownHook (sdh);

	if (native_handle != 0) {
	    nat_cleanup (native_handle);
	    native_handle = 0;
	}

	cameraData = null;
	image_parameters = null;
    }

    private
    	CameraType cameraType;

    public int changeFrameRate (int modeIndex) {
	reserveStCount();

	try {
	    return chgFrameRate (modeIndex);
	} finally {
	    freeStCount();
	}
    }

    private int chgFrameRate (int modeIndex) {
	try {
	    if (native_handle == 0 || cameraRunning || cameraSaving)
		return cfrCANCELED;

	    if (logger.isLoggable (Level.FINE))
		logger.log (Level.FINE, "About to call nat_chgFrameRate for mode {0}.", Integer.toString (modeIndex));

	    int status = nat_chgFrameRate (native_handle, modeIndex);

	    // On failure the native status is returned unchanged, and image_parameters and
	    // activeFormat keep their old values.
	    if (status != cfrSUCCESS) {
		logger.log (Level.WARNING, "*** Failed to set frame rate mode to {0} ({1}).***", new Object[] { Integer.toString (modeIndex), cameraData.frameRateModeToString (modeIndex) });

		return status;
	    }

	    // From here the new format is active, even if attaching the drawing surface fails below.
	    image_parameters = cameraData.formats [modeIndex];

	    activeFormat = modeIndex;

	    if (panel_or_canvas != null) {
		updatePrimaryImage();

		// The native side receives the backing array of primary_image, which updatePrimaryImage
		// may just have replaced.
		if (! nat_set_drawing_surface (native_handle, ((DataBufferByte)primary_image.getRaster().getDataBuffer()).getData()))
		{
		    status = cfrFAILED;

		    logger.log (Level.WARNING, "*** Failed to set frame rate mode to {0} ({1}).***", new Object[] { Integer.toString (modeIndex), cameraData.frameRateModeToString (modeIndex) });

		    return status;
		}

		panel_or_canvas.linkCameraInEDT (this);
	    }

	    // A mode change clears both rendering flags and keeps the quality.
	    renderingMode &= ~0xC;

	    // Re-applies the exposure just below and above its current value, then the value itself.
 	    if (this.cameraType == CameraType.IMAGINGSOURCE_22AUC03 && this.activeFormat == 2) {
 		Thread.sleep (120);

 		boolean propLockInUse = false;

 		// When called from initialize, the handle count is already reserved (-1), so the property
 		// lock is skipped; taking it there would wait forever. The check and the reservation both
 		// happen under the monitor.
 		synchronized (this) {
 		    if (handleRefCount >= 0) {
 			reservePropLock();
 			propLockInUse = true;
 		    }
 		}

 		try {
 		    int[] args = new int [2];

 		    // Every property call in this sequence is tried twice. A double failure logs and ends
 		    // the sequence.
 		    if (ImgPropOperation (ImgProperty.Exposure, ImgPropertyCmd.imgpGet, args) ||
 			ImgPropOperation (ImgProperty.Exposure, ImgPropertyCmd.imgpGet, args)
 			) {
 			int pfval = args[0];

 			if (ImgPropOperation (ImgProperty.Exposure, ImgPropertyCmd.imgpRange, args) ||
 			    ImgPropOperation (ImgProperty.Exposure, ImgPropertyCmd.imgpRange, args)
 			    )
 			    {
 			    int
 				rangMin = args[0],
 				rangMax = args[1];

 			    long timeOfFirstDifference = 0;

 			    // Sets pfval - 1, then pfval + 1, then restores pfval. Values outside the range
 			    // are skipped. Each successful set is followed by 20 ms, and the restore waits
 			    // until 70 ms have passed since the first set. For example, first set at 0 ms,
 			    // second at 20, restore step reached at 40: the remaining 30 ms is slept first.
 			    for (int j = pfval - 1;;) {
 				int sleepSet = 0;

 				if (j >= rangMin && j <= rangMax) {
 				    args[0] = j;

 				    if (ImgPropOperation (ImgProperty.Exposure, ImgPropertyCmd.imgpSet, args) ||
 					ImgPropOperation (ImgProperty.Exposure, ImgPropertyCmd.imgpSet, args)
 					)
 					{
 					sleepSet = 20;

 					if (timeOfFirstDifference == 0) timeOfFirstDifference = System.currentTimeMillis();
 				    } else {
 					logger.info ("Camera#chgFrameRate: Exposure perk to 22AUC03 camera failed.");
 					break;
 				    }
 				}

 				if (j < pfval) j = pfval + 1; else if (j == pfval) break;
 				else {
 				    // The changed values are held for at least this many ms before restoring.
 				    final int minimumInterval = 70;

 				    j = pfval;

 				    if (timeOfFirstDifference != 0) {
 					// Turns the first-set time into the milliseconds still left until
 					// minimumInterval has passed.
 					timeOfFirstDifference += minimumInterval - System.currentTimeMillis(); 

 					if ((int)timeOfFirstDifference > sleepSet)
 					    sleepSet = Math.min ((int)timeOfFirstDifference, minimumInterval);
 				    }
 				}

 				if (sleepSet > 0)
 				    Thread.sleep (sleepSet);
 			    }
 			} else
 			    logger.info ("Camera#chgFrameRate: Exposure perk to 22AUC03 camera failed.");
 		    } else
 			logger.info ("Camera#chgFrameRate: Exposure perk to 22AUC03 camera failed.");
 		    } finally {
 		    if (propLockInUse) freePropLock();
 		}
 	    }

	    slowOrModerateMode = determineSlowOrModerate((float)GetNominalFPS());

	    updateDisplaySkipPeriod();

	    if (logger.isLoggable (Level.FINE))
		logger.log (Level.FINE, "chgFrameRate returning {0}.", Integer.toString(status));

	    return status;
	} catch (Throwable error) {
	    throw DalvelioErrors.asRuntimeException (error);
	}
    }

	public boolean restart() {
	    // Each step takes its own hold, so other calls may run between stop, the mode re-apply and
	    // start. Re-applying activeFormat also re-attaches the drawing surface.
	    stop();

	    boolean returnValue;

	    if (changeFrameRate (activeFormat) != cfrSUCCESS)
		returnValue = false;
	    else returnValue = start();

	    if (logger.isLoggable (Level.FINE))
		logger.log (Level.FINE, "Restarting camera {0} {1}.", new Object[] { cameraData.cameraName, returnValue ? "succeeded" : "failed" });

	    return returnValue;
	}



    /**
     * Sets flipping of the source image.
     */

    public boolean setFlip (boolean trueOrFalse) {
	incHdCount();
	try {
	return setFlp (trueOrFalse);
	} finally { decHdCount(); }
    }

    boolean setFlp (boolean trueOrFalse) {
	if (native_handle == 0)
	    return false;

	return nat_setFlip (native_handle, trueOrFalse);
    }

    public int set_drawing_surface (SurfaceComponent pan_canv) {
	reserveStCount();

	try {
	    return set_surface (pan_canv);
	} finally {
	    freeStCount();
	}
    }

    private int set_surface (SurfaceComponent pan_canv) {
	// Returns -2 when uninitialized, -5 while running and -6 without a format. Detaching with null
	// is allowed without a native handle.
	if (native_handle == 0 && pan_canv != null)
	    return -2;

	if (cameraRunning)
	    return -5;

	panel_or_canvas = pan_canv;

	if (pan_canv == null) {
	    if (primary_image != null)
		primary_image.flush();

	    primary_image = null;

	    return cfrSUCCESS;
	}

	// Position of updated window is obtained and saved.
	panel_or_canvas.getDestDimensions (this);

	if (image_parameters == null)
	    return -6;

	updatePrimaryImage();

	panel_or_canvas.linkCameraInEDT (this);

	scaledBuffers[0].targetComponentForGraphics =
	    scaledBuffers[1].targetComponentForGraphics = pan_canv;

	return nat_set_drawing_surface (native_handle, ((DataBufferByte)primary_image.getRaster().getDataBuffer()).getData()) ? cfrSUCCESS : cfrFAILED;
    }

    final void updatePrimaryImage() {
	int
	    newWidth = image_parameters.Width,
	    newHeight = image_parameters.Height;

	// Reallocate only when the source dimensions have changed.
	if (primary_image == null || 
	    primary_image.getWidth() != newWidth ||
	    primary_image.getHeight() != newHeight)
	{
	    // TYPE_BYTE_INDEXED stores one byte per pixel in a DataBufferByte, whose array is handed
	    // to the native side.
	    primary_image =
		new BufferedImage (newWidth, newHeight, BufferedImage.TYPE_BYTE_INDEXED, (IndexColorModel)cm);

	    assert primary_image.getRaster().getDataBuffer() instanceof DataBufferByte :
		"*** Incorrect buffer type in Camera#primary_image, expected DataBufferByte. ***";
	}
    }

    public final ScaledBufferInfo[] scaledBuffers =
	new ScaledBufferInfo[] { new ScaledBufferInfo(), new ScaledBufferInfo() };

    // Index of the scaled buffer holding the newest rendering.
    volatile int newestScaled;

    public ScaledBufferInfo reserveLatestScaled (int w, int h) {
	int ns = newestScaled;
	ScaledBufferInfo sbuf = scaledBuffers [ns];

	int st = sbuf.reserveWithSize (ScaledBufferInfo.bREAD, w, h);

	// On the first attempt status 0 also counts as failure; on the retry only negative statuses
	// do.
	if (st <= 0) {
	    if (logger.isLoggable (Level.FINE))
		logger.log (Level.FINE, "Camera#reserveLatestScaled: The 1st reservation of buffer failed with code {0}. (retry if rRESERVED.)", ScaledBufferInfo.rValToString (st));

	    // Retry only if a newer buffer appeared meanwhile.
	    if (ns == newestScaled) return null;

	    sbuf = scaledBuffers [newestScaled];

	    st = sbuf.reserveWithSize (ScaledBufferInfo.bREAD, w, h);
	    if (st < 0) {
		if (logger.isLoggable (Level.FINE))
		    logger.log (Level.FINE, "Camera#reserveLatestScaled: The 2nd reservation failed with code {0}.", ScaledBufferInfo.rValToString (st));
		return null;
	    }
	}

	return sbuf;
    }

    /**
     * Defines the maximum number of frames to store.
     *
     * @param max_slots maximum number of storage slots (frames)
     * @return the native status, or -2 if the camera is not initialized.
     */


    public int set_max_frames_buffered (int max_slots) {
	incHdCount();

	try {
	    if (native_handle == 0)
		return -2;

	    return nat_set_int_value (native_handle, 0, max_slots);
	} finally {
	    decHdCount();
	}
    }

    /**
     * Defines the maximum number of bytes used by acquisition buffer.
     *
     * @param maxBytes
     * maximum frame buffer size in bytes
     * @return 1 if successful, -3 if the native calls failed, -2 if the camera is not initialized.
     */


    public int setMaxBufferBytes (long maxBytes) {
	incStCount();

	int st = 0;

	try {
	    if (native_handle == 0)
		return -2;

	    // Low and high 32 bits are set separately.
	    st = nat_set_int_value (native_handle, 3, (int)maxBytes);
	    // Results are ORed, so any positive result counts as success. For example, 6 GiB
	    // (0x180000000) is sent as low 0x80000000 and high 1.
	    st |= nat_set_int_value (native_handle, 4, (int)(maxBytes >> 32));
	} catch (Throwable ex) {
	    throw new RuntimeException ("Cannot set maximum size of the buffer", ex);
	} finally {
	    decStCount();
	}

	return st > 0 ? cfrSUCCESS : -3;
    }


    protected double calFactor = Double.NaN;

    /**
     * Current state of image saving.
     */
    private volatile boolean cameraSaving;

    public static final int
	NOT_SAVING          = 0,
	BUFFERING_ONLY      = 1,
	SAVING              = 2;

    public static final int
    SKIPPING_DISABLED           	    = 0,
    SKIP_BY_TIMESTAMP       		    = 1,
    SKIP_N_FOR_EACH_ACCEPTED	    = 2;


    /**
     * Sets the calibration factor in the native camera.
     *
     * @param factor new value of calibration factor
     * @return true if the native camera accepted the value
     */

    public boolean setCalFactor(double factor) {
	incStCount();

	try {
	    if (!nat_setCalFactor (native_handle, factor))
		return false;

	    // calFactor changes only when the native side accepts the value.
	    calFactor = factor;

	    return true;
	} finally {
	    decStCount();
	}
    }
    
    /**
     * Defines if camera saving is in progress. 
     * 
     * @return true if the camera is saving.
     */
    
    public final boolean isCameraSaving() {
	return cameraSaving;
    }

    /**
     * Performs a command (get, set, range, ...) on the specified image property
     * while holding the property lock.
     *
     * @param prop property to operate on
     * @param cmd operation to perform
     * @param arg command parameters and results
     * @return a boolean specifying if the operation was successful
     */

    public final boolean ImgPropertyOperation(ImgProperty prop, ImgPropertyCmd cmd, int[] arg) {
	reservePropLock();

	try {
	    // Enum ordinals are the values sent to native code, so reordering ImgProperty or
	    // ImgPropertyCmd changes what each call does.
	    return nat_TImgPropertyOperation (native_handle, prop.ordinal(), cmd.ordinal(), arg);
	} finally {
	    freePropLock();
	}
    }

    // Called internally while the property lock is held.
    boolean ImgPropOperation(ImgProperty prop, ImgPropertyCmd cmd, int[] arg) {
	return nat_TImgPropertyOperation (native_handle, prop.ordinal(), cmd.ordinal(), arg);
    }

    // op == 0 reads the JAI value; any other op writes value.
    public final int jaiOperation (int op, int value) {
	incHdCount();

	int result;

	try {
	    if (op == 0) result = (int)nat_get_int_value (native_handle, 65536);
	    else
		result = nat_set_int_value (native_handle, 65536, value);
	} finally {
	    decHdCount();
	}

	return result;
    }

    /**
     * This method switches auto mode off for all settings applicable.
     */

    public final void turnAutoAdjustmentsOff() {
	int[] arg = new int [] { 0, 0 };

	// One lock for the whole sweep keeps other property operations from interleaving.
	reservePropLock();

	try {
	for (ImgProperty p : ImgProperty.values()) {
	    if (ImgPropOperation (p, ImgPropertyCmd.imgpAutoAvailable, arg)) {
		// The availability query may write into arg, so it is cleared before each set.
		arg[0] = 0;
		arg[1] = 0;
		ImgPropOperation (p, ImgPropertyCmd.imgpSetAuto, arg);
	    }
	}
	} finally {
	    freePropLock();
	}
    }

    /**
     * Starts the capturing of frames.
     * @return true if the camera was started
     */

    public final boolean start() {
	reserveStCount();

	try {
	    if (cameraRunning)
		return false;

	    if (native_handle == 0)
		return false;

	    if (panel_or_canvas != null) {
		resetOffTimeAndDisplayLag();

		panel_or_canvas.lastTimeValid = false;

		// Stop flags left by stop are cleared before the native start.
		scaledBuffers [0].stopFlag =
		    scaledBuffers [1].stopFlag = false;

		// Position of updated window is obtained and saved.
		panel_or_canvas.getDestDimensions (this);
	    }

	    // Point the buffers at the current display component.
	    for (ScaledBufferInfo sbuf : scaledBuffers)
		sbuf.targetComponentForGraphics = panel_or_canvas;

	    boolean returnValue = nat_start (native_handle);

	    if (returnValue)
		cameraRunning = true;

	    return returnValue;
	} finally {
	    freeStCount();
	}
    }

    /**
     * Returns the native frame count.
     *
     * @return frame count, or -1 if the camera is not initialized.
     */

    public int get_frame_count() {
	incHdCount();
	try {
	if (native_handle == 0)
	    return cfrFAILED;

	return nat_get_frame_count (native_handle);
	} finally { decHdCount(); }
    }

    // Ratio of frame count to buffer capacity; negative values report errors.
    public float getFrameBufferFullness() {
	incHdCount();

	int frame_count;
	long buffer_retval;

	try {
	    if (native_handle == 0)
		return -2;

	    frame_count = nat_get_frame_count (native_handle);

	    // A frame count of -1 reports an empty buffer, not an error.
	    if (frame_count == -1)
		return 0;

	    // Key 0 is the same slot limit written by set_max_frames_buffered.
	    buffer_retval = nat_get_int_value (native_handle, 0);
	} finally { decHdCount();
	}

	// Evaluated after the hold is released. For example, 50 frames in a capacity of 200 gives
	// 0.25. -3 marks Long.MIN_VALUE from the native read, and -4 any other invalid count.
	if (buffer_retval == Long.MIN_VALUE)
	    return -3;

	if (frame_count < 0 || buffer_retval <= 0)
	    return -4;

	return (float)frame_count/buffer_retval;
    }


    /**
     * Returns the frame rate reported by the native camera.
     *
     * @return frames per second, or -1 if the camera is not initialized.
     */

    public int get_fps() {
	incHdCount();

	try {
	    if (native_handle == 0)
		return cfrFAILED;

	    return nat_get_fps (native_handle);
	} finally {
	    decHdCount();
	}
    }

    public void setImageSavingState (int state, int historyLength_opt) {
	assert historyLength_opt >= 0 : "setImageSavingState called with negative historyLength_opt: " + historyLength_opt + ". state==" + state + '.';

	reserveStCount();

	try {
	    if (native_handle == 0) {
		assert false : "Camera#setImageSavingState was invoked with native_handle==0.";
		return;
	    }

	    nat_setImageSavingState (native_handle, state, historyLength_opt);
	    cameraSaving = state != NOT_SAVING;
	} finally {
	    freeStCount();
	}
    }

    private void updateDisplaySkipPeriod() {
	// For example, a native period of 10000 gives 13. Needs cameraData and a valid activeFormat.
	augmentedTotalDisplaySkipPeriod_ms =
	    0.0013f *
	    nat_getTotalDisplaySkipPeriod (native_handle, cameraData.frameRates [activeFormat]);

    	if (logger.isLoggable (Level.FINER))
    	    logger.log (Level.FINER, "augmentedTotalDisplaySkipPeriod_ms={0}", Float.toString (augmentedTotalDisplaySkipPeriod_ms));
    }

    public void setMasterSkipping (int framesSkippedForOneSaved) {
	incHdCount();

	try {
	    if (native_handle != 0) {
		nat_setMasterSkipping (native_handle, framesSkippedForOneSaved);

		updateDisplaySkipPeriod();
	    } else
		assert false : "Camera#setMasterSkipping was invoked with native_handle==0.";
	} finally { decHdCount(); }
    }

    public void setSkippingInSaving (int mode, int timestampOrFramesSkipped) {
	incHdCount();

	try {
	    if (native_handle != 0)
		nat_setSkippingInSaving (native_handle, mode, timestampOrFramesSkipped);
	} finally { decHdCount(); }
    }

    public void setSkippingForDisplay (int mode, int timestampOrFramesSkipped) {
	incHdCount();

	try {
	    if (native_handle != 0) {
		nat_setSkippingForDisplay (native_handle, mode, timestampOrFramesSkipped);

		updateDisplaySkipPeriod();
	    }
	} finally { decHdCount(); }
    }

    /**
     * @see CameraType
     */
    
    public CameraType getCameraType() {
	return cameraType;
    }
    
    public final double GetNominalFPS() { return cameraData.frameRates [activeFormat]; }

        public void limitExposureAccordingToCameraMode (int[] arg) {
    	assert arg[0] <= arg[1];

    	int[] exps = cameraType.maxExposures;

    	if (exps == null) return;

    	// For example, with a mode limit of 500 and arg {10, 1000}, direct mode gives {10, 500}
    	// and otherwise {500, 1000}.
    	if (cameraType.expDirect)
    	    arg[1] = Math.min (exps [activeFormat], arg[1]);
    	else
    	    arg[0] = Math.max (exps [activeFormat], arg[0]);
        }



    /**
     * Stops the camera and logs the number of lost frames reported by the
     * native code.
     */

    public void stop() {

    	long counts = 0;

    	reserveStCount();

    	// Cleared under the exclusive hold, so isCameraRunning, which waits for the hold, sees
    	// false afterwards.
    	cameraRunning = false;

    	scaledBuffers[0].stopFlag = 
    	    scaledBuffers[1].stopFlag = true;

    	try {
    	    if (native_handle != 0)
    		counts = nat_stop (native_handle);

	    if (panel_or_canvas != null)
		panel_or_canvas.lastTimeValid = false;
    	} finally {
    	    freeStCount();
    	}

    	// Logged after the hold is released.
    	if (counts != 0) {
	    StringBuilder
		sb = new StringBuilder(144);

	    sb .append ("Camera ")
		.append (cameraData.cameraName)
		.append (' ')
		.append ('(')
		.append (cameraData.frameRateModeToString (activeFormat))
		.append ("): ");

	    // Low 32 bits: frames lost in acquisition; high 32 bits: frames missed in saving.
	    long priCnt = counts & 0xFFFFFFFFL;

    	    // For example, counts 0x0000000300000005 reports 5 frames lost and 3 missed.
    	    counts >>>= 32;

    	    if (priCnt != 0) {
		sb.append (priCnt)
		  .append (" frames were lost in primary acquisition");
		sb.append (counts != 0 ? " and " : ".");
	    }

    	    if (counts != 0)
		sb.append (counts)
		  .append (" frames missed saving.");

	    logger.info (sb.toString());
    	}
        }



    /**
     * Stops the camera if running and releases the native camera and the
     * scaled buffers.
     */

    public void cleanup() {
	// Waits for all holds, property operations included, so the handle is not freed under a
	// running call. A second call finds native_handle 0 and only frees the buffers again.
	reserveHdCount();

	try {
	    if (cameraRunning) {
		if (native_handle != 0) nat_stop (native_handle);
		cameraRunning = false;
	    }

	    Application.shutdownQueue.removeShutdownHook (sdh);
	    
	    if (native_handle != 0) {
		nat_cleanup (native_handle);
		native_handle = 0;
	    }

	    for (ScaledBufferInfo sbuf : scaledBuffers) sbuf.freeBuffers();
	} finally { freeHdCount(); }
    }

    private static native int nat_surveyMemoryCapacity (int unitSize);

    private native int nat_initialize (
	String	cameraName,
	String	DLLorDirectory,
	boolean multipleFormats);

    private native boolean nat_set_drawing_surface(int handle, byte[] buffer);

    private native boolean nat_setFlip(int handle, boolean flip);

    private native int nat_set_int_value (int handle, int key, int value);

    private native long nat_get_int_value (int handle, int key);

    private native boolean nat_setCalFactor (int handle, double factor);

    private native int nat_set_saving_location (int handle, String folder, String name, int flags, int count);

    private native boolean nat_TImgPropertyOperation(
        int handle,
        int property,
        int command,
        int[] arg);

    private native boolean nat_start (int handle);

    private native int nat_get_frame_count (int handle);

    private native double nat_GetFrameRate(int handle, int mode);

    private native int nat_chgFrameRate (int handle, int index);

    private native int nat_get_fps(int handle);

    private native void nat_setMasterSkipping(int handle, int framesSkipped);

    private native void nat_setSkippingInSaving(int handle, int mode,
	int timestampOrFramesSkipped);
    
    private native void nat_setSkippingForDisplay(int handle, int mode,
	int timestampOrFramesSkipped);

    private native float nat_getTotalDisplaySkipPeriod(int handle,
	double frameRate);

    private native long nat_stop (int handle);

    private native float nat_getTotalDisplaySkipPeriod(long handle);

    private native void nat_cleanup (int handle);

    private native void nat_setImageSavingState (int handle, int state, int historyLength_opt);

    private native long nat_getCurrentImage(int handle, byte[] image);

    private native long nat_copyLinesFromCurrentImage(
	int handle,
	byte[] smallImageArray,
	int firstY, int lastY);

    private native long nat_copyRectangleFromCurrentImage(
	int handle,
	byte[] smallImageArray,
		int firstX, int firstY,
		int lastX, int lastY);

}
