/*
 * Holds one image format's size, pixel depths, scan line size, total bytes and name as public
 * fields. They are set by set_values, either directly or through the seven-argument constructor.
 * The no-argument constructor leaves the numbers at zero and Name null, and read_native_values is
 * native and takes a format code.
 */
package com.dalvelio.camera_access;

import java.util.logging.Logger;

public class TImgFormat {

     public int Width;
     public int Height;
     public int Bits;

     /** Bits per pixel in memory; expected not to exceed 8. */
     public int MemoryBits;

     /** Scan line size; expected to equal the width. */
     public int ScanLineSize;

     public int ImgTotalBytes;
     public String Name;

     public TImgFormat()
     {
     }

     public TImgFormat(int wdh,int hgt,int bts,int mbs,int sls,int itb,String nme)
     {
         set_values(wdh, hgt, bts, mbs, sls, itb, nme);
     }

     public void set_values(int wdh,int hgt,int bts,int mbs,int sls,int itb,String nme)
     {
         Width = wdh; Height = hgt; Bits = bts; MemoryBits = mbs;
         ScanLineSize = sls; ImgTotalBytes = itb; Name = nme;
         // A scan line size differing from the width is logged as severe and fails an assertion
         // when assertions are enabled; the values are stored either way.
         if (sls != wdh)
         {
             String tmp = "Image format "+nme+" has a width of "+wdh+" and scanline size of "+sls+'.';
             Logger.getLogger(getClass().getName()).severe(tmp);
             assert false : tmp;
         }
         assert(MemoryBits<=8) : "Format "+nme+" has a pixel size exceeding one byte: "+MemoryBits+" bits.";
     }
     
     public native boolean read_native_values(int fmtkod);

     /**
      * Example: Width 640, Height 480, Bits 8 and Name gray give "640x480 | 8 bits |gray", with no
      * space before the name.
      */
     @Override
     public String toString()
     {
         // {Width}x{Height} | {Bits} bits |{Name}
         return Integer.toString(Width)+'x'+Integer.toString(Height)+" | "+Bits+" bits |"+Name;
     }
}
