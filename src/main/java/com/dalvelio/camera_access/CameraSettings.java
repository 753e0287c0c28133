/*
 * Stores camera and light settings per camera name and active mode, and writes them back to the
 * camera. getSettingsFrom reads every available image property, an extra JAI gain value and the
 * quantized light level into a name-to-integer map. It files that map under the key from
 * getCombinedCameraNameAndModeLabel, and putSettingsFor looks up the same key and applies the map
 * through putSettingsInto. Both public methods are synchronized on the instance because both touch
 * the shared map.
 */
package com.dalvelio.camera_access;

import com.dalvelio.camera_access.imgprop.ImgProperty;
import com.dalvelio.camera_access.imgprop.ImgPropertyCmd;
import com.dalvelio.gui.Adjustable;
import com.dalvelio.gui.Quantizer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CameraSettings implements Serializable {
    
    /**
     * Returns true when settings are stored for the camera's current name and mode. Otherwise no
     * camera value is changed, an available light is set to its maximum and false is returned.
     */
    public synchronized boolean putSettingsFor (Camera camera, Adjustable<Double> externalLight) {
        String key = getCombinedCameraNameAndModeLabel(camera);
        Map<String, Integer> settings = camNameAndModeLabelToSettings.get(key);
        boolean result;
        if (null != settings) {
            putSettingsInto(settings, camera, externalLight);
            result = true;
        } else {
            //Default-Einstellungen, falls es nicht vorgespeichert ist...
            if (null != externalLight && externalLight.isAvailable()) { //light settings sind in cameraSettings irgendwie "untermietet".
                externalLight.setValue(externalLight.getMax());
            }
            result = false;
        }
        return result;
    }

    public synchronized void getSettingsFrom (Camera camera, Adjustable<Double> externalLight) {
        String key = getCombinedCameraNameAndModeLabel(camera);
        // Replaces any earlier entry for the same key, so the last read for a name and mode wins.
        Map<String, Integer> settings = readSettingsFrom(camera, externalLight);
        camNameAndModeLabelToSettings.put(key, settings);
    }

    /**
     * Keys look like "cam; ModeIndex: 2"; inner maps hold ImgProperty names, "JAI_Tap2Gain",
     * adjustableLightName and externalLightInUse mapped to integers.
     */
    private final Map<String, Map<String, Integer>> camNameAndModeLabelToSettings = new HashMap<>();

    //externes Licht wird irgendwie von der Kamera mitverwaltet...
    public static final String adjustableLightName = "AdjustableLight";
    public static final String externalLightInUse = "ExternalLightInUse";
    public static final int numberOfLightAdjustmentSteps = 255;

    private static final long serialVersionUID = 24357239891L;

    public static String getCombinedCameraNameAndModeLabel (Camera camera) {
        // A null camera or null camera data all share the one key "no camera", so their settings
        // overwrite one another.
        if (null == camera || null == camera.cameraData) {
            return "no camera";
        } else {
            String cameraName = camera.cameraData.cameraName;
            int activeModeIndex = camera.activeFormat;
            return combineCameraNameAndMode(cameraName, activeModeIndex);
        }
    }

    public static String combineCameraNameAndMode(String cameraName, int modeIndex) {
        return cameraName + "; ModeIndex: " + modeIndex;
    }

    private static Map<String, Integer> readSettingsFrom (Camera camera, Adjustable<Double> adjustableLight) {
        Map<String, Integer> settings = new HashMap<>();
        if (null != camera) {
            for (ImgProperty property : ImgProperty.values()) {
                // Only properties the camera reports as available are read, and the value is taken
                // from arg[0].
                if (camera.ImgPropertyOperation(property, ImgPropertyCmd.imgpAvailable, new int[] {0,0})) {
                    int[] arg = new int[2];
                    camera.ImgPropertyOperation(property, ImgPropertyCmd.imgpGet, arg);
                    settings.put(property.name(), arg[0]);
                }
            }
            if (camera.getCameraType() == CameraType.JAI_RM_6740GE) {
                // A negative result is not stored, so a failed read leaves the JAI_Tap2Gain key
                // absent.
                int value = camera.jaiOperation(0, 0);
                if (value >= 0) {
                    settings.put("JAI_Tap2Gain", value);
                }
            }
        }
        if (null != adjustableLight && adjustableLight.isAvailable()) {
            // The light is stored as a step index from a Quantizer over the light's range with 255
            // steps, not as the raw double.
            Quantizer<Double> q = new Quantizer<>(adjustableLight, numberOfLightAdjustmentSteps);
            int convertedValue = q.quantize(adjustableLight.getValue());
            settings.put(adjustableLightName, convertedValue);
            if (adjustableLight instanceof ExternalLight) {
                boolean useExternal = ((ExternalLight) adjustableLight).isUsingExternal();
                // Stored as 1 or 0 because the map holds integers only.
                settings.put(externalLightInUse, (useExternal ? 1 : 0));
            }
        }
        return settings;
    }

    private static void putSettingsInto (Map<String, Integer> settings, Camera camera, Adjustable<Double> adjustableLight) {
        if (null != camera) {
            for (ImgProperty property : ImgProperty.values()) {
                // Any property that offers an auto mode first gets imgpSetAuto with a zero
                // argument, before a stored value is applied.
                if (camera.ImgPropertyOperation(property, ImgPropertyCmd.imgpAutoAvailable, new int[] {0,0})) {
                    camera.ImgPropertyOperation(property, ImgPropertyCmd.imgpSetAuto, new int[] {0,0});
                }
                if (camera.ImgPropertyOperation(property, ImgPropertyCmd.imgpAvailable, new int[] {0,0})) {
                    Integer value = settings.get(property.name());
                    if (null != value) {
                        //We set manual, even if the value is the same (no extra check),
                        //as the camera might have to switch from auto to manual mode
                        int[] arg = new int[2];
                        // arg receives the range, and the clamp below uses arg[0] as lower and
                        // arg[1] as upper bound.
                        camera.ImgPropertyOperation(property, ImgPropertyCmd.imgpRange, arg);
                        if (ImgProperty.Exposure.equals(property)) {
                            camera.limitExposureAccordingToCameraMode(arg);
                        }
                        //clamp the stored value to the current range
                        if (arg[0] > value) {
                            // Example: with a range of 10..500, a stored 600 is set as 500, a
                            // stored 5 as 10, and a stored 250 is set unchanged.
                            value = arg[0];
                        } else if (arg[1] < value) {
                            value = arg[1];
                        }
                        camera.ImgPropertyOperation(property, ImgPropertyCmd.imgpSet, new int[] {value,0});
                    }
                }
            }
            if (camera.getCameraType() == CameraType.JAI_RM_6740GE) {
                Integer value = settings.get("JAI_Tap2Gain");
                if (value != null) {
                    int success = camera.jaiOperation(1, value);
                    // getLogger() is evaluated first in this condition, so the static logger field
                    // is set before logger.log uses it.
                    if (success < 0 && getLogger().isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, "Setting JAI_Tap2Gain failed with error code {0}.", Integer.toString(success));
                    }
                }
            }
        }
        if (null != adjustableLight && adjustableLight.isAvailable()) {
            if (adjustableLight instanceof ExternalLight && ((ExternalLight) adjustableLight).isExternalAvailable()) {
                Integer useExternalI = settings.get(externalLightInUse);
                // A missing flag or any value other than 1 passes false to setUseExternal.
                boolean useExternal = (null != useExternalI) && (1 == useExternalI);
                ((ExternalLight) adjustableLight).setUseExternal(useExternal);
            }
            Integer value = settings.get(adjustableLightName);
            if (null != value) {
                Quantizer<Double> q = new Quantizer<>(adjustableLight, numberOfLightAdjustmentSteps);
                // This is the inverse of the quantize call in readSettingsFrom, turning the step
                // index back into a double in the light's range.
                double convertedValue = q.deQuantize(value).doubleValue();
                adjustableLight.setValue(convertedValue);
            } else {
                // Without a stored light value the light gets the fixed value 1.0, unlike the
                // getMax default used in putSettingsFor.
                adjustableLight.setValue(1.0);
            }
        }
    }

    private static Logger logger;

    private static Logger getLogger() {
        if (logger == null) {
            logger = Logger.getLogger(CameraSettings.class.getName());
        }
        return logger;
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        // Output order follows HashMap iteration and is unsorted; each key line is followed by its
        // settings, indented by two spaces.
        for (String cameraName : camNameAndModeLabelToSettings.keySet()) {
            sb.append(cameraName);
            sb.append("\n");
            Map<String, Integer> perCameraSettings = camNameAndModeLabelToSettings.get(cameraName);
            for (String settingName : perCameraSettings.keySet()) {
                sb.append("  ");
                sb.append(settingName);
                sb.append(": ");
                sb.append(perCameraSettings.get(settingName));
                sb.append("\n");
            }
        }
        return sb.toString();
    }
}
