/*
 * Checks camera enumeration and the data kept per camera: two cameras from the driver, a third
 * appended when the StandIn.JAI path is switched on, type detection from camera names, and the
 * formats, binning and mode labels of CameraData and TImgFormat.
 */
package com.dalvelio.camera_access;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CameraFinderTest {

    @Test
    void findsTheDriverCamerasAndTheJaiOnesWhenSwitchedOn() {
        StandIn.load();
        CameraData[] plain = CameraFinder.findAll();
        assertEquals(2, plain.length);
        CameraData[] all = StandIn.findAllWithJai();
        assertEquals(3, all.length);
        assertEquals(plain[0].cameraName, all[0].cameraName, "driver cameras come first");
        assertEquals(CameraType.BASLER_ACE640_120, CameraType.detectCameraType(all[0].cameraName));
        assertEquals(CameraType.IMAGINGSOURCE_72BUC02, CameraType.detectCameraType(all[1].cameraName));
        assertEquals(CameraType.JAI_RM_6740GE, CameraType.detectCameraType(all[2].cameraName));
        assertEquals("bin\\windows\\cameras\\JAI", all[2].DLL_or_directory);
        for (CameraData d : all) {
            for (TImgFormat f : d.formats) assertEquals(f.Width, f.ScanLineSize);
        }
        assertEquals(3, all[0].formats.length);
        // Mode 1 is the 320x240 format at 120 FPS with binning 2, while mode 0 reports binning 1.
        assertEquals(2, all[0].getBinning(1));
        assertEquals(1, all[0].getBinning(0));
        assertEquals("120 FPS | 320x240", all[0].frameRateModeToString(1));
        // Index 3 is past the three formats and gets the (N/A) label.
        assertEquals("(N/A)", all[0].frameRateModeToString(3));
    }

    @Test
    void typeDetectionRules() {
        assertEquals(CameraType.IMAGINGSOURCE_72BUC02, CameraType.detectCameraType("DMK 72AUC02"));
        assertEquals(CameraType.BASLER_ACE780_75, CameraType.detectCameraType("Basler acA780-75gm"));
        assertEquals(CameraType.UNKNOWN, CameraType.detectCameraType("webcam"));
        CameraData d = new CameraData("c", "d", "i", 1);
        d.addFrameRate(3, 10, new TImgFormat(2, 2, 8, 8, 2, 4, "Bin"));
        // This CameraData was built for one format, so a format given for index 3 is dropped.
        assertNull(d.formats[0], "an index past the formats is dropped");
        d.addFrameRate(0, 29.97, new TImgFormat(640, 480, 8, 8, 640, 640 * 480, "Mode Bin0"));
        // 29.97 FPS is labelled rounded to 30.
        assertEquals("30 FPS | 640x480", d.frameRateModeToString(0));
        assertEquals(1, d.getBinning(0));
        // A scan line of 5 with a total size of 4 bytes is refused with an AssertionError.
        assertThrows(AssertionError.class, () -> new TImgFormat(4, 1, 8, 8, 5, 4, "odd"));
    }
}
