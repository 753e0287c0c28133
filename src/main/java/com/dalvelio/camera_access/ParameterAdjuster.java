/*
 * Sends fixed default image settings to a camera, chosen by its camera type. setProperDefaults
 * picks per-type fractions in [0, 1] and hands each one to set. set turns automatic mode off where
 * the camera offers it, checks that the property is available, reads the raw range and maps the
 * fraction into it before sending it with imgpSet. Every property goes through the camera's
 * ImgPropOperation, so the calls share no state here.
 */
package com.dalvelio.camera_access;

import com.dalvelio.camera_access.imgprop.ImgProperty;
import com.dalvelio.camera_access.imgprop.ImgPropertyCmd;

import java.util.logging.Logger;

public class ParameterAdjuster 
{
    private ParameterAdjuster()
    {
    }
    
    public static void setProperDefaults(Camera camera)
    {
        logger.fine("ParameterAdjuster: Entered setProperDefaults.");
        try
        {
            // Camera types not listed set nothing. A return and a break end the method alike, as
            // nothing follows the switch but the finally block, which logs on every exit, an
            // exception included.
            switch(camera.getCameraType())
            {
                case BASLER_A602F:
                    set(camera, ImgProperty.Brightness, 0.71);
                    set(camera, ImgProperty.Exposure, 0.02);
                    set(camera, ImgProperty.Gain, 0.7);
                    return;
                case IMAGINGSOURCE_21F04:
                    set(camera, ImgProperty.Brightness, 0.0);
                    set(camera, ImgProperty.Exposure, 0.1);
                    set(camera, ImgProperty.Gain, 0.5);
                    set(camera, ImgProperty.Gamma, 0.0);
                    break;
                case IMAGINGSOURCE_21AF04:
                    set(camera, ImgProperty.Brightness, 0.0);
                    set(camera, ImgProperty.Exposure, 0.0);
                    set(camera, ImgProperty.Gain, 0.5);
                    set(camera, ImgProperty.Gamma, 0.2);
                    return;
                case IMAGINGSOURCE_21AU04:
                    set(camera, ImgProperty.Brightness, 0.0);
                    set(camera, ImgProperty.Exposure, 0.41);
                    set(camera, ImgProperty.Gain, 0.0);
                    set(camera, ImgProperty.Gamma, 0.192);
                    break;
                // Both of these types get only gamma; brightness, exposure and gain keep whatever
                // the camera already holds.
                case BASLER_ACE640_120:
                case BASLER_ACE780_75:
                    set(camera, ImgProperty.Gamma, 0.25);
                    break;
            }
        } 
        finally 
        {
            logger.fine("ParameterAdjuster: Done with setProperDefaults.");
        }
    }
    
    
    private static final Logger logger = Logger.getLogger(ParameterAdjuster.class.getName());
    
    private static void set(Camera camera, ImgProperty property, double value)
    {
        // Fractions outside [0, 1] are clamped, so 1.3 is sent as the raw maximum.
        if( value < 0.0 ) value = 0.0;
        if( value > 1.0 ) value = 1.0;

        int[] arg = new int[2];
        { // if automatic mode is available, switch it off before setting the value
            arg[0] = arg[1] = 0;
            if( camera.ImgPropOperation(property, ImgPropertyCmd.imgpAutoAvailable, arg) )
            {
                arg[0] = 0;
                arg[1] = 0;
                camera.ImgPropOperation(property, ImgPropertyCmd.imgpSetAuto, arg);
            }
        }

        // If the property is unavailable, nothing is set, but automatic mode may already have been
        // switched off above.
        if(! camera.ImgPropOperation(property, ImgPropertyCmd.imgpAvailable, arg) )
            return;

        // Raw value is an absolute number whose magnitude is determined by the type of the camera.
        int[] rawRange = new int[2];
        camera.ImgPropOperation(property, ImgPropertyCmd.imgpRange, rawRange);
        if( ImgProperty.Exposure.equals(property) )
            camera.limitExposureAccordingToCameraMode(rawRange);
        int[] rawValue = new int[2];
        // An exposure on a camera type absent from this inner switch leaves rawValue[0] at 0, so
        // the raw value 0 is sent.
        if(property == ImgProperty.Exposure )
            switch(camera.getCameraType())
            {
                case BASLER_A602F:
                    rawValue[0] = convertToRaw(rawRange[0], rawRange[1], value);
                    break;
                case IMAGINGSOURCE_21F04:
                    rawValue[0] = convertToRaw(rawRange[0], rawRange[1], value);
                    break;

                case IMAGINGSOURCE_21AF04:
                case IMAGINGSOURCE_21AU04:
                    // exposure is the reciprocal of the value, clamped to the raw range
                    rawValue[0] = Math.round( Math.round(1.0 / value) );
                    if(rawValue[0] > rawRange[1] )
                        rawValue[0] = rawRange[1];
                    if(rawValue[0] < rawRange[0] )
                        rawValue[0] = rawRange[0];
                    break;
            }
        else
            rawValue[0] = convertToRaw(rawRange[0], rawRange[1], value);
        camera.ImgPropOperation(property, ImgPropertyCmd.imgpSet, rawValue);
    }

    private static int convertToRaw(int rawMin, int rawMax, double value)
    {
        // This is a linear map from [0, 1] onto [rawMin, rawMax]: with a range of 0 to 1023 and a
        // value of 0.7, 1023 * 0.7 = 716.1, which rounds to 716.
        return (int)Math.round((rawMax - rawMin) * value) + rawMin;
    }

}
