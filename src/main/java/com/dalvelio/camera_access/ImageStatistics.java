package com.dalvelio.camera_access;

import com.dalvelio.image.BasicColorModels;
import com.dalvelio.image.GrayscaleImage;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility methods for dealing with information about image data.
 * <h1>Handling histograms</h1>
 * One of the main subjects is dealing with <i>histograms</i>. A histogram
 * count is represented by an integer array: number <i>N</i> of image points
 * having intensity <i>i</i> is represented by <i>N</i> stored in cell
 * <i>i</i> of the array.
 * <p>
 * Histograms of images are built by sampling every <i>skip</i>-th pixel
 * along both axes of the image.
 */
public class ImageStatistics {
    
    /**
     * Sampling step used by the overloads that take no skip; 5 means one pixel in each 5x5 block
     * is counted.
     */
    public static final int defaultSkip = 5;
    
    
    /**
     * Returns the modulation map of the given images, computed pointwise
     * as (max - min) / (max + min), where max and min are taken over the
     * whole set of images.
     */
    public static float[] modulationMap(GrayscaleImage... images)
    {
        // Every image must be consistent and match the first one's size. An empty argument list
        // throws ArrayIndexOutOfBoundsException here.
        int w = images[0].getWidth();
        int h = images[0].getHeight();
        
        byte bytes[][] = new byte[images.length][];
        
        for(int i=0; i < images.length; ++i)
            if(!images[i].isConsistent())
                throw new IllegalArgumentException("Inconsistent images!");
            else if (images[i].getWidth() != w || images[i].getHeight() != h)
                throw new IllegalArgumentException("Different sized images!");
            else
                bytes[i] = images[i].getImage();
        
        return modulationMap(bytes);
    }
    
    /**
     * Returns the modulation map of the given images, computed pointwise
     * as (max - min) / (max + min), where max and min are taken over the
     * whole set of images.
     */
    public static float[] modulationMap(byte[]... bytes)
    {
        // The map has one entry per byte of the first array, so the other arrays must be at least
        // as long. Example: intensities 50, 200 and 120 at one pixel give (200 - 50) / (200 + 50)
        // = 0.6.
        float result[] = new float[bytes[0].length];
        
        for(int i=0; i < result.length; ++i)
        {
            float max, min;
            max = min = BasicColorModels.stu(bytes[0][i]);
            
            for(int j=1; j < bytes.length; ++j)
            {
                short intensity = BasicColorModels.stu(bytes[j][i]);
                // The else is enough because max and min both start at the first image's value, so
                // a new maximum can never also be a new minimum.
                if (intensity > max)
                    max = intensity;
                else
                    if (intensity < min) min = intensity;
            }
            
            // A pixel that is 0 in every image gives 0/0, which is NaN in float arithmetic rather
            // than an exception.
            result[i] = (max - min) / (max + min);
        }
        
        return result;
    }
    
    
    
    /**
     * Returns the rms difference of the two images as if they were
     * byte vectors, with casting modification (see
     * {@link #rmsDiff(byte[], byte[])}) so bytes are interpreted as
     * unsigned values going from 0 to 255.
     */
    public static double rmsDiff( GrayscaleImage im1 , GrayscaleImage im2 )
    {
        if(! (im1.isConsistent() && im2.isConsistent()) )
            throw new IllegalArgumentException("Inconsistent images!");
        
        else if ( im1.getWidth() != im2.getWidth() || im1.getHeight() != im2.getHeight())
            throw new IllegalArgumentException("Different sized images!");
        
        else
            return rmsDiff(im1.getImage(), im2.getImage());
    }
    
    /**
     * Returns the rms difference of the two pictures, so long as they
     * contain the same number of pixels. No test is made to ascertain
     * their shapes match.
     */
    public static double rmsDiff(byte im1[] , byte im2[])
    {
        // BasicColorModels.stu interprets each byte as an unsigned value
        double rms = 0.0;
        // Only im1's length drives the loop, so a shorter im2 throws
        // ArrayIndexOutOfBoundsException.
        for(int i=0; i < im1.length; i++)
        {
            // Differences are taken on unsigned values, so bytes 10 and -3 (read as 253) differ by
            // 243, not 13.
            double d = BasicColorModels.stu(im1[i]) - BasicColorModels.stu(im2[i]);
            rms += d*d;
        }
        // Example: one-pixel images of 10 and 13 give sqrt(9 / 1) = 3. Empty arrays give 0/0, i.e.
        // NaN.
        return Math.sqrt(rms / im1.length);
    }
    
    
    
    
    /**
     * The <i>brightness</i> of a GrayscaleImage is a rating of its bulk
     * brightness on a scale from -10 (dark) to 10 (bright).
     * <p>
     * It is the mean intensity of the image's intensity histogram, weighted by
     * the function returned by {@link #weightFunctionU(int, double, double)},
     * linearly mapped from [<code>blackLevel</code>, 256] onto [-10, 10] and
     * clamped to that range.
     *
     * @param img the image to rate
     * @param blackLevel the intensity below which all intensities are weighted alike
     * @param deepness scale of the constant added to the weight function
     * @param asymmetry shift of the weight function's center towards low intensities
     * @return a value in [-10.0, 10.0] rating the image's brightness
     */
    
    public static double brightness(GrayscaleImage img, int blackLevel, double deepness, double asymmetry)
    {
        return brightness(intensityHistogram(img), weightFunctionU(blackLevel, deepness, asymmetry), blackLevel );
    }
    
    /**
     * wFunct must have at least as many entries as the histogram, because both are indexed by
     * intensity.
     */
    public static double brightness(int[] intensityHistogram, double[] wFunct, int blackLevel)
    {
        double num = 0.0, den = 0.0;
        for(int i=0; i < intensityHistogram.length; i++)
        {
            double filteredWSum = wFunct[i] * intensityHistogram[i];
            num += i * filteredWSum;
            den += filteredWSum;
        }
        // Maps the weighted mean linearly. With blackLevel 56, a mean of 56 gives -10, 156 gives 0
        // and 256 gives 10. An empty histogram leaves den at 0, and the resulting NaN passes
        // through the clamp unchanged.
        double cma = 20 * ( num / den - blackLevel ) / (256 - blackLevel) - 10;
        return Math.min( Math.max(cma, -10.0), 10.0);
    }
    
    public static double[] weightFunctionU(int blackLevel, double deepness, double asymmetry)
    {
        // center of U graph
        double da = 256 - blackLevel;
        // The center sits halfway between blackLevel and 256, moved down by asymmetry. For
        // example, blackLevel 56 and asymmetry 0 give 156.
        double dc = blackLevel + da / 2 - asymmetry;
        
        // constant added to the quartic part of the U-shaped weight
        double uConstant = deepness * 0.5 * (Math.pow(256 - dc, 5) - Math.pow(blackLevel - dc, 5));
        
        // With the center at 156 and blackLevel 56, the constant is deepness * 0.5 * (100^5 -
        // (-100)^5) = deepness * 1e10.
        double[] wFunct = new double[256];
        for(int i=0; i < wFunct.length; i++)
        {
            // Intensities below blackLevel are treated as blackLevel, so all of them get the same
            // weight.
            double diff = Math.max(i, blackLevel) - dc;
            wFunct[i] = Math.pow(diff, 4) + uConstant;
        }
        return wFunct;
    }
    
    /**
     * Returns the sum of the histogram array elements comprised between
     * indices <code>minBin</code> and <code>maxBin</code>, i.e.,
     * <code>histogramCount(hist, minBin, maxBin)</code>
     * equals sum<sub>i=minBin</sub><sup>maxBin</sup>(<code>hist[i]</code>)
     */
    public static int histogramCount(int[] histogram, int minBin, int maxBin)
    {
        int n = 0;
        // Both bounds are inclusive, and a minBin greater than maxBin gives 0. Bins outside the
        // array throw.
        for(int i=minBin; i <= maxBin; i++)
            n += histogram[i];
        return n;
    }
    
    /**
     * Returns the highest index whose bin holds at least one tenth
     * of the count found in the histogram's peak bin.
     */
    public static int smartMax(int[] histogram)
    {
        // This is integer division: a peak count of 95 gives a threshold of 9. Any peak below 10
        // gives 0, so every bin qualifies and the last index is returned.
        final int thresholdCount = histogram[peak(histogram)] / 10;
        int maxIndexWithMoreThanThresholdBin = -1;
        for(int i=0; i < histogram.length; i++)
            if (histogram[i] >= thresholdCount)
                maxIndexWithMoreThanThresholdBin = i;
        
        return maxIndexWithMoreThanThresholdBin;
    }
    
    /**
     * Returns the high intensity limit in the given histogram
     * array, i.e., the last non-zero bin that can be found
     * in the histogram, or -1 if there is none.
     */
    public static int max(int[] histogram)
    {
        int maxIndexWithNonZeroBin = -1;
        for(int i=0; i < histogram.length; i++)
            if(histogram[i] > 0)
                maxIndexWithNonZeroBin = i;
        return maxIndexWithNonZeroBin;
    }
    
    /**
     * Returns the intensity value for which the given histogram
     * gets its maximum. If several bins share the maximum, the
     * highest of their indices is returned.
     */
    public static int peak (int[] histogram)
    {
        // Starting at Integer.MIN_VALUE makes the first bin always qualify, so -1 comes back only
        // for an empty array. Using >= moves the result to the later bin on ties.
        int max = Integer.MIN_VALUE;
        int maxIndexBin = -1;
        
        for ( int i=0; i < histogram.length; i++)
            if(histogram[i] >= max)
            {
                maxIndexBin = i;
                max = histogram[maxIndexBin];
            }
        
        return maxIndexBin;
    }
    
    public static int[] intensityHistogram(Camera cam, GrayscaleImage img)
    {
        return intensityHistogram(cam, img, defaultSkip);
    }
    
    /**
     * This convenience method retrieves the given camera's current live frame,
     * and analyzes it with a
     * {@link #intensityHistogram(com.dalvelio.image.GrayscaleImage, int) } call.
     * <p>
     * The {@code skip} parameter works exactly the same way.
     *
     * @param skip
     *  The sampling step, in pixels, along both axes of the image.
     *
     * @param cam
     *  The camera stating the image format.
     *
     * @param img
     *  A GrayscaleImage fitting the picture retrieved by this camera. If the convenience method finds
     *  it not sized properly when compared to the current camera format (Height, Width),
     *  it re-initializes this GrayscaleImage with the correct size.
     *
     * @return
     *  {@code null} if the camera has no image format or if {@code img} is {@code null},
     *  the <code>int[256]</code> array containing the histogram of {@code img} otherwise.
     */
    public static int[] intensityHistogram(Camera cam, GrayscaleImage img, int skip)
    {
        TImgFormat imgf = cam.getImgFormat();
        if(imgf==null || img==null)
            return null;
        // The image is resized and initialized before capture so the camera writes into a buffer
        // of the current format.
        if (imgf.Height != img.getHeight() || imgf.Width != img.getWidth())
        {
            img.setHeight( imgf.Height );
            img.setWidth( imgf.Width );
            img.initialize();
        }

        cam.getCurrentImage(img);

        return intensityHistogram(img, skip);
    }

    public static int[] intensityHistogram(GrayscaleImage gsi)
    {
        return intensityHistogram(gsi, defaultSkip);
    }
    
    /**Returns a 256-bin histogram containing a summary of the intensities of the image's pixels.
     *
     * skip can be set to 1 if you want to include all pixels.
     */
    public static int[] intensityHistogram(GrayscaleImage gsi, int skip)
    {
        // Invalid input yields an all-zero histogram, not null, unlike the camera overload.
        if( null == gsi || !gsi.isConsistent() || skip < 1 )
            return new int[256];
        
        int Width = gsi.getWidth(), Height = gsi.getHeight();
        int[] hist = new int[256];
        
        // Sampling starts half a step in, so each sample sits near the middle of its skip-by-skip
        // cell. For example, skip 5 reads columns 2, 7, 12 and so on.
        int i=skip>>1, j=skip>>1;
        do
        {
            short s = gsi.getIntensityAt(i,j);

            // Intensities are used directly as indices, so they must lie in 0..255.
            hist[s]++;
            
            i += skip;
            if( i >= Width )
            {
                i = skip>>1;
                j += skip;
            }
        } while( j < Height );
        
        return hist;
    }
    
    
    /**
     * Estimates the proportion of saturated pixels. Starting just below
     * <code>saturationValue</code>, the histogram is searched downwards for the
     * peak of its three-bin filtered counts; the counts are summed down to the
     * index mirroring the saturation value around that peak. The result is
     * the count at <code>saturationValue</code> divided by the total of that sum
     * and the saturated count, or 0 if that total is 0.
     */
    public static float satProportion(int[] smallHistogram, int saturationValue)
    {
        // saturationValue must be at least 2. Below 255, the next bin must be empty, meaning
        // nothing brighter than saturation was recorded.
        assert saturationValue == 255 || smallHistogram[saturationValue+1] == 0: "A value exceeding the saturation value was found.";
        
        int prevprevLvl = smallHistogram[saturationValue-1];
        int prevLvl = smallHistogram[saturationValue-2];
        int sum = prevprevLvl + prevLvl;
        
        int i = saturationValue - 3;
        // Starting at -1 means the first window can never stop the loop, because sums of
        // non-negative counts are never below -1.
        int prevFiltered = -1;
        for(; i >= 0; i--)
        {
            int thisLvl = smallHistogram[i];
            sum += thisLvl;
            // This three-bin window is centred on i + 1.
            int filtered = thisLvl + prevLvl + prevprevLvl;
            
            // Stop once the filtered counts start to decrease, or stay at zero
            if (filtered < prevFiltered || (prevFiltered==0 && filtered==0))
                break;
            
            prevFiltered = filtered;
            prevprevLvl = prevLvl;
            prevLvl = thisLvl;
        }
        
        // reused: index of the peak found
        prevLvl = i + 2;
        
        // The window that stopped the search is centred on i + 1, so the peak is the previous
        // centre, i + 2. If the search never stopped, i is -1 and the peak is taken as 1. Example:
        // saturation 255 and a peak at 200 give a lower limit of 145.
        int limIndex = Math.max(0,(prevLvl<<1) - saturationValue);
        
        --i; // continue summing below the last index already included
        while (i >= limIndex)
            sum += smallHistogram[i--];
        
        i = smallHistogram[saturationValue]; // reused: now holds the saturated count
        sum += i;
        
        // Example: 30 saturated pixels and 270 counted below them give 30 / 300 = 0.1.
        float retVal = sum>0? (float)((double)i/sum) : 0.0f;
        
        if (logger.isLoggable(Level.FINE))
            logger.log(Level.FINE,
                "ImageStatistics#satProportion: Returning proportion {0}; peak found at index {1}, summed down to {2}, satValue=={3}",
                new Object[]{Float.toString(retVal),Integer.toString(prevLvl),Integer.toString(limIndex),Integer.toString(saturationValue)});
        return retVal;
    }

    /**
     * Returns the average pixel intensity of the given image.
     */
    public static double averageIntensity(GrayscaleImage gsi)
    {
        return averageIntensity(gsi, defaultSkip);
    }
    
    /**
     * Returns the average pixel intensity of the given image, considering
     * pixel indexes that increase by multiples of <code>skip</code> following
     * the image's width and height.
     */
    public static double averageIntensity(GrayscaleImage gsi, int skip)
    {
        return averageIntensity(intensityHistogram(gsi, skip));
    }
    
    /**Returns the average intensity described by the given histogram.
     * @param intensityHistogram
     * index is intensity, values are counts
     */
    public static double averageIntensity(int[] intensityHistogram)
    {
        double averageIntensity = 0;
        int histogramSum = 0;
        
        for(int i=0; i < intensityHistogram.length; i++)
        {
            averageIntensity += i*intensityHistogram[i];
            histogramSum += intensityHistogram[i];
        }
        
        // An empty or all-zero histogram gives 0/0, which is NaN because the division is in
        // double.
        averageIntensity /= histogramSum;
        
        return averageIntensity;
    }
    
    
    private ImageStatistics()
    {
    }
    
    private final static Logger logger = Logger.getLogger(ImageStatistics.class.getName());

}
