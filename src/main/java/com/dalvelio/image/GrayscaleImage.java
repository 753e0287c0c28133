/*
 * Holds an 8-bit grayscale picture as a row-major byte array, with pixel (x, y) at y * width + x
 * and each signed byte read as 0-255 through BasicColorModels.stu. An ordinal and a timestamp
 * travel with it as metadata. Size and buffer are set separately, so an image can be used only
 * once isConsistent holds. Pixels move in and out as bytes, double or float arrays, or
 * BufferedImage, and images can be averaged, downsampled, cloned or pasted into a corner of a
 * larger one.
 */
package com.dalvelio.image;

import com.dalvelio.util.ArrayUtils;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;

public class GrayscaleImage implements Cloneable, IGrayscaleImage {

    /**
     * Metadata that copyFrom and clone carry over and sum does not; initialize resets the
     * timestamp to Long.MIN_VALUE.
     */
    private int ordinal;
    private long timestamp;
    /**
     * Row-major pixels, width * height long once consistent; getImage hands out this array itself,
     * so callers can write straight into the image.
     */
    private byte[] image;
    private int width;
    private int height;

    public GrayscaleImage() {
    }

    /**
     * Copies pixel by pixel through the interface; a null source leaves a 0x0 image with no
     * buffer.
     */
    public GrayscaleImage(IGrayscaleImage source) {
        if (null != source) {
            width = source.getWidth();
            height = source.getHeight();
            initialize();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    image[y * width + x] = source.getImage(x, y);
                }
            }
        }
    }

    /**
     * Only records the size; call initialize before reading or writing pixels.
     */
    public GrayscaleImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public GrayscaleImage(byte[] image, int ordinal, int timestamp) {
        setTimestamp(timestamp);
        setOrdinal(ordinal);
        setImage(image);
    }

    /**
     * Keeps the given array as the buffer without copying it.
     */
    public GrayscaleImage(int width, int height, byte[] image) {
        this.width = width;
        this.height = height;
        this.image = image;
    }
    
    /**
     * Averages same-size images pixel by pixel with rounding, as (sum + N/2) / N: pixels of 10, 11
     * and 11 give (32 + 1) / 3 = 11. The result's ordinal and timestamp are 0.
     */
    public static GrayscaleImage sum(GrayscaleImage... images) {

        int N = images.length;

        // A short holds up to 32767, and 128 * 255 = 32640 still fits.
        if (N > 128) {
            throw new IllegalArgumentException("Sum is implemented with short, can hold at most 128 images! Was " + N);
        }

        // An empty argument list fails here with ArrayIndexOutOfBoundsException.
        int width = images[0].getWidth();
        int height = images[0].getHeight();
        int size = width * height;

        short[] sum = new short[size];

        for (int i = 0; i < N; ++i) {
            if (images[i].getWidth() != width || images[i].getHeight() != height) {
                throw new IllegalArgumentException("Wrong size image " + i);
            }
            if (!images[i].isConsistent()) {
                throw new IllegalArgumentException("Inconsistent image " + i);
            }

            byte[] b = images[i].getImage();
            for (int j = 0; j < size; ++j) {
                sum[j] += BasicColorModels.stu(b[j]);
            }
        }

        byte[] normalized = new byte[size];

        for (int i = 0; i < size; ++i) {
            normalized[i] = (byte) ((sum[i] + N / 2) / N);
        }

        return new GrayscaleImage(width, height, normalized);
    }

    @Override
    public GrayscaleImage clone() {
        try {
            // super.clone copies the fields and so shares the pixel array; a new copy replaces it,
            // so edits to the clone do not reach this image.
            GrayscaleImage newImage = (GrayscaleImage) super.clone();

            byte[] newBytes = new byte[image.length];
            System.arraycopy(image, 0, newBytes, 0, newBytes.length);
            newImage.setImage(newBytes);

            return newImage;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }
    
    public void copyFrom(GrayscaleImage other) {
        if (!this.isConsistent() || !other.isConsistent()) {
            throw new IllegalStateException("Both images must be consistent!");
        }
        if (getWidth() != other.getWidth() || getHeight() != other.getHeight()) {
            throw new IllegalStateException("Both images ust be same size!");
        }
        // Copies into this image's existing buffer, so arrays already handed out by getImage see
        // the new pixels.
        System.arraycopy(other.image, 0, this.image, 0, this.image.length);
        this.ordinal = other.ordinal;
        this.timestamp = other.timestamp;
    }

    /**
     * Takes pixel (x,y) and returns its intensity
     * @param x coordinate in interval [0, width-1]
     * @param y coordinate in interval [0, height-1]
     * @return Pixel intensity in range [0, 255]
     */
    public short getIntensityAt(int x, int y) {
        // The flat index is checked against the buffer before the signed byte is widened to 0-255.
        int index = x + y * width;
        if (index < 0 || index >= image.length) {
            throw new IllegalArgumentException();
        }
        return BasicColorModels.stu(image[index]);
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final int getOrdinal() {
        return ordinal;
    }

    public final void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public final byte[] getImage() {
        return image;
    }

    @Override
    public final byte getImage(int x, int y) {
        // Returns the raw signed byte, so values above 127 come back negative; getIntensityAt
        // returns 0-255.
        return image[y * width + x];
    }

    /**
     * Keeps the pixel at every everyNth column of every everyNth row, starting at (0, 0); a
     * 640x480 image with everyNth 4 becomes 160x120. An everyNth of 0 throws ArithmeticException
     * from the remainder.
     */
    public GrayscaleImage getSparsified(int everyNth) {
        if (width % everyNth != 0 || height % everyNth != 0) {
            throw new IllegalArgumentException("Width and height of the original must be divisible by everyNth!");
        }
        GrayscaleImage result = new GrayscaleImage(width / everyNth, height / everyNth);
        result.initialize();
        byte[] otherImage = result.getImage();

        int newIndex = 0;
        for (int row = 0; row < height; row += everyNth) {
            for (int col = 0; col < width; col += everyNth) {
                otherImage[newIndex++] = image[row * width + col];
            }
        }
        return result;
    }

    public double[] getAsDoubles(boolean scaleToOne) {
        if (!isConsistent()) {
            throw new IllegalStateException("GratscaleImage was not in consistent state.");
        }
        double[] doubles = new double[image.length];
        getAsDoubles(doubles, scaleToOne);
        return doubles;
    }

    /**
     * Fills copyTo, whose length must equal the pixel count, with values 0-255, or 0-1 after
     * division by 255 when scaleToOne is set.
     */
    public void getAsDoubles(double[] copyTo, boolean scaleToOne) {
        if (!isConsistent()) {
            throw new IllegalStateException("GratscaleImage was not in consistent state.");
        }
        if (image.length != copyTo.length) {
            throw new IllegalArgumentException("Provided double[] array was " + copyTo.length + " long but image is " + image.length + " long.");
        }
        for (int i = 0; i < image.length; ++i) {
            copyTo[i] = BasicColorModels.stu(image[i]);
            if (scaleToOne) {
                copyTo[i] /= 255.0;
            }
        }
    }

    public float[] getAsFloats(boolean scaleToOne) {
        if (!isConsistent()) {
            throw new IllegalStateException("GratscaleImage was not in consistent state.");
        }
        float[] floats = new float[image.length];
        getAsFloats(floats, scaleToOne);
        return floats;
    }

    /**
     * Unlike the double version, copyTo may be longer than the image, and entries past the pixel
     * count keep their values. Scaling multiplies by a precomputed 1/255.
     */
    public void getAsFloats(float[] copyTo, boolean scaleToOne) {
        if (!isConsistent()) {
            throw new IllegalStateException("GratscaleImage was not in consistent state.");
        }
        if (image.length > copyTo.length) {
            throw new IllegalArgumentException("Provided float[] array was " + copyTo.length + " long but image is " + image.length + " long.");
        }
        if (scaleToOne) {
            for (int i = 0; i < image.length; ++i) {
                copyTo[i] = BasicColorModels.stu(image[i]) * (1f / 255f);
            }
        } else {
            for (int i = 0; i < image.length; ++i) {
                copyTo[i] = BasicColorModels.stu(image[i]);
            }
        }
    }

    /**
     * Replaces the buffer with a new one sized from width and height, then converts. With scale,
     * the array's minimum maps to 0 and its maximum to 255: for min 2 and max 6, a value of 4
     * gives (4 - 2) * 63.75 + 0.5 = 128. Without scale, values are used as gray levels, with 0.5
     * added before the cast to round them.
     */
    public final void setImage(double[] intensityArray, boolean scale) {
        if (getSize() != intensityArray.length) {
            throw new IllegalArgumentException("Provided double[] array's length was different from image's defined size.");
        }
        initialize();

        double scaleConstant;
        double scaleFactor;
        if (scale) {
            // Element 0 is used as the maximum and element 1 as the minimum.
            double[] maxAndMin = ArrayUtils.maxAndMin(intensityArray);
            scaleConstant = maxAndMin[1];
            // A constant array has no range to stretch, so the method returns with every pixel
            // left at 0.
            if (maxAndMin[0] == maxAndMin[1]) {
                return;
            }
            scaleFactor = 255.0 / (maxAndMin[0] - maxAndMin[1]);
        } else {
            scaleConstant = 0.0;
            scaleFactor = 1.0;
        }

        for (int i = 0; i < image.length; ++i) {
            image[i] = (byte) ((intensityArray[i] - scaleConstant) * scaleFactor + 0.5);
        }
    }

    public final void setImage(float[] intensityArray, boolean scale) {
        if (getSize() != intensityArray.length) {
            throw new IllegalArgumentException("Provided float[] array's length was different from image's defined size.");
        }
        initialize();

        float scaleConstant;
        float scaleFactor;
        if (scale) {
            float[] maxAndMin = ArrayUtils.maxAndMin(intensityArray);
            scaleConstant = maxAndMin[1];
            if (maxAndMin[0] == maxAndMin[1]) {
                return;
            }
            scaleFactor = 255f / (maxAndMin[0] - maxAndMin[1]);
        } else {
            scaleConstant = 0f;
            scaleFactor = 1f;
        }

        for (int i = 0; i < image.length; ++i) {
            image[i] = (byte) ((intensityArray[i] - scaleConstant) * scaleFactor + 0.5);
        }
    }

    /**
     * Maps the window [min, max] linearly onto 0-255 and clamps: NaN and values below min become
     * 0, and values above max become 255. For min 0 and max 1, a value of 0.5 gives 0.5 * 255 +
     * 0.5 = 128.
     */
    public final void setImage(float[] intensityArray, float min, float max) {
        if (getSize() != intensityArray.length) {
            throw new IllegalArgumentException("Provided float[] array's length was different from image's defined size.");
        }
        float scaleConstant = min;
        float scaleFactor = 255f / (max - min);
        initialize();
        for (int i = 0; i < image.length; ++i) {
            if (Float.isNaN(intensityArray[i]) || intensityArray[i] < min) {
                image[i] = 0;
            } else if (intensityArray[i] > max) {
                image[i] = (byte) 255;
            } else {
                image[i] = (byte) ((intensityArray[i] - scaleConstant) * scaleFactor + 0.5);
            }
        }
    }

    /**
     * True only when a buffer exists and its length equals width * height; copyFrom, sum,
     * copyToCorner and the getAs methods check this first.
     */
    public final boolean isConsistent() {
          return image != null && image.length == getSize();
    }

    /**
     * Stores the reference itself; the length check is an assert, so it runs only when assertions
     * are enabled.
     */
    public final void setImage(byte[] image) {
        if (image == null) {
            throw new AssertionError("Tried to set null image!");
        }
        assert (image.length == width * height) :
                "GrayscaleImage#setImage: Tried to set an image of length "
                + image.length + " although width==" + width
                + " and height==" + height;
        this.image = image;
    }

    @Override
    public final int getWidth() {
        return width;
    }

    public final void setWidth(int width) {
        if (width < 0) {
            throw new AssertionError("Tried to set negative width!");
        }
        this.width = width;
    }

    @Override
    public final int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        if (height < 0) {
            throw new AssertionError("Tried to set negative height!");
        }
        this.height = height;
    }

    public final int getSize() {
        return width * height;
    }

    /**
     * Allocates a zeroed buffer of width * height and resets the timestamp; the ordinal is kept.
     */
    public final void initialize() {
        image = new byte[getSize()];
        timestamp = Long.MIN_VALUE;
    }

    public final void initialize(int brightness) {
        if (brightness < 0 || brightness > 255) {
            throw new IllegalArgumentException("Brightness out of range: " + brightness);
        }
        initialize();
        byte b = BasicColorModels.uts((short) brightness);
        for (int i = 0; i < image.length; ++i) {
            image[i] = b;
        }
    }
    
    /**
     * With the gray palette, each stored byte is both the palette index and the displayed gray
     * level; the pixels are copied, not shared.
     */
    public BufferedImage toBufferedImage() {
        BufferedImage bi = new BufferedImage(width, height,
                BufferedImage.TYPE_BYTE_INDEXED, BasicColorModels.getGrayscaleColorModel());
        final DataBufferByte dataBuffer = (DataBufferByte) bi.getRaster().getDataBuffer();
        System.arraycopy(image, 0, dataBuffer.getData(), 0, image.length);
        return bi;
    }

    public void fromBufferedImage(BufferedImage bi, boolean alwaysCreateNewBuffer) {
        final DataBuffer dataBuffer = bi.getRaster().getDataBuffer();
        if (!(dataBuffer instanceof DataBufferByte)) {
            throw new IllegalArgumentException("Must be indexed byte image!");
        }
        // The current buffer is reused only when the caller allows it, the sizes match and the
        // image is consistent. Otherwise a new buffer is allocated, and arrays taken earlier from
        // getImage keep the old pixels.
        if (alwaysCreateNewBuffer || bi.getWidth() != width || bi.getHeight() != height
                || !isConsistent()) {
            setWidth(bi.getWidth());
            setHeight(bi.getHeight());
            initialize();
        }
        
        final byte[] sourceBytes = ((DataBufferByte) dataBuffer).getData();
        // A byte buffer with more than one byte per pixel, such as 3-byte color, has a different
        // length and is rejected here.
        if (sourceBytes.length != image.length) {
            throw new RuntimeException("Source bytes length " + sourceBytes.length
                    + ", image length " + image.length 
                    + ", should be the same?!?");
        }
        
        // Bytes are copied unchanged, so they act as gray levels only when the source palette maps
        // each index to that gray.
        System.arraycopy(sourceBytes, 0, image, 0, sourceBytes.length);
    }

    public final void copyToCorner(GrayscaleImage other, Corner corner) {
        if (!this.isConsistent() || !other.isConsistent()) {
            throw new IllegalStateException("Images must be consistent!");
        }
        if (this.width < other.width || this.height < other.height) {
            throw new IllegalArgumentException("This image must be at least as big as the other one!");
        }

        int startRow;
        int startCol;

        // Each case picks the top-left pixel of the pasted block; a 30x20 image placed LOWERRIGHT
        // in a 100x80 one starts at row 60, column 70.
        switch (corner) {
            case LOWERLEFT:
                startRow = this.height - other.height;
                startCol = 0;
                break;

            case LOWERRIGHT:
                startRow = this.height - other.height;
                startCol = this.width - other.width;
                break;

            case UPPERLEFT:
                startRow = 0;
                startCol = 0;
                break;
                
            case UPPERRIGHT:
                startRow = 0;
                startCol = this.width - other.width;
                break;
                
            default:
                throw new IllegalArgumentException("Corner was " + corner);
        }
        
        // now just copy other into this image at the known
        // start row, start column from rows at a time
        for (int r = 0; r < other.height; ++r) {
            // Each source row is contiguous in both buffers, so one arraycopy of other.width bytes
            // moves it; with the numbers above, row r lands at (60 + r) * 100 + 70.
            int ourStart = ((startRow + r) * this.width) + startCol;
            int otherStart = r*other.width;

            System.arraycopy(other.image, otherStart, this.image, ourStart, other.width);
        }
    }

    public static enum Corner {
        UPPERLEFT, UPPERRIGHT, LOWERLEFT, LOWERRIGHT
    }

}
