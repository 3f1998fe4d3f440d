/*
 * Estimates the translation between two equal-sized images with a cepstrum. Both images are
 * optionally edge-filtered and windowed, then pasted side by side into one zero-padded canvas. The
 * canvas then goes through a Fourier transform, a log power spectrum, a second transform, and a
 * search for the strongest peak in a fixed column band. calculateTranslation drives each run and
 * must come first, because it sets the sizes and paste positions that applyWindow, doCepstrum and
 * findLocalMax read from fields. The peak's offset from the band centre becomes the translation,
 * while peak quality and peak-to-mean ratio are kept in public fields. When showImages is set,
 * each stage adds a scaled slice to a public ImageJ stack.
 */
package jm.cepstrum;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ShortProcessor;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.ColorModel;

import jm.jigl.ComplexImage;
import jm.jigl.FFT;
import jm.jigl.GrayImage;
import jm.jigl.RealGrayImage;
import jm.jigl.Shift;

/**
 * Extends Frame only for the size and layout set in jbInit; no component is added anywhere in this
 * class.
 */
public class Cepstrum extends Frame {

    /**
     * Size of the input images for the current run, set by calculateTranslation and read by
     * applyWindow.
     */
    private int img_width;
    private int img_height;
    /**
     * Padded canvas size; both images are pasted into a canvas of this size.
     */
    private int all_width;
    private int all_height;
    /**
     * Top-left corners of the first and second pasted image in the canvas; applyWindow places
     * every taper and seam step relative to them.
     */
    private Point img1_pos;
    private Point img2_pos;
    private boolean destroy_when_ready;
    private boolean imgs_docked;
    private boolean do_windowing;
    private boolean do_sobel;
    private boolean check_result;

    /**
     * verbose sends a message per stage to the ImageJ log; writeLog controls the appends to
     * cepstrum.log.
     */
    private boolean verbose=true;
	private boolean writeLog=true;

    /**
     * Result of the last findLocalMax run; stays -1 until a run reaches the peak search.
     */
    private int translation_x;
    private int translation_y;

    private ImagePlus orgImage = null;
    private ImagePlus fftImage = null;
    private ImagePlus psImage = null;
    private ImagePlus fft2Image = null;
    private ImagePlus ps2Image = null;

    /**
     * Created once, on the first calculateTranslation call with showImages set, all with that
     * call's canvas size; every later run appends one slice per stage to the same stacks.
     */
    public ImageStack orgStack=null;
    public ImageStack fftStack=null;
    public ImageStack psStack=null;
    public ImageStack fft2Stack=null;
    public ImageStack ps2Stack=null;
    public boolean showImages = true;
    /**
     * Set by findLocalMax. peakQuality is the summed distance from the strongest peak to the next
     * four, and peakAboveAverage is the strongest peak's power divided by the mean power of the
     * search band.
     */
    public double peakQuality = 0;
    public double peakAboveAverage = 0;
    /**
     * Intermediate images of the current run: img1 is the pasted canvas, img2 the windowed log
     * power spectrum, img3 the power of the second transform, and img4 the peak marker image.
     */
    private GrayImage input1;
    private GrayImage input2;
    private GrayImage img1;
    private RealGrayImage img2;
    private RealGrayImage img3;
    private GrayImage img4;
    FlowLayout flowLayout1 = new FlowLayout();

    /**
     * Defaults turn on Sobel filtering, windowing and docked seam smoothing. Any exception from
     * jbInit is printed rather than thrown, so construction returns normally.
     */
    public Cepstrum()
    {
        try
        {
            check_result = true;
            destroy_when_ready = true;
            do_sobel = true;
            do_windowing = true;
            imgs_docked = true;
            translation_x = -1;
            translation_y = -1;

            jbInit();

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public void setVerbose(boolean v) {
    	this.verbose = v;
    }

	public void setWriteLog(boolean log) {
		this.writeLog = log;
	}
    
    /**
     * Returns true only when doCepstrum finishes. On mismatched sizes, a failed run or an
     * exception, it returns false and shift keeps -1, -1.
     */
    public boolean calculateTranslation(Image in1, Image in2, Point shift)
    {
        boolean result = false;

        try
        {
            shift.x = -1;
            shift.y = -1;

            input1 = new GrayImage(in1);
            input2 = new GrayImage(in2);

            // Different sizes end the run before the canvas sizes or positions are set.
            if(input1.X() != input2.X() || input1.Y() != input2.Y())
                return result;

            img_width = input1.X();
            img_height = input1.Y();

            // Gives the padding that lifts each side to the next power of two; for example, 100
            // gets 28, for a padded side of 128.
            int offset_x = offsetToPowerOf2(img_width);
            int offset_y = offsetToPowerOf2(img_height);

            // xydiff compares twice the padded width with the padded height. For 100x100 input it
            // is 256-128=128, so offset_y grows to 156 and the padded height becomes 256, twice
            // the padded width.
            int xydiff = ((img_width+offset_x)*2 - (img_height+offset_y));

            if(xydiff != 0)
                if(xydiff > 0)
                    offset_y += Math.abs(xydiff);
                else
                    offset_x += (xydiff/2);
            // The canvas is four padded widths across and two padded heights down; in the 100x100
            // case both come to 512, so the canvas is square whenever the xydiff > 0 branch ran.
            all_width = (img_width+offset_x)*2*2;
            all_height = (img_height+offset_y)*2;

            // Both images sit a quarter of the canvas down. The first starts a quarter across and
            // the second half across, each nudged by half the padding. For 100x100 that gives
            // (142, 206) and (270, 206), leaving a 28-column gap between them.
            img1_pos = new Point(all_width/4+offset_x/2, all_height/4+offset_y/2);
            img2_pos = new Point(all_width/2+offset_x/2, all_height/4+offset_y/2);
            img1 = new GrayImage(all_width, all_height);

            if(verbose)
            	IJ.write("Sobel-Operator...");

            // Edge filtering runs before windowing, so the window weights the Sobel magnitudes
            // rather than the raw pixels.
            if(do_sobel) {
                input1 = filterSobel(input1);
                input2 = filterSobel(input2);
            }

            if(verbose)
            	IJ.write("Applying Window...");

            if(do_windowing)
            {
                // With inverse set, the weight is near 1 at the image edges and 0 at the centre,
                // as traced in filterKBWindow.
                input1 = filterKBWindow(input1, true);
                input2 = filterKBWindow(input2, true);
            }

            // Copies both inputs to their paste positions; the rest of the canvas is left as
            // created.
            for(int x=0; x<img_width; x++)
            {
                for(int y=0; y<img_height; y++)
                {
                    img1.set(img1_pos.x+x, img1_pos.y+y, input1.get(x,y));

                    img1.set(img2_pos.x+x, img2_pos.y+y, input2.get(x,y));
                }
            }
            if(orgStack==null && showImages)
            {
                // The 10x10 ShortProcessor only supplies the 16-bit gray color model for the
                // stacks.
                ShortProcessor sp = new ShortProcessor(10,10, true);
                ColorModel cm = sp.getColorModel();
                orgStack = new ImageStack(all_width, all_height, cm);
                fftStack = new ImageStack(all_width, all_height, cm);
                psStack = new ImageStack(all_width, all_height, cm);
                fft2Stack = new ImageStack(all_width, all_height, cm);
                ps2Stack = new ImageStack(all_width, all_height, cm);
            }

			if (showImages)
				orgStack.addSlice(" ", getGrayArray(img1));
            // Starts a pipe-separated log record with the options and canvas size; findLocalMax
            // appends the peak quality and ratio to the same file later in this run.
            if(writeLog)
            {
				ResultLog logFile = new ResultLog("cepstrum.log");
				logFile.append(""+do_sobel+"|"+do_windowing+"|"+all_width+"|"+all_height+"|");
            }
        // doCepstrum sets translation_x and translation_y through findLocalMax; they are copied to
        // shift only after it succeeds.
        result=doCepstrum();
        if(!result) return result;

        shift.x=translation_x;
        shift.y=translation_y;

        return result;
        }
    catch(Exception e)
    {
    	e.printStackTrace();
        result=false;
    }

    return result;
}


/**
 * Returns how far size lies below the next power of two, or 0 when size is a power of two or at
 * most 2. For 100, power climbs 4, 8, ..., 128, and the last assignment leaves 128-100=28. For 64,
 * the loop meets power==size and returns 0.
 */
private int offsetToPowerOf2(int size)
{
    int offset = 0;
    int power = 2;

    while(power < size)
    {
        power *= 2;
        if(power == size)
            return 0;
    	offset = (power-size);
    }

return offset;
}




    /**
     * Runs the cepstrum on the canvas in img1: window, transform, centre, power, log, window,
     * transform, centre, then the peak search. Exceptions are printed and turned into false.
     */
    private boolean doCepstrum() throws Exception
    {
        boolean result = false;

        try
        {
            if(verbose) IJ.write("Applying Window...");
            // applyWindow changes img1 in place, using the paste positions set by
            // calculateTranslation.
            if(do_windowing) applyWindow(img1);

            if(verbose) IJ.write("Fourier-Transformation...");
            ComplexImage imgcc = FFT.doFFT(img1, true);

            if(verbose) IJ.write("Centering FFT-Image...");
            // Real and imaginary parts are shifted by half the width and height, which the log
            // message calls centering. Both parts need the same shift so that each complex value
            // stays paired.
            Shift shift = new Shift(imgcc.X()/2, imgcc.Y()/2, 1);
            RealGrayImage imgr = (RealGrayImage)shift.apply(imgcc.real());
            RealGrayImage imgi = (RealGrayImage)shift.apply(imgcc.imag());
            imgcc.setImag(imgi);
            imgcc.setReal(imgr);

            if(showImages) fftStack.addSlice(" ", getGrayArray(imgcc));

            if(verbose) IJ.write("Building Power-Spectrum...");
            // Power is real squared plus imaginary squared per pixel, so the phase is dropped
            // here.
            img2 = filterPower(imgcc);

            if(verbose) IJ.write("calculating Log[] of Image...");
            // log(1+power), so a zero power value gives 0 rather than negative infinity.
            img2 = filterLog(img2);

            if(verbose) IJ.write("Applying Window...");
            // With inverse false, the weight is about 1 at the centre of the spectrum and about
            // 0.0015 at its edges.
            if(do_windowing) img2 = filterKBWindow(img2, false);

            if(showImages) psStack.addSlice(" ", getGrayArray(img2));
			
			

            if(verbose) IJ.write("Fourier-Transformation...");
            // This second transform of the log power spectrum gives the cepstrum that findLocalMax
            // searches.
            ComplexImage imgcc2 = FFT.doFFT(img2, true);

            if(verbose) IJ.write("Centering FFT-Image...");
            Shift shift1 = new Shift(imgcc2.X()/2, imgcc2.Y()/2, 1);
            RealGrayImage imgr1 = (RealGrayImage)shift1.apply(imgcc2.real());
            RealGrayImage imgi1 = (RealGrayImage)shift1.apply(imgcc2.imag());
            imgcc2.setImag(imgi1);
            imgcc2.setReal(imgr1);

			if (showImages)
				fft2Stack.addSlice(" ", getGrayArray(imgcc2));

            if(verbose) IJ.write("Building Power-Spectrum...");
            // img3 only feeds the display stack; the peak search reads the complex imgcc2 and
            // computes its own power.
            img3 = filterPower(imgcc2);



            if(showImages) ps2Stack.addSlice(" ", getGrayArray(img3));

            if(verbose) IJ.write("Searching for local maxima...");
            img4 = findLocalMax(imgcc2);

            result = true;
        }
        catch(Exception e)
        {
        	e.printStackTrace();
            result = false;
        }

    return result;
}




    /**
     * Produces a centred log-magnitude view of an image's transform, in the 0..255 range set by
     * getMagScaleFromComplexImage.
     */
    private GrayImage getFFTImageForDisplay(GrayImage img)
    {
        ComplexImage imgcc = FFT.doFFT(img, true);

        Shift shift = new Shift(imgcc.X()/2, imgcc.Y()/2, 1);
        RealGrayImage imgr = (RealGrayImage)shift.apply(imgcc.real());
        RealGrayImage imgi = (RealGrayImage)shift.apply(imgcc.imag());
        imgcc.setImag(imgi);
        imgcc.setReal(imgr);

    return getMagScaleFromComplexImage(imgcc);
}



    /**
     * Computes a Sobel edge magnitude, (|gx|+|gy|)/4 clamped at 255, into a new image whose
     * one-pixel border stays cleared. Along each row the 3x3 window moves right by shifting two
     * columns and reading only the new right column. That is why the first column, xx==1, loads
     * all nine values.
     */
    private GrayImage filterSobel(GrayImage img)
    {
        GrayImage imgres = new GrayImage(img.X(),img.Y());

        imgres.byteSize();
        imgres.clear();

        img.byteSize();

        int xxw = img.X();
        int yyw = img.Y();

        int p1 = 0;
        int p2 = 0;
        int p3 = 0;
        int p4 = 0;
        int p5 = 0;
        int p6 = 0;
        int p7 = 0;
        int p8 = 0;
        int p9 = 0;

        int result = 0;
        int result_x = 0;
        int result_y = 0;

        for(int yy=1; yy<yyw-1; yy++)
        {
            for(int xx=1; xx<xxw-1; xx++)
            {
                if(xx==1)
                {
                    p1 = img.get(xx-1,yy-1);
                    p2 = img.get(xx,yy-1);
                    p3 = img.get(xx+1,yy-1);
                    p4 = img.get(xx-1,yy);
                    p5 = img.get(xx,yy);
                    p6 = img.get(xx+1,yy);
                    p7 = img.get(xx-1,yy+1);
                    p8 = img.get(xx,yy+1);
                    p9 = img.get(xx+1,yy+1);
                }
                else
                {
                    p1 = p2;
                    p2 = p3;
                    p3 = img.get(xx+1,yy-1);
                    p4 = p5;
                    p5 = p6;
                    p6 = img.get(xx+1,yy);
                    p7 = p8;
                    p8 = p9;
                    p9 = img.get(xx+1,yy+1);
                }

                // result_x is the bottom row minus the top row, and result_y the right column
                // minus the left, each weighted 1,2,1. For example, 100 under p3, p6 and p9 with
                // zeros elsewhere gives result_y=400, result_x=0 and a result of 100.
                result_x = p7+2*p8+p9-p1-2*p2-p3;
                result_y = p3+2*p6+p9-p1-2*p4-p7;

                result_x = Math.abs(result_x);
                result_y = Math.abs(result_y);

                result = (result_x+result_y)/4;

                if(result>255) result = 255;

                imgres.set(xx, yy, result);
            }
        }

    return imgres;
}



/**
 * Returns a new image and leaves the input unchanged. An input value of -1 gives negative
 * infinity, and anything below it gives NaN, so non-negative input such as a power spectrum is
 * expected.
 */
public RealGrayImage filterLog(RealGrayImage imgReal)
{
    int width = imgReal.X();
    int height = imgReal.Y();
    RealGrayImage imgLog = new RealGrayImage(width, height);

    for(int x=0; x<width; x++)
    {
        for(int y=0; y<height; y++)
        {
            float a = (float)Math.log(1+imgReal.get(x,y));
            imgLog.set(x,y,a);
        }
    }

    return imgLog;
}



/**
 * Squared magnitude of each complex pixel, computed in float. With no square root, the values grow
 * with the square of the amplitude.
 */
private RealGrayImage filterPower(ComplexImage imgcc)
{
    int width = imgcc.X();
    int height = imgcc.Y();
    RealGrayImage imgPower = new RealGrayImage(width, height);

    for(int x=0; x<width; x++)
    {
        for(int y=0; y<height; y++)
        {
            float a = imgcc.getReal(x,y) * imgcc.getReal(x,y) +
            imgcc.getImag(x,y) * imgcc.getImag(x,y);
            imgPower.set(x,y,a);
        }
    }

return imgPower;
}



/**
 * Maps log(1+magnitude) to 16-bit display values in two passes: the first finds the maximum, and
 * the second divides by max/16380 so the largest value lands at 16380. Pixels are stored row-major
 * at y*w+x.
 */
private short[] getGrayArray(ComplexImage imgcc)
{
    int w = imgcc.X();
    int h = imgcc.Y();
    short[] pix = new short[w*h];

    double a=0.0;
    double max=Double.MIN_VALUE;
    double c=1.0;

    for(int x=0; x<w; x++)
        for(int y=0; y<h; y++)
        {
            a = Math.sqrt((double)imgcc.getReal(x,y)*imgcc.getReal(x,y)+
                (double)imgcc.getImag(x,y)*imgcc.getImag(x,y));


            a = Math.log(1+a);

            if(a > max)
                max = a;
        }
        c = max/16380.0;

            for(int x=0; x<w; x++)
        for(int y=0; y<h; y++)
        {
            a = Math.sqrt((double)imgcc.getReal(x,y)*imgcc.getReal(x,y)+
                (double)imgcc.getImag(x,y)*imgcc.getImag(x,y));

            a = Math.log(1+a);

            a = a/c;

            pix[y*w+x] = (short)a;

        }

    return pix;
}

/**
 * Scales values by the largest value below 16384, so that value maps to 16384; values at or above
 * 16384 are left out of the maximum. If the maximum is 2.0, then c=2/16384 and a value of 1.0
 * becomes 8192.
 */
private short[] getGrayArray(RealGrayImage imgcc)
{
    int w = imgcc.X();
    int h = imgcc.Y();
    short[] pix = new short[w*h];

    double a=0.0;
    double max=Double.MIN_VALUE;
    double c=1.0;

    for(int x=0; x<w; x++)
        for(int y=0; y<h; y++)
        {
            a = imgcc.get(x,y);


            if(a > max && a < 16384)
                max = a;
        }
        c = max/16384;

            for(int x=0; x<w; x++)
        for(int y=0; y<h; y++)
        {
            a = imgcc.get(x,y);

            a = a/c;

            pix[y*w+x] = (short)a;

        }

    return pix;
}

/**
 * Same scaling as the RealGrayImage version, reading integer pixels.
 */
private short[] getGrayArray(GrayImage imgcc)
{
    int w = imgcc.X();
    int h = imgcc.Y();
    short[] pix = new short[w*h];

    double a=0.0;
    double max=Double.MIN_VALUE;
    double c=1.0;

    for(int x=0; x<w; x++)
        for(int y=0; y<h; y++)
        {
            a = imgcc.get(x,y);


            if(a > max && a < 16384)
                max = a;
        }
        c = max/16384;

            for(int x=0; x<w; x++)
        for(int y=0; y<h; y++)
        {
            a = imgcc.get(x,y);

            a = a/c;

            pix[y*w+x] = (short)a;

        }

    return pix;
}



/**
 * Applies a separable cosine-sum window to a copy of the image, first along x for every row, then
 * along y for every column. At x=0 the weight is 0.40243-0.49804+0.09831-0.00122=0.00148, and at
 * x=w/2 it is 0.40243+0.49804+0.09831+0.00122=1.0. With inverse set, 1-kb is used instead.
 */
private GrayImage filterKBWindow(GrayImage img, boolean inverse)
{
    int w = img.X();
    int h = img.Y();
    GrayImage imgWin = new GrayImage(w,h);

    double twoPiDivWidth = 2*Math.PI/w;
    double twoPiDivHeight = 2*Math.PI/h;
    double val;
    double kb;

    for(int y=0; y<h; y++)
    {
        for(int x=0; x<w; x++)
        {
            val = img.get(x,y);
            kb = 0.40243 - 0.49804*Math.cos(twoPiDivWidth*x)+0.09831*Math.cos(twoPiDivWidth*2*x)-
            0.00122*Math.cos(twoPiDivWidth*3*x);

            if(inverse)
                kb = 1 - kb;
            // The int cast after each pass truncates, so small products can drop to 0 before the
            // second pass reads them.
            imgWin.set(x,y,(int)(kb*val));
        }
    }

    for(int x=0; x<w; x++)
    {
        for(int y=0; y<h; y++)
        {
            val = imgWin.get(x,y);

            kb = 0.40243 - 0.49804*Math.cos(twoPiDivHeight*y)+0.09831*Math.cos(twoPiDivHeight*2*y)-
            0.00122*Math.cos(twoPiDivHeight*3*y);

            if(inverse)
                kb = 1 - kb;

            imgWin.set(x,y,(int)(kb*val));
        }
    }

    return imgWin;
}



/**
 * Float version of the same window; fractions survive between the two passes.
 */
private RealGrayImage filterKBWindow(RealGrayImage img, boolean inverse)
{
    int w = img.X();
    int h = img.Y();
    RealGrayImage imgWin = new RealGrayImage(w,h);

    double twoPiDivWidth = 2*Math.PI/w;
    double twoPiDivHeight = 2*Math.PI/h;
    double val;
    double kb;

    for(int y=0; y<h; y++)
    {
        for(int x=0; x<w; x++)
        {
            val = img.get(x,y);
            kb = 0.40243 - 0.49804*Math.cos(twoPiDivWidth*x)+0.09831*Math.cos(twoPiDivWidth*2*x)-
            0.00122*Math.cos(twoPiDivWidth*3*x);

            if(inverse)
                kb = 1 - kb;
            imgWin.set(x,y,(float)(kb*val));
        }
    }

    for(int x=0; x<w; x++)
    {
        for(int y=0; y<h; y++)
        {
            val = imgWin.get(x,y);

            kb = 0.40243 - 0.49804*Math.cos(twoPiDivHeight*y)+0.09831*Math.cos(twoPiDivHeight*2*y)-
            0.00122*Math.cos(twoPiDivHeight*3*y);

            if(inverse)
                kb = 1 - kb;

            imgWin.set(x,y,(float)(kb*val));
        }
    }

    return imgWin;
}

/**
 * Tapers the canvas in place with 1-exp(-(3*d/(n/8))^2), where d is the distance from an edge and
 * n is the image side, over strips one eighth of the side. For img_height 100 the strip is 12
 * rows: d=0 gives 0, d=6 about 0.895, and d=11 about 0.9995.
 */
private void applyWindow(GrayImage img)
{
    int bw = 8;
    double a = 3.0;
    double valorg=0.0;
    double valnew=0.0;
    double exponent=0.0;

        // The top and bottom strips run across both pasted images and the gap between them, from
        // img1_pos.x to the right end of the second image.
        for(int x=img1_pos.x; x<img2_pos.x+img_width; x++)
        {
            for(int y=0; y<img_height/bw; y++)
                {
                    valorg = img.get(x,img1_pos.y+y);
                    exponent = Math.pow(a*y/(img_height/bw),2)*-1;
                    valnew = valorg*(1-Math.pow(Math.E,exponent));
                img.set(x,img1_pos.y+y,(int)valnew);
                }

            for(int y=0; y<img_height/bw; y++)
                {
                    valorg = img.get(x,img1_pos.y+img_height-1-y);
                    exponent = Math.pow(a*y/(img_height/bw),2)*-1;
                    valnew = valorg*(1-Math.pow(Math.E,exponent));
                img.set(x,img1_pos.y+img_height-1-y,(int)valnew);
                }
        }

    // This pass tapers only the outer sides: the left edge of the first image and the right edge
    // of the second.
    for(int y=img1_pos.y; y<img1_pos.y+img_height; y++)
    {
        for(int x=0; x<img_width/bw; x++)
        {
            valorg = img.get(img1_pos.x+x,y);
            exponent = Math.pow(a*x/(img_width/bw),2)*-1;
            valnew = valorg*(1-Math.pow(Math.E,exponent));
            img.set(img1_pos.x+x,y,(int)valnew);
        }

        for(int x=0; x<img_width/bw; x++)
        {
            valorg = img.get(img2_pos.x+img_width-1-x,y);
            exponent = Math.pow(a*x/(img_width/bw),2)*-1;
            valnew = valorg*(1-Math.pow(Math.E,exponent));
            img.set(img2_pos.x+img_width-1-x,y,(int)valnew);
        }
    }

    // When docked, pixels on each side of img2_pos.x get running averages instead of a taper. Each
    // step reads a pixel the previous step already rewrote, so the smoothing spreads img_width/8
    // columns outward from that column.
    if(imgs_docked)
    {
        for(int y=img1_pos.y; y<img1_pos.y+img_height; y++)
        {
            for(int x=0; x<img_width/bw; x++)
            {
                    valnew = img.get(img2_pos.x-x,y);
                    valnew += img.get(img2_pos.x-1-x,y);
                // The cast happens before the division, so each average uses integer division.
                img.set(img2_pos.x-1-x,y,(int)valnew/2);
            }
        }
        for(int y=img1_pos.y; y<img1_pos.y+img_height; y++)
        {
            for(int x=0; x<img_width/bw; x++)
            {
                    valnew = img.get(img2_pos.x-1+x,y);
                    valnew += img.get(img2_pos.x+x,y);
                img.set(img2_pos.x+x,y,(int)valnew/2);
            }
        }
    }
    else
    {
        // When not docked, the inner edges (the left edge of the second image and the right edge
        // of the first) get the same curve as the outer edges.
        for(int y=img1_pos.y; y<img1_pos.y+img_height; y++)
        {
            for(int x=0; x<img_width/bw; x++)
            {
                valorg = img.get(img2_pos.x+x,y);
                exponent = Math.pow(a*x/(img_width/bw),2)*-1;
                valnew = valorg*(1-Math.pow(Math.E,exponent));
                img.set(img2_pos.x+x,y,(int)valnew);
            }

            for(int x=0; x<img_width/bw; x++)
            {
                valorg = img.get(img1_pos.x+img_width-1-x,y);
                exponent = Math.pow(a*x/(img_width/bw),2)*-1;
                valnew = valorg*(1-Math.pow(Math.E,exponent));
                img.set(img1_pos.x+img_width-1-x,y,(int)valnew);
            }
        }
    }
}



public void setDestroyInputImages(boolean destroy)
{
    destroy_when_ready = destroy;
}


/**
 * Read in calculateTranslation and doCepstrum, so a change applies from the next run.
 */
public void setApplyWindow(boolean windowing)
{
    do_windowing = windowing;
}

/**
 * Read in calculateTranslation before the canvas is built.
 */
public void setApplySobel(boolean sobel)
{
    do_sobel = sobel;
}


public boolean getDestroyInputImages()
{
    return destroy_when_ready;
}


public boolean getApplyWindow()
{
    return do_windowing;
}

public boolean getApplySobel()
{
    return do_sobel;
}



/**
 * log(1+magnitude) is truncated to an int and clamped at 255, so any magnitude below e-1, about
 * 1.72, maps to 0.
 */
private GrayImage getMagScaleFromComplexImage(ComplexImage imgcc)
{
    GrayImage result = new GrayImage(imgcc.X(), imgcc.Y());

    int xxw = imgcc.X();
    int yyw = imgcc.Y();

    for(int yy=0; yy<yyw; yy++)
    {
        for(int xx=0; xx<xxw; xx++)
        {
            int i = (int)Math.log(1+Math.sqrt(Math.pow(imgcc.getReal(xx,yy),2)+
            Math.pow(imgcc.getImag(xx,yy),2)));

            if(i < 0) i*=-1;
            if(i > 255) i = 255;

            result.set(xx, yy, i);
        }
    }

return result;
}

/**
 * Builds a fixed 256x256 image. The block of img at (posx+64, posy+64), 64 wide and 128 high, goes
 * to x 64..127 and y 64..191. The same block moved by (shiftx, shifty) goes beside it at x
 * 128..191.
 */
public GrayImage createTranslation(GrayImage img, int posx, int posy, int shiftx, int shifty)
{
    GrayImage result = new GrayImage(256, 256);

    int xxw = result.X();
    int yyw = result.Y();

    for(int yy=yyw/4; yy<yyw/4*3; yy++)
    {
        for(int xx=xxw/4; xx<xxw/2; xx++)
        {
            result.set(xx, yy, img.get(posx+xx, posy+yy));
            result.set(xx+xxw/4, yy, img.get(posx+shiftx+xx, posy+shifty+yy));
        }
    }

    return result;
}



private void jbInit() throws Exception
{
    setSize(new Dimension(638, 524));
    this.setLayout(flowLayout1);
}




/**
 * Scans the column band from width/8 to 3*width/8 over every row and keeps the five largest power
 * values in descending order. It marks them with 255 in a new image and derives the translation
 * from the strongest one.
 */
public GrayImage findLocalMax(ComplexImage imgcc)
{
    int width = imgcc.X();
    int height = imgcc.Y();
    GrayImage result = new GrayImage(width, height);

    int max = 5;
    int px[] = new int[max];
    int py[] = new int[max];
    long val[] = new long[max];

    int x_start_search = width/8;
    int x_end_search = width/8*3;
    int y_start_search = 0;
    int y_end_search = height;

    double average=0;
    int counter=0;

    // Zero entries let any positive power displace them; if fewer than five positive values exist,
    // the leftover slots stay at (0,0).
    for(int i=0; i<max; i++)
    {
        px[i] = 0;
        py[i] = 0;
        val[i] = 0;
    }

    for(int xx=x_start_search; xx<x_end_search; xx++)
    {
        for(int yy=y_start_search; yy<y_end_search; yy++)
        {
            double a = (Math.pow(imgcc.getReal(xx,yy),2)+Math.pow(imgcc.getImag(xx,yy),2));
            long b = (long)(a);
            // The running sum adds power/1000, which is scaled back by 1000 after the loop to give
            // the mean band power.
            average += (a/1000);
            counter++;

            for(int pos=0; pos<max; pos++)
            {
                // Strict > keeps an earlier value ahead of an equal later one. On insertion the
                // lower entries move down one slot, and pos=max ends the scan, so each value is
                // placed at most once.
                if(b > val[pos])
                {
                    for(int i=max-1; i>pos; i--)
                    {
                        px[i] = px[i-1];
                        py[i] = py[i-1];
                        val[i] = val[i-1];
                    }
                    val[pos] = b;
                    px[pos] = xx;
                    py[pos] = yy;
                    pos=max;
                }
            }
        }
    }

    for(int i=0; i<max; i++)
        result.set(px[i],py[i], 255);

    double fuzzy = 0;
    // Sums the distances from the best peak to the other four; a small sum means the largest
    // values cluster around one spot.
    for(int i=1; i<max; i++)
        fuzzy += (Math.sqrt(Math.pow(Math.abs(px[0]-px[i]), 2)+
            Math.pow(Math.abs(py[0]-py[i]), 2)));

    if(verbose) IJ.write("Quality of Cepstrum-Maximum: "+fuzzy);
    peakQuality = fuzzy;
    if(writeLog)
    {
        ResultLog logFile = new ResultLog("cepstrum.log");
        logFile.append(""+fuzzy+"|");
    }


    average = (average/counter)*1000;
    double percentAboveAverage = (Math.pow(imgcc.getReal(px[0],py[0]),2)+Math.pow(imgcc.getImag(px[0],py[0]),2));
    // The result is a ratio, not a scaled percentage: it is 50 when the peak power is fifty times
    // the mean band power.
    percentAboveAverage = percentAboveAverage/average;

    if(verbose) IJ.write("Cepstrum-Maximum is above Average (in %): "+percentAboveAverage);
    peakAboveAverage = percentAboveAverage;
    if(writeLog)
    {
        ResultLog logFile = new ResultLog("cepstrum.log");
        logFile.append(""+percentAboveAverage+"|");
    }

    int shiftx = 0;
    int shifty = 0;

    // The translation is the best peak's offset from the band centre. For a 512x512 canvas the
    // band is x 64..191, so midx=128 and midy=256; a peak at (150, 270) gives (22, 14).
    int midx = x_start_search + (x_end_search-x_start_search)/2;
    int midy = y_start_search + (y_end_search-y_start_search)/2;
    shiftx = (midx-px[0])*-1;
    shifty = (midy-py[0])*-1;

    if(verbose) IJ.write("Cepstrum calculated Translation: "+shiftx+" / "+shifty);

    translation_x = shiftx;
    translation_y = shifty;

    return result;
}


}
