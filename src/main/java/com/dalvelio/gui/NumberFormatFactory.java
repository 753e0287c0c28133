package com.dalvelio.gui;

import com.dalvelio.util.CentralThreadPool;
import com.dalvelio.util.SimpleSet;
import com.dalvelio.util.StringUtils;
import com.dalvelio.util.WeakConcurrentIdentitySet;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class NumberFormatFactory {

    /**
     * Number of decimal digits, shown in the default number formats.
     */
    public static final int defaultNumberOfDecimals = 3;

    /** Integer number format, which never shows any decimals and is 100% strict on parsing.
     * @return a Number Format*/
    public static NumberFormat getIntegerNumberFormat(){
        DecimalFormat df = getDefaultNumberFormat(0, false);

        df.setMaximumFractionDigits(0);
        df.setDecimalSeparatorAlwaysShown(false);
        df.setParseIntegerOnly(true);
        return df;
    }

    public static DecimalFormat getDefaultNumberFormat() {
        return getDefaultNumberFormat(defaultNumberOfDecimals, false);
    }

    public static DecimalFormat getDefaultNumberFormat(int numberOfDecimals) {
        if (numberOfDecimals < 0) {
            return getDefaultNumberFormat(-numberOfDecimals, true);
        } else {
            return getDefaultNumberFormat(numberOfDecimals, false);
        }
    }

    /**
     * Number Format used through the whole package and the sub-packages.
     *
     * @param numberOfDecimals  number of decimals used by the format.
     * @param alwaysShowExponent if true, exponent will be shown, as E0.
     * @return the requested DecimalFormat
     */
    public static DecimalFormat getDefaultNumberFormat(int numberOfDecimals, boolean alwaysShowExponent) {

        final DecimalFormatSymbols dfs;
        synchronized (NumberFormatFactory.class) {
            sanitizeCacheIfNeeded();
            dfs = decimalFormatSymbols;
        }

        DecimalFormat decimalFormat = buildNumberFormat(dfs, numberOfDecimals, alwaysShowExponent);
        cache.add(decimalFormat);
        return decimalFormat;
    }

    public static DecimalFormat buildNumberFormat(DecimalFormatSymbols dfs, int numberOfDecimals, boolean alwaysShowExponent) {
        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getNumberInstance(Locale.getDefault());
        if (null != dfs) {
            decimalFormat.setDecimalFormatSymbols(dfs);
        }
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

        StringBuilder patternStringBuilder = new StringBuilder();

        patternStringBuilder.append("0");
        if (numberOfDecimals > 0) {
            patternStringBuilder.append(".");
            patternStringBuilder.append(StringUtils.repeat("0", numberOfDecimals));
        }
        if (alwaysShowExponent) {
            patternStringBuilder.append("E0");
        }

        decimalFormat.applyPattern(patternStringBuilder.toString());
        return decimalFormat;
    }

    public static void setDecimalFormatSymbols(DecimalFormatSymbols newOnes) {
        synchronized (NumberFormatFactory.class) {
            if (null != newOnes) {
                decimalFormatSymbols = newOnes;
            } else {
                decimalFormatSymbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
            }

            replaceDecimalFormatSymbolsForAllFormatsInCache(decimalFormatSymbols);
        }
    }

    private static void replaceDecimalFormatSymbolsForAllFormatsInCache(DecimalFormatSymbols newOnes) {

        for (DecimalFormat decimalFormat : cache) {
            decimalFormat.setDecimalFormatSymbols(newOnes);
        }
    }

    private static synchronized void sanitizeCacheIfNeeded() {

        if (sanitizeCacheCounter++ < 100) {
            return;
        }

        sanitizeCacheCounter = 0;

        CentralThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // call hashcode on any of the numberformats, which are still in the cache
                for (DecimalFormat decimalFormat : cache) {
                    if (decimalFormat.hashCode() == System.nanoTime()) {
                        dummy++;

                        if (dummy == -42) {
                            System.out.println("findbugs");
                        }
                    }
                }
            }
        });
    }


    /**
     * cache of all number formats handed out. As the methods above produce new number formats every time
     * they are called, this cache will occasionally be walked through by calling hashcode on its elements.
     */
    private static final SimpleSet<DecimalFormat> cache = new WeakConcurrentIdentitySet<DecimalFormat>();
    private static int sanitizeCacheCounter = 0;
    private static DecimalFormatSymbols decimalFormatSymbols;
    public static final String dotOrCommaNameInGlobalSettingBean = "DotOrComma".intern();
    private static int dummy = 0;

    static {
        setDecimalFormatSymbols(null);
    }


    /**
     * Restrict Instantiation
     */
    private NumberFormatFactory() {
        super();
    }
}
