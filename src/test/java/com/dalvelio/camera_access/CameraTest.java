/*
 * Exercises Camera across its life: initialize with a model's defaults, acquiring and copying
 * frames, frame-rate modes, image properties and their effect on brightness, frame buffering and
 * skipping limits, and cleanup. The get and set helpers wrap ImgPropertyOperation, which passes
 * values in a two-int array. Each test opens its main camera through StandIn into the field that
 * release() cleans up after it; extra cameras are cleaned up in finally blocks.
 */
package com.dalvelio.camera_access;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvelio.appframework.Application;
import com.dalvelio.camera_access.imgprop.ImgProperty;
import com.dalvelio.camera_access.imgprop.ImgPropertyCmd;
import com.dalvelio.image.GrayscaleImage;
import com.dalvelio.util.ProcessorIdleStateManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CameraTest {

    Camera<CamCanvas> camera;

    @AfterEach
    void release() {
        if (camera != null) camera.cleanup();
    }

    static int get(Camera<?> c, ImgProperty p) {
        // imgpGet puts the value in arg[0] and the auto state in arg[1], as the auto-exposure test
        // reads it.
        int[] arg = new int[2];
        assertTrue(c.ImgPropertyOperation(p, ImgPropertyCmd.imgpGet, arg));
        return arg[0];
    }

    static boolean set(Camera<?> c, ImgProperty p, int value) {
        return c.ImgPropertyOperation(p, ImgPropertyCmd.imgpSet, new int[] {value, 0});
    }

    @Test
    void initializeAppliesTheModelsDefaultsAndRefusesWhatItCannotOpen() throws Exception {
        camera = StandIn.open(StandIn.BASLER, 0);
        assertEquals(CameraType.BASLER_ACE640_120, camera.getCameraType());
        assertEquals(25, get(camera, ImgProperty.Gamma), "ParameterAdjuster's 0.25 of 0..100");
        assertTrue(ProcessorIdleStateManager.idleStatesSuppressed());
        assertFalse(camera.initialize(StandIn.find(StandIn.BASLER), 0), "a second initialize");

        Camera<CamCanvas> unknown = new Camera<>();
        CameraData missing = new CameraData("No such camera", "simcam", "", 1);
        missing.addFrameRate(0, 10, new TImgFormat(4, 4, 8, 8, 4, 16, "m"));
        // This CameraData names no camera that can be opened, so initialize fails;
        // removeShutdownHook returning -1 shows no hook is left registered for it.
        assertFalse(unknown.initialize(missing, 0));
        assertEquals(-1, Application.shutdownQueue.removeShutdownHook(unknown.sdh), "the failed open leaves no hook");
        // The last constructor argument is the number of formats; with zero, initialize refuses as
        // well.
        assertFalse(unknown.initialize(new CameraData("x", "y", "z", 0), 0));

        Camera<CamCanvas> flipped = StandIn.open(StandIn.IMAGING_SOURCE, -1);
        try {
            flipped.start();
            GrayscaleImage img = StandIn.frame(flipped);
            // Row 479 is the last of 480, so the model's default flip is checked top against
            // bottom.
            assertTrue(img.getIntensityAt(0, 0) > img.getIntensityAt(0, 479), "the model's flip puts the bright rows on top");
        } finally {
            flipped.cleanup();
        }
    }

    @Test
    void acquiresAndGrabsFrames() throws Exception {
        camera = StandIn.open(StandIn.BASLER, 0);
        assertFalse(camera.isCameraRunning());
        assertEquals(-1, camera.getCurrentImage(new byte[640 * 480]), "no frame before start");
        assertTrue(camera.start());
        // A second start on a running camera returns false.
        assertFalse(camera.start());
        assertTrue(camera.isCameraRunning());
        GrayscaleImage img = StandIn.frame(camera);
        assertEquals(640, img.getWidth());
        assertEquals(480, img.getHeight());
        // Timestamps are in microseconds: currentTimeMillis() * 1000 converts, and 2,000,000
        // microseconds allows two seconds of difference.
        assertTrue(Math.abs(img.getTimestamp() - System.currentTimeMillis() * 1000) < 2_000_000);
        assertTrue(img.getIntensityAt(639, 0) > img.getIntensityAt(0, 0), "the gradient rises to the right");

        byte[] lines = new byte[640 * 3];
        // The 640 * 3 buffer takes rows 10 to 12 inclusive, with the last row given before the
        // first.
        assertTrue(camera.copyLinesFromCurrentImage(lines, 12, 10) > 0);
        byte[] rect = new byte[4 * 2];
        // Likewise right 103, bottom 11, left 100, top 10 give a 4x2 block: rect[0] is pixel (100,
        // 10) at index 10 * 640 + 100, and rect[7] is (103, 11).
        assertTrue(camera.copyRectangleFromCurrentImage(rect, 103, 11, 100, 10) > 0);
        GrayscaleImage now = new GrayscaleImage();
        camera.getCurrentImage(now);
        assertEquals(now.getImage()[10 * 640 + 100], rect[0]);
        assertEquals(now.getImage()[11 * 640 + 103], rect[7]);
        // Row 480 is past the last of 480 rows.
        assertEquals(-1, camera.copyLinesFromCurrentImage(new byte[640], 479, 480));
        assertEquals(-1, camera.copyLinesFromCurrentImage(new byte[10], 0, 0), "array too short");
        // Column 640 is past the last of 640 columns.
        assertEquals(-1, camera.copyRectangleFromCurrentImage(new byte[4], 639, 0, 640, 0));

        Thread.sleep(1100);
        assertTrue(camera.get_fps() >= 40 && camera.get_fps() <= 62, "fps " + camera.get_fps());
        assertTrue(ImageStatistics.histogramCount(ImageStatistics.intensityHistogram(camera, new GrayscaleImage()), 0, 255) > 0);

        camera.setFlip(true);
        GrayscaleImage flipped = StandIn.nextFrames(camera);
        assertTrue(flipped.getIntensityAt(0, 0) > flipped.getIntensityAt(0, 479));

        camera.stop();
        assertFalse(camera.isCameraRunning());
        assertTrue(camera.restart());
        assertTrue(camera.isCameraRunning());
    }

    @Test
    void modesChangeSizeAndRateOnlyWhileStopped() throws Exception {
        camera = StandIn.open(StandIn.BASLER, 0);
        assertEquals(Camera.cfrSUCCESS, camera.changeFrameRate(1));
        assertEquals(320, camera.getImgFormat().Width);
        assertEquals(2, camera.getCurrentBinning());
        assertEquals(120, camera.GetNominalFPS());
        int[] range = {20, 10000};
        camera.limitExposureAccordingToCameraMode(range);
        // In mode 1 the exposure range narrows from 20..10000 to 20..4640, the lower bound
        // unchanged.
        assertArrayEquals(new int[] {20, 4640}, range);
        // Mode 7 is not among the three formats, so it fails and mode 1 stays.
        assertEquals(Camera.cfrFAILED, camera.changeFrameRate(7));
        assertEquals(320, camera.getImgFormat().Width, "a refused mode keeps the old one");
        camera.start();
        assertEquals(240, StandIn.frame(camera).getHeight());
        // While the camera runs, a mode change is cancelled.
        assertEquals(Camera.cfrCANCELED, camera.changeFrameRate(0));

        Camera<CamCanvas> is = StandIn.open(StandIn.IMAGING_SOURCE, 0);
        Camera<CamCanvas> jai = StandIn.open(StandIn.JAI, 3);
        try {
            int[] negative = new int[2];
            is.ImgPropertyOperation(ImgProperty.Exposure, ImgPropertyCmd.imgpRange, negative);
            is.limitExposureAccordingToCameraMode(negative);
            // For StandIn.IMAGING_SOURCE the exposure range read from the camera is negative, and
            // limiting leaves -13..-3.
            assertArrayEquals(new int[] {-13, -3}, negative);
            int[] unlimited = {10, 800};
            jai.limitExposureAccordingToCameraMode(unlimited);
            // StandIn.JAI in mode 3 leaves the given range as it is.
            assertArrayEquals(new int[] {10, 800}, unlimited);
            assertEquals(250, jai.GetNominalFPS());
        } finally {
            is.cleanup();
            jai.cleanup();
        }
    }

    @Test
    void imagePropertiesHaveRangesAndChangeThePicture() throws Exception {
        camera = StandIn.open(StandIn.BASLER, 0);
        int[] arg = new int[2];
        assertTrue(camera.ImgPropertyOperation(ImgProperty.Exposure, ImgPropertyCmd.imgpAvailable, arg));
        assertFalse(camera.ImgPropertyOperation(ImgProperty.Focus, ImgPropertyCmd.imgpAvailable, arg));
        assertTrue(camera.ImgPropertyOperation(ImgProperty.Gain, ImgPropertyCmd.imgpAutoAvailable, arg));
        assertFalse(camera.ImgPropertyOperation(ImgProperty.Brightness, ImgPropertyCmd.imgpAutoAvailable, arg));
        assertTrue(camera.ImgPropertyOperation(ImgProperty.Exposure, ImgPropertyCmd.imgpRange, arg));
        assertArrayEquals(new int[] {20, 10000}, arg);
        assertTrue(camera.ImgPropertyOperation(ImgProperty.Exposure, ImgPropertyCmd.imgpGetDefault, arg));
        assertEquals(2000, arg[0]);
        // 10001 is one past the top of the 20..10000 range, so the set fails.
        assertFalse(set(camera, ImgProperty.Exposure, 10001));
        assertTrue(set(camera, ImgProperty.Exposure, 500));
        assertEquals(500, get(camera, ImgProperty.Exposure));

        camera.start();
        // Settings accumulate, so the average intensity must rise at each step: exposure 500 to
        // 3000, then gain 20, then brightness 200.
        double dark = ImageStatistics.averageIntensity(StandIn.nextFrames(camera));
        set(camera, ImgProperty.Exposure, 3000);
        double exposed = ImageStatistics.averageIntensity(StandIn.nextFrames(camera));
        set(camera, ImgProperty.Gain, 20);
        double gained = ImageStatistics.averageIntensity(StandIn.nextFrames(camera));
        set(camera, ImgProperty.Brightness, 200);
        double brightened = ImageStatistics.averageIntensity(StandIn.nextFrames(camera));
        assertTrue(dark < exposed && exposed < gained && gained < brightened, dark + " " + exposed + " " + gained + " " + brightened);

        // imgpSetAuto with {1, 0} turns auto exposure on, which turnAutoAdjustmentsOff then
        // clears.
        assertTrue(camera.ImgPropertyOperation(ImgProperty.Exposure, ImgPropertyCmd.imgpSetAuto, new int[] {1, 0}));
        camera.turnAutoAdjustmentsOff();
        camera.ImgPropertyOperation(ImgProperty.Exposure, ImgPropertyCmd.imgpGet, arg);
        assertEquals(0, arg[1], "auto mode is off again");

        Camera<CamCanvas> jai = StandIn.open(StandIn.JAI, 0);
        try {
            assertTrue(jai.jaiOperation(1, 42) > 0);
            assertEquals(42, jai.jaiOperation(0, 0));
        } finally {
            jai.cleanup();
        }
        // jaiOperation returns a positive value on StandIn.JAI and a negative one on this camera.
        assertTrue(camera.jaiOperation(1, 42) < 0, "only the JAI camera has Tap2Gain");
    }

    @Test
    void bufferingAndSkippingFollowTheirLimits() throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        Logger.getLogger(Camera.class.getName()).addHandler(new Handler() {
            @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        camera = StandIn.open(StandIn.BASLER, 0);
        // A cap of five buffered frames with BUFFERING_ONLY: 300 ms at about 60 FPS brings far
        // more than five frames, so five are kept, the buffer reads full and the rest are logged
        // as missed.
        assertEquals(1, camera.set_max_frames_buffered(5));
        assertEquals(0, camera.getFrameBufferFullness());
        camera.setImageSavingState(Camera.BUFFERING_ONLY, 0);
        camera.start();
        Thread.sleep(300);
        assertEquals(5, camera.get_frame_count());
        assertEquals(1f, camera.getFrameBufferFullness());
        camera.stop();
        assertTrue(log.stream().anyMatch(m -> m.endsWith(" frames missed saving.")), log.toString());
        assertTrue(camera.isCameraSaving());
        // With frames kept even a mode change is cancelled; NOT_SAVING drops them, get_frame_count
        // turns -1 and the change succeeds.
        assertEquals(Camera.cfrCANCELED, camera.changeFrameRate(1), "no mode change under the kept frames");
        camera.setImageSavingState(Camera.NOT_SAVING, 0);
        assertEquals(-1, camera.get_frame_count());
        assertFalse(camera.isCameraSaving());
        assertEquals(Camera.cfrSUCCESS, camera.changeFrameRate(0));

        camera.set_max_frames_buffered(100);
        // Each 640x480 frame takes 640 * 480 bytes, so a byte limit of 2 * 640 * 480 holds two
        // frames although 100 are allowed.
        assertEquals(Camera.cfrSUCCESS, camera.setMaxBufferBytes(2L * 640 * 480));
        camera.setImageSavingState(Camera.SAVING, 0);
        camera.start();
        Thread.sleep(200);
        assertEquals(2, camera.get_frame_count(), "the byte limit holds two frames");
        camera.stop();
        camera.setImageSavingState(Camera.NOT_SAVING, 0);

        camera.setMaxBufferBytes(1L << 30);
        // Keeping one frame and skipping two of every three turns about 60 frames a second into
        // about 20, hence the bounds of 12 to 22.
        camera.setSkippingInSaving(Camera.SKIP_N_FOR_EACH_ACCEPTED, 2);
        camera.setImageSavingState(Camera.SAVING, 0);
        camera.start();
        Thread.sleep(1000);
        camera.stop();
        int saved = camera.get_frame_count();
        assertTrue(saved >= 12 && saved <= 22, "a third of 60 frames, was " + saved);

        camera.setMasterSkipping(1);
        // 0.0013f * 1e6f / 60 is 1300 / 60, about 21.7 ms; master skipping 1 doubles it to 43.3,
        // timestamp skipping 50,000 brings 86.7 and N skipping 2 brings 130.
        assertEquals(0.0013f * 1e6f / 60 * 2, camera.augmentedTotalDisplaySkipPeriod_ms, 0.01f);
        camera.setSkippingForDisplay(Camera.SKIP_BY_TIMESTAMP, 50_000);
        assertEquals(0.0013f * 1e6f / 60 * 4, camera.augmentedTotalDisplaySkipPeriod_ms, 0.01f);
        camera.setSkippingForDisplay(Camera.SKIP_N_FOR_EACH_ACCEPTED, 2);
        assertEquals(0.0013f * 1e6f / 60 * 6, camera.augmentedTotalDisplaySkipPeriod_ms, 0.01f);

        // NaN and negative calibration factors are refused and leave 2.5 in place.
        assertTrue(camera.setCalFactor(2.5));
        assertFalse(camera.setCalFactor(Double.NaN));
        assertFalse(camera.setCalFactor(-1));
        assertEquals(2.5, camera.calFactor);

        // surveyMemoryCapacity packs an allocation count and flags into one int: 1 << 20
        // (1,048,576) yields a count without smcFAILED, 1 sets smcOVERFLOW and 0 sets smcFAILED.
        int mib = Camera.surveyMemoryCapacity(1 << 20);
        assertTrue(Camera.smcExtractAllocCount(mib) > 0 && (mib & Camera.smcFAILED) == 0);
        assertNotEquals(0, Camera.surveyMemoryCapacity(1) & Camera.smcOVERFLOW);
        assertNotEquals(0, Camera.surveyMemoryCapacity(0) & Camera.smcFAILED);
    }

    @Test
    void cleanupReleasesTheCamera() throws Exception {
        Camera<CamCanvas> c = StandIn.open(StandIn.BASLER, 0);
        c.start();
        StandIn.frame(c);
        c.cleanup();
        assertFalse(c.isCameraRunning());
        // After cleanup get_fps returns -1, start is refused, the shutdown hook is gone, and a
        // second cleanup runs without throwing.
        assertEquals(-1, c.get_fps());
        assertFalse(c.start());
        assertEquals(-1, Application.shutdownQueue.removeShutdownHook(c.sdh));
        c.cleanup();
    }
}
