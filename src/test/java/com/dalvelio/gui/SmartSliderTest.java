/*
 * Exercises SmartSlider, a JSlider bound to an Adjustable. Whole-number ranges map one to one onto
 * slider positions, while decimal ranges are quantized into SmartSlider.digiSteps positions. A
 * titled border shows the name and, when asked, the value. Moving the slider model writes through
 * to the Adjustable, and refresh or refreshValue read it back. The last test covers
 * NumberFormatFactory, whose shared formats round half up and take new symbols in place.
 */
package com.dalvelio.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SmartSliderTest {

    @BeforeAll
    static void usLocale() {
        // The number formats and border titles below expect "." as the decimal point; this sets
        // the default for the whole JVM and is not restored.
        Locale.setDefault(Locale.US);
    }

    /**
     * A test double that is both the value source and, until settings is replaced, its own
     * settings, named "Gain" with the number shown.
     */
    static class Value<T extends Number> implements Adjustable<T>, Settings<T> {
        final T min, max;
        T value;
        boolean available = true;
        /**
         * The third test replaces this before building a second slider, to swap in other labels
         * and naming.
         */
        Settings<T> settings = this;

        Value(T min, T max, T value) { this.min = min; this.max = max; this.value = value; }
        public boolean isAvailable() { return available; }
        public T getMax() { return max; }
        public T getMin() { return min; }
        public T getValue() { return value; }
        public void setValue(T v) { value = v; }
        public Settings<T> getSettings() { return settings; }
        public String getName() { return "Gain"; }
        public boolean showNumericValue() { return true; }
    }

    /**
     * Runs the callable on the event thread and returns its result; a checked exception is wrapped
     * in a RuntimeException, which invokeAndWait then reports as an InvocationTargetException.
     */
    static <T> T onEdt(java.util.concurrent.Callable<T> c) throws Exception {
        Object[] out = new Object[1];
        SwingUtilities.invokeAndWait(() -> { try { out[0] = c.call(); } catch (Exception e) { throw new RuntimeException(e); } });
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    @Test
    void integerSliderFollowsAndDrivesItsAdjustable() throws Exception {
        Value<Integer> gain = new Value<>(0, 10, 3);
        SmartSlider<Integer> s = onEdt(() -> new SmartSlider<>(gain));
        assertEquals(3, s.getValue());
        assertEquals(10, s.getMaximum());
        assertTrue(s.getSnapToTicks());
        // The title is the name followed by the value in parentheses, because showNumericValue
        // returns true.
        assertEquals("Gain (3)", s.border.getTitle());
        // Changing the model, not the Adjustable, is what pushes the value to gain and redraws the
        // title.
        onEdt(() -> { s.getModel().setValue(7); return null; });
        assertEquals(7, gain.value);
        assertEquals("Gain (7)", s.border.getTitle());
        gain.value = 5;
        // The slider does not watch gain, so refreshValue has to be called after gain changes.
        onEdt(() -> { s.refreshValue(); return null; });
        assertEquals(5, s.getValue());
    }

    @Test
    void doubleSliderQuantizesIntoItsSteps() throws Exception {
        Value<Double> light = new Value<>(0.0, 2.0, 1.0);
        SmartSlider<Double> s = onEdt(() -> new SmartSlider<>(light));
        // 1.0 is half of 0..2, so 0.5 × 255 = 127.5, which rounds to 128.
        assertEquals(128, s.getValue(), "1.0 of 0..2 in 255 steps");
        assertEquals(SmartSlider.digiSteps, s.getMaximum());
        assertFalse(s.getSnapToTicks());
        onEdt(() -> { s.getModel().setValue(255); return null; });
        // The top position, 255, maps back to the maximum, 2.0.
        assertEquals(2.0, light.value, 1e-12);
        // Decimal values are shown with three fraction digits.
        assertEquals("Gain (2.000)", s.border.getTitle());
        light.value = 1.234;
        onEdt(() -> { s.refresh(); return null; });
        // 1.234 / 2 × 255 = 157.3, so the slider goes to 157; mapping that back would give about
        // 1.231, and the next line shows this is not written to light.
        assertEquals(157, s.getValue());
        assertEquals(1.234, light.value, 1e-12, "showing a value keeps it precise");
        Quantizer<Double> q = new Quantizer<>(light, 100);
        // With 100 steps over 0..2, 0.5 / 2 × 100 = 25, and 25 maps back to exactly 0.5.
        assertEquals(25, q.quantize(0.5));
        assertEquals(0.5, q.deQuantize(25), 1e-12);
    }

    @Test
    void unavailableAdjustableDisablesAndCustomLabelsArePlaced() throws Exception {
        Value<Integer> v = new Value<>(0, 100, 50);
        v.available = false;
        SmartSlider<Integer> off = onEdt(() -> new SmartSlider<>(v));
        // When isAvailable is false at construction, the slider is left disabled.
        assertFalse(off.isEnabled());
        v.available = true;
        v.settings = new Settings.Slider<Integer>() {
            public String getName() { return "Brightness"; }
            public boolean showNumericValue() { return false; }
            public boolean useSnapTickLabels() { return false; }
            public Map<Integer, JComponent> getLabels() { return Map.of(25, new JLabel("quarter")); }
        };
        SmartSlider<Integer> on = onEdt(() -> new SmartSlider<>(v));
        assertTrue(on.isEnabled());
        assertTrue(on.getPaintLabels());
        // Labels come from the settings map keyed by slider value, so position 25 gets the
        // "quarter" label.
        assertEquals("quarter", ((JLabel) on.getLabelTable().get(25)).getText());
        // With showNumericValue false, the title is the name alone.
        assertEquals("Brightness", on.border.getTitle());
        // Expected spacings: with the flag false, 35 gives 5 and 6 gives 1; with the flag true, 35
        // comes back unchanged.
        assertEquals(5, SmartSlider.defineMajorTickSpacing(35, false));
        assertEquals(35, SmartSlider.defineMajorTickSpacing(35, true));
        assertEquals(1, SmartSlider.defineMajorTickSpacing(6, false));
    }

    @Test
    void numberFormatsRoundHalfUpAndFollowNewSymbols() throws Exception {
        // 2.5 gives "3", so rounding is half up; HALF_EVEN, the DecimalFormat default, would give
        // "2".
        assertEquals("3", NumberFormatFactory.getDefaultNumberFormat(0).format(2.5));
        // A negative argument, here -2, yields exponent notation with three significant digits.
        assertEquals("1.23E3", NumberFormatFactory.getDefaultNumberFormat(-2).format(1234));
        // Parsing stops at the decimal point and yields a Long, so "12.7" reads as 12.
        assertEquals(12L, NumberFormatFactory.getIntegerNumberFormat().parse("12.7"));
        DecimalFormat handedOut = NumberFormatFactory.getDefaultNumberFormat(2);
        DecimalFormatSymbols comma = DecimalFormatSymbols.getInstance(Locale.GERMANY);
        NumberFormatFactory.setDecimalFormatSymbols(comma);
        // The instance fetched before the symbols changed now formats with the German comma, so
        // formats already handed out are updated too.
        assertEquals("1,50", handedOut.format(1.5), "formats in the cache follow the new symbols");
        // null restores the default symbols, which are US here because of usLocale.
        NumberFormatFactory.setDecimalFormatSymbols(null);
        assertEquals("1.50", handedOut.format(1.5));
    }
}
