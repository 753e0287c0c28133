package com.dalvelio.camera_access;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvelio.appframework.Application;
import com.dalvelio.appframework.StartupLoadUnit;
import com.dalvelio.image.GrayscaleImage;

import java.io.File;

/**
 * Loads the native stand-in of the camera driver (target/native) the library's way, once per
 * JVM, and opens its simulated cameras.
 */
public final class StandIn {

    public static final String BASLER = "aca640-120um", IMAGING_SOURCE = "72buc02", JAI = "rm-6740ge";
    private static boolean loaded;

    public static synchronized void load() {
        if (!loaded) {
            StartupLoadUnit appFw = new StartupLoadUnit(new String[] {"target/native/libappfw.so"}, null);
            StartupLoadUnit cameras = new StartupLoadUnit(new String[] {"target/native/libcameras.so"}, new StartupLoadUnit[] {appFw});
            Application.subSystemTable.addSubSystem("AppFW", appFw);
            Application.subSystemTable.addSubSystem("Cameras", cameras);
            Application.subSystemTable.markAsInitialized();
            assertTrue(Application.subSystemTable.isAvailable("Cameras"));
            loaded = true;
        }
    }

    /** Discovery with the JAI cameras switched on by their token directory. */
    public static CameraData[] findAllWithJai() {
        load();
        File token = new File(CameraFinder.jaiTokenDir);
        assertTrue(token.mkdir());
        try {
            return CameraFinder.findAll();
        } finally {
            token.delete();
        }
    }

    public static CameraData find(String model) {
        for (CameraData data : findAllWithJai())
            if (data.cameraName.toLowerCase().contains(model)) return data;
        throw new AssertionError("no simulated " + model);
    }

    public static Camera<CamCanvas> open(String model, int mode) {
        Camera<CamCanvas> camera = new Camera<>();
        assertTrue(camera.initialize(find(model), mode));
        return camera;
    }

    /** Waits for a frame and returns it. */
    public static GrayscaleImage frame(Camera<?> camera) throws InterruptedException {
        GrayscaleImage img = new GrayscaleImage();
        for (int i = 0; i < 300 && !camera.getCurrentImage(img); i++) Thread.sleep(10);
        assertTrue(img.isConsistent());
        return img;
    }

    /** Waits until the frames show a change made before the call. */
    public static GrayscaleImage nextFrames(Camera<?> camera) throws InterruptedException {
        Thread.sleep(300);
        return frame(camera);
    }

    private StandIn() {
    }
}
