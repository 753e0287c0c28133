/*
 * Lists the known camera models with per-model constants and maps a camera name to a model by
 * substring match. detectCameraType lowercases the name and returns the first constant, in
 * declaration order, whose recognition string the name contains, falling back to UNKNOWN. init
 * applies a model's flip flag and idle-state choice to a camera, then lets ParameterAdjuster set
 * defaults.
 */
package com.dalvelio.camera_access;

import com.dalvelio.util.ProcessorIdleStateManager;

public enum CameraType {
    BASLER_ACE780_75 ("aca780-75gm", false, true, new int[] {13139, 8776, 6220, 4550, 2879}, true, 135, new float[] {0, 0, 0, 0.85f, 0.99f}),
    BASLER_A602F ("a602f", false, true, new int[] {500, 300, 235, 115}, true, 135, null),
    IMAGINGSOURCE_22AUC03 ("22auc03", true, true, new int[] {-7, -7, -7}, true, 400, new float[] {0.95f, 0.95f, 0.999f}),
    IMAGINGSOURCE_21AF04 ("21af04", true, true, new int[] {60}, false, 135, null),
    IMAGINGSOURCE_72BUC02 ("72buc02", true, true, new int[] {-3}, true, 135, null),
    JAI_RM_6740GE ("rm-6740ge", false, true, null, true, 150, new float[] {0,0,0.9f, 0.999f}),
    IMAGINGSOURCE_21F04 ("21f04", true, true, null, false, 135, null),
    IMAGINGSOURCE_AFWCAMVM ("afwcamvm", true, true, null, false, 135, null),
    IMAGINGSOURCE_21AU04 ("21au04", true, true, new int[] {-6}, true, 135, null),
    IMAGINGSOURCE_DFG_USB2_LT ("dfg/usb2-lt", true, true, null, true, 150, null),
    BASLER_ACE640_120 ("aca640-120um", false, true, new int[] {8450, 4640, 2500}, true, 135, null),
    IMAGINGSOURCE_BFWCAM ("bfwcam", true, true, new int[] {60}, false, 135, null),
    //fallback for unrecognized cameras, must stay last
    UNKNOWN (null, true, true, null, false, 135, null);


    /**
     * Lowercase substring searched for in the lowercased camera name; it is null only for UNKNOWN.
     */
    final String recogString;
    final boolean flip;
    final boolean suppressIdleStates;
    final int[] maxExposures;
    final boolean expDirect;
    final int settingsDelayMs;
    final float[] allowedSaturationLimits;


    private CameraType (String recognitionString, boolean flp, boolean suppress, int[] maxExps, boolean expDir, int stDelayMs, float[] allowedSatLims) {
        recogString = recognitionString;
        flip = flp;
        suppressIdleStates = suppress;
        maxExposures = maxExps;
        expDirect = expDir;
        settingsDelayMs = stDelayMs;
        allowedSaturationLimits = allowedSatLims;
    }

    final void init (Camera camera) {
        camera.setFlp(flip);
        // Every constant passes true for this flag, so every init call suppresses idle states.
        if (suppressIdleStates) ProcessorIdleStateManager.suppressIdleStates();
        ParameterAdjuster.setProperDefaults(camera);
    }

    public static CameraType detectCameraType(String cameraName) {
        cameraName = cameraName.toLowerCase();
        CameraType[] cTypes = CameraType.class.getEnumConstants();
        //the last constant (UNKNOWN) has no recognition string and is skipped
        for (int i = 0, count = cTypes.length-1; i < count; i++) {
            // contains(null) would throw, so UNKNOWN must stay last; a constant placed after it
            // would never be matched.
            if (cameraName.contains(cTypes[i].recogString)) return cTypes[i];
        }
        // Checked only after no recognition string matched; for example, a name containing
        // "72AUC02" yields IMAGINGSOURCE_72BUC02.
        if (cameraName.contains("72auc02")) return IMAGINGSOURCE_72BUC02; //strange naming...
        return UNKNOWN;
    }
}
