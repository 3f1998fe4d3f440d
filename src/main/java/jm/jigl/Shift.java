package jm.jigl;

/**
 * Moves the content of an image by (dx, dy) with wrap-around: the value at (x, y) goes to
 * ((x+dx) mod width, (y+dy) mod height). Shifting by half the size in both axes swaps the
 * quadrants, which moves the zero frequency of an FFT to the image centre.
 */
public class Shift
{
    private int dx;
    private int dy;

    /**
     * wrap = 1 wraps the content around the edges, the only mode there is.
     */
    public Shift(int dx, int dy, int wrap)
    {
        this.dx = dx;
        this.dy = dy;
    }

    /**
     * Returns a new image; the input is left as it is.
     */
    public RealGrayImage apply(RealGrayImage img)
    {
        int w = img.X();
        int h = img.Y();
        RealGrayImage result = new RealGrayImage(w, h);

        for(int y=0; y<h; y++)
        {
            // Java's % keeps the sign of the dividend, so adding h before the second % brings the
            // row into 0 to h-1. With h = 8, y = 0 and dy = -3: -3 % 8 = -3, then (-3 + 8) % 8 =
            // 5.
            int ny = ((y+dy)%h+h)%h;
            for(int x=0; x<w; x++)
            {
                int nx = ((x+dx)%w+w)%w;
                result.set(nx, ny, img.get(x,y));
            }
        }

        return result;
    }
}
