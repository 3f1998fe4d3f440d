/*
 * Copies a real image into a row-major double array and transforms every row in place with fft1D,
 * then every column. The column results are scaled and stored as floats in a new ComplexImage. The
 * two doFFT overloads differ only in the pixel type they read, and the input image is only read.
 * fft1D depends on power-of-two lengths, because its bit reversal and butterfly stages halve and
 * double the length.
 */
package jm.jigl;

/**
 * The two-dimensional discrete Fourier transform of a real image, by a radix-2 FFT over the rows
 * and then over the columns. Width and height must be powers of two.
 *
 * forward:  F(u,v) = sum f(x,y) * exp(-2*pi*i*(u*x/W + v*y/H))
 * inverse:  f(x,y) = 1/(W*H) * sum F(u,v) * exp(+2*pi*i*(u*x/W + v*y/H))
 */
public class FFT
{
    /**
     * Forward transform when forward is true (not normalised), inverse transform (normalised by
     * 1/(width*height)) when it is false.
     */
    public static ComplexImage doFFT(GrayImage img, boolean forward)
    {
        int w = img.X();
        int h = img.Y();
        // Row-major copy, with pixel (x,y) at y*w+x, which is the layout transform indexes.
        double[] re = new double[w*h];

        for(int y=0; y<h; y++)
            for(int x=0; x<w; x++)
                re[y*w+x] = img.get(x,y);

        return transform(re, w, h, forward);
    }

    public static ComplexImage doFFT(RealGrayImage img, boolean forward)
    {
        int w = img.X();
        int h = img.Y();
        double[] re = new double[w*h];

        for(int y=0; y<h; y++)
            for(int x=0; x<w; x++)
                re[y*w+x] = img.get(x,y);

        return transform(re, w, h, forward);
    }

    private static ComplexImage transform(double[] re, int w, int h, boolean forward)
    {
        // The input is real, so the imaginary part starts at zero and the row pass fills it.
        double[] im = new double[w*h];
        double[] rowRe = new double[w];
        double[] rowIm = new double[w];
        double[] colRe = new double[h];
        double[] colIm = new double[h];

        // The row pass writes back into re and im, so the column pass works on values already
        // transformed along the rows.
        for(int y=0; y<h; y++)
        {
            System.arraycopy(re, y*w, rowRe, 0, w);
            System.arraycopy(im, y*w, rowIm, 0, w);
            fft1D(rowRe, rowIm, forward);
            System.arraycopy(rowRe, 0, re, y*w, w);
            System.arraycopy(rowIm, 0, im, y*w, w);
        }

        ComplexImage result = new ComplexImage(w, h);
        RealGrayImage resRe = result.real();
        RealGrayImage resIm = result.imag();
        // Only the inverse is scaled, once after both passes. For an 8x8 image the factor is 1/64.
        double norm = forward ? 1.0 : 1.0/(w*h);

        // Columns are strided in the row-major arrays, so each one is copied into colRe and colIm
        // before fft1D.
        for(int x=0; x<w; x++)
        {
            for(int y=0; y<h; y++)
            {
                colRe[y] = re[y*w+x];
                colIm[y] = im[y*w+x];
            }
            fft1D(colRe, colIm, forward);
            for(int y=0; y<h; y++)
            {
                resRe.set(x, y, (float)(colRe[y]*norm));
                resIm.set(x, y, (float)(colIm[y]*norm));
            }
        }

        return result;
    }

    /**
     * In-place iterative radix-2 FFT (bit reversal, then butterflies), without normalisation.
     */
    private static void fft1D(double[] re, double[] im, boolean forward)
    {
        int n = re.length;

        // j holds the bit-reversed value of i. The inner loop clears the leading ones of j from
        // the top bit down, and the next line sets the first zero. For n = 8 this pairs 1 with 4
        // and 3 with 6.
        for(int i=1, j=0; i<n; i++)
        {
            int bit = n>>1;
            for(; (j&bit)!=0; bit>>=1)
                j ^= bit;
            j ^= bit;
            // Swapping only when i < j exchanges each pair once; the second visit would undo it.
            if(i < j)
            {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }

        // Forward uses exp(-2*pi*i*k/len), and the inverse uses its conjugate.
        double sign = forward ? -1.0 : 1.0;

        for(int len=2; len<=n; len<<=1)
        {
            // wRe and wIm are the unit twiddle step of this stage. cur is multiplied by it after
            // each butterfly, so at k it holds exp(sign*2*pi*i*k/len). For len = 4 forward, the
            // step is -i.
            double angle = sign*2*Math.PI/len;
            double wRe = Math.cos(angle);
            double wIm = Math.sin(angle);
            for(int i=0; i<n; i+=len)
            {
                double curRe = 1.0;
                double curIm = 0.0;
                for(int k=0; k<len/2; k++)
                {
                    int a = i+k;
                    int b = i+k+len/2;
                    // t = x[b]*cur. b takes a-t before a takes a+t, because both results need the
                    // old value at a.
                    double tRe = re[b]*curRe - im[b]*curIm;
                    double tIm = re[b]*curIm + im[b]*curRe;
                    re[b] = re[a]-tRe;
                    im[b] = im[a]-tIm;
                    re[a] += tRe;
                    im[a] += tIm;
                    double nRe = curRe*wRe - curIm*wIm;
                    curIm = curRe*wIm + curIm*wRe;
                    curRe = nRe;
                }
            }
        }
    }
}
