package com.dalvelio.gui;

import java.util.Map;

import javax.swing.JComponent;

public interface Settings<T extends Number> {

    /**
     * Name of the component. "GAIN", "CUTOFF" etc...
     * @return the name of the parameter
     */
    String getName();

    /**
     * If yes, the current value will be painted.
     * "CUTOFF (10kHz)"
     * @return yes/no
     */
    boolean showNumericValue();

    /**
     * Settings for the Smart slider.
     *
     * @param <T> the type of the value used by the slider
     */
    interface Slider<T extends Number> extends Settings<T> {

        /**
         * Slides in Smart Slider will snap on fixed positions. These positions will be shown as ticks on the slider.
         * @return whether the snap positions will be shown on the slider
         */
        boolean useSnapTickLabels();

        /**
         * If a Map is returned, the keys of this map will be used as labels of the slider.
         * The actual locations of the labels and their look and feel will be defined by the smart slider.
         *
         * @return the map if precise control over the labels is needed, null otherwise
         **/
        Map<T, JComponent> getLabels();
    }
}
