package jm.jigl;

import java.awt.Image;
import java.awt.image.PixelGrabber;

/**
 * An image of int gray values, addressed as get(x, y) with x in 0..X()-1 and y in 0..Y()-1.
 */
public class GrayImage
{
    private int width;
    private int height;
    private int[] data;

    /**
     * All values start at 0.
     */
    public GrayImage(int width, int height)
    {
        this.width = width;
        this.height = height;
        // Row-major: pixel (x, y) is at index y*width+x.
        data = new int[width*height];
    }

    /**
     * Takes the gray value of each pixel of an AWT image, the mean of its red, green and blue
     * parts. For the gray LUT of a ByteProcessor this is the byte value itself (0..255).
     */
    public GrayImage(Image img)
    {
        // Grabs the whole image (-1, -1) as default-RGB ints, one per pixel, row by row.
        PixelGrabber grabber = new PixelGrabber(img, 0, 0, -1, -1, true);
        try
        {
            grabber.grabPixels();
        }
        catch(InterruptedException e)
        {
            e.printStackTrace();
        }
        width = grabber.getWidth();
        height = grabber.getHeight();
        int[] rgb = (int[])grabber.getPixels();
        data = new int[width*height];
        for(int i=0; i<width*height; i++)
        {
            int c = rgb[i];
            // Integer mean of the three channels. For example, (255, 0, 0) gives 85.
            data[i] = (((c>>16)&0xff)+((c>>8)&0xff)+(c&0xff))/3;
        }
    }

    public int X()
    {
        return width;
    }

    public int Y()
    {
        return height;
    }

    public int get(int x, int y)
    {
        return data[y*width+x];
    }

    public void set(int x, int y, int value)
    {
        data[y*width+x] = value;
    }

    /**
     * Clips every value to the byte range 0..255.
     */
    public void byteSize()
    {
        // Values are clipped, not scaled. For example, -7 becomes 0 and 300 becomes 255.
        for(int i=0; i<data.length; i++)
        {
            if(data[i] < 0) data[i] = 0;
            if(data[i] > 255) data[i] = 255;
        }
    }

    /**
     * Sets every value to 0.
     */
    public void clear()
    {
        java.util.Arrays.fill(data, 0);
    }
}
