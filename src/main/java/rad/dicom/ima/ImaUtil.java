package rad.dicom.ima;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * Class ImaUtil
 *
 * Image helpers of the DICOM library: the automatic window of a pixel array
 * and the windowed picture of a GeneralImageIOD.
 */
public class ImaUtil
{
    /** Calculate a window { center, width } that spans the lowest to the
     * highest pixel value of 'pixel16'. The width is at least 1.
     *
     * @param pixel16 pixels as GeneralImageIOD holds them, already masked
     * to 'bitsStored' bits (unsigned) or sign extended from them (signed).
     * @param bitsStored bits stored per pixel (the pixels are masked or sign
     * extended by GeneralImageIOD already, so only their sign matters here).
     * @param unsignedPixel true if the short values are to be read unsigned.
     */
    public static int[] calcAutomaticCW(short[] pixel16,
                                        int bitsStored,
                                        boolean unsignedPixel)
    {
        // The values are at most 16 bits wide, so max - min always fits in an int.
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;

        for( int i = 0; i < pixel16.length; ++i )
        {
            int v = pixelValue(pixel16[i], unsignedPixel);

            if( v < min ) min = v;
            if( v > max ) max = v;
        }

        int[] cw = new int[2];

        // For pixels from 100 to 1100 the window is width 1000 and center 600. A single value v
        // gives width 1 and center v.
        cw[1] = max - min;
        if( cw[1] < 1 ) cw[1] = 1;
        cw[0] = min + cw[1] / 2;

        return cw;
    }


    /** Build an image of gi.columns x gi.rows from the pixels of 'gi'.
     *
     * Monochrome pixels are mapped linearly from center - width/2 ..
     * center + width/2 onto 0..255 (lower values give 0, higher ones 255)
     * and shown through gi.cModel, so that a MONOCHROME1 image shows
     * inverted. Palette color pixels index gi.cModel with their own value.
     */
    public static Image GIODtoImage(GeneralImageIOD gi, int center, int width)
    {
        int nPixel = gi.rows * gi.columns;
        int[] index = new int[nPixel];

        // A width of 1 or more also keeps the division below away from zero.
        if( width < 1 ) width = 1;   // the mouse may drag the width below 1

        int low = center - width / 2;

        for( int p = 0; p < nPixel; ++p )
        {
            int v = pixelValue(gi.pixel16[p], gi.unsignedPixel);

            if( gi.photometricInterpretation == GeneralImageIOD.PI_PALETTE_COLOR )
            {
                // Palette pixels bypass the window, so center and width have no effect on them.
                index[p] = v;
            }
            else
            {
                // The long keeps (v - low) * 255 from overflowing. With center 40 and width 80,
                // low is 0 and v = 40 gives 127.
                int g = (int)((long)(v - low) * 255 / width);

                if( g < 0 ) g = 0;
                if( g > 255 ) g = 255;
                index[p] = g;
            }
        }

        // The index array holds one sample per pixel, so cModel must describe a single band.
        WritableRaster raster = gi.cModel.createCompatibleWritableRaster(gi.columns, gi.rows);
        raster.setPixels(0, 0, gi.columns, gi.rows, index);

        return new BufferedImage(gi.cModel, raster, false, null);
    }


    private static int pixelValue(short pixel, boolean unsignedPixel)
    {
        // The mask reads the short as 0..65535, so (short)-1 gives 65535.
        if( unsignedPixel ) return pixel & 0xFFFF;
        return pixel;
    }
}
