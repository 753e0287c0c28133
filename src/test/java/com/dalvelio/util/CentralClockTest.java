package com.dalvelio.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CentralClockTest {

    @Test
    void microTimeFollowsTheWallClockAndNeverGoesBack() {
        long before = System.currentTimeMillis() * 1000;
        long t1 = CentralClock.getMicroTime();
        long t2 = CentralClock.getMicroTime();
        long after = System.currentTimeMillis() * 1000;
        assertTrue(t1 >= before - 20_000 && t1 <= after + 20_000, t1 + " not near " + before);
        assertTrue(t2 >= t1);
    }
}
