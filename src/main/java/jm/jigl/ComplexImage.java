package jm.jigl;

/**
 * A complex image held as two RealGrayImages of the same size, the real and the imaginary part.
 */
public class ComplexImage
{
    private RealGrayImage re;
    private RealGrayImage im;

    /**
     * Both parts start at 0.
     */
    public ComplexImage(int width, int height)
    {
        re = new RealGrayImage(width, height);
        im = new RealGrayImage(width, height);
    }

    public int X()
    {
        return re.X();
    }

    public int Y()
    {
        return re.Y();
    }

    /**
     * Returns the held part itself, not a copy, so writes to it change this image.
     */
    public RealGrayImage real()
    {
        return re;
    }

    public RealGrayImage imag()
    {
        return im;
    }

    /**
     * There is no size check here; X() and Y() are always read from the real part.
     */
    public void setReal(RealGrayImage real)
    {
        re = real;
    }

    public void setImag(RealGrayImage imag)
    {
        im = imag;
    }

    public float getReal(int x, int y)
    {
        return re.get(x,y);
    }

    public float getImag(int x, int y)
    {
        return im.get(x,y);
    }
}
