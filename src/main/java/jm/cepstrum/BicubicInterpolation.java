package jm.cepstrum;

/**
 * Bicubic interpolation (cubic convolution, a = -0.5) of a 16-bit image, its pixels read as
 * unsigned values. Whole positions give the pixel itself.
 */
public class BicubicInterpolation
{
    private short[] pixels;
    private int width;
    private int height;

    public BicubicInterpolation(short[] pixels, int width, int height)
    {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    /**
     * Positions outside the image are clamped to its edge, and so are the neighbours of a
     * position near the edge. The result is rounded and clipped to 0..65535.
     */
    public int getPixel(double x, double y)
    {
        if (x<0) x = 0;
        if (y<0) y = 0;
        if (x>width-1) x = width-1;
        if (y>height-1) y = height-1;
        int x0 = (int)Math.floor(x);
        int y0 = (int)Math.floor(y);
        double fx = x-x0;
        double fy = y-y0;
        double sum = 0.0;
        for (int j=-1;j<=2;j++)
        {
            int py = Math.min(Math.max(y0+j,0),height-1);
            double row = 0.0;
            for (int i=-1;i<=2;i++)
            {
                int px = Math.min(Math.max(x0+i,0),width-1);
                // &0xffff reads each short as 0..65535, so a stored -1 counts as 65535.
                row += (pixels[py*width+px]&0xffff)*cubic(i-fx);
            }
            // Example at fx = fy = 0.5: each axis uses the weights -0.0625, 0.5625, 0.5625,
            // -0.0625, which add up to 1.
            sum += row*cubic(j-fy);
        }
        int val = (int)Math.round(sum);
        // The negative outer weights can push the sum outside the neighbours' range, hence the
        // clip.
        if (val<0) val = 0;
        if (val>65535) val = 65535;
        return val;
    }

    /**
     * Kernel weight at distance t: 1 at t = 0, 0 at the other whole distances, 0 beyond 2.
     */
    private static double cubic(double t)
    {
        t = Math.abs(t);
        if (t<1) return (1.5*t-2.5)*t*t+1;
        if (t<2) return ((-0.5*t+2.5)*t-4)*t+2;
        return 0.0;
    }
}
