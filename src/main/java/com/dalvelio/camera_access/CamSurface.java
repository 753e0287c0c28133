package com.dalvelio.camera_access;

/**
 * Surface that displays camera images and knows their source and
 * destination dimensions.
 */
public interface CamSurface {

    /**
     * Links this surface to a camera.
     *
     * @param camera_object
     */
    void linkCamera(Camera camera_object);

    /**
     * Size in pixels of the area the source image is scaled into.
     */
    int getDestinationWidth();

    int getDestinationHeight();

    /**
     * Sets the dimensions of the source image.
     *
     * @param width
     * @param height
     */
    void setSourceDimensions(int width, int height);

    boolean needsFixedPrimaryImage();
}
