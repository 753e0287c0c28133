/*
 * Unchecked wrapper that carries an InterruptedException as its cause, with the message
 * "Interrupted".
 */
package com.dalvelio.util;

public class DalvelioInterruptedException extends RuntimeException {

    public DalvelioInterruptedException(InterruptedException e)
    {
        super("Interrupted", e);
    }
    
}
