/*
 * Checks TypeHype's "empty" sentinel value for each type, and its conversions between numeric
 * types and from strings. In most cases a failed or absent conversion is expected to come back as
 * the target type's sentinel, such as Integer.MIN_VALUE or NaN, rather than as an exception. The
 * exceptions the tests name are a type with no sentinel, a conversion that would lose a fraction,
 * and a timestamp too large.
 */
package com.dalvelio.data;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TypeHypeTest {

    @Test
    void emptyValuesAreSentinels() {
        assertEquals(Integer.MIN_VALUE, TypeHype.getEmpty(int.class));
        assertTrue(Double.isNaN(TypeHype.getEmpty(Double.class)));
        assertEquals(TimeUnit.NANOSECONDS, TypeHype.getEmpty(TimeUnit.class));
        assertEquals("", TypeHype.getEmpty(StringBuilder.class).toString());
        assertTrue(TypeHype.isEmpty(TypeHype.getEmpty(Long.class)));
        assertTrue(TypeHype.isEmpty(false));
        // A NaN whose bits differ from the canonical one still counts for isNaN but is not the
        // empty sentinel, so emptiness depends on the exact bit pattern rather than on being NaN.
        assertFalse(TypeHype.isEmpty(Double.longBitsToDouble(0x7ff8000000000001L)), "only the canonical NaN is empty");
        assertTrue(TypeHype.isNaN(Double.longBitsToDouble(0x7ff8000000000001L)));
        // null is not empty, because emptiness belongs to sentinel values and not to missing ones.
        assertFalse(TypeHype.isEmpty(null));
        // Runnable has no sentinel, so asking for one fails.
        assertThrows(RuntimeException.class, () -> TypeHype.getEmpty(Runnable.class));
    }

    @Test
    void convertSimilarWidensButNeverTruncatesDecimals() throws Exception {
        assertEquals(3.0, TypeHype.convertSimilar(3, Double.class));
        // Narrowing keeps only the low byte, with no range check: 300 - 256 = 44.
        assertEquals((byte) 44, TypeHype.convertSimilar(300L, byte.class));
        // The result equals BigDecimal "0.1", the short decimal form of the double, not the long
        // binary expansion that new BigDecimal(0.1) would give.
        assertEquals(new BigDecimal("0.1"), TypeHype.convertSimilar(0.1, BigDecimal.class));
        assertEquals(new BigInteger("7"), TypeHype.convertSimilar(7, BigInteger.class));
        Integer same = 5;
        // A value already of the target type, with int and Integer counted as one type, comes back
        // as the same object.
        assertSame(same, TypeHype.convertSimilar(same, int.class));
        assertEquals(Integer.MIN_VALUE, TypeHype.convertSimilar(null, Integer.class));
        // 2.5 would lose its fraction as an Integer, so the conversion throws instead of
        // truncating.
        assertThrows(Exception.class, () -> TypeHype.convertSimilar(2.5, Integer.class));
        assertTrue(TypeHype.areEquivalent(Character.class, char.class));
        assertFalse(TypeHype.areEquivalent(int.class, long.class));
    }

    @Test
    void numericConversionsMarkFailuresWithMinValue() {
        assertEquals(12, TypeHype.convertToInt("12", true));
        // With the flag false, strings are not parsed and the result is the int sentinel.
        assertEquals(Integer.MIN_VALUE, TypeHype.convertToInt("12", false));
        assertEquals(Integer.MIN_VALUE, TypeHype.convertToInt("x", true));
        assertEquals(Long.MIN_VALUE, TypeHype.convertToLong(Float.NaN));
        assertEquals(2.5, TypeHype.convertToDouble(" 2.5 ", true));
        // The one-argument form does not parse strings, so even valid text yields NaN.
        assertTrue(Double.isNaN(TypeHype.convertToDouble("2.5")));
        assertEquals(1L << 53, TypeHype.convertToTimestamp(1L << 53));
        // 2^53 passes and 2^53 + 1 throws; above 2^53 not every long fits exactly in a double.
        assertThrows(RuntimeException.class, () -> TypeHype.convertToTimestamp((1L << 53) + 1));
    }
}
