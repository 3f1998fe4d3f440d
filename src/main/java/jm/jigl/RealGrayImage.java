package jm.jigl;

/**
 * An image of float values, addressed as get(x, y) with x in 0..X()-1 and y in 0..Y()-1.
 */
public class RealGrayImage
{
    private int width;
    private int height;
    private float[] data;

    /**
     * All values start at 0.
     */
    public RealGrayImage(int width, int height)
    {
        this.width = width;
        this.height = height;
        // Row-major as in GrayImage: (x, y) is at y*width+x, with no bounds check beyond the
        // array's own.
        data = new float[width*height];
    }

    public int X()
    {
        return width;
    }

    public int Y()
    {
        return height;
    }

    public float get(int x, int y)
    {
        return data[y*width+x];
    }

    public void set(int x, int y, float value)
    {
        data[y*width+x] = value;
    }
}
