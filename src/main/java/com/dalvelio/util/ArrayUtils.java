package com.dalvelio.util;

/**
 * Helpers for plain arrays.
 */
public class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * Returns {max, min} of the values. NaN entries never win a comparison, so they are passed
     * over; an empty array gives {-Infinity, +Infinity}.
     */
    public static double[] maxAndMin(double[] values) {
        double max = Double.NEGATIVE_INFINITY, min = Double.POSITIVE_INFINITY;
        for (double v : values) {
            if (v > max) max = v;
            if (v < min) min = v;
        }
        return new double[] {max, min};
    }

    public static float[] maxAndMin(float[] values) {
        float max = Float.NEGATIVE_INFINITY, min = Float.POSITIVE_INFINITY;
        for (float v : values) {
            if (v > max) max = v;
            if (v < min) min = v;
        }
        return new float[] {max, min};
    }

    /**
     * Index of the first element equal to the given one, or -1 if none is.
     */
    public static <T> int indexOf(T[] array, T element) {
        for (int i = 0; i < array.length; i++) {
            if (null == element ? null == array[i] : element.equals(array[i])) {
                return i;
            }
        }
        return -1;
    }
}
