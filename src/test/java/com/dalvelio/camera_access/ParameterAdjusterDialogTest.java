/*
 * Drives the camera parameter dialog against a simulated camera from StandIn. It covers value
 * sliders and labels, the external-light checkbox, mode changes that save and reload settings
 * through a ParameterSaver, refused and failing mode changes, and auto-adjust. open starts the
 * camera and waits for its first frame before showing the dialog. release closes the camera after
 * each test. The counting callback records when an adjustment session starts and ends. Waits poll
 * with a timeout and then assert, so a stuck dialog fails the test instead of hanging it.
 */
package com.dalvelio.camera_access;

import static com.dalvelio.camera_access.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dalvelio.camera_access.imgprop.ImgProperty;
import com.dalvelio.gui.Adjustable;
import com.dalvelio.gui.SmartSlider;
import com.dalvelio.image.GrayscaleImage;

import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ParameterAdjusterDialogTest {

    @BeforeAll
    static void usLocale() {
        // The labels format numbers such as "0.500" and "60.0", so a fixed locale keeps the
        // decimal point stable.
        Locale.setDefault(Locale.US);
    }

    Camera<CamCanvas> camera;
    final CameraSettingsTest.Light light = new CameraSettingsTest.Light();
    final AtomicInteger started = new AtomicInteger(), ended = new AtomicInteger();
    final ParameterAdjusterDialog.ParamAdjusterCallback pac = new ParameterAdjusterDialog.ParamAdjusterCallback() {
        public void paramAdjustmentStarted() { started.incrementAndGet(); }
        public void paramAdjustmentEnded() { ended.incrementAndGet(); }
    };

    @AfterEach
    void release() {
        camera.cleanup();
    }

    ParameterAdjusterDialog open(CanvasPopup.ParameterSaver saver) throws Exception {
        camera = StandIn.open(StandIn.BASLER, 0);
        camera.start();
        // Waits for a frame so the frame-rate labels and histogram have data.
        StandIn.frame(camera);
        onEdt(() -> ParameterAdjusterDialog.show(null, camera, light, saver, pac));
        // Polls until the dialog is actually showing.
        return window(ParameterAdjusterDialog.class, d -> true);
    }

    static String title(SmartSlider<?> slider) {
        // Each slider shows its current value in its border title.
        return ((TitledBorder) slider.getBorder()).getTitle();
    }

    static void waitFor(java.util.function.BooleanSupplier condition, int seconds) throws InterruptedException {
        // Checks every 20 ms, seconds × 50 times, then asserts once more.
        for (int i = 0; i < seconds * 50 && !condition.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void slidersLabelsAndModeSelectorDriveTheCamera() throws Exception {
        CameraSettings store = new CameraSettings();
        List<Integer> loadedInMode = new CopyOnWriteArrayList<>();
        AtomicInteger saves = new AtomicInteger();
        ParameterAdjusterDialog d = open(new CanvasPopup.ParameterSaver() {
            public void saveCurrentCameraAndLightSettings(Camera camera, Adjustable<Double> light) {
                saves.incrementAndGet();
                store.getSettingsFrom(camera, light);
            }
            public void loadCameraAndLightSettings(Camera camera, Adjustable<Double> light) {
                // Records the mode at load time, so the test can tell which mode each load served.
                loadedInMode.add(camera.activeFormat);
                store.putSettingsFor(camera, light);
            }
        });
        assertEquals(1, started.get());
        String[] titles = new String[d.sliders.length];
        for (int i = 0; i < titles.length; i++) titles[i] = title(d.sliders[i]);
        assertArrayEquals(new String[] {"Exposure (2000)", "Gain (0)", "Brightness (0)", "Gamma (25)", "Light (0.500)"}, titles);
        // In mode 0 the exposure slider tops out at 8450.
        assertEquals(8450, d.sliders[0].getMaximum(), "the mode's exposure limit");

        onEdt(() -> d.sliders[0].getModel().setValue(3000));
        assertEquals(3000, CameraTest.get(camera, ImgProperty.Exposure));
        JCheckBox external = find(d, JCheckBox.class, b -> true);
        assertEquals("Adjust external light", external.getText());
        onEdt(external::doClick);
        assertTrue(light.external);

        // The empirical rate must be a positive integer ([1-9]\d* rules out 0), so frames must be
        // flowing.
        waitFor(() -> d.fpsLabel2.getText().matches("Frame rate \\(empirical\\): [1-9]\\d*"), 5);
        assertEquals("Frame rate (theoretical): 60.0", d.fpsLabel1.getText());
        assertTrue(d.smartMaxLabel.getText().matches("Histogram smart maximum: \\d+"));

        onEdt(() -> d.formatSelector.setSelectedIndex(1));
        // A mode change is finished only when the new mode's settings are loaded and
        // frameRateChanging has cleared.
        waitFor(() -> loadedInMode.contains(1) && !d.frameRateChanging, 10);
        assertEquals(1, camera.activeFormat);
        assertTrue(camera.isCameraRunning());
        assertEquals(3000, CameraTest.get(camera, ImgProperty.Exposure), "settings kept across the change");
        // The theoretical rate doubles to 120 in mode 1.
        waitFor(() -> d.fpsLabel1.getText().equals("Frame rate (theoretical): 120.0"), 5);

        // The caller's UI keeps the event thread busy: a timer that works for 30 ms every 40 ms, here
        // right after selecting the next mode. Each mode's settings must stay under its own key.
        Queue<Integer> next = new ConcurrentLinkedQueue<>();
        // Timer actions run on the event thread, so selecting the mode here and then spinning 30
        // ms delays whatever work the dialog queues there.
        Timer busy = new Timer(40, e -> {
            Integer mode = next.poll();
            if (mode != null) d.formatSelector.setSelectedIndex(mode);
            for (long end = System.nanoTime() + 30_000_000; System.nanoTime() < end; ) Thread.onSpinWait();
        });
        busy.start();
        try {
            int[] exposures = {3000, 4000};
            // Before each switch, the slider gets the exposure of the mode being left. Going from
            // 1 to 0, it is set to 4000 and 3000 is expected back, the value saved when mode 0 was
            // left earlier. The next round sets 3000 and expects 4000.
            for (int mode : new int[] {0, 1, 0, 1}) {
                onEdt(() -> d.sliders[0].getModel().setValue(exposures[1 - mode]));
                // Counts loads before the switch, so the wait sees only a new one.
                int loads = loadedInMode.size();
                next.add(mode);
                waitFor(() -> loadedInMode.size() > loads && !d.frameRateChanging, 10);
                assertEquals(exposures[mode], CameraTest.get(camera, ImgProperty.Exposure), "mode " + mode + "'s own exposure");
            }
        } finally {
            // Stops the timer even on failure, so the event thread is not left spinning.
            busy.stop();
        }

        int before = saves.get();
        onEdt(d::doClose);
        // Closing saves once more and ends the session exactly once.
        waitFor(() -> saves.get() == before + 1 && ended.get() == 1, 5);
    }

    @Test
    void refusedAndFailedModeChangesLeaveTheSelectorWorking() throws Exception {
        CameraSettings store = new CameraSettings();
        List<Integer> loadedInMode = new CopyOnWriteArrayList<>();
        AtomicInteger saves = new AtomicInteger();
        ParameterAdjusterDialog d = open(new CanvasPopup.ParameterSaver() {
            public void saveCurrentCameraAndLightSettings(Camera camera, Adjustable<Double> light) {
                // The first save fails, so the first real mode change aborts.
                if (saves.incrementAndGet() == 1) throw new IllegalStateException("settings store is full");
                store.getSettingsFrom(camera, light);
            }
            public void loadCameraAndLightSettings(Camera camera, Adjustable<Double> light) {
                loadedInMode.add(camera.activeFormat);
                store.putSettingsFor(camera, light);
            }
        });
        camera.setImageSavingState(Camera.SAVING, 0);
        onEdt(() -> d.formatSelector.setSelectedIndex(1));
        // While images are being saved, the selection is refused at once and stays at mode 0.
        assertEquals(0, d.formatSelector.getSelectedIndex(), "no mode change while saving");
        camera.setImageSavingState(Camera.NOT_SAVING, 0);

        onEdt(() -> d.formatSelector.setSelectedIndex(1));
        // The error dialog is any other showing dialog that contains an option pane.
        JDialog error = window(JDialog.class, w -> w != d && find(w, JOptionPane.class, p -> true) != null);
        assertTrue(find(error, JOptionPane.class, p -> true).getMessage().toString().contains("settings store is full"));
        onEdt(() -> button(error, "OK").doClick());
        waitFor(() -> !d.frameRateChanging, 5);
        // After the failed save and the OK click, the camera is still in mode 0.
        assertEquals(0, camera.activeFormat);

        // The second save succeeds, so the same request now goes through.
        onEdt(() -> d.formatSelector.setSelectedIndex(1));
        waitFor(() -> loadedInMode.contains(1) && !d.frameRateChanging, 10);
        assertEquals(1, camera.activeFormat);
        onEdt(d::doClose);
    }

    @Test
    void autoAdjustReachesAGoodHistogram() throws Exception {
        light.available = false;
        ParameterAdjusterDialog d = open(null);
        // With the light unavailable, its slider and checkbox are left out.
        assertEquals(4, d.sliders.length, "no light slider for an unavailable light");
        assertNull(find(d, JCheckBox.class, b -> true));
        CameraTest.set(camera, ImgProperty.Exposure, 8000);
        autoAdjust(d);
        // Gives a warning time to appear before checking that none did.
        Thread.sleep(300);
        for (java.awt.Window w : java.awt.Window.getWindows())
            assertFalse(w instanceof JDialog && w != d && w.isShowing(), "no warning");
        int smartMax = ImageStatistics.smartMax(ImageStatistics.intensityHistogram(camera, new GrayscaleImage(), 2));
        assertTrue(smartMax >= 230 && smartMax < 255, "smart maximum " + smartMax);
        onEdt(d::doClose);
    }

    @Test
    void autoAdjustWarnsWhenThePictureDoesNotFollow() throws Exception {
        light.available = false;
        ParameterAdjusterDialog d = open(null);
        CameraTest.set(camera, ImgProperty.Exposure, 20);
        StandIn.nextFrames(camera);
        // Stopping the camera freezes the picture, so auto-adjust sees none of its changes take
        // effect and must warn.
        camera.stop();
        autoAdjust(d);
        JDialog warning = window(JDialog.class, w -> w != d && find(w, JOptionPane.class, p -> true) != null);
        assertTrue(find(warning, JOptionPane.class, p -> true).getMessage().toString().startsWith("Couldn't reach optimum image quality."));
        onEdt(() -> button(warning, "OK").doClick());
        onEdt(d::doClose);
    }

    /** Presses "Auto adjust", confirms its prompt and waits for the sequence to end. */
    static void autoAdjust(ParameterAdjusterDialog d) throws Exception {
        // invokeLater, not onEdt, so the test thread stays free to find and answer the prompt the
        // click opens.
        SwingUtilities.invokeLater(d.autoAdjustButton::doClick);
        JDialog prompt = window(JDialog.class, w -> w != d && find(w, JOptionPane.class, p -> true) != null);
        onEdt(() -> button(prompt, "OK").doClick());
        // The button is disabled while the sequence runs and enabled again when it ends. Waiting
        // for both steps keeps a finished sequence distinct from one that has not yet begun.
        waitFor(() -> !d.autoAdjustButton.isEnabled(), 5);
        waitFor(d.autoAdjustButton::isEnabled, 60);
    }
}
