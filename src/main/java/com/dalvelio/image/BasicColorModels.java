/*
 * Converts between Java's signed bytes and unsigned gray levels 0-255, and builds a 256-entry
 * palette in which each index shows as that gray level.
 */
package com.dalvelio.image;

import java.awt.image.IndexColorModel;

public class BasicColorModels {

    private BasicColorModels() {
    }
    
    public static IndexColorModel getGrayscaleColorModel() {
        return new IndexColorModel(8, 256, unsignedToSigned, unsignedToSigned, unsignedToSigned);
    }
    
    private static final byte[] unsignedToSigned = new byte[256];
    static {
        for(int i = 0; i < 256; ++i) {
            unsignedToSigned[i] = (byte) i;
        }
    }

    public static short stu(byte signed) {
        return (short) (signed & 0x00FF);
    }

    public static byte uts(short unsigned) {
        // A value outside 0-255 throws ArrayIndexOutOfBoundsException.
        return unsignedToSigned[unsigned];
    }
    
}
