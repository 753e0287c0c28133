/*
 * Checks that CameraSettings keeps camera exposure and light settings under a key of camera name
 * and frame-rate mode, writes them back to the camera and light on request, and survives
 * serialization with the same text form. Light is a minimal Adjustable light with an external
 * source, and the StandIn.JAI test covers the tap-2 gain reached through jaiOperation.
 */
package com.dalvelio.camera_access;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvelio.camera_access.imgprop.ImgProperty;
import com.dalvelio.gui.Adjustable;
import com.dalvelio.gui.Settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class CameraSettingsTest {

    /** A caller's light, with an external source. */
    static class Light implements Adjustable<Double>, ExternalLight {
        /**
         * The light starts at half of its 0..1 range; the flags let a test make the light or its
         * external source unavailable.
         */
        double value = 0.5;
        boolean external, externalAvailable = true, available = true;

        public boolean isAvailable() { return available; }
        public Double getMax() { return 1.0; }
        public Double getMin() { return 0.0; }
        public Double getValue() { return value; }
        public void setValue(Double v) { value = v; }
        public Settings<Double> getSettings() {
            return new Settings<Double>() {
                public String getName() { return "Light"; }
                public boolean showNumericValue() { return true; }
            };
        }
        public void setUseExternal(boolean ue) { external = ue; }
        public boolean isUsingExternal() { return external; }
        public boolean isExternalAvailable() { return externalAvailable; }
    }

    @Test
    void settingsAreStoredPerCameraAndModeAndRestored() throws Exception {
        Camera<CamCanvas> camera = StandIn.open(StandIn.BASLER, 0);
        try {
            CameraSettings settings = new CameraSettings();
            Light light = new Light();
            light.external = true;
            CameraTest.set(camera, ImgProperty.Exposure, 3000);
            // Stores the entry for mode 0: exposure 3000 and light 0.5 with the external source
            // on.
            settings.getSettingsFrom(camera, light);

            CameraTest.set(camera, ImgProperty.Exposure, 100);
            light.value = 0.1;
            light.external = false;
            assertTrue(settings.putSettingsFor(camera, light));
            assertEquals(3000, CameraTest.get(camera, ImgProperty.Exposure));
            // 0.5 of 255 steps is 127.5, kept as 128, so the light comes back as 128 / 255 rather
            // than 0.5.
            assertEquals(128 / 255.0, light.value, 1e-9, "the light is kept in 255 steps");
            assertTrue(light.external);

            camera.changeFrameRate(2);
            CameraTest.set(camera, ImgProperty.Exposure, 2500);
            light.value = 0.2;
            // Mode 2 has no entry yet; besides returning false, putSettingsFor sets the light to
            // its maximum.
            assertFalse(settings.putSettingsFor(camera, light), "nothing stored for this mode");
            assertEquals(1.0, light.value, "the light goes to its maximum");
            // Stores the entry for mode 2: exposure 2500 and the full light.
            settings.getSettingsFrom(camera, light);

            camera.changeFrameRate(0);
            CameraTest.set(camera, ImgProperty.Exposure, 9000);
            camera.changeFrameRate(2);
            // Mode 0's exposure is changed before switching back to mode 2, and a null light is
            // accepted, so only the camera side is restored.
            settings.putSettingsFor(camera, null);
            assertEquals(2500, CameraTest.get(camera, ImgProperty.Exposure), "clamped to the mode's 2500");

            String text = settings.toString();
            // toString prints each combined camera-and-mode key on its own line with the stored
            // properties indented under it.
            assertTrue(text.contains(CameraSettings.combineCameraNameAndMode(camera.cameraData.cameraName, 2) + "\n"));
            assertTrue(text.contains("  Exposure: 3000\n"));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new ObjectOutputStream(bytes).writeObject(settings);
            // A copy made by Java serialization prints the same text, so every stored entry
            // survives the round trip.
            Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
            assertEquals(text, copy.toString());
            assertEquals("no camera", CameraSettings.getCombinedCameraNameAndModeLabel(null));
        } finally {
            camera.cleanup();
        }
    }

    @Test
    void jaiTap2GainIsRestored() {
        Camera<CamCanvas> jai = StandIn.open(StandIn.JAI, 0);
        try {
            CameraSettings settings = new CameraSettings();
            // jaiOperation(1, v) writes the tap-2 gain and jaiOperation(0, 0) reads it, so 33
            // stored and 5 set afterwards must read 33 once restored.
            jai.jaiOperation(1, 33);
            settings.getSettingsFrom(jai, null);
            jai.jaiOperation(1, 5);
            assertTrue(settings.putSettingsFor(jai, null));
            assertEquals(33, jai.jaiOperation(0, 0));
        } finally {
            jai.cleanup();
        }
    }
}
