package com.dalvelio.camera_access;

import com.dalvelio.camera_access.imgprop.ImgProperty;
import com.dalvelio.camera_access.imgprop.ImgPropertyCmd;
import com.dalvelio.gui.Adjustable;
import com.dalvelio.gui.ApplicationModalDialog;
import com.dalvelio.gui.NumberFormatFactory;
import com.dalvelio.gui.Settings;
import com.dalvelio.gui.SmartSlider;
import com.dalvelio.image.GrayscaleImage;
import com.dalvelio.util.ArrayUtils;
import com.dalvelio.util.EDT;
import com.dalvelio.util.DalvelioErrors;
import com.dalvelio.util.DalvelioMessages;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public final class ParameterAdjusterDialog extends ApplicationModalDialog {
    
    final JButton autoAdjustButton = new JButton("Auto adjust");
    final JLabel fpsLabel1 = new JLabel("Frame rate (theoretical): ");
    final JLabel fpsLabel2 = new JLabel("Frame rate (empirical): ");
    final JLabel intensityPeakLabel = new JLabel("Histogram peak intensity: ");
    final JLabel smartMaxLabel = new JLabel("Histogram smart maximum: ");
    /**
     * Saturation threshold for the label color and the auto adjustment. It starts at 254 and only
     * grows, up to 255, as the updater sees brighter pixels.
     */
    int maxLevel = 254;
    final JComboBox formatSelector;
    final FpsLabelUpdater fpsLabelUpdater = new FpsLabelUpdater();

    final class FpsLabelUpdater implements Runnable {

        final GrayscaleImage statistic_img = new GrayscaleImage();
        float fpsTheor;
        String fpsTheorString;
        int fpsEmpir;
        int[] histogram;
        int histPeakInt;
        int histSmartMax;

        @Override
        public void run() {
            // The executor is single-threaded, but the EDT half of a previous run may still be
            // pending. Skipping here keeps the fields it reads from being overwritten in the
            // middle of its update.
            if (fpsUpdaterActive) {
                return;
            }
            fpsUpdaterActive = true;
            boolean willBeDeactivatedInEDT = false;
            try {
                // No need to update FPS display when the frame rate is changing.
                if (frameRateChanging) {
                    return;
                }
                float newFpsTheor = (float) camera.GetNominalFPS();
                if (newFpsTheor != fpsTheor || fpsTheorString == null) {
                    fpsTheor = newFpsTheor;
                    fpsTheorString = "Frame rate (theoretical): " + NumberFormatFactory.getDefaultNumberFormat(1).format(newFpsTheor);
                }
                fpsEmpir = camera.get_fps();
                histogram = ImageStatistics.intensityHistogram(camera, statistic_img);
                histPeakInt = ImageStatistics.peak(histogram);
                histSmartMax = ImageStatistics.smartMax(histogram);
                // Finds the highest non-empty bin, and max ends as its count. On an all-zero
                // histogram mxi stays -1 and maxLevel is unchanged.
                int mxi = -1, max = 0;
                for (int i = 255; i >= 0; i--) {
                    max = histogram[i];
                    if (max > 0) {
                        mxi = i;
                        break;
                    }
                }
                if (mxi > maxLevel) {
                    maxLevel = mxi;
                }
                if (logger.isLoggable(Level.FINER)) {
                    logger.log(java.util.logging.Level.FINER, "FpsLabelUpdater: Maximum level is {0}, containing {1}% of pixels.",
                            new Object[]{Integer.toString(mxi), Double.toString(500.0 * max / camera.getImgFormat().ImgTotalBytes)});
                }
                CamSurface pc = camera.getImageSurface();
                // Computed off the EDT and handed over through the volatile field. It mirrors
                // canChangeFrameRate without the auto-adjust check.
                fpsUpdaterByEDT.enSelector = (pc == null || !pc.needsFixedPrimaryImage())
                        && !camera.isCameraSaving();
                EDT.execute(fpsUpdaterByEDT);
                willBeDeactivatedInEDT = true;
            } finally {
                // Once the EDT task is posted, only that task clears fpsUpdaterActive.
                // FrameRateChanger waits on this flag, so a frame rate change cannot start while
                // the labels are still being filled from the fields written here.
                if (!willBeDeactivatedInEDT) {
                    fpsUpdaterActive = false;
                    synchronized (this) {
                        this.notifyAll();
                    }
                }
            }
        }

        final class FpsUpdaterByEDT implements Runnable {

            volatile boolean enSelector;
            /**
             * Captured once so the label can go back from red.
             */
            final Color defaultFg = smartMaxLabel.getForeground();
            final StringBuilder sb = new StringBuilder();

            @Override
            public void run() {
                try {
                    fpsLabel1.setText(fpsTheorString);
                    sb.setLength(0);
                    sb.append("Frame rate (empirical): ").append(fpsEmpir);
                    fpsLabel2.setText(sb.toString());
                    sb.setLength(0);
                    sb.append("Histogram peak intensity: ").append(histPeakInt);
                    intensityPeakLabel.setText(sb.toString());
                    // The default color is used only for 247 <= smartMax < maxLevel. With maxLevel
                    // 254, a value of 250 shows in the default color, while 240 and 254 show red.
                    if (histSmartMax >= 247 && histSmartMax < maxLevel) {
                        smartMaxLabel.setForeground(defaultFg);
                    } else {
                        smartMaxLabel.setForeground(Color.red);
                    }
                    sb.setLength(0);
                    sb.append("Histogram smart maximum: ").append(histSmartMax);
                    smartMaxLabel.setText(sb.toString());
                    // Read once, so the comparison and setEnabled use the same value.
                    boolean en = enSelector;
                    if (en != formatSelector.isEnabled()) {
                        formatSelector.setEnabled(en);
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "{0} mode selection for camera {1}.", new Object[]{en ? "Enabled" : "Disabled", camera.cameraData.cameraName});
                        }
                    }
                } finally {
                    // Ends the busy period begun in FpsLabelUpdater.run and wakes a
                    // FrameRateChanger waiting on the FpsLabelUpdater monitor.
                    fpsUpdaterActive = false;
                    synchronized (FpsLabelUpdater.this) {
                        FpsLabelUpdater.this.notifyAll();
                    }
                }
            }
        }
        final FpsUpdaterByEDT fpsUpdaterByEDT = new FpsUpdaterByEDT();
    }

    class FrameRateChangeListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
    try {
            if (frameRateChanging) {
                return; /*
                 * This should never happen, but just to be safe.
                 */

            }
            // Set before any path below, so the reverting setSelectedIndex and the FPS updater
            // both see a change in progress. On the normal path the FrameRateChanger or its
            // settings loader clears it; a refused change clears it once the selection is back.
            // The catch below clears it if scheduling throws.
            frameRateChanging = true;
            if (!canChangeFrameRate()) {
                final int fmt = camera.activeFormat;
                if (formatSelector.getSelectedIndex() != fmt) {
                    // This fires the listener again, which then returns at the frameRateChanging
                    // check above.
                    formatSelector.setSelectedIndex(fmt);
                }
                frameRateChanging = false;
                return;
            }
            try {
                frameRateChanger.frameRateIndex = formatSelector.getSelectedIndex();
                frameRateChanger.saver = parameterSaver;
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(java.util.logging.Level.FINE, "Scheduling frame rate change for camera {0}", camera.cameraData.cameraName);
                }
                fpsExecutor.schedule(frameRateChanger, 0, TimeUnit.NANOSECONDS);
            } catch (Throwable ex) {
                DalvelioErrors.checkInterruptExceptionNoThrow(ex);
                frameRateChanging = false;
            }
    } catch (Throwable error) {
        DalvelioMessages.showError(error);
    } //catch (Throwable error)
        } //public void actionPerformed(ActionEvent e)
    } //class FrameRateChangeListener implements ActionListener

    /**
     * Checks if the conditions for allowing frame rate change are met. Assumes
     * the EDT.
     */
    final boolean canChangeFrameRate() {
        // autoAdjustButton stays disabled for a whole auto-adjust run, so its state also blocks
        // frame rate changes during that run.
        final CamSurface pc = camera.getImageSurface();
        return (pc == null || !pc.needsFixedPrimaryImage())
                && !camera.isCameraSaving()
                && autoAdjustButton.isEnabled();
    }
    final SmartSlider[] sliders;
    final Camera camera;
    final CameraType cameraType;
    final Adjustable<Double> light;
    final CanvasPopup.ParameterSaver parameterSaver;
    private static final Logger logger = Logger.getLogger(ParameterAdjusterDialog.class.getName());
    /**
     * Single thread, so the FPS updater and a frame rate change never run at the same time.
     */
    final ScheduledExecutorService fpsExecutor = Executors.newSingleThreadScheduledExecutor();
    volatile boolean
            fpsUpdaterActive = false,
            frameRateChanging = false;
    /**
     * One shared instance. FrameRateChangeListener fills its fields on the EDT right before each
     * scheduling.
     */
    final FrameRateChanger frameRateChanger = new FrameRateChanger();

    public class FrameRateChanger implements Runnable {

        int frameRateIndex;
        CanvasPopup.ParameterSaver saver;

        @Override
        public void run() {
        boolean markedEndOfFrameRateChange = false;
    try {
            // FrameRateChanger runs on the same thread as the updater, so only the EDT half of the
            // label update can still be in progress. Waiting here keeps the frame rate change from
            // overlapping it.
            synchronized (fpsLabelUpdater) {
                while (fpsUpdaterActive) {
                    try {
                        fpsLabelUpdater.wait();
                    } catch (Throwable ex) {
                        // Safety precaution. Don't expect this to ever happen.
                        throw new RuntimeException(ex);
                    }
                }
            }
            // When there is no saver, skip mode's 1 and 2.
            if (null != saver) {
                synchronized (settingsSaverLoader) {
                    while (settingsSaverLoader.mode > 0) {
                        try {
                            // This is *not* a busy-wait loop: the current SettingsSaverLoader, if any,
                            // will notify of its termination while exiting. 
                            settingsSaverLoader.wait();
                        } catch (Throwable e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
                // mode = 1; save camera settings, and wait for the save so that it reads the
                // old mode, before the camera is switched below
                settingsSaverLoader.mode = 1;
                EDT.executeAndWait(settingsSaverLoader);
            }
            camera.stop();
            // Any result of changeFrameRate other than cfrSUCCESS aborts, and the finally below
            // clears frameRateChanging.
            if (camera.changeFrameRate(frameRateIndex) != Camera.cfrSUCCESS) {
                throw new RuntimeException("Changing camera frame rate failed.");
            }
            if (!camera.start()) {
                throw new RuntimeException("Restarting camera after frame rate change failed.");
            }
            // Again, if no saver, skip mode 2.
            if (null != saver) {
                try {
                    Thread.sleep(30); // Brief pause before restoring the saved settings.
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
                // The load is posted only once the mode 1 save above has reset mode to 0.
                synchronized (settingsSaverLoader) {
                    while (settingsSaverLoader.mode > 0) {
                        try {
                            settingsSaverLoader.wait();
                        } catch (Throwable e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
                // mode = 2; load camera settings
                settingsSaverLoader.mode = 2;
                EDT.execute(settingsSaverLoader);
                // From here the loader clears frameRateChanging once the saved settings are
                // reloaded, so the FPS updater stays paused until then.
                markedEndOfFrameRateChange = true;
            }
    } catch (Throwable error) {
        // Runs as a scheduled task, whose future nobody reads, so a failure is shown here.
        DalvelioMessages.showError(error);
    } finally {
            EDT.execute(cursorNormalizer); // Make sure the cursor is back to a normal mode.
            // Clears the flag itself when no load was posted, either because there is no saver or
            // because an exception came earlier.
            if (!markedEndOfFrameRateChange) {
                frameRateChanging = false;
            }
    } //finally
        }

        class SettingsSaverLoader implements Runnable {

            /*
             * Mode: 0 = inactive, 1 = save, 2 = load. Always set by the FrameRateChanger 
             * instance that gains access to the object; reset by the executing thread
             * after each run, successful or not, followed by a synchronized block in which
             * it notifies all.
             */
            volatile byte mode = 0;

            @Override
            public void run() {
                // Mode 0 means it was posted without being claimed by a FrameRateChanger.
                if (mode == 0) {
                    assert false : "SettingsSaverLoader was excuted with mode==0.";
                    return;
                }
              try {
                if (mode == 1) {
                    saver.saveCurrentCameraAndLightSettings(camera, light);
                } else {
                    // Assume mode == 2
                    try {
                        saver.loadCameraAndLightSettings(camera, light);
                        for (int i = 0; i < sliders.length; i++) {
                            sliders[i].refresh();
                        }
                    } finally {
                        // In this case, always restore the appropriate GUI elements.
                        final int cameraMode = camera.activeFormat;
                        // The selection is restored while frameRateChanging is still true. The
                        // ActionEvent this fires therefore returns early in
                        // FrameRateChangeListener instead of scheduling another change.
                        if (formatSelector.getSelectedIndex() != cameraMode) {
                            formatSelector.setSelectedIndex(cameraMode);
                        }
                        frameRateChanging = false;
                    } //finally
                }
              } finally {
                // Also after a failed save or load, so a FrameRateChanger waiting for mode 0
                // wakes here and later changes are not blocked.
                mode = 0;
                synchronized (this) {
                    this.notifyAll();
                }
              }
            } // public void run() {
        } // class SettingsSaverLoader
        
        final SettingsSaverLoader settingsSaverLoader = new SettingsSaverLoader();
    }
    
    static class CursorNormalizer implements Runnable {

        @Override
        public void run() {
        }
    }
    final static CursorNormalizer cursorNormalizer = new CursorNormalizer();

    public interface ParamAdjusterCallback {

        public void paramAdjustmentStarted();

        public void paramAdjustmentEnded();
    }
    private static ApplicationModalDialog instance;

    public static void show(final Window owner, final Camera<?> camera, final Adjustable<Double> light, final CanvasPopup.ParameterSaver parameterSaver, final ParamAdjusterCallback pac) {
        if (instance != null) {
            instance.setVisible(true);
            return;
        }
        // Reached only when no dialog is open. paramAdjustmentEnded is fired from windowClosed
        // below.
        pac.paramAdjustmentStarted();
        if (null == camera) {
            throw new AssertionError("Tried to adjust parameters of null camera");
        }
        if (null == light) {
            throw new AssertionError("Tried to adjust parameters of null light");
        }
        final ArrayList<AdjustableIntegerComparable> adjustables = new ArrayList<>();
        // Properties with these names, as given by ImgProperty.toString(), get no slider. More
        // names are hidden per camera type.
        final Set<String> dontShow = new HashSet<>();
        dontShow.add("Zoom");
        dontShow.add("Tilt");
        dontShow.add("Pan");
        dontShow.add("Hue");
        dontShow.add("Focus");
        if (CameraType.IMAGINGSOURCE_DFG_USB2_LT.equals(camera.getCameraType())) {
            dontShow.add("Sharpness");
            dontShow.add("Saturation");
        }
        if (CameraType.BASLER_A602F.equals(camera.getCameraType())) {
            dontShow.add("Gamma");
        }
        if (CameraType.JAI_RM_6740GE.equals(camera.getCameraType())) {
            dontShow.add("Gain");
        }
        final int[] arg = new int[2];
        for (final ImgProperty property : ImgProperty.values()) {
            if (camera.ImgPropertyOperation(property, ImgPropertyCmd.imgpAvailable, arg) && !dontShow.contains(property.toString())) {
                // If the parameter has an auto setting, set it to manual.
                if (camera.ImgPropertyOperation(property, ImgPropertyCmd.imgpAutoAvailable, arg)) {
                    arg[0] = 0;
                    arg[1] = 0;
                    camera.ImgPropertyOperation(property, ImgPropertyCmd.imgpSetAuto, arg);
                }
                // Each slider reads its range and value from the camera on every call, so it
                // follows changes made by the auto adjustment or a frame rate change.
                adjustables.add(new AdjustableIntegerComparable() {
                    private final Settings<Integer> settings = new Settings<Integer>() {
                        @Override
                        public String getName() {
                            return property.toString();
                        }

                        @Override
                        public boolean showNumericValue() {
                            return true;
                        }
                    };

                    @Override
                    public boolean isAvailable() {
                        return true;
                    }

                    @Override
                    public Integer getMax() {
                        final int[] arg = new int[2];
                        camera.ImgPropertyOperation(property, ImgPropertyCmd.imgpRange, arg);
                        if (ImgProperty.Exposure.equals(property)) {
                            camera.limitExposureAccordingToCameraMode(arg);
                        }
                        return arg[1];
                    }

                    @Override
                    public Integer getMin() {
                        final int[] arg = new int[2];
                        camera.ImgPropertyOperation(property, ImgPropertyCmd.imgpRange, arg);
                        if (ImgProperty.Exposure.equals(property)) {
                            camera.limitExposureAccordingToCameraMode(arg);
                        }
                        return arg[0];
                    }

                    @Override
                    public Integer getValue() {
                        final int[] arg = new int[2];
                        camera.ImgPropertyOperation(property, ImgPropertyCmd.imgpGet, arg);
                        return arg[0];
                    }

                    @Override
                    public void setValue(Integer value) {
                        camera.ImgPropertyOperation(property, ImgPropertyCmd.imgpSet, new int[]{value, 0});
                    }

                    @Override
                    public Settings<Integer> getSettings() {
                        return settings;
                    }

                    @Override
                    public int compareTo(Adjustable<Integer> o) {
                        // Names listed in order come first, in that order, and all other pairs
                        // compare equal. Example: Gain against Exposure gives 1 - 0 = 1, so
                        // Exposure sorts first.
                        String ourName = settings.getName();
                        String otherName = o.getSettings().getName();
                        int ourIndex = ArrayUtils.indexOf(order, ourName);
                        int otherIndex = ArrayUtils.indexOf(order, otherName);
                        if (-1 != ourIndex && -1 != otherIndex) {
                            return ourIndex - otherIndex;
                        } else if (-1 != ourIndex) {
                            return -1;
                        } else if (-1 != otherIndex) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });
            }
        }
        // Collections.sort is stable, so unlisted properties keep their ImgProperty.values()
        // order.
        Collections.sort(adjustables);
        final ApplicationModalDialog d = new ParameterAdjusterDialog(owner, camera, light, parameterSaver, adjustables.toArray(new Adjustable[adjustables.size()]));
        instance = d;
        d.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(final WindowEvent e) {
                // Lets the next show build a fresh dialog.
                instance = null;
                pac.paramAdjustmentEnded();
            }
        });
        d.show(owner, false);
    }

    private ParameterAdjusterDialog(final Window owner, final Camera cam, final Adjustable<Double> light, CanvasPopup.ParameterSaver parameterSaver, final Adjustable<Integer>... adjustables) {
        super("Camera parameters", null, false);
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        camera = cam;
        cameraType = null != cam ? cam.getCameraType() : null;
        this.light = light;
        this.parameterSaver = parameterSaver;
        final SmartSlider lightSlider;
        {
            final boolean lightOk = null != light && light.isAvailable();
            // The light slider, when present, is the last element. The settings loader refreshes
            // every slider in this array.
            sliders = new SmartSlider[lightOk ? adjustables.length + 1 : adjustables.length];
            for (int i = 0; i < adjustables.length; i++) {
                sliders[i] = new SmartSlider<>(adjustables[i]);
                super.add(sliders[i]);
            }
            if (lightOk) {
                lightSlider = new SmartSlider<>(light);
                sliders[sliders.length - 1] = lightSlider;
                super.add(lightSlider);
            } else {
                lightSlider = null;
            }
        }
        // The checkbox needs the light slider, which exists only when the light is available.
        if (light instanceof ExternalLight && ((ExternalLight) light).isExternalAvailable() && null != lightSlider) {
            final JCheckBox externalLightBox = new JCheckBox("Adjust external light");
            externalLightBox.setSelected(((ExternalLight) light).isUsingExternal());
            externalLightBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
            try {
                    ((ExternalLight) light).setUseExternal(externalLightBox.isSelected());
                    // Refresh the light slider value.
                    lightSlider.refreshValue();
            } catch (Throwable error) {
                throw new RuntimeException(error);
            }
                }
            }); //externalLightBox.addActionListener(new ActionListener()
            super.add(externalLightBox);
        } //if (light instanceof ExternalLight && ((ExternalLight) light).isExternalAvailable())
        autoAdjustButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
            try {
                    if (frameRateChanging) {
                        return;
                    }
                    runAutoAdjustmentSequence(owner, autoAdjustButton, sliders, light);
            } catch (Throwable error) {
                throw new RuntimeException(error);
            } //catch (Throwable error)
            } //public void actionPerformed(ActionEvent e)            
        }); //autoAdjustButton.addActionListener(new ActionListener()
        super.add(autoAdjustButton);
        final String[] frameRatesAsString = new String[camera.cameraData.frameRates.length];
        for (int i = 0; i < frameRatesAsString.length; i++) {
            frameRatesAsString[i] = camera.cameraData.frameRateModeToString(i);
        } // for (i = 0; i < frameRatesAsString.length; i++)
        formatSelector = new JComboBox<String>(frameRatesAsString);
        // Selected before the listener is attached, so the initial selection does not trigger a
        // frame rate change.
        formatSelector.setSelectedIndex(camera.activeFormat);
        formatSelector.addActionListener(new FrameRateChangeListener());
        // The selector is built even with a single mode because the FPS updater and the settings
        // loader still use it. It is only shown when there is a choice.
        if (frameRatesAsString.length > 1) {
            super.add(formatSelector);
        }
        super.add(fpsLabel1);
        super.add(fpsLabel2);
        super.add(intensityPeakLabel);
        super.add(smartMaxLabel);
        // Started last, after the labels and the selector exist. Each run begins 250 ms after the
        // previous one ends.
        fpsExecutor.scheduleWithFixedDelay(fpsLabelUpdater, 0, 250, TimeUnit.MILLISECONDS);
        super.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosed(WindowEvent e) {
                // Stops the periodic label updates before the final save of the current settings.
                fpsExecutor.shutdown();
                if (null != parameterSaver) {
                    parameterSaver.saveCurrentCameraAndLightSettings(camera, light);
                }
        } // public void windowClosed(WindowEvent e) {
        }); //super.addWindowListener(new WindowAdapter() {
    } // private ParameterAdjusterDialog(Window owner, Camera cam, Adjustable<Double> light, CanvasPopup.ParameterSaver parameterSaver, Adjustable<Integer>... adjustables) {

    /**
     * Property names listed here are sorted first, in this order; all other
     * properties follow.
     */
    private static final String[] order = {
        "Exposure",
        "Gain",
    };

    public void runAutoAdjustmentSequence(final Window owner, final JButton buttonToDisable, final SmartSlider[] slidersToRefresh, final Adjustable<Double> light) {
        final int rv = JOptionPane.showConfirmDialog(owner, cameraType == CameraType.JAI_RM_6740GE
                ? "Make sure the image is fully unobscured.\nOpen the camera aperture appropriately."
                : "Make sure the image is mostly unobscured.\nOpen the camera aperture appropriately."
                , "", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
        // Cancelling or closing the prompt aborts.
        if (JOptionPane.OK_OPTION != rv) {
            return;
        }
        // Re-enabled in done(). While the button is disabled, canChangeFrameRate refuses frame
        // rate changes.
        buttonToDisable.setEnabled(false);
        AutoAdjustmentSequence aSeq = new AutoAdjustmentSequence(owner, buttonToDisable, slidersToRefresh, light);
        aSeq.execute();
    }

    private class AutoAdjustmentSequence extends SwingWorker<Boolean, Void> {

        private AutoAdjustmentSequence(Window owner, JButton buttonToEnable, SmartSlider[] slidersToRefresh, Adjustable<Double> light) {
            this.owner = owner;
            this.buttonToEnable = buttonToEnable;
            this.slidersToRefresh = slidersToRefresh;
            this.light = light;
        }

        private static final int maxIter = 40;
        private final Window owner;
        private final JButton buttonToEnable;
        private final SmartSlider[] slidersToRefresh;
        private final Adjustable<Double> light;
        private final GrayscaleImage histogramImg = new GrayscaleImage();

        /**
         * Step size of the light bisection within its 0..1 search range.
         */
        static final double epsilon = 0.005;
        double minTry, current, maxTry;
        int intMinHardLimit, intMaxHardLimit;
        int intMinTry, intCurrent, intMaxTry;

        /**
         * On this camera type, Contrast is tuned in the role of Exposure.
         */
        ImgProperty essentiallyExposure() {
            return ParameterAdjusterDialog.this.cameraType == CameraType.IMAGINGSOURCE_DFG_USB2_LT ? ImgProperty.Contrast : ImgProperty.Exposure;
        }

        @Override
        public void done() {
            // Re-enabled first, so the button comes back even when get() throws.
            buttonToEnable.setEnabled(true);
            boolean success = false;
            try {
                success = get();
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
            if (!success) {
                JOptionPane.showMessageDialog(owner,
                        "Couldn't get good result with " + maxIter + " iterations!\nPlease make sure that the lens and light are set up correctly and try again.",
                        "", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Final check on a fresh image: a run that converged but whose smartMax stays below
            // 230 still warns.
            final int[] hist = ImageStatistics.intensityHistogram(camera, histogramImg, 2);
            final int hSmartMax = ImageStatistics.smartMax(hist);
            if (hSmartMax < 230) {
                JOptionPane.showMessageDialog(owner,
                        "Couldn't reach optimum image quality.\nPlease make sure that the lens and light are set up correctly and try again.",
                        "", JOptionPane.WARNING_MESSAGE);

            }
        }

        /**
         * Posted to the EDT; the worker does not wait for the refresh.
         */
        private void refreshSliders() {
            EDT.execute(new Runnable() {
                @Override
                public void run() {
                    for (SmartSlider slider : slidersToRefresh) {
                        slider.refreshValue();
                    }
                }
            });
        }
        /**
         * 0 means not forced, 1 means forced above the tried range, -1 means forced below it.
         * Reset by initializeNextPhase.
         */
        byte alreadyForced = 0;
        int smartMax;
        float latestSatProportion;

        private boolean withinSaturationLimits(final int[] hist) {
            final float limit = cameraType.allowedSaturationLimits != null
                    ? cameraType.allowedSaturationLimits[camera.activeFormat]
                    : -1;
            // With no limit for this camera type or mode, any image at maxLevel counts as
            // over-saturated.
            if (limit <= 0) {
                return false;
            }
            latestSatProportion = ImageStatistics.satProportion(hist, maxLevel);
            return latestSatProportion <= limit;
        }
        StringBuilder logSb;

        private void dibLogEntry(String s) {
            logger.logp(java.util.logging.Level.FINE, AutoAdjustmentSequence.class.getName(), "doInBackground", s);
        }

        private void logIntValues() {
            logSb.setLength(0);
            logSb.append("smartMax==").append(smartMax).append(", intMinTry==").append(intMinTry).
                    append(" (hard limit==").append(intMinHardLimit).append("), intCurrent==").append(intCurrent).
                    append(", intMaxTry==").append(intMaxTry).append(" (hard limit==").append(intMaxHardLimit).
                    append("), alreadyForced==").append(alreadyForced);
            dibLogEntry(logSb.toString());
        }

        @Override
        public Boolean doInBackground() {
            // logSb is null when FINE logging is off, and each log block checks it first.
            logSb = logger.isLoggable(java.util.logging.Level.FINE) ? new StringBuilder() : null;
            if (logSb != null) {
                logSb.setLength(0);
                logSb.append("=== Beginning image parameter auto-adjustment ===\r\n").append("cameraType==").
                        append(cameraType.toString());
                dibLogEntry(logSb.toString());
            }
            if (light.isAvailable()) {
                // These two camera types start with full light, all others with 0.9.
                float initialLight = cameraType != CameraType.JAI_RM_6740GE &&
                        cameraType != CameraType.BASLER_ACE780_75 ? .9f : 1;
                if (logSb != null) {
                    logSb.setLength(0);
                    logSb.append("Light is available. Setting it to ").append(initialLight);
                    dibLogEntry(logSb.toString());
                }
                light.setValue((double) initialLight);
                try {
                    // Lets the light settle before the first image.
                    Thread.sleep(100);
                } catch (Throwable ex) {
                    throw new RuntimeException(ex);
                }
            } else if (logSb != null) {
                dibLogEntry("Light is unavailable.");
            }
            // Starting point: Brightness and Gamma per camera type, Gain at its minimum, Exposure
            // and Contrast mid-range. Each is skipped if the property or its range is unavailable.
            if (CameraType.BASLER_A602F.equals(cameraType)) {
                setToRelIfAvailable(ImgProperty.Brightness, .71);
            } else {
                setToRelIfAvailable(ImgProperty.Brightness, 0);
            }
            setToRelIfAvailable(ImgProperty.Gain, 0);
            setToRelIfAvailable(ImgProperty.Gamma, cameraType == CameraType.IMAGINGSOURCE_21AU04 ? 0.2 :
                    cameraType == CameraType.BASLER_ACE640_120 || cameraType == CameraType.BASLER_ACE780_75 ?
                        0.25 : 0);
            if (cameraType == CameraType.IMAGINGSOURCE_22AUC03) {
                setPropertyValue(ImgProperty.Exposure, -9);
            } else {
                setToRelIfAvailable(ImgProperty.Exposure, .5);
            }
            setToRelIfAvailable(ImgProperty.Contrast, .5);
            // Try to get it right in maxIter tries at most. If that doesn't succeed, message "failed" to operator.
            int nTotalIter = 0;
            boolean moveToNextPhase = false;
            IterationPhase iPhase = IterationPhase.INITIAL_STATE;
            iPhase = initializeNextPhase(iPhase);
            while (!iPhase.equals(IterationPhase.DONE)) {
                // The post-increment gives 41 iterations (counter 0 to 40) with maxIter 40;
                // failure comes at the 42nd check.
                if (nTotalIter++ > maxIter) {
                    refreshSliders();
                    if (logSb != null) {
                        dibLogEntry("*** Auto-adjustment failed! ***");
                    }
                    return false;
                }
                if (logSb != null) {
                    logSb.setLength(0);
                    logSb.append("Beginning iteration cycle ").append(nTotalIter).
                            append(", iPhase==").append(iPhase.toString());
                    dibLogEntry(logSb.toString());
                }
                if (!moveToNextPhase) { // If repeating, update the settings synchronously, then let the camera take some time to register the new settings.
                    try {
                        // Precedence makes this (settingsDelayMs + 1) >> 1, so the two sleeps add
                        // up to the full delay; for example, 75 ms gives 38 + 37. The sleeps are
                        // skipped right after a phase change, whose last step wrote no new
                        // bisection value.
                        Thread.sleep(cameraType.settingsDelayMs + 1 >> 1);
                        refreshSliders();
                        Thread.sleep(cameraType.settingsDelayMs >> 1);
                    } catch (Throwable ex) {
                        throw new RuntimeException(ex);
                    }
                } // if (!moveToNextPhase) { // If repeating, update the settings synchronously, ...
                camera.getCurrentImage(histogramImg);
                int[] histogram = ImageStatistics.intensityHistogram(histogramImg, 2);
                smartMax = ImageStatistics.smartMax(histogram);
                moveToNextPhase = false;

                switch (iPhase) {
                    case TUNING_EXPOSURE:
                        if (logSb != null) {
                            logIntValues();
                        }
                        // The image counts as over-saturated only when smartMax reaches maxLevel
                        // and the saturated share exceeds the camera type's limit, or no limit
                        // exists. Because of &&, the share is measured only when smartMax >=
                        // maxLevel.
                        if (smartMax >= maxLevel && !withinSaturationLimits(histogram)) {
                            // expDirect picks which raw direction darkens the image. With it set,
                            // saturation lowers the value; without it, fUP raises it. fFORCE lets
                            // the value step past the tried range.
                            moveToNextPhase = adjustIntParameter(essentiallyExposure(), (cameraType.expDirect ? 0 : fUP) | fFORCE);
                        } else {
                            // Not saturated, so the value moves the opposite way, without forcing.
                            moveToNextPhase = adjustIntParameter(essentiallyExposure(), cameraType.expDirect ? fUP : 0);
                        }
                        if (moveToNextPhase) {
                            iPhase = initializeNextPhase(iPhase);
                        }
                        break;
                    case FINE_TUNING_LIGHT:
                        if (logSb != null) {
                            logSb.setLength(0);
                            logSb.append("smartMax==").append(smartMax).append(", minTry==").
                                    append(minTry).append(", current==").append(current).
                                    append(", maxTry==").append(maxTry);
                            dibLogEntry(logSb.toString());
                        }
                        if (smartMax >= maxLevel && !withinSaturationLimits(histogram)) {
                            maxTry = current;
                            current = (current + minTry) / 2.0;
                            // The bracket has collapsed while the image is still saturated, so a
                            // window is reopened below. Example: minTry 0.5 and current 0.504 give
                            // maxTry 0.504 and current 0.502; then maxTry becomes 0.499, current
                            // 0.489 and minTry 0.469.
                            if (maxTry - current < epsilon) {
                                maxTry -= epsilon;
                                current = maxTry - 2 * epsilon;
                                minTry = current - 4 * epsilon;
                                // Near zero the window is clamped so the light stays on, with
                                // current 0.02 and maxTry 0.05.
                                if (minTry < 0) {
                                    minTry = 0;
                                    if (current <= 0) {
                                        current = 4 * epsilon;
                                        maxTry = 10 * epsilon;
                                    }
                                }
                            }
                        } else {
                            minTry = current;
                            current = (current + maxTry) / 2.0;
                            // The new midpoint is not applied when finishing. The light keeps
                            // minTry, the last level that was not over-saturated.
                            if (current - minTry < epsilon) {
                                moveToNextPhase = true;
                            }
                        } // if (smartMax >= maxLevel && !withinSaturationLimits(histogram)) ... else
                        if (moveToNextPhase) {
                            iPhase = initializeNextPhase(iPhase);
                        } else {
                            light.setValue(current);
                            try {
                                Thread.sleep(100);
                            } catch (Throwable ex) {
                                throw new RuntimeException(ex);
                            }
                        } // if (moveToNextPhase) ... else
                        break;
                    case FINE_TUNING_GAIN:
                        if (logSb != null) {
                            logIntValues();
                        }
                        // Cleared on each iteration and set only when smartMax >= maxLevel and a
                        // limit exists. gainFinalizationForJAI therefore sees either the share
                        // from this last image or 0.
                        this.latestSatProportion = 0;
                        if (smartMax >= maxLevel && !withinSaturationLimits(histogram)) {
                            // Saturated: lower the gain, forcing past the tried range if needed.
                            moveToNextPhase = adjustIntParameter(ImgProperty.Gain, fFORCE);
                        } else {
                            // Otherwise raise the gain.
                            moveToNextPhase = adjustIntParameter(ImgProperty.Gain, fUP);
                        }
                        if (moveToNextPhase) {
                            if (cameraType == CameraType.JAI_RM_6740GE) {
                                gainFinalizationForJAI();
                            }
                            iPhase = initializeNextPhase(iPhase);
                        } else {
                            if (cameraType == CameraType.JAI_RM_6740GE) { // Wait after each gain adjustment on this camera.
                                try {
                                    Thread.sleep(200);
                                } catch (Throwable ex) {
                                    throw new RuntimeException(ex);
                                }
                            }
                        }
                        break;
                    case TUNING_BRIGHTNESS:
                        if (logSb != null) {
                            logIntValues();
                        }
                        if (smartMax >= maxLevel && !withinSaturationLimits(histogram)) {
                            moveToNextPhase = adjustIntParameter(ImgProperty.Brightness, 0);
                        } else if (smartMax < 249) {
                            moveToNextPhase = adjustIntParameter(ImgProperty.Brightness, fUP);
                        } else { // If reached this point, smartMax >= 249 and the image is not over-saturated.
                            moveToNextPhase = true;
                        }
                        if (moveToNextPhase) {
                            iPhase = initializeNextPhase(iPhase);
                        }
                        break;
                    case INITIAL_STATE:
                    case DONE:
                    default: // Done is handled by the while loop; no iteration occurs when it is in effect.
                } // switch (iPhase)
            } // while (!iPhase.equals(IterationPhase.DONE))
            refreshSliders();
            if (logSb != null) {
                dibLogEntry("=== Auto-adjustment ended successfully ===");
            }
            return true;
        } //public Boolean doInBackground()        
        /**
         * Shared scratch array for every camera property call in this class. getPropertyRange,
         * getPropertyValue and setPropertyValue all overwrite it, so callers must copy a range out
         * of arg before the next such call.
         */
        final int[] arg = new int[2];
        private static final int fUP = 0x1;
        private static final int fFORCE = 0x2;

        /**
         * Maximum is intMax (tried and true); minimum is intMin (presumably produces too-dark
         * an image); current is intCurrent.
         *
         * @param pr
         * @return <code>false</code> if no range info is available. This is okay; just
         * pass on this parameter.
         */
        private boolean initValuesForIntProperty(final ImgProperty pr) {
            if (camera.ImgPropertyOperation(pr, ImgPropertyCmd.imgpAvailable, arg)) {
                if (getPropertyRange(pr)) {
                    // The range is copied out of arg before getPropertyValue runs, since that call
                    // reuses arg and would overwrite it.
                    intMinTry = arg[0];
                    intMinHardLimit = arg[0];
                    intMaxTry = arg[1];
                    intMaxHardLimit = arg[1];
                    intCurrent = getPropertyValue(pr);
                    return true;
                }
            }
            return false;
        }

        /**
         * Performs one bisection step on the specified image property (if it is
         * unavailable, there is nothing to do) and sets the new candidate value
         * on the camera. With <code>fUP</code> the value moves up, otherwise
         * down; with <code>fFORCE</code> the value may step beyond the tried
         * range, within the hard limits.
         *
         * @param property
         * @param dirFlags
         * @return whether an adjustment sequence in this direction for this
         * parameter has been terminated.
         */
        private boolean adjustIntParameter(final ImgProperty property, final int dirFlags) {
            boolean itsover = false;
            if (camera.ImgPropertyOperation(property, ImgPropertyCmd.imgpAvailable, arg)) {
                if ((dirFlags & fUP) != 0) {
                    // alreadyForced == -1 means this phase already forced the value below the
                    // tried range. A request to raise it now ends the phase instead of
                    // oscillating.
                    if (alreadyForced == -1) {
                        // Already darkened this param. If the forcing flag was set, if we've already forced, 
                        // it's over. Otherwise, the effects of the light intensity parameter and gain may cancel.
                        return true;
                    }
                    // The tried range is exhausted upward. With fFORCE, each call steps one past
                    // it until intMaxHardLimit is reached.
                    if (intCurrent >= intMaxTry) {
                        if ((dirFlags & fFORCE) != 0) {
                            if (intCurrent < intMaxHardLimit) {
                                intCurrent++;
                                alreadyForced = 1;
                                setPropertyValue(property, intCurrent);
                                return false;
                            }
                        }
                        return true;
                    }
                } else {
                    if (alreadyForced == 1) {
                        // Already brightened this param. If the forcing flag was set, if we've already forced, 
                        // it's over. Otherwise, the effects of the light intensity parameter and gain may cancel.
                        return true;
                    }
                    // The tried range is exhausted downward. With fFORCE, each call steps one
                    // below it until intMinHardLimit is reached.
                    if (intCurrent <= intMinTry) {
                        if ((dirFlags & fFORCE) != 0) {
                            if (intCurrent > intMinHardLimit) {
                                intCurrent--;
                                alreadyForced = -1;
                                setPropertyValue(property, intCurrent);
                                return false;
                            }
                        }
                        return true;
                    }
                }
                // Bisection step: the current value is excluded from the side just rejected.
                if ((dirFlags & fUP) != 0) {
                    intMinTry = intCurrent + 1;
                } else {
                    intMaxTry = intCurrent - 1;
                }
                // An upward step rounds the midpoint up and a downward step rounds it down.
                // Example: with range 0..100 and current 50, up gives intMinTry 51 and (51 + 100 +
                // 1) >> 1 = 76, while down gives intMaxTry 49 and 49 >> 1 = 24.
                intCurrent = intMinTry + intMaxTry;

                if ((dirFlags & fUP) != 0) {
                    intCurrent++;
                }
                intCurrent >>= 1;
                assert intCurrent >= intMinHardLimit && intCurrent <= intMaxHardLimit : "intCurrent fell outside its (hard) limits.";
                setPropertyValue(property, intCurrent);
            } else {
                // An unavailable property ends its phase at once.
                itsover = true;
            }
            return itsover;
        }

        private boolean getPropertyRange(final ImgProperty p) {
            boolean st;
            st = camera.ImgPropertyOperation(p, ImgPropertyCmd.imgpRange, arg); // Returns false if the property isn't defined or has no range.
            // One retry, since the range query can fail on a single try.
            if (!st) { // Try again.
                st = camera.ImgPropertyOperation(p, ImgPropertyCmd.imgpRange, arg); // Returns false if the property isn't defined or has no range.
            }
            if (!st) {
                return false;
            } //if
            // Exposure's range is narrowed to what the current camera mode allows, so it can
            // differ after a frame rate change.
            if (st && ImgProperty.Exposure.equals(p)) {
                camera.limitExposureAccordingToCameraMode(arg);
                } //if (st && ImgProperty.Exposure.equals(p))
            return true;
            }

            /**
             * Multiple retries ensure acquiring an int value from the camera.
             * Kludge arising from extreme sensitivity of <code>camera</code> to
             * concurrent modification.
             */
        private int getPropertyValue(final ImgProperty pr) {
            int retries = 0;
            // Loop until the value is read or the retries are used up.
            boolean st;
            int value;
            while (true) {
                // Address the failure of camera to obtain read access...
                arg[0] = Integer.MIN_VALUE;
                st = camera.ImgPropertyOperation(pr, ImgPropertyCmd.imgpGet, arg);
                value = arg[0];
                // Integer.MIN_VALUE is preset as a sentinel, so a read that leaves arg[0]
                // untouched counts as failed. A real value of Integer.MIN_VALUE is treated the
                // same way.
                if (st && value != Integer.MIN_VALUE) {
                    return value;
                }
                // No matter which was the situation that occurred above, wait a short time and try again.
                logger.logp(java.util.logging.Level.INFO, AutoAdjustmentSequence.class.getName(), "getPropertyValue",
                        "Retrying to read camera property {0} (st=={1}, value=={2}", new Object[]{pr, st, value});
                // After 6 failed reads and 5 pauses of 70 ms (350 ms in all), the method falls
                // back to intCurrent clamped into the property's range. This also updates
                // intCurrent itself and overwrites arg.
                if (++retries > 5) {
                    // Well, we've been sitting here long enough as is.
                    if (getPropertyRange(pr)) {
                        if (intCurrent < arg[0]) {
                            intCurrent = arg[0];
                        } else if (intCurrent > arg[1]) {
                            intCurrent = arg[1];
                        }
                    }
                    return intCurrent;
                }
            try {
                    Thread.sleep(70);
            } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            } // while (true)
    }

        /**
         * Tries several times to set a value for a camera property. Kludge
         * arising from extreme sensitivity of <code>camera</code> to concurrent
         * modification. Each attempt issues the set command up to twice, then
         * checks that the desired value is truly set by reading it out.
         *
         * @param pr
         * @param value
         * @return <code>true</code> if set correctly; <code>false</code> if
         * failed 8 times.
         */
    private boolean setPropertyValue(final ImgProperty pr, final int value) {
        boolean st;
            int tries = 0, valueRead;
            while (true) {
            // Reassigned on every attempt because the getPropertyValue call below overwrites
            // arg[0] with the value read back.
            arg[0] = value;
                // Issue the set command a second time if the first one fails.
                st = camera.ImgPropertyOperation(pr, ImgPropertyCmd.imgpSet, arg);
                // Each attempt issues the set command at most twice before it counts as failed.
                if (!st) {
                    st = camera.ImgPropertyOperation(pr, ImgPropertyCmd.imgpSet, arg);
                }
                if (st) {
                    // Need to check that the set is valid. Getting could also fail.
                    valueRead = getPropertyValue(pr);
                    if (valueRead == value) {
                        return true;
                    }
                    // If the setting operation fails, continue.
                    if (++tries >= 8) {
                if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "Setting camera property {0} to native value {1} returns incorrect value "
                                    + "(e.g. {2}) repeatedly. Giving up.", new Object[]{pr.toString(), Integer.toString(value), Integer.toString(valueRead)});
                }
                        return false;
                    }
                } else if (++tries >= 8) {
                    if (logSb != null) {
                        logSb.setLength(0);
                        logSb.append("Setting camera property ").append(pr.toString()).append(" to ").append(value)
                                .append(" failed repeatedly.");
                        dibLogEntry(logSb.toString());
                    }
                    return false;
                } //if (st) ... else
                try {
                    // Pauses grow by 1 ms per failed attempt, from 11 ms to 17 ms across 8
                    // attempts.
                    Thread.sleep(tries + 10);
            } catch (Throwable ex) {
                    throw new RuntimeException(ex);
            }
        } // while (true)
    }

    /**
     * Accepts a value between 0 and 1. If the property is available and its
     * range can be read, sets the property to the corresponding absolute value.
     *
     * @param property
     * @param zeroToOne
     */
    private void setToRelIfAvailable(final ImgProperty property, final double zeroToOne) {
        if (camera.ImgPropertyOperation(property, ImgPropertyCmd.imgpAvailable, new int[2])) {
            if (getPropertyRange(property)) {
                // toAbs reads the range from arg before setPropertyValue reuses the array.
                setPropertyValue(property, toAbs(zeroToOne, arg[0], arg[1]));
            }
        }
    }

    /**
     * Returns NaN when the property is unavailable; initializeNextPhase uses that to skip
     * TUNING_BRIGHTNESS.
     */
    private double getRelIfAvailable(final ImgProperty property) {
        double rv = Double.NaN;
        if (camera.ImgPropertyOperation(property, ImgPropertyCmd.imgpAvailable, arg)) {
            int lowerLimit, higherLimit;
            getPropertyRange(property);
            // The limits are copied first because getPropertyValue overwrites arg.
            lowerLimit = arg[0];
            higherLimit = arg[1];
            rv = toRel(getPropertyValue(property), lowerLimit, higherLimit);
        }
        return rv;
    }

    /**
     * Moves on from the given phase, skipping phases that cannot be
     * initialized, until an initialized phase or DONE is reached.
     *
     * @param phase the current phase.
     * @return the next phase.
     */
    IterationPhase initializeNextPhase(IterationPhase phase) {
        boolean st = false;
        alreadyForced = 0;
        // The first switch advances the phase and the second tries to initialize it. A failed
        // initialization repeats both for the following phase. DONE and TUNING_BRIGHTNESS return
        // directly, so the loop ends.
        do {
            // If the desired property cannot be initialized, continue to the next phase.                    
            switch (phase) {
                case TUNING_EXPOSURE:
                    if (light.isAvailable()) {
                        phase = IterationPhase.FINE_TUNING_LIGHT;
                    } else {
                        phase = IterationPhase.FINE_TUNING_GAIN;
                    }
                    break;
                case FINE_TUNING_LIGHT:
                    phase = IterationPhase.FINE_TUNING_GAIN;
                    break;
                case FINE_TUNING_GAIN:
                    double currentBrightness = getRelIfAvailable(ImgProperty.Brightness);
                    boolean isExternalLight = (light instanceof ExternalLight) && ((ExternalLight) light).isUsingExternal();
                    // Brightness is tuned only when the external light is in use, Brightness is
                    // readable, and smartMax from the last image is below 249.
                    if (isExternalLight && !Double.isNaN(currentBrightness) && smartMax < 249) {
                        phase = IterationPhase.TUNING_BRIGHTNESS;
                    } else {
                        return IterationPhase.DONE;
                    }
                    break;
                case TUNING_BRIGHTNESS:
                case DONE:
                    // Don't move out of DONE...
                    return IterationPhase.DONE;
                case INITIAL_STATE:
                    phase = IterationPhase.TUNING_EXPOSURE;
                    break;
                default:
                    return IterationPhase.DONE;
            } //switch
            // Attempts to initialize the next phase.
            switch (phase) {
                case TUNING_EXPOSURE:
                    st = initValuesForIntProperty(essentiallyExposure());
                    if (st) {
                        if (cameraType == CameraType.JAI_RM_6740GE) {
                            // On this camera type the top quarter of the exposure range is
                            // excluded from the search. Example: 0..100 gives intMaxTry 75.
                            intMaxTry -= (intMaxTry - intMinTry) >> 2;
                        }
                        break;
                    }
                    // Exposure is unavailable, so move on to the next phase.
                    if (logSb != null) {
                        dibLogEntry("Failed to initialize TUNING_EXPOSURE. Moving to next phase.");
                    }
                    break;
                case FINE_TUNING_LIGHT:
                    current = light.getValue();
                    // A NaN from the light means it cannot be tuned, and the loop moves on to
                    // FINE_TUNING_GAIN.
                    st = !Double.isNaN(current);
                    if (st) {
                        minTry = 0;
                        maxTry = 1;
                    }
                    break;
                case FINE_TUNING_GAIN:
                    st = initValuesForIntProperty(ImgProperty.Gain);
                    break;
                case TUNING_BRIGHTNESS:
                    st = initValuesForIntProperty(ImgProperty.Brightness);
                    if (st) {
                        // Brightness only searches upward from its current value.
                        intMinTry = intCurrent;
                    }
                    break;
                case DONE:
                case INITIAL_STATE:
                default:
            } //switch (phase)
        } while (!st);
        return phase;
    }

    private void gainFinalizationForJAI() {
        // Runs only when the last measured saturation share is at least 0.1.
        if (latestSatProportion < 0.1f) {
            return;
        }
        final int originalExp = getPropertyValue(ImgProperty.Exposure);
        // Correct the exposure according to what happens to the image due to the gain.
        int temp = originalExp - (latestSatProportion < 0.3f ? 1 : latestSatProportion < 0.6f ? 2 : 3);
        // Check we're not going out of range.
        if (getPropertyRange(ImgProperty.Exposure) && temp < arg[0]) {
            temp = arg[0];
            if (temp == originalExp) {
                return;
            }
        }
        if (logger.isLoggable(java.util.logging.Level.FINE)) {
            logger.log(java.util.logging.Level.FINE,
                    "AutoAdjustmentSequence#gainFinalizationForJAI: Original exposure is {0}, using temporary exposure of {1}.", new Object[]{Integer.toString(originalExp), Integer.toString(temp)});
        }
        // Temporarily set that value for exposure.
        setPropertyValue(ImgProperty.Exposure, temp);
        // Gain is moved one step below its read value, or one step above when below would leave
        // the range. It is written back after 150 ms.
        temp = getPropertyValue(ImgProperty.Gain);
        int localTmp = temp - 1;
        if (getPropertyRange(ImgProperty.Gain) && localTmp < arg[0]) {
            localTmp = temp + 1;
        }
        setPropertyValue(ImgProperty.Gain, localTmp);
        // Give the gain some time to positively determine itself.            
        try {
            Thread.sleep(150);
        } catch (Throwable error) {
            throw new RuntimeException(error);
        }
        // Gain is set to its final value; wait 7.5 seconds.
        setPropertyValue(ImgProperty.Gain, temp);
        try {
            // Including the earlier pauses, this routine blocks the worker for at least 7.7 s.
            Thread.sleep(7500);
        } catch (Throwable error) {
            throw new RuntimeException(error);
        }
        // Normalize exposure using schedule-based AEC.                
        camera.jaiOperation(/* Scheduled exposure adjustment */2, 0);
        // Allow the command to be activated.                
        try {
            Thread.sleep(50);
        } catch (Throwable error) {
            throw new RuntimeException(error);
        }
        // Restore the original exposure value.
        setPropertyValue(ImgProperty.Exposure, originalExp);
    } //private void gainFinalizationForJAI()
    }
    
    private enum IterationPhase {

        INITIAL_STATE, TUNING_EXPOSURE, FINE_TUNING_LIGHT, FINE_TUNING_GAIN, TUNING_BRIGHTNESS, DONE
    }

    private interface AdjustableIntegerComparable extends Adjustable<Integer>, Comparable<Adjustable<Integer>> {
    }

    /**
     * Accepts a value between minimum and maximum, expressed as an integer;
     * fixes its range if needed and returns it as a relative Double value.
     *
     * @param intValue
     * @param min
     * @param max
     */
    static double toRel(int intValue, final int min, final int max) {
        // A zero-width range maps to the middle, which avoids division by zero. Out-of-range
        // values are clamped first. Example: toRel(30, 10, 50) = 20 / 40 = 0.5.
        if (min == max) {
            return .5D;
        }
        if (intValue < min) {
            intValue = min;
        }
        if (intValue > max) {
            intValue = max;
        }
        return (intValue - min) / (double) (max - min);
    }

    /**
     * Accepts a value between 0 and 1, and having fixed its range if needed, returns
     * an integer between a minimum and a maximum.
     *
     * @param zeroToOne
     * @param min
     * @param max
     */
    static int toAbs(final double zeroToOne, final int min, final int max) {
        if (min == max) {
            return min;
        }
        // Rounded to the nearest value and clamped. Example: toAbs(0.5, 0, 255) = round(127.5) =
        // 128, and toAbs(1.2, 0, 100) = 100.
        int i = min + (int) Math.round((max - min) * zeroToOne);
        if (i < min) {
            i = min;
        } else if (i > max) {
            i = max;
        }
        return i;
    }
}
