package com.dalvelio.util;

/**
 * A microsecond clock derived from {@link System#nanoTime()} and calibrated
 * against the wall clock ({@link System#currentTimeMillis()}), with optional
 * native clock functions.
 */
public class CentralClock {
    
    public static final boolean nativeFunctionsAvailable;
    
    /**
     * A dedicated value for no or lost timestamp
     */
    public static final long MISSING_TIMESTAMP = Long.MIN_VALUE;
    /**
     * A dedicated return value for a clock error
     */
    public static final long CLOCK_ERROR = -1;
    
    static {
        // The Java clock is calibrated first and does not depend on native code. Any failure of
        // the native calibration, including an unloaded library, only disables the native
        // functions.
        boolean successfulNativeOperations = true;
        synchronizeToRealtime();
        try {
            if (!calibrateNativeClock(false)) {
                successfulNativeOperations = false;
            }
        } catch (Throwable t) {
            successfulNativeOperations = false;
        }
        nativeFunctionsAvailable = successfulNativeOperations;
    }
    
    /**
     * Calibrates the offset between {@link System#nanoTime()} and the wall
     * clock by averaging samples taken at millisecond transitions.
     */
    static void synchronizeToRealtime() {
        final int size = 512;
        long nanoAverage = 0, milliAverage = 0, averageCount = 0;
        final long localNanoReference = System.nanoTime();
        final long localMilliReference = System.currentTimeMillis();
        long[] nanoSamples = new long[size], milliSamples = new long[size];
        // Repeats passes of 512 sample pairs until at least three millisecond transitions have
        // been seen.
        do {
            for (int i = 0; i < size; ++i) {
                nanoSamples[i] = System.nanoTime();
                milliSamples[i] = System.currentTimeMillis();                
            }
            for (int i = 1; i < size; ++i) {
                // Only samples taken just after the wall clock ticked are used, so each nano
                // sample lines up with the start of a millisecond.
                if (milliSamples[i] != milliSamples[i-1]) {
                    nanoAverage += nanoSamples[i] - localNanoReference;
                    milliAverage += milliSamples[i] - localMilliReference;
                    ++averageCount;
                }
            }            
                
        } while (averageCount < 3);
        milliAverage *= 1000;
        // Rounded average in microseconds. For example, deltas of 1, 2 and 3 ms give (6000 + 1) /
        // 3 = 2000 µs.
        milliAverage = (milliAverage + (averageCount >>> 1)) / averageCount;
        milliAverage += localMilliReference * 1000;
        nanoAverage = (nanoAverage + (averageCount >>> 1)) / averageCount;
        nanoAverage /= 1000;
        // Chosen so that nanoTime-based microseconds plus this offset give wall-clock microseconds
        // since the epoch.
        calibrationMicroOffset = milliAverage - nanoAverage;
        nanoReference = localNanoReference;
    }
    
    private static long calibrationMicroOffset;
    private static long nanoReference;
    
    /**
     * Advances with nanoTime and does not follow later adjustments of the wall clock.
     */
    public static long getMicroTime() {
        long nTime = System.nanoTime() - nanoReference;
        return nTime / 1000 + calibrationMicroOffset;
    }

    static native boolean calibrateNativeClock(boolean verify);

    public static native long getNativeClockFcnPtr();

    public static native long getNativeMicroTime();
}
