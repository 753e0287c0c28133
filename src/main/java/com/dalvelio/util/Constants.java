package com.dalvelio.util;

/**
 * Numerical constants.
 */
public class Constants {

    /**
     * Private so that the class, which holds only static constants, is never instantiated.
     */
    private Constants() {}

    /** 2^53, the largest long from which every smaller non-negative long can
     * be cast to double without losing precision.
     */
    public static final long biggestLongThatCanBeCastToDoubleWithoutLosingPrecision = 9007199254740992l;

    /** The number of molecules in one mole.
     */
    public static final double avogadro = 602214179.3e+15;

    /** The square root of two, as a double value.
     */
    public static final double sqrt2 = Math.sqrt(2);

}
