package com.dalvelio.util;

import com.dalvelio.appframework.Application;
import com.dalvelio.shutdown.ShutdownHook;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Suppresses and allows processor idle states through native code. Idle
 * states are allowed again by a shutdown hook if they are suppressed when
 * the application shuts down.
 */
public class ProcessorIdleStateManager {

    private ProcessorIdleStateManager(){}

    static private boolean idleStatesSuppressed;

    /** Called to suppress the low-powered states of the processor.
     */
    public static synchronized long suppressIdleStates() {
        // Refused with rvSYSTEM_UNAVAILABLE unless "AppFW" is available. Suppression is also
        // refused once shutdown has begun, so the shutdown hook's allow cannot be undone.
        if (!Application.subSystemTable.isAvailable("AppFW"))
            return rvSYSTEM_UNAVAILABLE;
        if (Application.isShuttingDown())
            return rvSYSTEM_UNAVAILABLE;
        
        try {
            // The flag is set after the native call whatever value it returns. It is not set if
            // the call throws.
            long rval = manageIdleStates(codeSUPPRESS);
            logReturnValue("suppressIdleStates", rval);
            
            idleStatesSuppressed = true;
            return rval;

        } catch(UnsatisfiedLinkError e) {
            logError(e);
            return rvSUBSYSTEM_TABLE_FAILURE;
        }

    }
    
    /** Allows the low-powered states of the processor again.
     */
    static synchronized public long allowIdleStates() {
        // Unlike suppressIdleStates, this is not blocked by shutdown, so the shutdown hook can
        // still call it.
        if (!Application.subSystemTable.isAvailable("AppFW"))
            return rvSYSTEM_UNAVAILABLE;
        
        try {
            long rval = manageIdleStates(codeALLOW);
            logReturnValue("allowIdleStates", rval);
            
            idleStatesSuppressed = false;
            return rval;
            
        } catch(UnsatisfiedLinkError e) {
            logError(e);
            return rvSUBSYSTEM_TABLE_FAILURE;
        }
    }
    
    /** Returns {@code true} if the idle states of the processor are
     *  suppressed.
     */
    public static synchronized boolean idleStatesSuppressed() {
        return idleStatesSuppressed;
    }

    private final static int codeALLOW = 0;
    private final static int codeSUPPRESS = 1;

    private native static long manageIdleStates(int switchCode);

    /**
     * These codes lie just above the unsigned 32-bit range, starting at 2^32.
     */
    public final static long rvSYSTEM_UNAVAILABLE = 0x100000000L;
    public final static long rvNATIVE_LOAD_FAILURE = 0x100000001L;
    public final static long rvSUBSYSTEM_TABLE_FAILURE = 0x100000002L;
    
    private static void logError(UnsatisfiedLinkError e) {
        Logger.getLogger(ProcessorIdleStateManager.class.getName()).log(Level.SEVERE, "The subsystem table seems to have failed.", e);
    }
    
    private static void logReturnValue(String methodName, long value) {}
    
    static
    {
        // Registered when this class is first initialised. Ordinal 3 runs after lower values and
        // concurrently with other hooks of value 3.
        Application.addShutdownHook(new ShutdownHook(3){

            @Override
            public void run() {
                // Both calls take the class lock, so the check and the allow cannot run during a
                // concurrent suppress or allow.
                if (ProcessorIdleStateManager.idleStatesSuppressed())
                    ProcessorIdleStateManager.allowIdleStates();
            }
        });
        idleStatesSuppressed = false;
    }
}
