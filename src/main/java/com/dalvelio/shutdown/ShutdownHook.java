/*
 * Hooks are runnable tasks ordered by a fixed float value; compareTo sorts smaller values first,
 * so a priority queue yields them in ascending order.
 */
package com.dalvelio.shutdown;

public abstract class ShutdownHook implements Runnable, Comparable<ShutdownHook> {
    
    public final float ordVal;
    
    public ShutdownHook(float ordinalValue) {
        ordVal = ordinalValue;
    }

    @Override public abstract void run();
    
    @Override public final int compareTo(ShutdownHook other) {
        if (this.ordVal == other.ordVal) {
            return 0;
        }
        if (this.ordVal < other.ordVal) {
            return -1;
        }
        return 1;
    }
}
