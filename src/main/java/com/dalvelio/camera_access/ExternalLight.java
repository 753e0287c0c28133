/*
 * Lets a light switch to an external source and report whether one is available and in use.
 */
package com.dalvelio.camera_access;

public interface ExternalLight {
    
    void setUseExternal(boolean ue);
    
    boolean isUsingExternal();
    
    boolean isExternalAvailable();
}
