package com.dalvelio.example;

import com.dalvelio.appframework.Application;
import com.dalvelio.appframework.StartupLoadUnit;
import com.dalvelio.camera_access.CamCanvas;
import com.dalvelio.camera_access.Camera;
import com.dalvelio.camera_access.CameraData;
import com.dalvelio.camera_access.CameraFinder;
import com.dalvelio.camera_access.CameraSettings;
import com.dalvelio.camera_access.CanvasPopup;
import com.dalvelio.gui.Adjustable;
import com.dalvelio.util.DalvelioMessages;
import com.dalvelio.util.EDT;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Example caller of the library: loads the camera driver, opens a camera (the first, or the index
 * given as the argument) and shows it live in a window. Right-click gives the canvas popup and its
 * parameter dialog, whose settings are kept per camera and mode; closing the window shuts the
 * application down. Run from the project's root, where the driver lies in target/native.
 */
public class LiveCameraExample {

    public static void main(String[] args) {
        StartupLoadUnit appFw = new StartupLoadUnit(new String[] {"target/native/libappfw.so"}, null);
        StartupLoadUnit cameras = new StartupLoadUnit(new String[] {"target/native/libcameras.so"}, new StartupLoadUnit[] {appFw});
        Application.subSystemTable.addSubSystem("AppFW", appFw);
        Application.subSystemTable.addSubSystem("Cameras", cameras);
        Application.subSystemTable.markAsInitialized();
        if (!Application.subSystemTable.isAvailable("Cameras")) {
            end(new StartupLoadUnit.NativeLoadException(cameras).getMessage());
            return;
        }

        CameraData[] found = CameraFinder.findAll();
        final int index = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        if (index < 0 || index >= found.length) {
            end("No camera found" + (found.length > 0 ? " at index " + index : "") + ".");
            return;
        }
        final CameraData cameraData = found[index];
        final Camera<CamCanvas> camera = new Camera<>();
        if (!camera.initialize(cameraData, 0)) {
            end("Cannot open the camera " + cameraData.cameraName + ".");
            return;
        }

        final CameraSettings settings = new CameraSettings();
        final CamCanvas canvas = new CamCanvas();
        canvas.setParameterSaver(new CanvasPopup.ParameterSaver() {
            @Override
            public void saveCurrentCameraAndLightSettings(Camera camera, Adjustable<Double> light) {
                settings.getSettingsFrom(camera, light);
            }

            @Override
            public void loadCameraAndLightSettings(Camera camera, Adjustable<Double> light) {
                settings.putSettingsFor(camera, light);
            }
        });
        final JFrame frame = new JFrame(cameraData.cameraName);
        EDT.executeAndWait(new Runnable() {
            @Override
            public void run() {
                frame.add(canvas);
                frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        Application.shutdown(true);
                    }
                });
                frame.setSize(cameraData.formats[0].Width, cameraData.formats[0].Height);
                frame.setVisible(true);
            }
        });
        // Off the EDT: linking the canvas waits for the EDT.
        camera.set_drawing_surface(canvas);
        camera.start();
    }

    private static void end(String message) {
        DalvelioMessages.showError(message);
        Application.shutdown(true);
    }
}
