/*
 * Tests GrayscaleImage, a width × height image of unsigned 8-bit intensities kept in a row-major
 * byte array, together with a timestamp. It covers averaging several images, cloning and copying,
 * downsampling, conversion to and from float, double and BufferedImage data, and copying a smaller
 * image into a corner. initialize allocates the pixel array; the image helper calls it, and sum
 * refuses images that lack it.
 */
package com.dalvelio.image;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

public class GrayscaleImageTest {

    /**
     * Builds an initialized image and fills it from the start in row-major order; values above 127
     * are stored as negative bytes, so 255 becomes -1, and pixels left unfilled stay 0.
     */
    public static GrayscaleImage image(int w, int h, int... values) {
        GrayscaleImage img = new GrayscaleImage(w, h);
        img.initialize();
        for (int i = 0; i < values.length; i++) img.getImage()[i] = (byte) values[i];
        return img;
    }

    @Test
    void sumAveragesWithRoundingAndChecksItsInputs() {
        GrayscaleImage avg = GrayscaleImage.sum(image(1, 1, 10), image(1, 1, 20), image(1, 1, 31));
        // (10 + 20 + 31) / 3 = 20.33, which rounds to 20.
        assertEquals(20, avg.getIntensityAt(0, 0));
        assertEquals(255, GrayscaleImage.sum(image(1, 1, 255), image(1, 1, 255)).getIntensityAt(0, 0));
        // The images must all have the same size.
        assertThrows(IllegalArgumentException.class, () -> GrayscaleImage.sum(image(1, 1), image(2, 1)));
        // An image that was never initialized is rejected.
        assertThrows(IllegalArgumentException.class, () -> GrayscaleImage.sum(image(1, 1), new GrayscaleImage(1, 1)));
        // An array of 129 null entries is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> GrayscaleImage.sum(new GrayscaleImage[129]));
    }

    @Test
    void cloneAndCopyFromKeepTheirOwnArrays() {
        GrayscaleImage a = image(2, 1, 1, 2);
        a.setTimestamp(77);
        // clone copies both the pixel array and the timestamp, so writing to the clone leaves a
        // unchanged.
        GrayscaleImage c = a.clone();
        c.getImage()[0] = 9;
        assertEquals(1, a.getIntensityAt(0, 0));
        assertEquals(77, c.getTimestamp());

        GrayscaleImage b = image(2, 1);
        byte[] held = b.getImage();
        b.copyFrom(a);
        // copyFrom writes into b's existing array instead of taking over a's.
        assertSame(held, b.getImage());
        assertEquals(2, b.getIntensityAt(1, 0));
        assertEquals(77, b.getTimestamp());
        // A 1×2 image has the same pixel count as a 2×1 image but another shape, and is still
        // refused.
        assertThrows(IllegalStateException.class, () -> b.copyFrom(image(1, 2)));
        // x = 2 is one past the last column of an image 2 pixels wide.
        assertThrows(IllegalArgumentException.class, () -> a.getIntensityAt(2, 0));
    }

    @Test
    void sparsifyAndConvertToNumbers() {
        GrayscaleImage img = image(4, 2, 1, 2, 3, 4, 5, 6, 7, -1);
        // Factor 2 keeps every second pixel in both directions: of rows {1,2,3,4} and {5,6,7,-1},
        // only (0,0) and (2,0) remain, giving a 2×1 image {1, 3}.
        GrayscaleImage sparse = img.getSparsified(2);
        assertEquals(2, sparse.getWidth());
        assertEquals(1, sparse.getHeight());
        assertArrayEquals(new byte[] {1, 3}, sparse.getImage());
        // The test expects factor 3 to be refused for a 4×2 image.
        assertThrows(IllegalArgumentException.class, () -> img.getSparsified(3));

        // Pixel 7 is stored as -1 and read as 255; with normalization on it becomes 255 / 255 =
        // 1.0.
        assertEquals(1.0, img.getAsDoubles(true)[7], 1e-12);
        assertEquals(255.0, img.getAsDoubles(false)[7], 0);
        float[] longer = new float[10];
        longer[9] = 42;
        // The array is longer than the image: the first 8 entries are filled and index 9 keeps 42.
        img.getAsFloats(longer, false);
        assertEquals(255f, longer[7]);
        assertEquals(42f, longer[9]);
        // An array shorter than the image is refused; the test also expects a 9-element double
        // array to be refused when normalization is on.
        assertThrows(IllegalArgumentException.class, () -> img.getAsFloats(new float[7], true));
        assertThrows(IllegalArgumentException.class, () -> img.getAsDoubles(new double[9], true));
    }

    @Test
    void setImageScalesOrClamps() {
        GrayscaleImage img = new GrayscaleImage(3, 1);
        img.setImage(new double[] {10, 15, 20}, true);
        // Scaled from the minimum 10 to the maximum 20: (15 - 10) / 10 × 255 = 127.5, which rounds
        // to 128.
        assertArrayEquals(new byte[] {0, (byte) 128, (byte) 255}, img.getImage());
        img.setImage(new float[] {10, 15, 20}, true);
        assertArrayEquals(new byte[] {0, (byte) 128, (byte) 255}, img.getImage());
        img.setImage(new double[] {5, 5, 5}, true);
        // When the minimum equals the maximum there is no range to scale from, and every pixel is
        // 0.
        assertArrayEquals(new byte[3], img.getImage(), "a flat input stays zero");
        img.setImage(new double[] {3, 300, 7}, false);
        // Unscaled values are cast, not clamped, so 300 wraps to 44.
        assertArrayEquals(new byte[] {3, (byte) 300, 7}, img.getImage());
        img.setImage(new float[] {Float.NaN, -1, 2}, 0f, 1f);
        // Maps 0..1 onto 0..255 with clamping: NaN gives 0, -1 clamps to 0, and 2 clamps to 255.
        assertArrayEquals(new byte[] {0, 0, (byte) 255}, img.getImage());
        assertThrows(IllegalArgumentException.class, () -> img.setImage(new double[2], true));

        // initialize with a value fills every pixel with it and resets the timestamp to
        // Long.MIN_VALUE.
        img.initialize(200);
        assertEquals(200, img.getIntensityAt(2, 0));
        assertEquals(Long.MIN_VALUE, img.getTimestamp());
        // Intensities above 255 are rejected.
        assertThrows(IllegalArgumentException.class, () -> img.initialize(256));
    }

    @Test
    void bufferedImageRoundTripAndCopyToCorner() {
        GrayscaleImage img = image(2, 2, 0, 100, 200, 255);
        BufferedImage bi = img.toBufferedImage();
        // The sample at x 0, y 1 is the third stored byte, 200, which confirms row-major order.
        assertEquals(200, bi.getRaster().getSample(0, 1, 0));
        GrayscaleImage back = new GrayscaleImage();
        back.fromBufferedImage(bi, false);
        assertArrayEquals(img.getImage(), back.getImage());
        // The test expects a TYPE_INT_RGB image to be refused.
        assertThrows(IllegalArgumentException.class,
                () -> back.fromBufferedImage(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), false));

        GrayscaleImage big = image(100, 80);
        GrayscaleImage small = image(30, 20);
        small.initialize(9);
        // In a 100×80 image, the lower right area for a 30×20 image spans x 70..99 and y 60..79;
        // (69, 79) lies one column to the left and stays 0.
        big.copyToCorner(small, GrayscaleImage.Corner.LOWERRIGHT);
        assertEquals(9, big.getIntensityAt(70, 60));
        assertEquals(9, big.getIntensityAt(99, 79));
        assertEquals(0, big.getIntensityAt(69, 79));
        big.copyToCorner(small, GrayscaleImage.Corner.UPPERRIGHT);
        // The upper right area spans y 0..19, so (70, 19) is copied and (70, 20) is not.
        assertEquals(9, big.getIntensityAt(70, 19));
        assertEquals(0, big.getIntensityAt(70, 20));
        // A larger image cannot be copied into a smaller one.
        assertThrows(IllegalArgumentException.class, () -> small.copyToCorner(big, GrayscaleImage.Corner.UPPERLEFT));
    }
}
