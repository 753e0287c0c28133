/*
 * Collects descriptions of all attached cameras through native code. The JAI search runs on a pool
 * thread while the DLL search runs on the calling thread. findAll starts a JaiFinderRunnable only
 * when the JAI token directory exists, then blocks on that runnable's monitor until its volatile
 * jaiArray is set, and appends the JAI results after the DLL results. The runnable always sets
 * jaiArray, to an empty array if the search throws, and notifies in finally, which is what lets
 * the wait end.
 */
package com.dalvelio.camera_access;

import com.dalvelio.util.CentralThreadPool;

import java.io.File;
import java.util.logging.Logger;

public class CameraFinder {

    //Diese Klasse ist im JNI-Code verwendet!
    //Achtung: der gesamte Klassenpfad muss auch im JNI-Code übereinstimmen!

    private CameraFinder () {} //prevent external instances

    /**
     * Relative path, resolved against the working directory. Its existence decides whether JAI
     * cameras are searched, and it is written into each JAI camera's DLL_or_directory.
     */
    static final String jaiTokenDir = "bin\\windows\\cameras\\JAI";

    public static synchronized CameraData[] findAll () {

        //JAI cameras are searched in a background thread while the DLL cameras are queried

        JaiFinderRunnable jaiFinderRunnable = null;

        if (new File(jaiTokenDir).exists()) {
            jaiFinderRunnable = new JaiFinderRunnable();
            CentralThreadPool.execute(jaiFinderRunnable);
        }

        CameraData[] cameras = findDllCameras(CameraData.class, TImgFormat.class);

        if (jaiFinderRunnable != null) try {
            synchronized (jaiFinderRunnable) {
                // The loop re-checks after each wakeup and skips waiting entirely if notifyAll
                // already ran before this thread took the monitor.
                while (jaiFinderRunnable.jaiArray == null) {
                    jaiFinderRunnable.wait();
                }
            }
            int jlength = jaiFinderRunnable.jaiArray.length;
            if (jlength > 0) {
                // Example: 2 DLL cameras and 1 JAI camera give a 3-element array with the JAI
                // camera at index 2; with no DLL cameras the JAI array itself is returned.
                if (cameras.length > 0) {
                    CameraData[] dc = cameras;
                    cameras = new CameraData[cameras.length + jlength];
                    System.arraycopy(dc, 0, cameras, 0, dc.length);
                    System.arraycopy(jaiFinderRunnable.jaiArray, 0, cameras, dc.length, jlength);
                } else {
                    cameras = jaiFinderRunnable.jaiArray;
                }
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
        return cameras;
    }

    static class JaiFinderRunnable implements Runnable {
        volatile CameraData[] jaiArray;
        @Override public void run() {
            try {
                CameraData[] jArray = findJaiCameras(CameraData.class, TImgFormat.class);
                for (int i = 0; i < jArray.length; i++) {
                    CameraData camera = jArray[i];
                    camera.DLL_or_directory = jaiTokenDir;
                }
                jaiArray = jArray;
            } catch (Throwable e) {
                // A failed search counts as no JAI cameras, so findAll does not wait forever.
                jaiArray = new CameraData[0];
                throw new RuntimeException(e);
            } finally {
                synchronized (this) {
                    notifyAll();
                }
            }
        }
    }


    private native static CameraData[] findDllCameras (Class<?> cameraDataClass, Class<?> imgFormatClass);
    native static CameraData[] findJaiCameras (Class<CameraData> cameraDataClass, Class<TImgFormat> imgFormatClass);

    static Logger logger;

    private static Logger getLogger() {
        if (logger == null) {
            logger = Logger.getLogger(CameraFinder.class.getName());
        }
        return logger;
    }
}
