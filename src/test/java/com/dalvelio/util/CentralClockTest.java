/*
 * Checks that CentralClock gives wall-clock time in microseconds that never goes backward, and
 * that once native code is loaded its native clock agrees with it.
 */
package com.dalvelio.util;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvelio.camera_access.StandIn;

import org.junit.jupiter.api.Test;

class CentralClockTest {

    @Test
    void nativeClockRunsOnceTheAppFwLibraryIsLoadedFirst() {
        // Loads native code before any assertion; the test then expects CentralClock's native
        // functions to be available.
        StandIn.load();
        assertTrue(CentralClock.nativeFunctionsAvailable);
        long java = CentralClock.getMicroTime();
        // The native and Java clocks must agree within 20 ms, which is 20,000 µs.
        assertTrue(Math.abs(CentralClock.getNativeMicroTime() - java) < 20_000);
        assertNotEquals(0, CentralClock.getNativeClockFcnPtr());
    }

    @Test
    void microTimeFollowsTheWallClockAndNeverGoesBack() {
        // currentTimeMillis × 1000 gives microseconds at millisecond resolution; the 20 ms margin
        // below covers that coarseness.
        long before = System.currentTimeMillis() * 1000;
        long t1 = CentralClock.getMicroTime();
        long t2 = CentralClock.getMicroTime();
        long after = System.currentTimeMillis() * 1000;
        assertTrue(t1 >= before - 20_000 && t1 <= after + 20_000, t1 + " not near " + before);
        assertTrue(t2 >= t1);
    }
}
