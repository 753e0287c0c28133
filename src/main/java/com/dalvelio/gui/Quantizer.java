package com.dalvelio.gui;

import com.dalvelio.data.TypeHype;

import java.math.BigDecimal;

/**
 * De-/Quantizer of the Smart Slider.
 *
 * @param <T> the type of quantatized numbers.
 */
public final class Quantizer<T extends Number> {

    /**
     * Constructor.
     * @param adjustable the representeded adjustable
     * @param steps number of internal steps used by the Slider, when showing the current value.
     */
    public Quantizer(Adjustable<T> adjustable, int steps){
        super();

        this.adjustable = adjustable;
        this.steps = steps;

        this.type = adjustable.getMin();
    }

    /**
     * Calculates the normalized value (value from the Adjustable in digital domain).
     *
     * @param digitizedValue the value in the digital domain
     * @return the normalized value
     */
    public T deQuantize(int digitizedValue){

        if (type instanceof Double || type instanceof Float || type instanceof BigDecimal){

            try{
                double min;
                double max;
                double integerValueToDequantize;
                double relativeValue;
                double unDigitizedValue;

                min = TypeHype.convertToDouble(adjustable.getMin(), false);
                max = TypeHype.convertToDouble(adjustable.getMax(), false);
                integerValueToDequantize = TypeHype.convertToDouble(digitizedValue, false);
                relativeValue = integerValueToDequantize / this.steps;

                unDigitizedValue = relativeValue * (max - min) + min;
                return (T)TypeHype.convertSimilar(unDigitizedValue, type.getClass());

            } catch (Throwable t){
                throw new AssertionError(t);
            }

        } else {
            try{
                return (T)TypeHype.convertSimilar(digitizedValue, type.getClass());
            } catch (Throwable t){
                throw new AssertionError(t);
            }
        }
    }

    /**
     * Calculates the digitized value from a provided normalized value and the limits of the represented slider.
     *
     * @param normalizedValue the value in the normalized domain
     * @return digitized value
     */
    public int quantize(T normalizedValue){

        if (type instanceof Double || type instanceof Float || type instanceof BigDecimal){
            try{
                double min;
                double max;
                double floatValueToQuantize;
                double relativeValue;
                int digitizedValue;

                min = TypeHype.convertToDouble(adjustable.getMin(), false);
                max = TypeHype.convertToDouble(adjustable.getMax(), false);
                floatValueToQuantize = TypeHype.convertToDouble(normalizedValue, false);
                relativeValue = (floatValueToQuantize - min) / (max - min);

                digitizedValue = (int)Math.round(relativeValue * this.steps);
                return digitizedValue;
            } catch (Throwable t){
                throw new AssertionError(t);
            }
        } else {
            try{
                return TypeHype.convertSimilar(normalizedValue, Integer.class).intValue();
            } catch (Throwable t){
                throw new AssertionError(t);
            }
        }
    }

    private final Adjustable<T> adjustable;
    private final Number type;
    private final int steps;
}
