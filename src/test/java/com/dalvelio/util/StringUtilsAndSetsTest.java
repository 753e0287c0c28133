/*
 * Exercises the string helpers, the weak identity set, the concurrent hash set and ArrayUtils
 * min/max and lookup against fixed inputs.
 */
package com.dalvelio.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.junit.jupiter.api.Test;

class StringUtilsAndSetsTest {

    @Test
    void stringHelpers() {
        assertTrue(StringUtils.containsIgnoreCase("Camera ACA640", "aca"));
        // A null search string counts as contained.
        assertTrue(StringUtils.containsIgnoreCase("x", null));
        // "abcd efgh" is 9 characters, and adding " ij" would reach 12, over the limit of 10, so
        // "ij" starts a new row.
        assertEquals("abcd efgh\nij", StringUtils.splitToRows("abcd efgh ij", 10));
        assertEquals("x", StringUtils.stripHtml("<b>x</b>"));
        assertEquals("ab", StringUtils.stripNonAscii("aäb"));
        assertEquals("<html>a<br/>b</html>", StringUtils.htmlIze("a\nb"));
        assertTrue(StringUtils.isBlank(" \t"));
        assertFalse(StringUtils.isBlank(" a"));
        // Quoting an already quoted string leaves it as it is, so the double call still gives one
        // pair of quotes.
        assertEquals("\"q\"", StringUtils.quoteUnQuoted(StringUtils.quoteUnQuoted("q")));
        assertEquals("q", StringUtils.unQuoteQuoted("\"q\""));
        assertEquals(2, StringUtils.countOccurrences("a.b.c", '.'));
        assertEquals("ababab", StringUtils.repeat("ab", 3));
        assertEquals("___", StringUtils.repeat('_', 3));
        // Only the first 4 bytes are decoded, and the expected "äö" shows they hold the two
        // umlauts, so the "!" is dropped.
        assertEquals("äö", StringUtils.bytesToString(StringUtils.stringToBytes("äö!"), 4));
        assertEquals(0, StringUtils.toNonNullArray(null).length);
    }

    @Test
    void weakIdentitySetHoldsObjectsOnlyWhileTheyLive() throws Exception {
        WeakConcurrentIdentitySet<Object> set = new WeakConcurrentIdentitySet<>();
        // new String gives two equal but distinct objects.
        String a = new String("a"), alsoA = new String("a");
        set.add(a);
        set.add(alsoA);
        assertThrows(RuntimeException.class, () -> set.add(a));
        assertEquals(2, set.toArray().length, "identity, not equality");
        set.remove(alsoA);
        assertEquals(Arrays.asList(a), Arrays.asList(set.toArray()));
        Iterator<Object> it = set.iterator();
        it.next();
        assertThrows(UnsupportedOperationException.class, it::remove);

        // Nothing else refers to this string, so the garbage collector may reclaim it.
        set.add(new String("gone"));
        // Collection timing is not guaranteed, so this retries up to 50 rounds and stops once only
        // "a" remains in referenceSet.
        for (int i = 0; i < 50 && set.referenceSet.size() > 1; i++) {
            System.gc();
            Thread.sleep(20);
            set.toArray();
        }
        assertEquals(1, set.referenceSet.size(), "iteration prunes collected entries");
    }

    @Test
    void concurrentHashSetToleratesChangesWhileIterating() {
        Set<Integer> set = new ConcurrentHashSet<>();
        for (int i = 0; i < 100; i++) set.add(i);
        assertFalse(set.add(5));
        for (Iterator<Integer> it = set.iterator(); it.hasNext(); ) {
            int v = it.next();
            // Added values are 1001 or more, so the v < 100 check stops them from adding more; v =
            // 4 adds 1009.
            if (v < 100) set.add(1001 + 2 * v);
            if (v % 2 == 0) it.remove();
        }
        assertFalse(set.contains(4));
        assertTrue(set.contains(5));
        // 1009 is odd, so the removal step never drops it, even if the iterator reaches it.
        assertTrue(set.contains(1009), "added while iterating");

        // The NaN is skipped, and the result lists the maximum before the minimum.
        assertArrayEquals(new double[] {20, 10}, ArrayUtils.maxAndMin(new double[] {15, Double.NaN, 20, 10}));
        assertArrayEquals(new float[] {-1, -3}, ArrayUtils.maxAndMin(new float[] {-3, -1}));
        assertEquals(1, ArrayUtils.indexOf(new String[] {"Exposure", "Gain"}, "Gain"));
        assertEquals(-1, ArrayUtils.indexOf(new String[] {"Exposure", "Gain"}, "Gamma"));
    }
}
