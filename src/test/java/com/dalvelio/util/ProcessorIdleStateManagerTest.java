/*
 * Checks that StandIn.load() runs first, then that suppressing and allowing processor idle states
 * each return 0 and flip the reported flag, starting from unsuppressed.
 */
package com.dalvelio.util;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvelio.camera_access.StandIn;

import org.junit.jupiter.api.Test;

class ProcessorIdleStateManagerTest {

    @Test
    void idleStatesAreSuppressedAndAllowedThroughTheNativeSide() {
        StandIn.load();
        assertFalse(ProcessorIdleStateManager.idleStatesSuppressed());
        assertEquals(0, ProcessorIdleStateManager.suppressIdleStates());
        assertTrue(ProcessorIdleStateManager.idleStatesSuppressed());
        assertEquals(0, ProcessorIdleStateManager.allowIdleStates());
        assertFalse(ProcessorIdleStateManager.idleStatesSuppressed());
    }
}
