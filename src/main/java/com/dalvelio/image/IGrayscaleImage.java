/*
 * A read-only grayscale raster: its size and the raw pixel byte at (x, y).
 */
package com.dalvelio.image;

public interface IGrayscaleImage {

    public abstract byte getImage(int x, int y);

    public abstract int getWidth();

    public abstract int getHeight();

}
