package jm.jigl;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class FFTTest
{
    @Test
    public void forwardThenInverseGivesTheInputBack()
    {
        // 16 wide, 8 high, so a mix-up of width and height shows.
        RealGrayImage in = new RealGrayImage(16, 8);
        // A fixed seed gives the same input on every run.
        Random random = new Random(1);
        for (int y=0; y<8; y++)
            for (int x=0; x<16; x++)
                in.set(x, y, random.nextInt(256));

        ComplexImage f = FFT.doFFT(in, true);
        // Inverse of a complex image through the real entry point, by linearity:
        // inv(re + i*im) = inv(re) + i*inv(im).
        ComplexImage a = FFT.doFFT(f.real(), false);
        ComplexImage b = FFT.doFFT(f.imag(), false);
        for (int y=0; y<8; y++)
            for (int x=0; x<16; x++)
            {
                // The real part of inv(re) + i*inv(im) is a.re - b.im, because i*i = -1. Its
                // imaginary part is a.im + b.re, and it must be 0 for a real input.
                assertEquals(in.get(x,y), a.getReal(x,y)-b.getImag(x,y), 1e-3);
                assertEquals(0, a.getImag(x,y)+b.getReal(x,y), 1e-3);
            }
    }

    @Test
    public void singleBrightPixelGivesAFlatMagnitude()
    {
        GrayImage in = new GrayImage(16, 8);
        in.set(3, 5, 200);

        ComplexImage f = FFT.doFFT(in, true);
        for (int y=0; y<8; y++)
            for (int x=0; x<16; x++)
                assertEquals(200, Math.hypot(f.getReal(x,y), f.getImag(x,y)), 1e-3);
    }
}
