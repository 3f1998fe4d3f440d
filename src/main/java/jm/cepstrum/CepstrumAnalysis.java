/*
 * Runs as a background thread that corrects movement in a 16-bit image stack by registering each
 * slice against an earlier slice, separately for a left and a right region. For each slice and
 * region, prepareImages cuts the region out of the reference and current slices, upsampling with
 * bicubic interpolation when the accuracy exceeds 1. histogramEquilisation maps the current
 * cut-out onto the reference's grey range. The shift then comes from the Cepstrum filter refined
 * by checkCepstrumResult or, once no new extreme shift has appeared for a while, from
 * linearTranslationCorrection. Each result is graded 1 (best) to 5 and reported to the
 * AnalysisDialog, a grade of 5 triggers one retry with an earlier reference, and applyShift moves
 * that half of the slice. Shifted slices collect in newStack and replace the stack's slices once
 * the last slice is done.
 */
package jm.cepstrum;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;

import jm.kidney.AnalysisDialog;

public class CepstrumAnalysis extends Thread
{
    //Settings
    private int maxImage = 0;
    /**
     * Last slice (1-based) that is taken over unchanged; registration starts at the slice after
     * it.
     */
    private int startImage = 1;
    private boolean verbose = true;
    private boolean secondChance = true;
    private boolean writeLog = true;
    private boolean newWindow = false;
    /**
     * Once a half has gone this many slices without a new extreme vertical shift, run stops using
     * the cepstrum filter for it and searches along the line between the stored extremes instead.
     */
    private int minDiffSwitch = 1000;

    //Images, Windows and Rectangles
    private Image referenceImage = null;
    private Image lastImage = null;
    private Image actualImage = null;
    private AnalysisDialog analysisDialog = null;
    private ImagePlus imagePlus = null;
    private ImageStack imageStack = null;
    private ImageStack newStack = null;
    private int width = 0;
    private int height = 0;
    private Roi rRoi = null;
    private Roi lRoi = null;
    private Rectangle rRect = null;
    private Rectangle lRect = null;
    /**
     * Scale of the analysis images relative to the original pixels. Shifts found on them are
     * divided by this value before being applied, so at 2.0 a shift of 6 analysis pixels moves the
     * slice by 3 pixels.
     */
    private double analysisAccuracy = 1.0;

    //Extreme shifts found so far for each half
    private int min_x_left;
    /**
     * The min fields start above any reachable y and the max fields below it, so the first shift
     * applied to a half always sets both extremes. The x fields keep the x shift that came with
     * each extreme y.
     */
    private int min_y_left;
    private int max_x_left;
    private int max_y_left;
    private int min_x_right;
    private int min_y_right;
    private int max_x_right;
    private int max_y_right;
    /**
     * These start at 1 and grow by one each time applyShift records a new extreme. In run, the
     * slice number minus this count rises by one for every slice that brings no new extreme, and
     * it is compared with minDiffSwitch.
     */
    private int lastChangeLeft = 0;
    private int lastChangeRight= 0;

    /**
     * Mean absolute grey difference of the latest registration; smaller values mean a better match
     * and feed the grading in run.
     */
    private double minImageDiff;

    //Public vars for access from other objects
    public String seriesDate = "";
    public String studyDate = "";
    public String patientName = "";
    public String patientBirth = "";
    public String patientWeight = "";
    
    /**
     * Checked before each slice in run, so another thread can set it to stop the loop after the
     * slice in progress. run sets it itself when finishing or when neither ROI exists.
     */
    public volatile boolean stopRunning = false;
    /**
     * finished is set only when the loop passed the last slice; error is set when an exception
     * ended the loop.
     */
    public boolean finished = false;
    public boolean error = false;
    /**
     * One grade per slice, indexed by slice number minus one; 1 is best and 5 means failed. For
     * each slice the value is overwritten by the half processed last.
     */
    public int[] cepstrumQuality = null;


    
    /**
     * Reads the stack, its size and dimensions from the dialog's image, and keeps the ROIs'
     * bounding rectangles. A null ROI leaves that half's rectangle null, and run then skips that
     * half.
     */
    public CepstrumAnalysis(AnalysisDialog dlg, Roi rightRoi, Roi leftRoi)
    {
    	analysisDialog = dlg;	// save calling dialog reference
		imagePlus = analysisDialog.imagePlus;
		imageStack = imagePlus.getStack();
		maxImage = imagePlus.getStackSize();
		height = imagePlus.getHeight();
		width = imagePlus.getWidth();
        min_y_left = height+1;
        min_y_right = height+1;
        max_y_left = -height-1;
        max_y_right = -height-1;
		analysisAccuracy = 1.0;
		lastChangeLeft = 1;
		lastChangeRight = 1;
    	startImage = analysisDialog.startImage;
    	this.cepstrumQuality = new int[this.maxImage];
        if (leftRoi!=null)
        {
            lRoi = leftRoi;
            lRect = lRoi.getBoundingRect();
            if (verbose) IJ.write("left ROI ---  x:" +lRect.x +" y: "+lRect.y +" w: "+lRect.width +" h: "+ lRect.height);

        }
        if (rightRoi!=null)
        {
            rRoi = rightRoi;
            rRect = rRoi.getBoundingRect();
            if (verbose) IJ.write("right ROI ---  x:" +rRect.x +" y: "+rRect.y +" w: "+rRect.width +" h: "+ rRect.height);
        }
    }
    
    /**
     * run sizes its analysis buffers from this value when it starts, so it has to be set before
     * the thread is started.
     */
    public void setAccuracy(double accuracy)
    {
        this.analysisAccuracy = accuracy;
    }

    public void setVerbose(boolean v)
    {
        verbose = v;
    }
	
	
    public void newWindow(boolean w)
    {
        newWindow = w;
    }

    public void setSecondChance(boolean sc)
    {
        secondChance = sc;
    }

    public void setWriteLog(boolean log)
    {
        writeLog = log;
    }

    /**
     * The count of slices without a new extreme shift after which linearTranslationCorrection
     * replaces the cepstrum filter.
     */
    public void setMinDiff(int s)
    {
        minDiffSwitch = s;
    }

    /**
     * Processes slices startImage+1 up to maxImage, each left half then right half, until done or
     * stopRunning is set. Slices processed before a stop or exception have already been written
     * into imageStack by applyShift. The full slice set is swapped in from newStack only when
     * every slice was reached.
     */
    public void run()
    {
        int i = 0;
        ColorModel cm = imageStack.getColorModel();
        newStack = new ImageStack(width, height, cm );
        // Slices up to startImage enter newStack unchanged, so newStack's size matches the slice
        // number that applyShift expects next.
        for (i=1;i<=startImage;i++)
        {
            newStack.addSlice(imageStack.getSliceLabel(i),imageStack.getPixels(i));
        }
        Point shift = new Point(0,0);
        Point firstShift = new Point(0,0);
        Point secondShift = new Point(0,0);
        double firstMinDiff = 4.0;
        double secondMinDiff = 4.0;
        Cepstrum cepstrumFilter = new Cepstrum();
        cepstrumFilter.showImages = false;
        cepstrumFilter.setVerbose(verbose);
        cepstrumFilter.setWriteLog(writeLog);
        ByteProcessor leftIP_ref = null;
        ByteProcessor leftIP_act = null;
        ByteProcessor rightIP_ref = null;
        ByteProcessor rightIP_act = null;
        // Gives the start slice a grade of 0 for both halves, so the walk back for a reference
        // slice in the loop below stops there at the latest.
        analysisDialog.setCepstrumResult(0,startImage,0);
        analysisDialog.setCepstrumResult(1,startImage,0);
        try
        {
            if (lRect!=null)
            {
                // Buffers match the ROI scaled by the accuracy, rounded up: a 40 by 30 ROI at
                // accuracy 1.5 gives 60 by 45 pixels. They are reused for every slice of that
                // half.
                int lrw = (int)Math.ceil(lRect.width*analysisAccuracy);
                int lrh = (int)Math.ceil(lRect.height*analysisAccuracy);
                leftIP_ref = new ByteProcessor(lrw,lrh,new byte[lrw*lrh],cm);
                leftIP_act = new ByteProcessor(lrw,lrh,new byte[lrw*lrh],cm);
            }
            if (rRect!=null)
            {
                int rrw = (int)Math.ceil(rRect.width*analysisAccuracy);
                int rrh = (int)Math.ceil(rRect.height*analysisAccuracy);
                rightIP_ref = new ByteProcessor(rrw,rrh,new byte[rrw*rrh],cm);
                rightIP_act = new ByteProcessor(rrw,rrh,new byte[rrw*rrh],cm);
            }
            if (lRect==null&&rRect==null)
            {
                stopRunning = true;
            }

            IJ.showProgress(0.001);
            int maxProgress = 0;
            int counter = 0;
            if (lRect!=null) {maxProgress +=1;}
            if (rRect!=null) {maxProgress +=1;}
            // Each processed half adds one step per try and one after the shift is applied, so the
            // total assumes two tries per half and slice; for example, two halves and slices 3 to
            // 10 give 2*2*8 = 32.
            counter = (startImage-2)*maxProgress;
            maxProgress = maxProgress*2*(maxImage-(startImage-1));
            for (i=(startImage+1);(!stopRunning)&&(i<=maxImage);i++)
            {
                for (int half=0; half<=1;half++)
                {

                    Rectangle rect;
                    String strHalf;
                    ByteProcessor halfIP_ref;
                    ByteProcessor halfIP_act;
                    int lastChangeHalf;
                    if (half==0)
                    {
                        rect = lRect;
                        strHalf = "left";
                        halfIP_ref = leftIP_ref;
                        halfIP_act = leftIP_act;
                        // The counter is copied once per half and slice, so a change made by
                        // applyShift counts only from the next slice on.
                        lastChangeHalf = lastChangeLeft;
                    } else
                    {
                        rect = rRect;
                        strHalf = "right";
                        halfIP_ref = rightIP_ref;
                        halfIP_act = rightIP_act;
                        lastChangeHalf = lastChangeRight;
                    }
                    try
                    {
                        sleep(5);
                    }
                    catch(InterruptedException ie)
                    {
                        IJ.write("Interrupted in Ceptrum-Filter !");
                    }
                    // A half whose ROI was null is skipped entirely, including its progress and
                    // its log line.
                    if (rect!=null)
                    {
                        if (writeLog)
                        {
                            // Opens the log line for this slice and half; the shift columns and
                            // the final newline are appended further down.
                            ResultLog logFile = new ResultLog("cepstrum.log");
                            logFile.append(""+patientName+"|"+patientBirth+"|"+patientWeight+"|"+studyDate+"|"+seriesDate+"|"+i+"|"+strHalf+"|"+analysisAccuracy+"|");
                        }
                        if (verbose) IJ.write("__________________________________________");
                        if (verbose) IJ.write("Movement Correction for Image "+i+" - "+strHalf);
                        boolean firstTry = true;
                        boolean secondTry = false;
                        int tryCounter = 0;
                        // Runs once, or twice when the first try is graded 5; the second try uses
                        // an earlier reference and then always ends the loop.
                        while ( firstTry || secondTry )
                        {
                            tryCounter +=1;
                            // The dialog keeps the grades per half, indexed by slice minus one. This
                            // walks back over entries rated 5 (failed) to find a reference slice, and
                            // never goes below slice 1.
                            int lastGoodResult = i-1;
                            while ((analysisDialog.cepstrumResult[half][lastGoodResult-1]>4)&&(lastGoodResult>1))
                            {
                                lastGoodResult -=1;
                            }
                            // The second try steps one slice further back and again skips failed
                            // slices, unless the reference is already slice 1, in which case the
                            // same reference is used again.
                            if (secondTry)
                            {
                                if (lastGoodResult>1)
                                {
                                    lastGoodResult -= 1;
                                    while ((analysisDialog.cepstrumResult[half][lastGoodResult-1]>4)&&(lastGoodResult>1))
                                    {
                                        lastGoodResult-=1;
                                    }

                                }
                            }
                            prepareImages(half,halfIP_ref,lastGoodResult,halfIP_act,i);
                            // halfIP_act is replaced by the processor returned here, so later
                            // steps see the grey-adjusted current image.
                            halfIP_act = histogramEquilisation(halfIP_ref, halfIP_act);
                            firstTry =false;
                            // Uses the cepstrum filter while this half keeps finding new extreme
                            // shifts. For example, with minDiffSwitch 20 and a count of 5, slices
                            // up to 24 use the cepstrum filter and slice 25 switches to the line
                            // search.
                            if ((i- lastChangeHalf )<minDiffSwitch)
                            {
                                IJ.showStatus(" Image "+i+" / "+maxImage+" - Cepstrum-Filter "+ strHalf+" kidney");
                                referenceImage = halfIP_ref.createImage();
                                actualImage = halfIP_act.createImage();
                                cepstrumFilter.calculateTranslation(referenceImage, actualImage,shift);
                                if (writeLog)
                                {
                                    ResultLog logFile = new ResultLog("cepstrum.log");
                                    logFile.append(""+shift.x+"|"+shift.y+"|"+(shift.x/analysisAccuracy)+"|"+(shift.y/analysisAccuracy)+"|");
                                }
                                // The refinement window is about two original pixels wide at the
                                // analysis scale, capped at 7: accuracy 1 gives a 5 by 5 search,
                                // and accuracy 4 gives 8, capped to a 15 by 15 search.
                                int range =(int)Math.round(analysisAccuracy*2.0);
                                if (range>7) range = 7;
                                minImageDiff = checkCepstrumResult(halfIP_ref, halfIP_act,range,2,shift);

                            } else
                            {
                                IJ.showStatus(" Image "+i+" / "+maxImage+" - Minimum-Difference filter "+ strHalf+" kidney");
                                minImageDiff = linearTranslationCorrection(halfIP_ref, halfIP_act,half,shift);
                                // No cepstrum peak here, so only minImageDiff decides the grade.
                                cepstrumFilter.peakQuality = 0;
                                cepstrumFilter.peakAboveAverage = Double.MAX_VALUE;
                            }
                            
                            try
                            {
                                sleep(5);
                            }
                            catch(InterruptedException ie)
                            {
                                IJ.write("Interrupted in Ceptrum-Filter !");
                            }

                            counter += 1;
                            IJ.showProgress((double)counter/maxProgress);
                            // The shift and difference of each try are kept apart so compareShifts
                            // can choose between them after a retry.
                            if (secondTry)
                            {
                                secondMinDiff = minImageDiff;
                                secondShift.x = shift.x;
                                secondShift.y = shift.y;
                            } else
                            {
                                firstMinDiff = minImageDiff;
                                firstShift.x = shift.x;
                                firstShift.y = shift.y;
                            }
                            // Starts at 5 and each later test, stricter than the one before, may
                            // lower the grade. For example, peak quality 9, peak above average 250
                            // and difference 10 pass the tests for 4, 3 and 2 but not 1 (250 <
                            // 300), giving grade 2.
                            cepstrumQuality[i-1] = 5;
                            if  ((cepstrumFilter.peakQuality<=20)&&
                                (cepstrumFilter.peakAboveAverage>=150)&&
                                (minImageDiff<=21)){cepstrumQuality[i-1]=4;}
                            if  ((cepstrumFilter.peakQuality<=13)&&
                                (cepstrumFilter.peakAboveAverage>=200)&&
                                (minImageDiff<=14)){cepstrumQuality[i-1]=3;}
                            if  ((cepstrumFilter.peakQuality<=10)&&
                                (cepstrumFilter.peakAboveAverage>=200)&&
                                 (minImageDiff<=11)){cepstrumQuality[i-1]=2;}
                            if  ((cepstrumFilter.peakQuality<=8)&&
                                (cepstrumFilter.peakAboveAverage>=300)&&
                                (minImageDiff<=7)){cepstrumQuality[i-1]=1;}
                            // The grade is reported before a retry, so a failed first try already
                            // marks this slice as failed; the walk back for a reference starts one
                            // slice earlier, so this does not affect it.
                            analysisDialog.setCepstrumResult(half,i,cepstrumQuality[i-1]);
                            if ((cepstrumQuality[i-1]==5)&&(!secondTry))
                            {
                                // repeat with an earlier reference image
                                secondTry = true;
                            } else
                            {
                                secondTry = false;
                            }
                        }
                        // tryCounter is 2 only after a retry. The grade kept from that retry stays
                        // as reported even when compareShifts picks the first shift.
                        if (tryCounter==2)
                        {
                            IJ.write("DRIN1");
                            Point temp;
                            //decide which of both shifts to use
                            temp = compareShifts(firstShift, firstMinDiff, secondShift, secondMinDiff);
                            shift.x = temp.x;
                            shift.y = temp.y;
                        }
                        // Applies the shift that was found or chosen, and updates this half's
                        // extreme-shift bookkeeping as a side effect.
                        applyShift(i,half,shift);
                        if (writeLog)
                        {
                            ResultLog logFile = new ResultLog("cepstrum.log");
                            logFile.append(""+shift.x+"|"+shift.y+"|"+(shift.x/analysisAccuracy)+"|"+(shift.y/analysisAccuracy)+"\r\n");
                        }
                        counter += 1;
                        IJ.showProgress((double)counter/maxProgress);
                    }

                }

            }
        }
        catch (Exception e)
        {
            error = true;
            e.printStackTrace();
            IJ.write("Error in Movement Correction !");
        }
        // i ends above maxImage only when the loop ran to the end. All original slices are then
        // removed and newStack's slices, combining both halves, are added back in order.
        if (i>maxImage)
        {
            finished = true;
            for (i=1;i<=maxImage;i++)
            {
                imageStack.deleteLastSlice();
            }
            for (i=1;i<=maxImage;i++)
            {
                imageStack.addSlice(newStack.getSliceLabel(i),newStack.getPixels(i));
            }
        }
        imagePlus.updateAndDraw();
        if (verbose) IJ.write("Movement Correction finished");
        IJ.showProgress(1.0);
        IJ.showStatus("");
        // Marks the thread as no longer running for anyone polling this flag.
        stopRunning = true;
        if (cepstrumFilter.showImages)
        {
            cepstrumFilter.fftStack.setColorModel(cm);
            cepstrumFilter.fft2Stack.setColorModel(cm);
            cepstrumFilter.psStack.setColorModel(cm);
            cepstrumFilter.ps2Stack.setColorModel(cm);
            cepstrumFilter.orgStack.setColorModel(cm);
            ImagePlus fftImage = new ImagePlus("fftImage", cepstrumFilter.fftStack);
            ImagePlus fft2Image = new ImagePlus("fft2Image", cepstrumFilter.fft2Stack);
            ImagePlus psImage = new ImagePlus("psImage", cepstrumFilter.psStack);
            ImagePlus ps2Image = new ImagePlus("ps2Image", cepstrumFilter.ps2Stack);
            ImagePlus orgImage = new ImagePlus("orgImage", cepstrumFilter.orgStack);
            fftImage.show();
            IJ.wait(500);
            fft2Image.show();
            IJ.wait(500);
            psImage.show();
            IJ.wait(500);
            ps2Image.show();
            IJ.wait(500);
            orgImage.show();
            IJ.wait(500);
        }
        newStack = null;
        // Notifies the dialog, then releases the image lock.
        analysisDialog.cepstrumFinished();
        imagePlus.unlock();
    }

    /**
     * Chooses between the first and second try by the size of each shift in original pixels (|x| +
     * |y| divided by the accuracy). A shift below 22 wins over one above 22; otherwise the smaller
     * wins, and ties go to p2. For example, at accuracy 1, (30,0) against (5,4) gives 30 and 9, so
     * (5,4) is chosen.
     */
    private Point compareShifts(Point p1,double m1, Point p2, double m2)
    {
        double tr = 22;
        double e1 = Math.abs(p1.x/analysisAccuracy)+Math.abs(p1.y/analysisAccuracy);
        double e2 = Math.abs(p2.x/analysisAccuracy)+Math.abs(p2.y/analysisAccuracy);
        if ((e1<tr)&&(e2>tr)) return p1;
        if ((e1>tr)&&(e2<tr)) return p2;
        if (e1<e2) return p1;
        return p2;
    }


    /**
     * Works on a copy of the slice, moves only the pixel columns of the given half by the shift
     * converted to original pixels, and then writes the result both into newStack and back into
     * imageStack.
     */
    private void applyShift(int slice, int half, Point shift)
    {
        // The cast assumes a 16-bit stack.
        short[] pix_org = (short[])imageStack.getPixels(slice);
        short[] pix = new short[width*height];
        System.arraycopy(pix_org,0,pix,0,width*height);
        double shift_x = shift.x/analysisAccuracy;
        double shift_y = shift.y/analysisAccuracy;
        if (half==0)
        {
            boolean change = false;
            // Only the vertical shift decides whether a new extreme was found; any new minimum or
            // maximum raises the half's change count by one.
            if (shift.y<min_y_left)
            {
                min_y_left = shift.y;
                min_x_left = shift.x;
                change=true;
            }
            if (shift.y>max_y_left)
            {
                max_y_left = shift.y;
                max_x_left = shift.x;
                change=true;
            }
            if (change) lastChangeLeft +=1;
        } else
        {
            boolean change = false;
            if (shift.y<min_y_right)
            {
                min_y_right = shift.y;
                min_x_right = shift.x;
                change=true;
            }
            if (shift.y>max_y_right)
            {
                max_y_right = shift.y;
                max_x_right = shift.x;
                change=true;
            }
            if (change) lastChangeRight +=1;
        }
        if (verbose) IJ.write("shifting Images, shift: x="+shift_x+" y="+shift_y);
        int start_half;
        int stop_half;
        // The left half covers columns 0 to width/2 - 1 and the right half the rest. Pixels are
        // never moved across this border.
        if (half==0)
        {
            start_half = 0;
            stop_half = width/2;
        } else
        {
            start_half = width/2;
            stop_half = width;
        }
        int start_x=start_half;
        int stop_x=stop_half;
        int adder_x=1;
        int start_y=0;
        int stop_y=height;
        int adder_y=1;
        // For a positive shift the scan runs from the far end, so in the in-place copy below each
        // source pixel is read before a moved pixel lands on it. Example: a shift of +2 in x
        // visits x = 9 before x = 7, so pixel 9 is read before 7 is written to 9.
        if (shift.x>0)
        {
            start_x=stop_half-1;
            stop_x=start_half-1;
            adder_x=-1;
        }
        if (shift.y>0)
        {
            start_y=height-1;
            stop_y=-1;
            adder_y=-1;
        }
        int y;
        int x;
        // At accuracy up to 1, each pixel is moved by the rounded shift. Target positions outside
        // the half or the image are dropped, and pixels nothing moves onto keep their old value.
        if (!(analysisAccuracy>1.0))
        {
            for (y=start_y;y!=stop_y;y+=adder_y)
            {
                for (x=start_x;x!=stop_x;x+=adder_x)
                {
                    short val = pix[y*width+x];
                    int px = x+(int)Math.round(shift_x);
                    int py = y+(int)Math.round(shift_y);
                    if ((px>=start_half)&&(py>=0)&&(px<stop_half)&&(py<height))
                    {
                            pix[py*width+px]=val;
                    }
                }
            }
        } else
        {
            // At higher accuracy the shift can be fractional, so every pixel instead takes the
            // interpolated value at its position minus the shift.
            BicubicInterpolation bic = new BicubicInterpolation(pix,width,height);
            for (y=start_y;y!=stop_y;y+=adder_y)
            {
                for (x=start_x;x!=stop_x;x+=adder_x)
                {
                    int val = bic.getPixel(x-shift_x,y-shift_y);
                    pix[y*width+x]=(short)val;
                }
            }
        }
        // When the other half of this slice was already done, its entry is replaced. Because
        // imageStack received that half's result, this copy already contains both shifted halves.
        if (newStack.getSize() == slice)
        {
            newStack.deleteLastSlice();
        }
        newStack.addSlice(imageStack.getSliceLabel(slice), pix);
        imageStack.setPixels(pix,slice);
    }

    /**
     * Refines shift by trying every extra offset i, j from -range to +range and computing the mean
     * absolute difference between the reference and the current image moved by shift plus that
     * offset. The offset with the lowest mean is added to shift, and the mean is returned. A range
     * or accuracy below 1 returns -1 without touching shift.
     */
    double checkCepstrumResult(ImageProcessor ip_ref, ImageProcessor ip_act, int range, int accuracy, Point shift)
    {
        if ((range<1)||(accuracy<1)) return -1.0;
        if (verbose) IJ.write("Checking result...");
        short[][] pix = new short[ip_ref.getWidth()*ip_ref.getHeight()*2][];
        // The compared area is shrunk by range on every side and further by the shift on the side
        // it points to, so the current image is read only inside its bounds.
        int startx = range;
        int endx = ip_ref.getWidth()-range;
        int starty = range;
        int endy = ip_ref.getHeight()-range;
        if (shift.x<0)
        {
            endx-=Math.abs(shift.x);
        } else
        {
            startx+=shift.x;
        }
        if (shift.y<0)
        {
            endy-=Math.abs(shift.y);
        } else
        {
            starty+=shift.y;
        }
        int counter;
        double[][] add = new double[(range*2)+1][(range*2)+1];
        int j;
        int i;
        for (j=(range*-1);j<=range;j++)
        {
            for (i=(range*-1);i<=range;i++)
            {
                counter =0;
                add[i+range][j+range] = 0;
                for (int y=starty;y<endy;y++)
                {
                    // Only every accuracy-th pixel in a row is compared, with the start moving by
                    // one per row; at accuracy 2 this samples a checkerboard, half the pixels.
                    int offset = y%accuracy;
                    for (int x=startx+offset;x<endx;x+=accuracy)
                    {
                        add[i+range][j+range]+=Math.abs(ip_ref.getPixel(x,y)-ip_act.getPixel(x-shift.x-i,y-shift.y-j));
                        counter+=1;
                    }
                }
                add[i+range][j+range]=add[i+range][j+range]/counter;
            }
        }
        int min_i = -1;
        int min_j = -1;
        double min_val = Double.MAX_VALUE;
        for (j=(range*-1);j<=range;j++)
        {
            for (i=(range*-1);i<=range;i++)
            {
                // The strict comparison keeps the first minimum found, scanning j from -range
                // upward and within it i from -range upward.
                if (add[i+range][j+range]<min_val)
                {
                    min_val = add[i+range][j+range];
                    min_i = i;
                    min_j = j;
                }
            }
        }
        shift.x +=min_i;
        shift.y +=min_j;
        if (verbose) IJ.write("Found MinDiffValue "+ add[min_i+range][min_j+range]+" at i: "+min_i+" j: "+min_j+" -> correcting Shift to x:"+shift.x+" y: "+shift.y);
        // The difference column of the log line is written here, whichever search called this
        // method.
        ResultLog logFile = new ResultLog("cepstrum.log");
        if (writeLog) logFile.append(""+add[min_i+range][min_j+range]+"|");
        return add[min_i+range][min_j+range];
    }

    /**
     * Divides the half's ROI into 5-pixel cells and, for each cell, reads a 9 by 9 grid of bicubic
     * samples from the slice into pix_ref. The samples are spaced 1/analysisAccuracy apart,
     * starting two steps before the cell corner.
     */
    private void getDeformationMatrix(int slice, int half, ImageProcessor ip_act, Point shift)
    {
        short[] pix = (short[])imageStack.getPixels(slice);
        BicubicInterpolation bi_ref = new BicubicInterpolation(pix,width,height);
        int[] pix_ref = new int[81];
        int rect_width;
        int rect_height;
        int rect_x;
        int rect_y;
        if (half==0)
        {
            rect_width = lRect.width;
            rect_height = lRect.height;
            rect_x = lRect.x;
            rect_y = lRect.y;
        } else
        {
            rect_width = rRect.width;
            rect_height = rRect.height;
            rect_x = rRect.x;
            rect_y = rRect.y;
        }
        int matrixX = rect_width/5;
        int matrixY = rect_height/5;
        double factor = 1.0/analysisAccuracy;
        for (int j=0;j<matrixY;j++)
        {
            for (int i=0;i<matrixX;i++)
            {
                int counterX = 0;
                int sx;
                int sy;
                for (sx=-2;sx<7;sx++)
                {
                    int counterY = 0;
                    for (sy=-2;sy<7;sy++)
                    {
                        double dx = rect_x+i*5+sx*factor;
                        double dy = rect_y+j*5+sy*factor;
                        pix_ref[counterY*9+counterX] = bi_ref.getPixel(dx,dy);
                        counterY+=1;
                    }
                    counterX+=1;
                }
                for (int x=0;x<4;x++)
                {
                    for (int y=0;y<4;y++)
                    {
                        sx=i*5+x;
                        sy=j*5+y;

                    }
                }
            }
        }
    }


    /**
     * Fills ip_ref and ip_act with the half's ROI taken from slices slice_ref and slice_act, at
     * the scale set by analysisAccuracy. Both processors must already have the scaled ROI size
     * allocated in run.
     */
    private void prepareImages(int half, ByteProcessor ip_ref, int slice_ref, ByteProcessor ip_act, int slice_act)
    {
        if (verbose) IJ.write("Preparing Images for Cepstrum Filter. Accuracy is "+analysisAccuracy);
        short[][] pix = new short[2][];
        pix[0] = (short[])imageStack.getPixels(slice_ref);
        pix[1] = (short[])imageStack.getPixels(slice_act);
        int rect_width;
        int rect_height;
        int rect_x;
        int rect_y;
        if (half==0)
        {
            rect_width = lRect.width;
            rect_height = lRect.height;
            rect_x = lRect.x;
            rect_y = lRect.y;
        } else
        {
            rect_width = rRect.width;
            rect_height = rRect.height;
            rect_x = rRect.x;
            rect_y = rRect.y;
        }
        int x;
        int y;
        short val_ref;
        short val_act;

        // At accuracy up to 1, pixels are copied one to one from the ROI.
        if (!(analysisAccuracy>1.0))
        {
            for (x=0;x<rect_width;x++)
            {
                for (y=0;y<rect_height;y++)
                {
                    val_ref = pix[0][(y+rect_y)*width+x+rect_x];
                    val_act = pix[1][(y+rect_y)*width+x+rect_x];
                    ip_ref.putPixel(x,y,val_ref);
                    ip_act.putPixel(x,y,val_act);
                }
            }
        } else
        {
            // The ROI is cut back so that the interpolated positions stay at least one pixel
            // inside the image's right and bottom edges.
            if (rect_x+rect_width>=width) rect_width = width-rect_x-1;
            if (rect_y+rect_height>=height) rect_height = height-rect_y-1;
            double adder = 1.0/analysisAccuracy;
            double px;
            double py;
            double dx;
            double dy;
            BicubicInterpolation bi_ref = new BicubicInterpolation(pix[0],width,height);
            BicubicInterpolation bi_act = new BicubicInterpolation(pix[1],width,height);
            x=0;
            // Samples every 1/accuracy pixels: at accuracy 2, a 40-pixel wide ROI is read at 0,
            // 0.5, ... 39.5, which gives 80 columns and matches the buffer width from run.
            for (dx=0;dx<rect_width;dx+=adder)
            {
                y=0;
                for (dy=0;dy<rect_height;dy+=adder)
                {
                    px = dx+rect_x;
                    py = dy+rect_y;
                    val_ref = (short)bi_ref.getPixel(px,py);
                    val_act = (short)bi_act.getPixel(px,py);
                    ip_ref.putPixel(x,y,val_ref);
                    ip_act.putPixel(x,y,val_act);
                    y+=1;
                }
                x+=1;
            }
        }
    }


    /**
     * Searches for the shift along a straight line between the stored minimum-y and maximum-y
     * shifts of this half. Every second point is tested plus the end point, each one refined by
     * checkCepstrumResult. The best point is written into shift, and its difference value is
     * returned.
     */
    double linearTranslationCorrection(ByteProcessor ip_ref, ByteProcessor ip_act, int half,  Point shift)
    {
        int offsetx=0;
        int offsety=0;
        int counter=0;
        Point actPoint = new Point(0,0);
        Point bestPoint = new Point(0,0);
        double minDiffVal = Double.MAX_VALUE;
        double actDiffVal = 0;
        int xa;
        int ya;
        int xb;
        int yb;
        // The line runs from the shift stored with the smallest vertical shift to the one stored
        // with the largest vertical shift for this half, both in analysis pixels.
        if (half==0)
        {
            xa = min_x_left+offsetx;
            ya = min_y_left+offsety;
            xb = max_x_left+offsetx;
            yb = max_y_left+offsety;
        } else
        {
            xa = min_x_right+offsetx;
            ya = min_y_right+offsety;
            xb = max_x_right+offsetx;
            yb = max_y_right+offsety;
        }
        int dx;
        int vx;
        // dx and dy are the step directions; vx and vy are the error changes for a step in x and
        // in y, set up so the error stays near zero along the line.
        if (xb>xa)
        {
            dx=1;
            vx=yb-ya;
        } else
        {
            dx=-1;
            vx=ya-yb;
        }
        int dy;
        int vy;
        if (yb>ya)
        {
            dy=1;
            vy=xa-xb;
        } else
        {
            dy=-1;
            vy=xb-xa;
        }
        int fa=0;
        int x=xa;
        int y=ya;
        // Example from (0,0) to (2,4): the walk visits (0,0), (1,1), (1,2), (2,3) and stops at
        // (2,4). Points 0 and 2, (0,0) and (1,2), are tested inside the loop, and (2,4) is tested
        // after it. When start and end are equal, only that point is tested.
        while ((x!=xb)||(y!=yb))
        {
            // test only every second point of the line
            if (counter++%2==0)
            {
                actPoint.x = x;
                actPoint.y = y;
                // actPoint is moved by the refinement, so the best point stored is the refined
                // one. It is reset to the next line point on the next test.
                actDiffVal = findMinDiffValue(ip_ref,ip_act,actPoint);
                if (actDiffVal<minDiffVal)
                {
                    minDiffVal = actDiffVal;
                    bestPoint.x = actPoint.x;
                    bestPoint.y = actPoint.y;
                }
            }
            // Bresenham step along the line
            int fx = fa + vx;
            int fy = fa + vy;
            int fxy = fx+fy-fa;
            // Takes whichever of an x step, a y step or a diagonal step leaves the smallest error;
            // on ties the x step is preferred, then the diagonal.
            if ((Math.abs(fx)<=Math.abs(fy))&&(Math.abs(fx)<=Math.abs(fxy)))
            {
                x+=dx;
                fa=fx;
            } else if ((Math.abs(fy)<Math.abs(fx))&&(Math.abs(fy)<Math.abs(fxy)))
            {
                fa=fy;
                y+=dy;
            } else
            {
                fa=fxy;
                x+=dx;
                y+=dy;
            }
        }
        // The end point is tested in any case, even when the counter skipped it.
        actPoint.x = x;
        actPoint.y = y;
        actDiffVal = findMinDiffValue(ip_ref,ip_act,actPoint);
        if (actDiffVal<minDiffVal)
        {
            minDiffVal = actDiffVal;
            bestPoint.x = actPoint.x;
            bestPoint.y = actPoint.y;
        }
        shift.x = bestPoint.x;
        shift.y = bestPoint.y;
        return minDiffVal;
    }

    /**
     * Uses the same window size as run's cepstrum branch, round(2 * accuracy) capped at 7, with
     * every second pixel sampled.
     */
    private double findMinDiffValue(ByteProcessor ip_ref, ByteProcessor ip_act, Point shift)
    {
        int r =(int)Math.round(analysisAccuracy*2.0);
        if (r>7) r = 7;
        return checkCepstrumResult(ip_ref, ip_act,r,2,shift);
    }


    /**
     * Computes a Sobel edge image whose value per pixel is (|gx| + |gy|) / 2, clipped to 255.
     * Border pixels stay 0. Example: a vertical edge with the right column at 100 and the rest at
     * 0 gives 0 and 400, so the result is 200.
     */
    public ByteProcessor filterSobel(ByteProcessor ip)
    {
        // Works on a short copy so the weighted sums do not overflow the byte range while being
        // computed.
        short[] pixel = (short[])ip.convertToShort(false).getPixels();
        int width = ip.getWidth();
        int height = ip.getHeight();
        byte[] sobel = new byte[width*height];
        int p1=0;
        int p2=0;
        int p3=0;
        int p4=0;
        int p5=0;
        int p6=0;
        int p7=0;
        int p8=0;
        int p9=0;
        int sobelResult=0;
        int sobelX=0;
        int sobelY=0;
        for (int y=1; y<height-1; y++)
        {
            for (int x=1; x<width-1; x++)
            {
                if (x>0)
                {
                    p1 = pixel[(y-1)*width + (x-1)];
                    p2 = pixel[(y-1)*width + x];
                    p3 = pixel[(y-1)*width + (x+1)];
                    p4 = pixel[y*width + (x-1)];
                    p5 = pixel[y*width + x];
                    p6 = pixel[y*width + (x+1)];
                    p7 = pixel[(y+1)*width + (x-1)];
                    p8 = pixel[(y+1)*width + x];
                    p9 = pixel[(y+1)*width + (x+1)];
                } else
                {
                    p1=p2;
                    p2=p3;
                    p3=pixel[(y-0)*width+(x-0)];
                    p4=p5;
                    p5=p6;
                    p6=pixel[(y-0)*width+(x-0)];
                    p7=p8;
                    p8=p9;
                    p9=pixel[(y-0)*width+(x-0)];
                }
                // The first sum is the row below minus the row above and the second is the right
                // column minus the left column, each weighted 1, 2, 1.
                sobelX = p7+(2*p8)+p9 - p1-(2*p2)-p3;
                sobelY = p3+(2*p6)+p9 - p1-(2*p4)-p7;
                sobelX = Math.abs(sobelX);
                sobelY = Math.abs(sobelY);
                sobelResult = (sobelX+sobelY)/2;
                if (sobelResult>255) sobelResult=255;
                sobel[y*width+x] = (byte)sobelResult;
            }
        }
        ByteProcessor result = new ByteProcessor(width, height,sobel,ip.getColorModel() );
        return result;
    }



    /**
     * Linearly maps the current image's grey range onto the reference's: it first shifts the
     * minimum to the reference minimum, then stretches to the reference maximum. The pixels are
     * written back into aktIP's own pixel array, which the returned processor wraps.
     */
    private ByteProcessor histogramEquilisation(ImageProcessor refIP, ImageProcessor aktIP)
    {
        if ((refIP==null)&&(aktIP==null))
        {
            return null;
        }

        // The cast requires an 8-bit processor.
        byte[] orgPixel = (byte[])aktIP.getPixels();
        int width = refIP.getWidth();
        int height = refIP.getHeight();
        int[] aktPixel = new int[width*height];

        ImagePlus refImp = new ImagePlus("",refIP);
        ImagePlus aktImp = new ImagePlus("",aktIP);

        ImageStatistics refStat = refImp.getStatistics();
        ImageStatistics aktStat = aktImp.getStatistics();

        double refMin = refStat.min;
        double refMax = refStat.max;
        double aktMin = aktStat.min;
        double aktMax = aktStat.max;
        
        // c0 aligns the minimums. Example: reference 10 to 200 and current 20 to 120 give c0 =
        // -10, so the current range becomes 10 to 110.
        double c0 = refMin-aktMin;

        aktMin = aktMin+c0;
        aktMax = aktMax+c0;

        double d;
        double e;
        int i;

        for(i=0;i<(width*height);i++)
        {
            // The mask reads the byte as 0 to 255 instead of a signed value.
            aktPixel[i] = (orgPixel[i]&0xff) + (int)c0;
        }
        for(i=0;i<(width*height);i++)
        {
            double val = aktPixel[i];
            // Continuing the example, a pixel of 70 becomes 60, d = 0.5, and e = 10 + 0.5 * 190 =
            // 105. The fraction is then cut off by the int cast.
            d = (val-aktMin)/(aktMax-aktMin);
            e = refMin + d*(refMax-refMin);
            aktPixel[i] = (int)e;
        }
        for(i=0;i<(width*height);i++)
        {
            orgPixel[i] = (byte)(aktPixel[i]);
        }

        // The reference's color model is used for the returned image.
        ByteProcessor result = new ByteProcessor(width,height,orgPixel,refIP.getColorModel());
        return result;
    }

}
