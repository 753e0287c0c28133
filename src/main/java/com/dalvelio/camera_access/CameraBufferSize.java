/*
 * Holds a camera buffer size in MiB, default 500, and reports it in bytes as a long.
 */
package com.dalvelio.camera_access;

public class CameraBufferSize {
    public final static int defaultSizeMiB = 500;

    private int bufferSizeMiB = defaultSizeMiB;

    static final int chunkSize = 1048576;    // 1 MiB

    int getSizeMiB() {
        return bufferSizeMiB;
    }

    long getSizeBytes() {
        return (long)bufferSizeMiB * chunkSize;
    }
}
