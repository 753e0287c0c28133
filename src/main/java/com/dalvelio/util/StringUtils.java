/*
 * Static text helpers: null-tolerant conversion and matching, quoting and unquoting, repetition,
 * word wrapping, HTML stripping and wrapping, blank checks and UTF-8 conversion. Methods that go
 * through valueOf treat null as the shared empty constant; the rest expect a non-null argument.
 * Regular expressions are kept as interned constants beside the methods that use them.
 */
package com.dalvelio.util;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean containsIgnoreCase(String what, String containsWhat) {
        // Both sides go through valueOf, so null on either side is treated as empty text, and both
        // are lowercased with the English locale so results do not depend on the default locale.
        return valueOf(what).toLowerCase(Locale.ENGLISH).contains(valueOf(containsWhat).toLowerCase(Locale.ENGLISH));
    }

    public static String[] toNonNullArray(String[] source) {
        // Lets callers loop over a possibly null array without a null check.
        return null != source ? source : new String[0];
    }

    public static int countOccurrences(String haystack, char needle) {
        if (null == haystack) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < haystack.length(); i++) {
            if (haystack.charAt(i) == needle) {
                count++;
            }
        }
        return count;
    }
    /**
     * Interned, so valueOf returns this one shared instance for every null argument.
     */
    public final static String
            emptyString = identity("");

    public static String valueOf(Object object) {
        return null == object ? StringUtils.emptyString : object.toString();
    }

    public static String identity(String string) {
        // Interning means equal strings passed here return the same instance.
        return string.intern();
    }

    public static String quote(String string) {
        return "\"" + string + "\"";
    }

    public static String quoteUnQuoted(String possiblyQuotedString) {
        if (isQuoted(possiblyQuotedString)) {
            return possiblyQuotedString;
        }
        return quote(possiblyQuotedString);
    }

    public static boolean isQuoted(String possiblyQuotedString) {
        // The length check keeps a lone quote character from counting as quoted; two quotes with
        // nothing between them do count.
        return possiblyQuotedString.length() > 1
                && possiblyQuotedString.startsWith("\"") && possiblyQuotedString.endsWith("\"");
    }

    public static String unQuote(String quotedString) {
        // Expects at least two characters; it drops the first and last without checking what they
        // are.
        return quotedString.substring(1, quotedString.length() - 1);
    }

    public static String unQuoteQuoted(String possiblyQuotedString) {
        if (isQuoted(possiblyQuotedString)) {
            return unQuote(possiblyQuotedString);
        }
        return possiblyQuotedString;
    }

    public static String repeat(String string, int times) {
        // A negative times makes the initial capacity negative, so the builder constructor throws.
        StringBuilder sb = new StringBuilder(string.length() * times);
        for (int i = 0; i < times; i++) {
            sb.append(string);
        }
        return sb.toString();
    }

    public static final String
            regExpToSplitOnWhiteSpace = identity("\\s+"),
            regExpToSplitOnNewLine = identity("\\r?\\n");

    public static String repeat(char character, int times) {
        char[] array = new char[times];
        for (int i = 0; i < times; i++) {
            array[i] = character;
        }
        return new String(array);
    }

    /**
     * Example with maxColumns 10 and "aaa bbb cccc": "aaa" starts the row (3), 3+3 < 10 adds "
     * bbb" (7), 7+4 is not below 10 so "cccc" starts a new row, giving "aaa bbb" and "cccc".
     */
    public static String splitToRows(String source, int maxColumns) {
        if (null == source || source.isEmpty()) {
            return source;
        }
        String[] words = source.split(regExpToSplitOnWhiteSpace);
        StringBuilder result = new StringBuilder(source.length() + words.length);
        int currentRowLength = 0;
        for (String word : words) {
            // The first word of a row is always placed, even if longer than maxColumns; the
            // separating space is not included in this limit check.
            if (0 == currentRowLength || (currentRowLength + word.length()) < maxColumns) {
                if (currentRowLength != 0) {
                    result.append(" ");
                    currentRowLength++;
                }
                result.append(word);
                currentRowLength += word.length();
            } else {
                result.append("\n");
                result.append(word);
                currentRowLength = word.length();
            }
        }

        return result.toString();
    }

    /**
     * The reluctant .*? removes from each '<' to the nearest following '>', not to the last one.
     */
    public static final String
            regExpToStripHtml = identity("\\<.*?>");

    public static String stripHtml(String html) {
        return valueOf(html).replaceAll(regExpToStripHtml, emptyString);
    }
    public static final String
            regExpToStripNonAscii = identity("[^\\p{ASCII}]");

    public static String stripNonAscii(String string){
        return valueOf(string).replaceAll(regExpToStripNonAscii,emptyString);
    }

    public static String htmlIze(String string) {
        // The extra 16 covers the wrapping tags; only newlines become <br/>, and every other
        // character, including '<' and '&', is copied as is.
        StringBuilder sb = new StringBuilder(string.length() + 16);
        sb.append("<html>");
        char[] cs = string.toCharArray();
        for (char c : cs) {
            if (c == '\n') {
                sb.append("<br/>");
            } else {
                sb.append(c);
            }
        }
        sb.append("</html>");
        return sb.toString();
    }

    public static boolean isBlank(String string) {
        if (null == string || string.isEmpty()) {
            return true;
        }
        // Uses Character.isWhitespace, so tabs and line breaks count as blank too.
        for (int i = 0; i < string.length(); i++) {
            if (!Character.isWhitespace(string.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static byte[] stringToBytes(String string) {
        return string.getBytes(StandardCharsets.UTF_8);
    }

    public static String bytesToString(byte[] bytes) {
        return bytesToString(bytes, bytes.length);
    }

    public static String bytesToString(byte[] bytes, int length) {
        // Decodes only the first length bytes as UTF-8; the one-argument form passes the full
        // array length.
        return new String(bytes, 0, length, StandardCharsets.UTF_8);
    }
}
