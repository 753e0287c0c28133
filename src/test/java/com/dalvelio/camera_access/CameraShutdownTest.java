/*
 * Checks that Application.shutdown releases a running camera, zeroing its native handle, and lets
 * processor idle states be entered again, after which suppressing them answers
 * rvSYSTEM_UNAVAILABLE.
 */
package com.dalvelio.camera_access;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvelio.appframework.Application;
import com.dalvelio.util.ProcessorIdleStateManager;

import org.junit.jupiter.api.Test;

class CameraShutdownTest {

    @Test
    void applicationShutdownReleasesRunningCamerasAndAllowsIdleStates() throws Exception {
        Camera<CamCanvas> camera = StandIn.open(StandIn.BASLER, 0);
        camera.start();
        StandIn.frame(camera);
        assertTrue(ProcessorIdleStateManager.idleStatesSuppressed());
        Application.shutdown(false);
        // Shutdown returns before its hooks are done, so the test polls up to 500 times 10 ms for
        // both effects.
        for (int i = 0; i < 500 && (camera.native_handle != 0 || ProcessorIdleStateManager.idleStatesSuppressed()); i++)
            Thread.sleep(10);
        assertEquals(0, camera.native_handle);
        assertFalse(camera.isCameraRunning());
        assertFalse(ProcessorIdleStateManager.idleStatesSuppressed(), "idle states are allowed again at shutdown");
        assertEquals(ProcessorIdleStateManager.rvSYSTEM_UNAVAILABLE, ProcessorIdleStateManager.suppressIdleStates());
    }
}
