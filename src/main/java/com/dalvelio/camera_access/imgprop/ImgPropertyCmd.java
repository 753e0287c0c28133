/*
 * Lists seven command constants, each named with the imgp prefix.
 */
package com.dalvelio.camera_access.imgprop;

public enum ImgPropertyCmd {

    imgpAvailable,
    imgpAutoAvailable,
    imgpSet,
    imgpGet,
    imgpRange,
    imgpSetAuto,
    imgpGetDefault
}
