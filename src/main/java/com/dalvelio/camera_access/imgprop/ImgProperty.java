/*
 * Names fourteen image properties, from Brightness to Zoom, as one enum constant each.
 */
package com.dalvelio.camera_access.imgprop;

public enum ImgProperty {

    Brightness,
    ColorEnable,
    Contrast,
    Exposure,
    Focus,
    Gain,
    Gamma,
    Hue,
    Iris,
    Pan,
    Saturation,
    Sharpness,
    Tilt,
    Zoom
}
