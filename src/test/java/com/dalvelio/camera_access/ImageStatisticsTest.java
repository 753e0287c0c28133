/*
 * Tests ImageStatistics through histograms and images with known pixel values. The images come
 * from GrayscaleImageTest.image or are filled by hand. Each expected value is derived from those
 * pixel values: sampled histogram bins, peak and maximum choices, saturation share, brightness on
 * a ±10 scale, modulation and RMS difference.
 */
package com.dalvelio.camera_access;

import static org.junit.jupiter.api.Assertions.*;

import static com.dalvelio.image.GrayscaleImageTest.image;

import com.dalvelio.image.GrayscaleImage;

import org.junit.jupiter.api.Test;

class ImageStatisticsTest {

    @Test
    void histogramSamplesTheMiddleOfEachCellAndFeedsTheStatistics() {
        GrayscaleImage img = new GrayscaleImage(10, 10);
        img.initialize();
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 10; x++) img.getImage()[y * 10 + x] = (byte) (x * 20 + y);
        int[] hist = ImageStatistics.intensityHistogram(img);
        // skip 5 samples columns and rows 2 and 7
        assertEquals(4, ImageStatistics.histogramCount(hist, 0, 255));
        assertEquals(1, hist[42]);
        assertEquals(1, hist[147]);
        assertEquals(147, ImageStatistics.max(hist));
        // All four bins hold 1, so this tie decides the peak.
        assertEquals(147, ImageStatistics.peak(hist), "ties go to the later bin");
        assertEquals(2, ImageStatistics.histogramCount(hist, 40, 50));
        // The mean covers only the four sampled values: 378 / 4 = 94.5.
        assertEquals((42 + 47 + 142 + 147) / 4.0, ImageStatistics.averageIntensity(img), 1e-9);
        assertEquals(0, ImageStatistics.intensityHistogram(new GrayscaleImage(3, 3), 1)[0], "inconsistent image");
        // All nine pixels land in bin 0, so with 1 as the second argument every pixel is counted.
        assertEquals(9, ImageStatistics.intensityHistogram(image(3, 3), 1)[0]);
    }

    @Test
    void smartMaxIsTheLastBinWithATenthOfThePeak() {
        int[] hist = new int[256];
        hist[50] = 100;
        hist[180] = 10;
        hist[200] = 9;
        // The peak is 100, so a tenth is 10. Bin 180 holds 10 and qualifies, while bin 200 holds 9
        // and falls short. max ignores counts and takes the highest non-empty bin.
        assertEquals(180, ImageStatistics.smartMax(hist));
        assertEquals(200, ImageStatistics.max(hist));
        // On an empty histogram, max gives −1 and the mean is 0/0, which is NaN.
        assertEquals(-1, ImageStatistics.max(new int[256]));
        assertTrue(Double.isNaN(ImageStatistics.averageIntensity(new int[256])));
    }

    @Test
    void satProportionSumsDownFromThePeakBelowSaturation() {
        int[] onlySaturated = new int[256];
        onlySaturated[255] = 30;
        assertEquals(1f, ImageStatistics.satProportion(onlySaturated, 255), 1e-6f);

        int[] flat = new int[256];
        java.util.Arrays.fill(flat, 0, 255, 1);
        flat[255] = 45;
        // Bins 0–254 hold one pixel each (255 pixels) and bin 255 holds 45, so 45 of the 300
        // pixels are saturated.
        assertEquals(45f / 300f, ImageStatistics.satProportion(flat, 255), 1e-6f);

        int[] brighter = new int[256];
        brighter[250] = 1;
        // A pixel above the given saturation level, 250 against 249, is rejected with an
        // AssertionError.
        assertThrows(AssertionError.class, () -> ImageStatistics.satProportion(brighter, 249));
    }

    @Test
    void brightnessMapsTheWeightedMeanOntoPlusMinusTen() {
        double[] w = ImageStatistics.weightFunctionU(56, 1, 0);
        assertEquals(w[0], w[56], 0, "intensities below the black level weigh alike");
        assertTrue(w[156] < w[100] && w[156] < w[250], "U-shaped around the centre");
        int[] hist = new int[256];
        hist[156] = 7;
        // All pixels at 156 give brightness 0, the middle of the scale for black level 56.
        assertEquals(0, ImageStatistics.brightness(hist, w, 56), 1e-9);
        hist[156] = 0;
        hist[0] = 7;
        // Pixels below the black level give exactly the lower end, −10.
        assertEquals(-10, ImageStatistics.brightness(hist, w, 56), 0);
        GrayscaleImage bright = image(10, 10);
        bright.initialize(255);
        // An all-255 image maps to 9.9, not +10.
        assertEquals(9.9, ImageStatistics.brightness(bright, 56, 1, 0), 1e-9);
    }

    @Test
    void modulationMapAndRmsDiffWorkOnUnsignedPixels() {
        float[] map = ImageStatistics.modulationMap(image(2, 1, 50, 0), image(2, 1, 200, 0), image(2, 1, 120, 0));
        // 0.6 equals (200 − 50) / (200 + 50) for the first pixel's three values. The all-zero
        // second pixel gives NaN.
        assertEquals(0.6f, map[0], 1e-6f);
        assertTrue(Float.isNaN(map[1]));
        assertThrows(IllegalArgumentException.class, () -> ImageStatistics.modulationMap(image(2, 1), image(1, 2)));
        // Images of different sizes, or one that was never initialized, are refused.
        assertThrows(IllegalArgumentException.class, () -> ImageStatistics.modulationMap(image(2, 1), new GrayscaleImage(2, 1)));

        assertEquals(3, ImageStatistics.rmsDiff(image(1, 1, 10), image(1, 1, 13)), 1e-9);
        // The byte −3 read unsigned is 253, and 253 − 10 = 243.
        assertEquals(243, ImageStatistics.rmsDiff(new byte[] {10}, new byte[] {-3}), 1e-9);
        assertThrows(IllegalArgumentException.class, () -> ImageStatistics.rmsDiff(image(2, 1), image(1, 2)));
    }
}
