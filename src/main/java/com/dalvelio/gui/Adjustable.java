package com.dalvelio.gui;

/**
 * Described a Swing GUI widget which allows interactive adjustments of a range of values.
 *
 * @param <T> the type of values handled by the component
 */
public interface Adjustable<T extends Number> {

    /**
     * Disabled adjustable components should put into "Unavailable" mode instead to be disabled.
     *
     * @return whether the component is enabled or not
     */
    boolean isAvailable();

    /**
     * Get max allowed value.
     *
     * @return max allowed value.
     */
    T getMax();

    /**
     * Get value used as a minimum
     *
     * @return the minimum
     */
    T getMin();

    /**
     * Get the value of the component.
     *
     * @return the current value
     */
    T getValue();

    /**
     * Sets the current value of the component,
     *
     * @param value the new value
     */
    void setValue(T value);

    /**
     * Return other settings of the component.
     *
     * @return Settings object for the component
     */
    Settings<T> getSettings();

}
