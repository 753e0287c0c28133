package com.dalvelio.gui;

import com.dalvelio.util.EDT;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Slider used to adjust parameters, represented by an {@link Adjustable}.
 * <p/>
 *
 * @param <T> the type of the value, used by the represented {@link Adjustable}.
 *            Steps of the adjustments are relative to the value-range of the
 *            represented Adjustable, see {@link Quantizer}.
 */
public class SmartSlider<T extends Number> extends JSlider {

    /**
     * Number of digits to be used by the Slider.
     * This parameter defines, in how many steps from 0 to 1 should the Slider be divided.
     */
    public static final int digiSteps = 0b1111_1111;
    public static final int maxTicks = 20;

    /**
     * Constructor.
     *
     * @param adjustable adjustable this Slider will represent
     */
    public SmartSlider(Adjustable<T> adjustable) {
        super(new DefaultBoundedRangeModel());

        this.adjustable = adjustable;
        this.quantizer = new Quantizer<T>(adjustable, digiSteps);

        final BoundedRangeModel model = super.getModel();

        super.getModel().addChangeListener(new ChangeListener() {
            // The model will call this method everytime a new value has been set,
            // for example, when the value has been dragged by mouse.
            @Override
            public void stateChanged(ChangeEvent e) {

                //Update the value of the parameter and maybe repaint; a value the model only
                //took over from the adjustable (refresh, refreshValue) is not written back rounded
                if (model.getValue() != quantizer.quantize(SmartSlider.this.adjustable.getValue())) {
                    SmartSlider.this.adjustable.setValue(quantizer.deQuantize(model.getValue()));
                }

                buildTitleLineAndRefreshBorderIfNeeded(getSettings(true));
            }
        });

        refresh();
    }

    /**
     * Enable/Disable the Smart slider.
     *
     * @param enabled yes/no
     */
    @Override
    public void setEnabled(boolean enabled) {
        // remember the requested state; it is applied again by refresh() once the adjustable is available
        this.shouldBeEnabledIfAdjustableIsAvailable = enabled;
        super.setEnabled(this.shouldBeEnabledIfAdjustableIsAvailable && (null == adjustable || adjustable.isAvailable()));
    }

    protected Settings.Slider<T> getSettings(boolean useCached) {

        if (useCached && null != cachedSettings) {
            return cachedSettings;
        }

        final Settings<T> settings = adjustable.getSettings();
        if (settings instanceof Settings.Slider) {
            cachedSettings = (Settings.Slider) settings;
        } else {
            cachedSettings = new Settings.Slider<T>() {
                @Override
                public boolean useSnapTickLabels() {
                    return SmartSlider.this.useSnapTickLabels();
                }

                @Override
                public Map<T, JComponent> getLabels() {
                    return null;
                }

                @Override
                public String getName() {
                    return settings.getName();
                }

                @Override
                public boolean showNumericValue() {
                    return settings.showNumericValue();
                }
            };
        }
        return cachedSettings;
    }


    protected boolean useSnapTickLabels() {

        final Number max = adjustable.getMax();
        if (max instanceof Double || max instanceof Float || max instanceof BigDecimal) {
            return false;
        }

        final Number min = adjustable.getMin();
        return max.intValue() - min.intValue() <= maxTicks;
    }


    /**
     * Refresh the Border and Title.
     * the title is built from the name of the represented Parameter,
     * followed by formatted value of the parameter in braces.
     * Caution: "superclass_set" methods should only be called if either the border or the title has changed.
     *
     * @param controllerToBorrowNameFrom settings providing the name and whether the value is shown
     */
    protected void buildTitleLineAndRefreshBorderIfNeeded(Settings<T> controllerToBorrowNameFrom) {

        // Title will have following style: NAME (value)
        title = controllerToBorrowNameFrom.getName();

        if (controllerToBorrowNameFrom.showNumericValue()) {

            String valueString;
            Object value = adjustable.getValue();

            if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
                try {
                    valueString = decimalFormatter.format(value);
                } catch (IllegalArgumentException e) {
                    valueString = value.toString();
                }
            } else if (value instanceof Integer || value instanceof Long || value instanceof BigInteger ||
                    value instanceof Short || value instanceof Byte) {
                try {
                    valueString = integerFormatter.format(value);
                } catch (IllegalArgumentException e) {
                    valueString = value.toString();
                }
            } else {
                valueString = value.toString();
            }

            title += " (" + valueString + ")";
        }

        // Create initial border if necessary
        if (null == border) {
            border = BorderFactory.createTitledBorder(title);
            super.setBorder(border);
            super.revalidate();
            super.repaint();
        }

        // Only if title has changed: Update the border
        if (!title.equals(border.getTitle())) {
            border.setTitle(title);
            super.setBorder(border);
            super.revalidate();
            super.repaint();
        }
    }

    /**
     * Refresh the Slider's value from the represented Adjustable.
     */
    public void refreshValue() {

        EDT.execute(new Runnable() {
            @Override
            public void run() {
                BoundedRangeModel model = SmartSlider.super.getModel();
                model.setValue(quantizer.quantize(adjustable.getValue()));
            }
        });
    }

    /**
     * Refresh both the Slider and the Border.
     * Must be called, when new Unit and/or Range has been loaded.
     */
    public void refresh() {

        EDT.execute(new Runnable() {
            @Override
            public void run() {

                if (!adjustable.isAvailable()) {
                    SmartSlider.super.setEnabled(false);
                    return;
                }
                SmartSlider.super.setEnabled(shouldBeEnabledIfAdjustableIsAvailable);

                // The Slider Model works on quantized values,
                // while the Adjustable can be limited to a different interval like [42..1337]
                final int quantizedMax;
                final int quantizedMin;

                quantizedMax = quantizer.quantize(adjustable.getMax());
                quantizedMin = quantizer.quantize(adjustable.getMin());

                BoundedRangeModel model = SmartSlider.super.getModel();

                //Caution: the below order of properties is specified directly by the Java Swing Framework
                model.setRangeProperties(
                        quantizer.quantize(adjustable.getValue()), // value,
                        0, //extent (no extent, because we have a single-thumb Slider)
                        quantizedMin, // quantizedMin,
                        quantizedMax, //quantizedMax
                        false); // isAdjusting

                Settings.Slider<T> controllerToBorrowNameFrom = SmartSlider.this.getSettings(false);

                SmartSlider.super.setPaintTicks(controllerToBorrowNameFrom.useSnapTickLabels());

                SmartSlider.super.setSnapToTicks(controllerToBorrowNameFrom.useSnapTickLabels());

                //Configure the ticks:
                SmartSlider.super.setMinorTickSpacing(1);



                Map<T, JComponent> customLabels = controllerToBorrowNameFrom.getLabels();

                if (null == customLabels){
                    // configure the ticks:

                    //Note: Only label the major ones!

                    SmartSlider.super.setMajorTickSpacing(defineMajorTickSpacing(quantizedMax - quantizedMin, true));

                    //MajorTicks need to be painted if labels shall be shown
                    SmartSlider.super.setPaintLabels(true);

                } else if(customLabels.isEmpty()){

                    //MajorTicks do not need to be painted if labels MUST NOT be shown
                    SmartSlider.super.setPaintLabels(false);

                } else {

                    //MajorTicks need to be painted if labels shall be shown
                    SmartSlider.super.setPaintLabels(true);

                    // Custom labels are placed at the quantized positions of their keys
                    Hashtable<Integer, JComponent> scaledLabels = new Hashtable<Integer, JComponent>();

                    for (T normalizedVal : customLabels.keySet()){
                        Integer digitizedVal = quantizer.quantize(normalizedVal);
                        scaledLabels.put(digitizedVal, customLabels.get(normalizedVal));

                    }
                    SmartSlider.super.setLabelTable(scaledLabels);
                }

                SmartSlider.this.buildTitleLineAndRefreshBorderIfNeeded(controllerToBorrowNameFrom);
            }
        });
    }



    protected static int defineMajorTickSpacing(int delta, boolean ignoreEvenlyDistributedSteps) {

        //If "ignoreEvenlyDistributedSteps" is set, only the end points are labelled:
        //this method then returns delta.
        if (ignoreEvenlyDistributedSteps){
            return delta;
        }

        if (delta <= 7) {
            return 1;
        }

        // Use the largest divisor from 7 down to 2 that splits delta evenly
        for (int i = 7; i > 1; i--) {
            if (0 == (delta % (i))) {
                return delta / i;
            }
        }

        return delta / 5;
    }


    protected final Adjustable<T> adjustable;
    protected final Quantizer<T> quantizer;

    protected TitledBorder border;
    protected String title;
    protected Settings.Slider<T> cachedSettings;

    private boolean shouldBeEnabledIfAdjustableIsAvailable = true;
    protected final DecimalFormat decimalFormatter = NumberFormatFactory.getDefaultNumberFormat();
    protected final NumberFormat integerFormatter = NumberFormatFactory.getIntegerNumberFormat();

}
