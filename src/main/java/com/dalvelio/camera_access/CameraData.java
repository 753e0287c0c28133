/*
 * Holds one camera's name, library or directory, info text and two parallel arrays, frame rates
 * and image formats, with one slot per mode. set_values sizes both arrays, addFrameRate fills a
 * slot by index, and the other methods read a mode back as a binning factor or as text.
 */
package com.dalvelio.camera_access;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class CameraData {

    public String cameraName;
    public String DLL_or_directory;
    public String infoString;
    public double[] frameRates;
    public TImgFormat[] formats;

    public CameraData() {
    }

    public CameraData(String cn, String dn, String is, int numberOfFrameRates) {
        set_values(cn, dn, is, numberOfFrameRates);
    }

    /**
     * Both arrays get the same length, and any earlier entries are discarded.
     */
    public void set_values(String cn, String dn, String is, int numberOfFrameRates) {
        this.cameraName = cn;

        this.DLL_or_directory = dn;
        this.infoString = is;
        this.formats = new TImgFormat[numberOfFrameRates];
        this.frameRates = new double[numberOfFrameRates];
    }

    public void addFrameRate(int index, double frameRate, TImgFormat format) {
        // Without arrays, or with an index past their end, the entry is logged and dropped.
        if (null == this.formats || index >= this.formats.length) {
            Logger.getLogger(CameraData.class.getName()).log(Level.WARNING,
                "*** Error in frame rate scanning: Camera=\"{0}\", number of formats is {1}, format index is {2}.",
                new Object[]{
                    this.cameraName,
                    null == this.formats ? "0" : Integer.toString(this.formats.length),
                    Integer.toString(index)
                });
        } else {
            this.frameRates[index] = frameRate;
            this.formats[index] = format;
        }
    }

    public int getBinning(int modeIndex) {
        try {
            String str = formats[modeIndex].Name;
            int idx;
            idx = str.indexOf("Bin");

            // Returns 1 when "Bin" is absent or at the very start; in "Mode Bin3" the digit 3
            // after it gives 3, and a non-digit or 0 gives 1.
            if (idx <= 0) {
                return 1;
            }
            idx = str.charAt(idx + 3) - '0';
            if (idx < 1 || idx > 9) {
                return 1;
            } else {
                return idx;
            }
        } catch (Throwable e) {
            // Any failure, such as no character after "Bin", is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    public String frameRateModeToString(int index) {
        if (index < 0 || formats.length <= index || null == formats[index]) {
            return "(N/A)";
        }
        TImgFormat chosenFormat = formats[index];

        // A rate of 29.97 with a 640x480 format gives "30 FPS | 640x480".
        return Integer.toString(Math.round((float)frameRates[index])) + " FPS | "
                + chosenFormat.Width + 'x' + chosenFormat.Height;
    }
}
