/*
 * Computes signal-intensity-time curves for two kidney regions of an ImageJ stack and sorts kidney
 * pixels into pelvis, medulla and cortex. The constructor reads the stack, the per-image ROIs and
 * the enabled flags, decides per half whether automatic classification is possible and derives
 * each half's rectangle. run(), on its own thread, computes per-image ROI statistics, finds each
 * half's turn-over image and builds per-pixel maps to classify pixels, or uses drawn cortex and
 * medulla ROIs instead. Curves and coloured kidney images go to a SITResults window; half 0 is the
 * left ROI set, half 1 the right.
 */
package jm.sit;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.ColorModel;

import jm.extension.ExImageCanvas;
import jm.kidney.AnalysisDialog;

/**
 * This class implements the SIT-Analysis.
 * The calculation runs in a separate Thread.
 */
public class SITAnalysis extends Thread {

    /** Brightness of all Colors in Slave-Window is raised by this value */
    private double grayAdd = 30;
    /** Scale factor applied to the standard deviation when the axis range is calculated */
    public double devScaleFactor = 0.001;

    /**
     * Lower and upper limits of the adjustment range; setAdjustmentRange changes them and
     * initResultWindow hands them to SITResults, so a change takes effect at the next
     * initResultWindow call.
     */
    private double adjustmentMin = 0.5;
    private double adjustmentMax = 1.5;

    /**
     * Number of slices in the stack; per-image arrays have this length, while stack slices are
     * addressed as 1..maxImage.
     */
    private int maxImage           = 0;
    /**
     * End of the time axis in whole seconds, taken from the last acquisition timestamp or, if that
     * is 0, estimated from the number of timestamps.
     */
    private int maxTime            = 0;

    public  AnalysisDialog analysisDialog = null;
    public  SITResults sitResults = null;
    /**
     * Crops of each half's turn-over slice to its rectangle, built near the end of run(); a half
     * without rectangle gets a 20x20 black image.
     */
    public  ImagePlus rightRefImage = null;
    public  ImagePlus leftRefImage = null;

    private Color myYellow         = new Color(243,239,118);
    private Color myRed            = new Color(227,75,75);

    private ImagePlus imagePlus    = null;                    // copy of imagePlus from AnalysisDialog
    private ImageStack imageStack  = null;                    // copy of imagePlus' stack
    private ExImageCanvas imageCanvas = null;

    private ImageProcessor imageProcessor = null;

    private int width              = 0;                       // Copy of imagePlus' dimensions
    private int height             = 0;

    /**
     * Kidney ROI of each half used for automatic classification, the first non-null entry of that
     * half's ROI array; stays null when automatic classification is off for the half.
     */
    private Roi rRoi               = null;
    private Roi lRoi               = null;

    private Rectangle rRect        = null;                    // Copy of Roi bounding rectangle
    private Rectangle lRect        = null;

    /**
     * Per-half curves indexed [half][image-1]: whole-ROI values, then medulla and cortex values;
     * images before startImage or disabled for SIT hold 0 until the gap filling runs.
     */
    private double[][] stdDeviation         = null;
    private double[][] averageGray          = null;
    private double[][] stdDeviationMedulla  = null;
    private double[][] averageGrayMedulla   = null;
    private double[][] stdDeviationCortex   = null;
    private double[][] averageGrayCortex    = null;

    private double[][] secondDerivation     = null;
    public  int[] pixelCountKidney      = null;               // Size of the kidney ROI
    public  int[] pixelCountMedulla     = null;               // Size of medulla ROI
    public  int[] pixelCountCortex      = null;               // Size of cortex ROI
    public  int[] surfaceKidney         = null;
    public  int[] surfaceMedulla        = null;
    public  int[] surfaceCortex         = null;

    /**
     * Per-pixel maps over the full image (index y*width+x), filled only inside the masked ROI of
     * halves with automatic classification: temporal mean, temporal population standard deviation
     * and the scaled mean rise up to the turn-over slice.
     */
    private double[] pixStdDeviation       = null;
    private double[] pixAverageGray        = null;
    private double[] pixGrayAscent         = null;

    /**
     * Per-pixel class (4 pelvis, 2 medulla, 3 cortex, 0 not classified) and relative radial
     * distance in percent, which stays 100 where no line from the centre of gravity passed.
     */
    private short[] pixClassification      = null;
    private short[] pixDistancePercent     = null;
    /**
     * Full-image composite built by initImages from both turn-over slices; calcPixelCurve later
     * reuses the field as the buffer of the current slice.
     */
    private short[] pix                    = null;

    /**
     * Intensity-weighted centre of gravity of each half's ROI per image, in absolute image
     * coordinates; 0 for images without ROI.
     */
    private int[][] centerGravX    = null;
    private int[][] centerGravY    = null;

    /**
     * maxGray holds the maximum of the last processed image of each half.
     */
    private int[] maxGray          = null;
    /**
     * 1-based turn-over slice per half, clamped to maxImage; stays 1 when automatic classification
     * is off for that half.
     */
    private int[] imageNrTreshhold = null;
    /**
     * Per-half maxima of the deviation, mean and ascent maps; classifyPixels scales its thresholds
     * by them.
     */
    private double[] maxDeviation     = null;
    private double[] maxAverageGray   = null;
    private double[] maxGrayAscent    = null;
    /**
     * Acquisition time of each image in seconds, converted from the dialog's millisecond values;
     * null if the dialog supplies none.
     */
    public  double[] acquisitionTimes = null;

    public  ImagePlus ipLeftKidney        = null;
    public  ImagePlus ipRightKidney       = null;
    /**
     * Full-size brightened gray copy of the composite; classifyPixels reads its pixels as the base
     * colour for every classified pixel.
     */
    private ColorProcessor cpClassifyHelper = null;

    /**
     * autoClassification is true only when a half has at least one kidney ROI that never moves and
     * no cortex or medulla ROI is drawn on an enabled image with a kidney ROI; noRois marks a half
     * with neither kidney nor cortex/medulla ROIs.
     */
    public  boolean[] autoClassification = null;
    public  boolean[] noRois = null;
    /**
     * Indexed [half][image-1]; a disabled image is skipped in every statistic and its curve
     * entries stay 0.
     */
    private boolean[][] enabledForSIT = null;

    /**
     * Status flags read from outside the thread: stopRunning and finished are set as run() ends,
     * error when the constructor or run() catches an exception.
     */
    public  boolean stopRunning   = false;
    public  boolean finished      = false;
    public  boolean error         = false;
    /**
     * When true, progress and per-image values are written to the ImageJ log.
     */
    private boolean verbose       = true;
    /**
     * First 1-based image taken into account; earlier images are left out of every curve and map.
     */
    private int startImage        = 1;

    /**
     * Threshold factors per half; run() sets each to 1.0 before passing them to classifyPixels.
     */
    public double[] classTresholdPelvis  = null;
    public double[] classTresholdMedulla = null;
    public double[] classTresholdCortex  = null;

    /**
     * Kidney ROIs are indexed by 0-based image; cortex and medulla ROIs by [image][ROI number], at
     * most ExImageCanvas.MAXROIS per image, and every loop stops at the first null entry.
     */
    private Roi[] leftRoi = null;
    private Roi[] rightRoi = null;
    private Roi[][] leftRoiCortex = null;
    private Roi[][] rightRoiCortex = null;
    private Roi[][] leftRoiMedulla = null;
    private Roi[][] rightRoiMedulla = null;

    /**
     * Constructor.
     * @param dlg An AnalysisDialog holding acess to all necessary data
     */
    public SITAnalysis(AnalysisDialog dlg) {
        // Any exception while reading the dialog data is logged and only sets error; fields
        // assigned after the failing step keep their initial null or 0.
        try {
            this.analysisDialog     = dlg;
            this.imagePlus          = analysisDialog.imagePlus;
            this.imageStack         = imagePlus.getStack();
            this.maxImage           = imagePlus.getStackSize();
            this.imageCanvas        = analysisDialog.imageCanvas;
            this.startImage         = analysisDialog.startImage;
            this.height             = imagePlus.getHeight();
            this.width              = imagePlus.getWidth();

            // Canvas list 0 is taken as the left side and 1 as the right; the second argument 3
            // selects cortex ROIs and 2 medulla ROIs.
            this.leftRoi            = imageCanvas.getRoi(0);
            this.rightRoi           = imageCanvas.getRoi(1);
            this.leftRoiCortex      = imageCanvas.getRoi(0, 3);
            this.rightRoiCortex     = imageCanvas.getRoi(1, 3);
            this.leftRoiMedulla     = imageCanvas.getRoi(0, 2);
            this.rightRoiMedulla    = imageCanvas.getRoi(1, 2);
            this.enabledForSIT      = imageCanvas.getEnabledForSIT();

            autoClassification = new boolean[2];
            noRois = new boolean[2];
            int lastX = -1;
            int lastY = -1;
            int counter = 0;
            // Only enabled images from startImage on are inspected when deciding whether a half
            // can be classified automatically.
            for (int half=0; half<=1; half++) {
                autoClassification[half] = true;
                noRois[half] = false;
                Roi[] roi = leftRoi;
                Roi[][] cortexRoi = leftRoiCortex;
                Roi[][] medullaRoi = leftRoiMedulla;
                if (half==1) {
                    roi = rightRoi;
                    cortexRoi = rightRoiCortex;
                    medullaRoi = rightRoiMedulla;
                }

                lastX = -1;
                lastY = -1;
                int x = -1;
                int y = -1;
                counter = 0;
                // i is a 0-based index into the per-image arrays, so images before startImage-1
                // are never checked.
                for (int i=startImage-1; i<maxImage; i++) {
                    if (roi != null && roi[i] != null && enabledForSIT[half][i]) {
                        counter ++;
                        x = roi[i].getBoundingRect().x;
                        y = roi[i].getBoundingRect().y;
                        if (lastX < 0) lastX = x;
                        if (lastY < 0) lastY = y;
                        // If Roi is moved, then classification can not be done automatically
                        if ((lastX != x || lastY != y) ||
                                (cortexRoi != null && cortexRoi[i][0] != null) ||
                                (medullaRoi != null && medullaRoi[i][0] != null)
                                ) {
                            autoClassification[half] = false;
                            // Setting i to maxImage ends the scan at the first mismatch; one moved
                            // ROI or one drawn cortex/medulla ROI is enough to turn the half to
                            // manual mode.
                            i = maxImage;
                        }
                    }
                    // x and y keep their last value across images without ROI, so each ROI
                    // position is compared with the previous ROI found, not with an empty image.
                    lastX = x;
                    lastY = y;
                }
                // No Pelvis ROIs, but Medulla/Cortex-ROis
                if (autoClassification[half] && counter == 0) {
                    // Reached when the half has no enabled kidney ROI; if it also has no cortex or
                    // medulla ROI at any image from startImage on, noRois is set, and run() stops
                    // early only when both halves have it.
                    autoClassification[half] = false;
                    for (int i=startImage-1; i<maxImage; i++) {
                        if ( (cortexRoi != null && cortexRoi[i][0] != null) ||
                                (medullaRoi != null && medullaRoi[i][0] != null)
                                ) {
                            counter++;
                        }
                    }
                    if (counter == 0) noRois[half] = true;
                }
            }

            // Without automatic classification the rectangle of each half is
            // built from the smallest x/y and the largest width/height of all its ROIs
            if (verbose) IJ.write("Checking both ROIs...");
            // The first non-null left ROI, searched from index 0, gives the mask ROI and the
            // rectangle; the check above guarantees that such an ROI exists when
            // autoClassification is true.
            if (autoClassification[0]) {
                int i=0;
                while (lRoi==null) {
                    lRoi = leftRoi[i++];
                }
                lRect  = lRoi.getBoundingRect();
                if (verbose) IJ.write("Left ROI x:"+lRect.x+" y: "+lRect.y+" w: "+lRect.width+" h: "+lRect.height);
            } else {
                int l;
                // Starting width and height at Integer.MIN_VALUE lets the first ROI set them, and
                // a width still negative afterwards means no ROI was found. Example: ROIs at
                // (10,20) 30x40 and (15,12) 50x25 give (10,12) 50x40.
                lRect  = new Rectangle(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
                for (int i=startImage-1; i<maxImage; i++) {
                    Rectangle rect;
                    if (enabledForSIT[0][i]) {
                        if (leftRoi != null && leftRoi[i] != null) {
                            rect = leftRoi[i].getBoundingRect();
                            if (rect.x < lRect.x)          lRect.x      = rect.x;
                            if (rect.y < lRect.y)          lRect.y      = rect.y;
                            if (rect.width > lRect.width)  lRect.width  = rect.width;
                            if (rect.height > lRect.height)lRect.height = rect.height;
                        }
                        // Cortex and medulla lists end at their first null entry, so an ROI stored
                        // after a gap is not included in the rectangle.
                        for (l=0; l<ExImageCanvas.MAXROIS; l++) {
                            if (leftRoiCortex == null || leftRoiCortex[i][l] == null)  break;
                            rect = leftRoiCortex[i][l].getBoundingRect();
                            if (rect.x < lRect.x)         lRect.x       = rect.x;
                            if (rect.y < lRect.y)         lRect.y       = rect.y;
                            if (rect.width > lRect.width) lRect.width   = rect.width;
                            if (rect.height > lRect.height)lRect.height = rect.height;
                        }
                        for (l=0; l<ExImageCanvas.MAXROIS; l++) {
                            if (leftRoiMedulla == null || leftRoiMedulla[i][l] == null)  break;
                            rect = leftRoiMedulla[i][l].getBoundingRect();
                            if (rect.x < lRect.x)          lRect.x      = rect.x;
                            if (rect.y < lRect.y)          lRect.y      = rect.y;
                            if (rect.width > lRect.width)  lRect.width  = rect.width;
                            if (rect.height > lRect.height)lRect.height = rect.height;
                        }
                    }
                }
                if (lRect.width < 0) lRect = null;
            }
            // Same rule as the left half with the right ROI lists; this log line is written
            // whatever verbose is set to.
            if (autoClassification[1]) {
                int i=0;
                while (rRoi==null) {
                    rRoi = rightRoi[i++];
                }
                rRect = rRoi.getBoundingRect();
                IJ.write("Right ROI x:"+rRect.x+" y: "+rRect.y+" w: "+rRect.width+" h: "+rRect.height);
            } else {
                // Same min/max construction as lRect; rRect becomes null when the right side has
                // no enabled ROI.
                rRect  = new Rectangle(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
                for (int i=startImage-1; i<maxImage; i++) {
                    Rectangle rect;
                    if (enabledForSIT[1][i]) {
                        if (rightRoi != null && rightRoi[i] != null) {
                            rect = rightRoi[i].getBoundingRect();
                            if (rect.x < rRect.x)          rRect.x      = rect.x;
                            if (rect.y < rRect.y)          rRect.y      = rect.y;
                            if (rect.width > rRect.width)  rRect.width  = rect.width;
                            if (rect.height > rRect.height)rRect.height = rect.height;
                        }
                        for (int l=0; l<ExImageCanvas.MAXROIS; l++) {
                            if (rightRoiCortex == null || rightRoiCortex[i][l] == null)  break;
                            rect = rightRoiCortex[i][l].getBoundingRect();
                            if (rect.x < rRect.x)         rRect.x       = rect.x;
                            if (rect.y < rRect.y)         rRect.y       = rect.y;
                            if (rect.width > rRect.width) rRect.width   = rect.width;
                            if (rect.height > rRect.height)rRect.height = rect.height;
                        }
                        for (int l=0; l<ExImageCanvas.MAXROIS; l++) {
                            if (rightRoiMedulla == null || rightRoiMedulla[i][l] == null)  break;
                            rect = rightRoiMedulla[i][l].getBoundingRect();
                            if (rect.x < rRect.x)          rRect.x      = rect.x;
                            if (rect.y < rRect.y)          rRect.y      = rect.y;
                            if (rect.width > rRect.width)  rRect.width  = rect.width;
                            if (rect.height > rRect.height)rRect.height = rect.height;
                        }
                    }
                }
                if (rRect.width < 0) rRect = null;

            }


            // Get the aqcuisition times
            int[] imageTimes = analysisDialog.acquisitionTime;
            // Timestamps are in milliseconds; maxTime uses integer division, so a last stamp of
            // 95500 gives 95 s, while acquisitionTimes keeps the fraction, 95.5.
            if (imageTimes != null) {
                int arrayLen = imageTimes.length;
                maxTime = imageTimes[arrayLen - 1] / 1000;
                // If the last timestamp is 0, estimate the end time from the number of images
                if (maxTime == 0) {
                    // Example: 40 images whose last stamp is 0 give an 80 s axis.
                    maxTime = arrayLen * 2;
                }

                acquisitionTimes = new double[arrayLen];
                for (int i=0; i<arrayLen; i++) {
                    acquisitionTimes[i] = imageTimes[i]/1000.0;
                }
            }


        } catch (Exception e) {
            IJ.write("Can't initialise Result Window");
            error = true;
            e.printStackTrace();
        }
    }

    /** Set the first image to be calculated - images before startImage are
     *  ignored.
     */
    public void setStartImage(int n) {
        // Only 1..maxImage-1 is accepted, other values are ignored. The constructor already used
        // the dialog's startImage for autoClassification and the rectangles, so a later change
        // affects only run().
        if (n < maxImage && n >= 1) {
            startImage = n;
        }
    }

    /** Creates the ColorProcessor-Images for the Classification Result.
     */
    private void initImages(boolean showImages) {
        // Needs imageNrTreshhold from run(), since both slices are read from it; Rect is
        // reassigned per half further down.
        Rectangle Rect = lRect;
        // Combine the left half of the left turn-over image with the right half
        // of the right turn-over image and create brightened gray slave images
        short[] left = (short[])(imageStack.getPixels(imageNrTreshhold[0]));
        // Column split of the composite: x below width/2 comes from the left half's turn-over
        // slice, the rest from the right's; with width 256, columns 0..127 come from slice
        // imageNrTreshhold[0].
        short[] right = (short[])(imageStack.getPixels(imageNrTreshhold[1]));
        pix = new short[width*height];
        for (int y=0; y<height; y++) {
            for (int x=0; x<width/2; x++)  pix[y*width+x] = left[y*width+x];
            for (int x=width/2; x<width; x++) pix[y*width+x] = right[y*width+x];
        }
        cpClassifyHelper   = new ColorProcessor(width, height);

        double gray = 0;
        int r, g, b, val;
        for (int x=0; x<width; x++) {
            for (int y=0; y<height; y++) {
                gray = pix[y*width+x];
                gray += grayAdd;                        // pixels are get lighter to become better visible
                r = (int)gray; g = (int)gray; b = (int)gray;
                // Clamps at 255 before packing; raw 240 plus 30 gives 270, stored as 255, so all
                // bright pixels end up white.
                if (r > 255) r = 255;
                if (g > 255) g = 255;
                if (b > 255) b = 255;
                // Packs an opaque ARGB gray with equal red, green and blue bytes.
                val = 0xff000000 + ((r&0xff)<<16) + ((g&0xff)<<8) + (b&0xff);
                cpClassifyHelper.putPixel(x, y, val);
            }
        }

        for (int half=0; half<=1; half++) {
            if (half==0) Rect = lRect;
            if (half==1) Rect = rRect;
            ColorProcessor cp = null;

            // The crop maps its pixel (x,y) to (x+Rect.x, y+Rect.y) in the full image;
            // classifyPixels relies on this when it recolours the crop at rectangle-relative
            // positions.
            if (Rect != null) {
                cp = new ColorProcessor(Rect.width, Rect.height);
                for (int x=0; x<Rect.width; x++) {
                    for (int y=0; y<Rect.height; y++) {
                        gray = pix[(y+Rect.y)*width+(x+Rect.x)];
                        gray += grayAdd;                        // pixels are get lighter to become better visible
                        r = (int)gray; g = (int)gray; b = (int)gray;
                        if (r > 255) r = 255;
                        if (g > 255) g = 255;
                        if (b > 255) b = 255;
                        val = 0xff000000 + ((r&0xff)<<16) + ((g&0xff)<<8) + (b&0xff);
                        cp.putPixel(x, y, val);
                    }
                }
            } else {
                // A half without rectangle gets a 20x20 black placeholder so that both kidney
                // images exist for the result window.
                cp = new ColorProcessor(20,20);
                for (int x=0; x<20; x++) {
                    for (int y=0; y<20; y++) {
                        val = 0;
                        cp.putPixel(x, y, val);
                    }
                }
            }

            // Show the images
            if (half==0) {
                ipLeftKidney = new ImagePlus("right Kidney", cp);
                if (showImages) ipLeftKidney.show();
            } else {
                ipRightKidney = new ImagePlus("left Kidney", cp);
                if (showImages) ipRightKidney.show();
            }
        }
        
    }

    /**
     * This is the entry point for the separate Thread.
     * All calculations are done in this method.
     */
    public void run() {
        // i, x and y are shared by several loops below and overwritten by each.
        int i=0, x=0, y=0;

        stopRunning = false;

        // With no ROI on either side run() returns before any result and before sitFinished();
        // finished stays false.
        if (noRois[0] && noRois[1]) {
            finished    = false;
            stopRunning = true;
            return;
        }

        try {

            // This local pix shadows the field of the same name; initImages and calcPixelCurve
            // work on the field.
            int[] mask = null;
            short[] pix  = null;
            int counter=0;

            IJ.showProgress(0.001);
            int maxProgress = 0;
            counter         = 0;
            // Every result array is allocated anew on each run, so values from an earlier run are
            // dropped.
            stdDeviation        = new double[2][maxImage];
            averageGray         = new double[2][maxImage];

            stdDeviationMedulla = new double[2][maxImage];
            averageGrayMedulla  = new double[2][maxImage];
            stdDeviationCortex  = new double[2][maxImage];
            averageGrayCortex   = new double[2][maxImage];

            secondDerivation    = new double[2][maxImage];
            centerGravX         = new int[2][maxImage];
            centerGravY         = new int[2][maxImage];
            maxGray             = new int[2];
            imageNrTreshhold    = new int[2];
            maxDeviation        = new double[2];
            maxAverageGray      = new double[2];
            maxGrayAscent       = new double[2];
            pixelCountKidney    = new int[2];
            pixelCountMedulla   = new int[2];
            pixelCountCortex    = new int[2];
            surfaceKidney       = new int[2];
            surfaceMedulla      = new int[2];
            surfaceCortex       = new int[2];

            classTresholdPelvis  = new double[2];
            classTresholdMedulla = new double[2];
            classTresholdCortex  = new double[2];


            pixStdDeviation       = new double[width*height];
            pixAverageGray        = new double[width*height];
            pixGrayAscent         = new double[width*height];
            pixClassification     = new short[width*height];
            pixDistancePercent    = new short[width*height];

            if (lRect!=null) ++maxProgress;
            if (rRect!=null) ++maxProgress;
            maxProgress = (maxProgress * 2)*(maxImage);



            // Calucation of the average values over the whole ROI region ///////////////////////////////////////////
            for (int half=0; half<=1; half++) {
                // 1.0 is the neutral factor for the thresholds in classifyPixels.
                pixelCountKidney[half]   = 0;
                classTresholdPelvis[half]  = 1.0;
                classTresholdMedulla[half] = 1.0;
                classTresholdCortex[half]  = 1.0;
                Rectangle rect = lRect;
                Roi roi = lRoi;

                if (half==1) {
                    rect = rRect; roi = rRoi;
                }

                // i is 1-based here: getRoiProperties reads slice i and the results go to index
                // i-1. Disabled images, or a half whose ROI array is null, keep all six properties
                // at 0.
                for (i=startImage; i<=maxImage; i++) {
                    double roiProperties[] = new double[6];
                    for (int j=0; j<6; j++) roiProperties[j] = 0;
                    if ( (half==0) && enabledForSIT[0][i-1] && (leftRoi!=null) ) {
                        roiProperties = getRoiProperties(i, leftRoi[i-1]);
                    }
                    if ( (half==1) && enabledForSIT[1][i-1] && (rightRoi!=null) ) {
                        roiProperties = getRoiProperties(i, rightRoi[i-1]);
                    }

                    try {
                        // A 5 ms pause per image; an interrupt only writes a log line and the
                        // calculation goes on.
                        sleep(5);
                    } catch (InterruptedException ie) {
                        IJ.write("Interrupted in SIT-calcualtion");
                    }

                    averageGray[half][i-1]        = roiProperties[0];
                    stdDeviation[half][i-1]       = roiProperties[1];
                    centerGravX[half][i-1]        = (int) roiProperties[2];
                    centerGravY[half][i-1]        = (int) roiProperties[3];
                    maxGray[half]                 = (int) roiProperties[4];
                    // maxGray is overwritten for each image, so the last image wins; the kidney
                    // size is that of the last image with one, not a zero from a disabled image.
                    if (roiProperties[5] > 0) pixelCountKidney[half] = (int) roiProperties[5];

                    if (verbose) IJ.write("Slice: "+i+" Half:"+half+" - Average Gray: "
                            +averageGray[half][i-1]+" StandardDeviation: "+stdDeviation[half][i-1]);
                }
            }

            // Estimate the turn-over point of each half //////////////////////////////////////////////////


            imageNrTreshhold[0] = 1;
            imageNrTreshhold[1] = 1;

            if (autoClassification[0]) {
                // The turn-over image is the 1-based image with the steepest rise of the average
                // gray, its gaps filled, smoothed twice with a width-3 moving average. The +3 is
                // added to the 0-based index, e.g. a maximum at index 4 gives image 7.
                imageNrTreshhold[0] = getMaxArrayPos(derivation(
                        floatingAverage(floatingAverage(fillMissingValues(interpolateNullValues(averageGray[0])), 3), 3)
                )
                        ) + 3;
                if (verbose) IJ.write("Turn Over-Point for Right Kidney is Image: "+(imageNrTreshhold[0]));
            }
            if (autoClassification[1]) {
                imageNrTreshhold[1] = getMaxArrayPos(derivation(
                        floatingAverage(floatingAverage(fillMissingValues(interpolateNullValues(averageGray[1])), 3), 3)
                )
                        ) + 3;
                if (verbose) IJ.write("Turn Over-Point for Left Kidney is Image: "+imageNrTreshhold[1]);
            }
            // The +3 offset can point up to two slices past the last one, so the result is clamped
            // to maxImage.
            if (imageNrTreshhold[0] > maxImage) imageNrTreshhold[0] = maxImage;
            if (imageNrTreshhold[1] > maxImage) imageNrTreshhold[1] = maxImage;


            // initImages reads both turn-over slices, so it must run after the clamping.
            initImages(false);


            if (autoClassification[0] || autoClassification[1]) {
                // 100 is the start value that the distance walk can only lower; pixels no line
                // passes through keep 100.
                for (x=0; x<width; x++)
                    for (y=0; y<height; y++) pixDistancePercent[y*width+x] = 100;


                for (int half=0; half<=1; half++) {
                    maxAverageGray[half]    = 0;
                    maxDeviation[half]      = 0;
                    maxGrayAscent[half]     = 0;
                    Rectangle rect = lRect;
                    Roi roi = lRoi;

                    if (half==1) {
                        rect = rRect;
                        roi = rRoi;
                    }

                    if (rect != null && autoClassification[half]) {

                        mask = getMask(roi);

                        // Two distinct loops for std-deviation and average gray
                        // doesn't seem to be necessary, but it has to be done until
                        // all average grays are known for this sequence
                        double sum;
                        // A plain rectangular ROI gives no mask, so its maps stay 0 and
                        // classifyPixels later skips the half as well.
                        if (mask != null) {
                            for (x=0; x<rect.width; x++) {
                                for (y=0; y<rect.height; y++) {
                                    // mask is indexed relative to the ROI's bounding rectangle,
                                    // which equals rect here because both come from the same ROI.
                                    if (mask[y*rect.width+x] == -1) continue;
                                    counter = 0;
                                    sum     = 0;
                                    for (i = startImage; i<=maxImage; i++) {
                                        if (enabledForSIT[half][i-1] == false) continue;
                                        pix  = (short[])(imageStack.getPixels(i));
                                        sum += pix[(y+rect.y)*width+(x+rect.x)];
                                        counter += 1;
                                    }
                                    // Mean over enabled images only; with no enabled image counter
                                    // is 0 and the division gives NaN.
                                    sum /= counter;
                                    pixAverageGray[(y+rect.y)*width+(x+rect.x)] = sum;
                                    if (maxAverageGray[half] < sum) maxAverageGray[half] = sum;
                                }
                            }

                            for (x=0; x<rect.width; x++) {
                                for (y=0; y<rect.height; y++) {
                                    if (mask[y*rect.width+x] == -1) continue;
                                    counter = 0;
                                    sum     = 0;
                                    for (i = startImage; i<=maxImage; i++) {
                                        if (enabledForSIT[half][i-1] == false) continue;
                                        pix  = (short[])(imageStack.getPixels(i));
                                        double d = pix[(y+rect.y)*width+(x+rect.x)] -
                                                pixAverageGray[(y+rect.y)*width+(x+rect.x)];
                                        sum += (d*d);
                                        counter += 1;
                                    }
                                    // Population standard deviation of the pixel over time,
                                    // divided by n: values 10, 20, 30 with mean 20 give
                                    // sqrt(200/3), about 8.16.
                                    double dev = Math.sqrt((1/(double)counter) * sum);
                                    pixStdDeviation[(y+rect.y)*width+(x+rect.x)] = dev;
                                    if (maxDeviation[half] < dev) maxDeviation[half] = dev;
                                }
                            }



                            double dist = 0, d = 0;
                            int xb=0, yb=0, xa=0, ya=0, f=0, px=0, py=0;
                            int fx=0, vx=0, dx=0, fy=0, fxy=0, vy=0, dy=0;
                            short percent = 0;
                            short oldVal = 0;

                            if (verbose) IJ.write("Calculating Help-Parameters...");
                            for (x=0; x<rect.width; x++) {
                                for (y=0; y<rect.height; y++) {

                                    if (mask[y*rect.width+x] == -1) continue;

                                    // The centre comes from the first image from startImage on
                                    // whose centre is not left of or above the rectangle origin;
                                    // images without ROI have centre 0 and are passed over unless
                                    // the rectangle starts at 0.
                                    xa = -1; ya = -1;
                                    int pos = startImage-1;
                                    while (xa < 0 || ya < 0) {
                                        xa = centerGravX[half][pos] - rect.x;
                                        ya = centerGravY[half][pos] - rect.y;
                                        pos++;
                                    }
                                    xb = x;
                                    yb = y;
                                    dist = calcDistance(xa, ya, xb, yb);

                                    // dx and dy are the step directions towards the pixel, vx and
                                    // vy the error change of an x or y step, signed so that f
                                    // stays near 0 on the exact line; an equal coordinate gives
                                    // direction -1 on that axis.
                                    if (xb > xa) { dx = 1; vx =  yb - ya; }
                                    else         { dx =-1; vx =  ya - yb; }
                                    if (yb > ya) { dy = 1; vy =  xa - xb; }
                                    else         { dy =-1; vy =  xb - xa; }

                                    // Walk along the line from the center of gravity to this pixel
                                    f  = 0;
                                    // Bresenham-style walk: each step takes the x, y or diagonal
                                    // move with the smallest |f|. Example: centre (0,0), pixel
                                    // (2,1) gives vx=1, vy=-2, visits (0,0) and (1,0), then
                                    // reaches (2,1); (1,0) gets 1/sqrt(5)*100, stored as 44.
                                    px = xa;
                                    py = ya;
                                    // The end pixel itself is not visited, so its value comes only
                                    // from longer lines through it or stays 100.
                                    while (px != xb || py != yb) {
                                        // Only mask pixels are written, and each keeps the
                                        // smallest percentage of all lines through it, which is
                                        // its distance relative to the farthest mask pixel beyond
                                        // it in that direction.
                                        if ( (py*rect.width+px)<(mask.length) && ( mask[py*rect.width+px] != -1) ) {
                                            d = calcDistance(xa, ya, px, py);
                                            percent = 0;
                                            if (dist > 0) percent = (short)(d / dist * 100);
                                            oldVal = pixDistancePercent[(py+rect.y)*width+(px+rect.x)];
                                            if (percent < oldVal) {
                                                pixDistancePercent[(py+rect.y)*width+(px+rect.x)] = percent;
                                            }
                                        }
                                        fx = f + vx; fy = f + vy;
                                        fxy = fx + fy - f;
                                        if (Math.abs(fx) <= Math.abs(fy) && Math.abs(fx) <= Math.abs(fxy)) {
                                            px += dx;
                                            f = fx;
                                        } else if (Math.abs(fy) < Math.abs(fx) && Math.abs(fy) < Math.abs(fxy)) {
                                            f = fy;
                                            py += dy;
                                        } else {
                                            f = fxy;
                                            px += dx;
                                            py += dy;
                                        }
                                    }
                                }
                            }


                            for (x=0; x<rect.width; x++) {
                                for (y=0; y<rect.height; y++) {
                                    if (mask[y*rect.width+x] == -1) continue;
                                    counter = 0; sum = 0;
                                    // Ascent uses pairs of consecutive slices up to the turn-over
                                    // slice; a pair counts when its later slice is enabled, and
                                    // drops count as 0. Example: 100, 130, 120, 150 give rises 30,
                                    // 0, 30, mean 20, stored as 200 after the factor 10.
                                    for (i=startImage+1; i<=imageNrTreshhold[half]; i++) {
                                        if (enabledForSIT[half][i-1]==false) continue;
                                        pix    = (short[]) (imageStack.getPixels(i-1));
                                        short val1 = pix[(y+rect.y)*width+(x+rect.x)];
                                        pix    = (short[]) (imageStack.getPixels(i));
                                        short val2 = pix[(y+rect.y)*width+(x+rect.x)];
                                        if (val2 < val1) val2 = val1;
                                        sum   += val2 - val1;
                                        counter += 1;
                                    }
                                    sum /= counter;
                                    sum *= 10;
                                    pixGrayAscent[(y+rect.y)*width+(x+rect.x)] = sum;
                                    if (maxGrayAscent[half] < sum) maxGrayAscent[half] = sum;
                                }
                            }

                        }
                    }
                }

            }

            // The four diagnostic images below are built from the maps but shown only if
            // showImages is set to true here.
            boolean showImages = false;

            ColorModel cm = imagePlus.getProcessor().getColorModel();
            pix = new short[width*height];
            // The maps are cast to short for display, so fractions are dropped.
            for (i=0; i<width*height; i++) pix[i] = (short)pixAverageGray[i];
            ShortProcessor sp1 = new ShortProcessor(width, height, pix, cm, false);
            ImagePlus ip1 = new ImagePlus("Test1", sp1);
            if (showImages) ip1.show();

            for (i=0; i<width*height; i++) pix[i] = (short) pixStdDeviation[i];
            ShortProcessor sp2 = new ShortProcessor(width, height, pix, cm, false);
            ImagePlus ip2 = new ImagePlus("Test2", sp2);
            if (showImages) ip2.show();

            ShortProcessor sp3 = new ShortProcessor(width, height, pixDistancePercent, cm, false);
            ImagePlus ip3 = new ImagePlus("Test3", sp3);
            if (showImages) ip3.show();

            for (i=0; i<width*height; i++) pix[i] = (short) pixGrayAscent[i];
            ShortProcessor sp4 = new ShortProcessor(width, height, pix, cm, false);
            ImagePlus ip4 = new ImagePlus("Test4", sp4);
            if (showImages) ip4.show();


            int j;
            // Each reference crop comes from its half's own turn-over slice; column i, row j of
            // the crop is pixel (lRect.x+i, lRect.y+j).
            if (lRect != null) {
                pix = (short[]) (imageStack.getPixels(imageNrTreshhold[0]));
                short[] lPix = new short[lRect.width*lRect.height];
                for (i=0; i<lRect.width; i++) {
                    for (j=0; j<lRect.height; j++) {
                        lPix[j*lRect.width+i] = pix[(lRect.y + j)*width+lRect.x+i];
                    }
                }
                ShortProcessor spTemp = new ShortProcessor(lRect.width, lRect.height, lPix, cm, false);
                leftRefImage = new ImagePlus("Temp", spTemp);
            } else {
                // Same 20x20 black placeholder as in initImages when the half has no rectangle.
                short[] lPix = new short[20*20];
                for (i=0; i<20*20; i++) lPix[i] = 0;
                ShortProcessor spTemp = new ShortProcessor(20,20,lPix, cm, false);
                leftRefImage = new ImagePlus("Temp", spTemp);
            }

            if (rRect != null) {
                pix = (short[]) (imageStack.getPixels(imageNrTreshhold[1]));
                short[] rPix = new short[rRect.width*rRect.height];
                for (i=0; i<rRect.width; i++) {
                    for (j=0; j<rRect.height; j++) {
                        rPix[j*rRect.width+i] = pix[(rRect.y + j)*width+rRect.x+i];
                    }
                }
                ShortProcessor spTemp = new ShortProcessor(rRect.width, rRect.height, rPix, cm, false);
                rightRefImage = new ImagePlus("Temp", spTemp);
            } else {
                short[] rPix = new short[20*20];
                for (i=0; i<20*20; i++) rPix[i] = 0;
                ShortProcessor spTemp = new ShortProcessor(20,20,rPix, cm, false);
                rightRefImage = new ImagePlus("Temp", spTemp);
            }

            if (verbose) IJ.write("Wendepunkt links: "+imageNrTreshhold[0]+
                    "\nWendepunkt rechts: "+imageNrTreshhold[1]);





            // Calculate the values for the different Brightness-Curves for each pixel of all possible such classes ///////
            int helpHalf = 0;
            // Halves without automatic classification take cortex and medulla curves from the
            // drawn ROIs, the others from the pixel classes.
            for (int half=0; half<=1; half++) {
                helpHalf=Math.abs(half-1);
                if (verbose) IJ.write("Classifying Pixels for Half: "+half);
                if (!autoClassification[half]) {
                    Roi roiCortex[][]  = leftRoiCortex;
                    Roi roiMedulla[][] = leftRoiMedulla;
                    if (half==1) {
                        roiCortex  = rightRoiCortex;
                        roiMedulla = rightRoiMedulla;
                    }

                    pixelCountCortex[half]   = 0;
                    pixelCountMedulla[half]  = 0;

                    int pixelCountCor=0, pixelCountMed=0;
                    int counterCountCor=0, counterCountMed=0;

                    // i is 0-based here, hence getRoiProperties(i+1, ...) for the slice number.
                    for (i=startImage-1; i<maxImage; i++) {
                        if (enabledForSIT[half][i]==false) continue;
                        averageGrayCortex[half][i]   = 0;
                        averageGrayMedulla[half][i]  = 0;
                        counter=0;
                        j = 0;
                        // Several ROIs of one tissue in one image are averaged by summing and
                        // dividing by their number; one ROI keeps its values as they are, and none
                        // leaves 0.
                        while (j<ExImageCanvas.MAXROIS && (roiCortex!=null && roiCortex[i][j]!=null)) {
                            double roiProperties[] = new double[6];
                            for (int p=0; p<6; p++) roiProperties[p] = 0;
                            roiProperties= getRoiProperties(i+1, roiCortex[i][j]);
                            averageGrayCortex[half][i]  += roiProperties[0];
                            stdDeviationCortex[half][i] += roiProperties[1];
                            // pixelCountCor sums ROI sizes over all images and ROIs; dividing by
                            // the number of ROIs below gives the mean ROI size, so 100 and 120
                            // pixels give 110.
                            pixelCountCor += roiProperties[5];
                            j++; counter++; counterCountCor++;
                        }
                        if (counter > 1) {
                            averageGrayCortex[half][i] = averageGrayCortex[half][i] / counter;
                            stdDeviationCortex[half][i] = stdDeviationCortex[half][i] / counter;
                        }
                        counter=0;
                        j = 0;
                        while (j<ExImageCanvas.MAXROIS && (roiMedulla!=null && roiMedulla[i][j]!=null)) {
                            double roiProperties[] = new double[6];
                            for (int p=0; p<6; p++) roiProperties[p] = 0;
                            roiProperties = getRoiProperties(i+1, roiMedulla[i][j]);
                            averageGrayMedulla[half][i]  += roiProperties[0];
                            stdDeviationMedulla[half][i] += roiProperties[1];
                            pixelCountMed += roiProperties[5];
                            j++; counter++; counterCountMed++;
                        }
                        if (counter > 1) {
                            averageGrayMedulla[half][i] = averageGrayMedulla[half][i] / counter;
                            stdDeviationMedulla[half][i] = stdDeviationMedulla[half][i] / counter;
                        }
                    }

                    if (counterCountCor>0)
                        pixelCountCortex[half] = pixelCountCor/counterCountCor;

                    if (counterCountMed>0)
                        pixelCountMedulla[half] = pixelCountMed/counterCountMed;

                    // Inner gaps are filled only when the dialog asks for it; leading and trailing
                    // zeros are filled only when images before startImage exist.
                    if (analysisDialog.interpolateNullValues) {
                        averageGray[half]          = interpolateNullValues(averageGray[half]);
                        averageGrayCortex[half]    = interpolateNullValues(averageGrayCortex[half]);
                        averageGrayMedulla[half]   = interpolateNullValues(averageGrayMedulla[half]);
                        stdDeviation[half]         = interpolateNullValues(stdDeviation[half]);
                        stdDeviationCortex[half]   = interpolateNullValues(stdDeviationCortex[half]);
                        stdDeviationMedulla[half]  = interpolateNullValues(stdDeviationMedulla[half]);
                    }

                    if (startImage>1) {
                        averageGray[half]         = fillMissingValues(averageGray[half]);
                        averageGrayCortex[half]   = fillMissingValues(averageGrayCortex[half]);
                        averageGrayMedulla[half]  = fillMissingValues(averageGrayMedulla[half]);
                        stdDeviation[half]        = fillMissingValues(stdDeviation[half]);
                        stdDeviationCortex[half]  = fillMissingValues(stdDeviationCortex[half]);
                        stdDeviationMedulla[half] = fillMissingValues(stdDeviationMedulla[half]);
                    }

                    // Hands this half's curves to the result window, which is created on the first
                    // call.
                    initResultWindow(half);

                } else {
                    // Pixels must be classified first because calcPixelCurve averages gray values
                    // per class; calcPixelCurve also does the gap filling of the medulla and
                    // cortex curves itself.
                    classifyPixels(half, classTresholdPelvis[half], classTresholdMedulla[half], classTresholdCortex[half]);
                    calcPixelCurve(half, 2);
                    calcPixelCurve(half, 3);

                    if (analysisDialog.interpolateNullValues) {
                        averageGray[half]          = interpolateNullValues(averageGray[half]);
                        stdDeviation[half]         = interpolateNullValues(stdDeviation[half]);
                    }

                    if (startImage>1) {
                        averageGray[half]         = fillMissingValues(averageGray[half]);
                        stdDeviation[half]        = fillMissingValues(stdDeviation[half]);
                    }

                    initResultWindow(half);
                }
                if (verbose) IJ.write("Done.");
            }

            // Axis ranges span both halves, so they are set once both halves are done; tissue 5 is
            // the whole-ROI curve, 2 medulla, 3 cortex.
            setMinMaxAxisValues(5);
            setMinMaxAxisValues(2);
            setMinMaxAxisValues(3);

            IJ.showProgress(1.0);
            IJ.showStatus("");
            finished    = true;

            // Label slot 0 receives ipRightKidney, half 1's image, and slot 1 receives
            // ipLeftKidney.
            sitResults.updateImageLabel(0, ipRightKidney);
            sitResults.updateImageLabel(1, ipLeftKidney);

            imagePlus.unlock();

            finished    = true;
            stopRunning = true;

        } catch (Exception e) {
            IJ.write("Error while calculation SIT-Graph !");
            error       = true;
            e.printStackTrace();
            stopRunning = true;
        }

        // Reached after success and after a caught exception, but not after the early return for
        // missing ROIs.
        if (analysisDialog != null) {
            analysisDialog.sitFinished();
        }
    }

    /**
     * Sets one tissue's y range from both halves: from the lowest mean minus devScaleFactor times
     * deviation (clamped at 0, floored) to the highest mean plus it (ceiled). Example: mean 200,
     * deviation 1000, factor 0.001 give 199..201. Codes other than 5, 2 and 3 get 0..100.
     */
    public void setMinMaxAxisValues(int tissue) {
        int min = 0, max = 100;
        if (tissue == 5) {
            min = Integer.MAX_VALUE;
            min = Math.min(getMinArrayVal(substArrays(averageGray[0], scaleArray(stdDeviation[0],devScaleFactor) )), min);
            min = Math.min(getMinArrayVal(substArrays(averageGray[1], scaleArray(stdDeviation[1],devScaleFactor) )), min);
            max = Integer.MIN_VALUE;
            max = Math.max(getMaxArrayVal(addArrays(averageGray[0], scaleArray(stdDeviation[0],devScaleFactor) )), max);
            max = Math.max(getMaxArrayVal(addArrays(averageGray[1], scaleArray(stdDeviation[1],devScaleFactor) )), max);
        }
        if (tissue == 2) {
            min = Integer.MAX_VALUE;
            min = Math.min(getMinArrayVal(substArrays(averageGrayMedulla[0], scaleArray(stdDeviationMedulla[0],devScaleFactor) )), min);
            min = Math.min(getMinArrayVal(substArrays(averageGrayMedulla[1], scaleArray(stdDeviationMedulla[1],devScaleFactor) )), min);
            max = Integer.MIN_VALUE;
            max = Math.max(getMaxArrayVal(addArrays(averageGrayMedulla[0], scaleArray(stdDeviationMedulla[0],devScaleFactor) )), max);
            max = Math.max(getMaxArrayVal(addArrays(averageGrayMedulla[1], scaleArray(stdDeviationMedulla[1],devScaleFactor) )), max);
        }
        if (tissue == 3) {
            min = Integer.MAX_VALUE;
            min = Math.min(getMinArrayVal(substArrays(averageGrayCortex[0], scaleArray(stdDeviationCortex[0],devScaleFactor) )), min);
            min = Math.min(getMinArrayVal(substArrays(averageGrayCortex[1], scaleArray(stdDeviationCortex[1],devScaleFactor) )), min);
            max = Integer.MIN_VALUE;
            max = Math.max(getMaxArrayVal(addArrays(averageGrayCortex[0], scaleArray(stdDeviationCortex[0],devScaleFactor) )), max);
            max = Math.max(getMaxArrayVal(addArrays(averageGrayCortex[1], scaleArray(stdDeviationCortex[1],devScaleFactor) )), max);
        }
        sitResults.setYScale(tissue, min, max);
        sitResults.setDevScaleFactor(devScaleFactor, tissue);
    }


    /**
     * Returns {mean, population standard deviation, centre x, centre y, maximum, pixel count} for
     * the pixels of roi in 1-based slice, using its mask when it has one and the whole bounding
     * rectangle otherwise; a null roi gives all zeros. The centre is intensity-weighted in
     * absolute coordinates: 100 at x=10 and 300 at x=12 give 11.5.
     */
    private double[] getRoiProperties(int slice, Roi roi) {
        Rectangle rect = null;
        if (roi != null) rect = roi.getBoundingRect();
        double averageGray=0, stdDeviation=0;
        double centerGravX=0, centerGravY=0;
        boolean hasMask = false;
        int maxGray = 0, pixelCount=0;

        // The slice is read even for a null roi, so slice must be a valid 1-based stack index.
        short[] pix  = (short[])(imageStack.getPixels(slice));

        if (rect != null) {
            int mask[] = getMask(roi);
            if (mask != null) hasMask = true;
            // First calculate the average ...
            averageGray = 0; stdDeviation = 0;
            int counter = 0, temp=0, x,y;
            int xSum = 0, ySum = 0;
            // maxGray starts at Integer.MIN_VALUE so that the first pixel sets it.
            maxGray = Integer.MIN_VALUE; pixelCount = 0;
            for (x=0; x<rect.width; x++) {
                for (y=0; y<rect.height; y++) {
                    if (hasMask == false || ( hasMask && mask[y*rect.width+x] != -1 )) {
                        counter++;
                        temp = pix[(y+rect.y)*width+(x+rect.x)];
                        if (temp > maxGray) maxGray = temp;
                        averageGray += temp;
                        xSum += (x+rect.x)*temp;
                        ySum += (y+rect.y)*temp;
                    }
                }
            }
            // The center of gravity is the intensity-weighted mean of the pixel coordinates; an
            // all-black region gives NaN, stored as 0.
            centerGravX = xSum / averageGray;
            centerGravY = ySum / averageGray;
            averageGray = averageGray / counter;
            pixelCount = counter;
            // .. and when that iss done, get the standarddeviation
            double sum     = 0;
            for (x = 0; x<rect.width; x++) {
                for (y = 0; y<rect.height; y++) {
                    if (hasMask == false || ( hasMask && mask[y*rect.width+x] != -1)) {
                        double d       = pix[(y+rect.y)*width+(x+rect.x)] - averageGray;
                        sum     += (d*d);
                    }
                }
            }
            stdDeviation = Math.sqrt((1/(double)counter) * sum);
        }

        double[] result = new double[6];
        result[0] = averageGray;  result[1] = stdDeviation;
        result[2] = centerGravX;  result[3] = centerGravY;
        result[4] = maxGray;
        result[5] = pixelCount;

        return result;
    }

    /**
     * Creates SITResults on first use with both kidney images, then passes the adjustment range,
     * this half's three mean and deviation curves, the time axis 0..maxTime and the tick count.
     * The tick count is halved until it is at most 30, so 100 images give 50, then 25.
     */
    public void initResultWindow(int half) {
        if (sitResults==null) sitResults = new SITResults(this, ipRightKidney, ipLeftKidney);
        sitResults.setAdjustmentRange(adjustmentMin, adjustmentMax);
        sitResults.setAverageGray(half, 5, averageGray[half]);
        sitResults.setStandardDeviation(half, 5, stdDeviation[half]);
        sitResults.setAverageGray(half, 3, averageGrayCortex[half]);
        sitResults.setStandardDeviation(half, 3, stdDeviationCortex[half]);
        sitResults.setAverageGray(half, 2, averageGrayMedulla[half]);
        sitResults.setStandardDeviation(half, 2, stdDeviationMedulla[half]);

        sitResults.setXScale(5, 0, maxTime);
        sitResults.setXScale(2, 0, maxTime);
        sitResults.setXScale(3, 0, maxTime);

        int marks = averageGray[half].length;
        while (marks > 30) marks = marks / 2;
        sitResults.setXMarks(5, marks);
        sitResults.setXMarks(2, marks);
        sitResults.setXMarks(3, marks);

    }

    /** Classifies each pixel inside the ROI as pelvis, medulla or cortex
     *  and colours the kidney image of this half accordingly.
     */
    public void classifyPixels(int half, double thresholdPelvis, double thresholdMedulla, double thresholdCortex) {
        // Half 0 uses lRect, lRoi and ipLeftKidney, half 1 the right ones. rect and roi must be
        // non-null, since rect's fields are read before the rect != null test and getMask
        // dereferences roi; initImages must have created the kidney images and cpClassifyHelper.
        int mask[] = null;
        Rectangle rect = null;
        Roi roi = null;
        ImageProcessor ip = null;

        if (half==0) {
            rect         = lRect;
            roi          = lRoi;
            if (ipLeftKidney != null)
                ip = ipLeftKidney.getProcessor();
        }
        if (half==1) {
            rect         = rRect;
            roi          = rRoi;
            if (ipRightKidney != null) {
                ip = ipRightKidney.getProcessor();
            }
        }
        ip = (ColorProcessor)ip;

        int rectWidth  = rect.width;
        int rectHeight = rect.height;
        int rectX      = rect.x;
        int rectY      = rect.y;


        double dev      = 0.0;
        double dist     = 0.0;
        double asc      = 0.0;
        int val        = 0;
        boolean classified = false;

        // The cortex factor t loosens one rule and tightens another: inverse = |t-2| and weak =
        // (t-1)/2+1, so t = 1.2 gives 0.8 and 1.1, and t = 1 gives 1 for both.
        double inverseThresholdCortex = Math.abs(thresholdCortex - 2);
        double weakThresholdCortex    = ((thresholdCortex - 1) / 2) + 1;

        // Due to the byte-wise organisation of Pixel as INT, the Bytes can be computed directly
        int lumination = (int)grayAdd;
        // Subtracting 0xff101010 clears the alpha byte and darkens each channel by 16: brightened
        // gray 130 (0xff828282) becomes 114 in every channel; the Add values then lift red or
        // green by grayAdd.
        int lumMinus   = 0xff101010;
        int redAdd     = ((lumination&0xff)<<16);
        int greenAdd   = ((lumination&0xff)<<8);
        int blueAdd    = (lumination&0xff);


        if (rect != null) {
            mask = getMask(roi);
            // Counts are reset only when a mask exists; pelvis pixels are not counted.
            if (mask != null) {
                pixelCountCortex[half]  = 0;
                pixelCountMedulla[half] = 0;
                for (int x=0; x<rectWidth; x++) {
                    for (int y=0; y<rectHeight; y++) {
                        if (mask[y*rectWidth+x] == -1) continue;

                        classified = false;

                        // The features are read at absolute image positions, while mask and ip use
                        // coordinates relative to the rectangle.
                        dev  = pixStdDeviation       [(y+rectY)*width+(x+rectX)];
                        dist = pixDistancePercent    [(y+rectY)*width+(x+rectX)];
                        asc  = pixGrayAscent         [(y+rectY)*width+(x+rectX)];
                        // Pelvis means low temporal deviation near the centre of gravity. Example
                        // with maxDeviation 50 and factor 1: dev 15 < 20 and dist 40 < 65 make the
                        // pixel class 4, drawn as darkened gray.
                        if ( dev < maxDeviation[half]*0.40*thresholdPelvis &&
                                dist < 65*thresholdPelvis) {
                            pixClassification[(y+rectY)*width+(x+rectX)] = 4;
                            val  = cpClassifyHelper.getPixel(x+rectX, y+rectY);
                            val -= lumMinus;
                            ip.putPixel(x, y, val);
                            classified = true;
                        }
                        // Medulla means moderate deviation, not at the outer edge, and a slow rise
                        // before the turn-over slice; drawn with red added.
                        if ( dev < maxDeviation[half]*0.75*thresholdMedulla &&
                                dist < 95*thresholdMedulla  &&
                                asc  < maxGrayAscent[half]*0.60*thresholdMedulla &&
                                !classified
                                ) {
                            pixClassification[(y+rectY)*width+(x+rectX)] = 2;
                            pixelCountMedulla[half] = pixelCountMedulla[half] + 1;
                            val  = cpClassifyHelper.getPixel(x+rectX, y+rectY);
                            val -= lumMinus;
                            // Red is raised by grayAdd but capped at 255, since the second
                            // argument is the room left in the red byte; 114 becomes 144.
                            val += Math.min(redAdd, 0xff0000 - (val & 0xff0000));
                            ip.putPixel(x, y, val);
                            classified = true;
                        }
                        // Every remaining mask pixel is cortex, drawn with red and green both
                        // raised, which gives a yellowish tone.
                        if (!classified)  {
                            pixClassification[(y+rectY)*width+(x+rectX)] = 3;
                            pixelCountCortex[half] = pixelCountCortex[half] + 1 ;
                            val  = cpClassifyHelper.getPixel(x+rectX, y+rectY);
                            val -= lumMinus;
                            val += Math.min(redAdd, 0xff0000 - (val & 0xff0000)) + Math.min(greenAdd, 0xff00 - (val & 0xff00));
                            ip.putPixel(x, y, val);
                            classified = true;
                        }
                        // Runs after the pixel is already classified, so outlying pixels with low
                        // ascent and deviation are reset to pelvis and leave the cortex or medulla
                        // count.
                        if (dist > 90*weakThresholdCortex &&
                                asc  < maxGrayAscent[half]*0.55*inverseThresholdCortex &&
                                dev  < maxDeviation[half]*0.50*inverseThresholdCortex) {
                            if (pixClassification[(y+rectY)*width+(x+rectX)] == 2) pixelCountMedulla[half] = pixelCountMedulla[half] - 1;
                            if (pixClassification[(y+rectY)*width+(x+rectX)] == 3) pixelCountCortex[half] = pixelCountCortex[half] - 1;
                            pixClassification[(y+rectY)*width+(x+rectX)] = 4;
                            val  = cpClassifyHelper.getPixel(x+rectX, y+rectY);
                            val -= lumMinus;
                            ip.putPixel(x, y, val);
                            classified = true;
                        }
                    }
                }

            }
            // Refreshes the displayed image after its pixels were written.
            if (half==0) ipLeftKidney.updateImage();
            if (half==1) ipRightKidney.updateImage();
        }
    }

    /**
     * Recomputes one tissue's curve (2 medulla, 3 cortex) for a half from the pixels of that
     * class: for each slice from startImage, mean and population deviation of their gray values.
     * Entries are reset to 0 first, so disabled slices and slices without such pixels stay 0 until
     * the gap filling; other codes leave the arrays as they are.
     */
    public void calcPixelCurve (int half, int tissue) {
        Rectangle rect = null;
        double sum = 0, d = 0, avGray=0;
        int x=0, y=0, counter=0;
        short grayVal = 0, pixClass = 0;

        if (half==0) rect = lRect;
        if (half==1) rect = rRect;

        if (rect != null && pixClassification != null) {
            for (int i=startImage; i<=maxImage; i++) {
                if (tissue == 2) {
                    averageGrayMedulla[half][i-1]     = 0;
                    stdDeviationMedulla[half][i-1]    = 0;
                }
                if (tissue == 3) {
                    averageGrayCortex[half][i-1]      = 0;
                    stdDeviationCortex[half][i-1]     = 0;
                }
                if (enabledForSIT[half][i-1]==false) continue;
                // The field pix now refers to this slice's pixel array instead of the composite
                // from initImages.
                pix  = (short[])(imageStack.getPixels(i));
                counter = 0; sum=0; d=0; avGray=0;
                for (x=0; x<rect.width; x++) {
                    for (y=0; y<rect.height; y++) {
                        pixClass = pixClassification[(y+rect.y)*width+(x+rect.x)];
                        if (pixClass == tissue) {
                            counter++;
                            grayVal = pix[(y+rect.y)*width+(x+rect.x)];
                            if (tissue == 2)
                                averageGrayMedulla[half][i-1] += grayVal;
                            if (tissue == 3)
                                averageGrayCortex[half][i-1] += grayVal;
                        }
                    }
                }
                // A tissue with no classified pixels keeps 0 here, a gap for the gap filling.
                if (counter == 0) continue;
                if (tissue == 2) {
                    averageGrayMedulla[half][i-1] = averageGrayMedulla[half][i-1] / counter;
                    avGray = averageGrayMedulla[half][i-1];
                }
                if (tissue == 3) {
                    averageGrayCortex[half][i-1] = averageGrayCortex[half][i-1] / counter;
                    avGray = averageGrayCortex[half][i-1];
                }
                // Calculate STD-deviation
                for (x=0; x<rect.width; x++) {
                    for (y=0; y<rect.height; y++) {
                        pixClass = pixClassification[(y+rect.y)*width+(x+rect.x)];
                        if (pixClass == tissue) {
                            d       = pix[(y+rect.y)*width+(x+rect.x)] - avGray;
                            sum     += (d*d);
                        }
                    }
                }
                if (tissue == 2)
                    stdDeviationMedulla[half][i-1] = Math.sqrt((1/(double)counter) * sum);
                if (tissue == 3)
                    stdDeviationCortex[half][i-1] = Math.sqrt((1/(double)counter) * sum);
            }
        }

        if (analysisDialog.interpolateNullValues) {
            if (tissue == 2) {
                averageGrayMedulla[half]   = interpolateNullValues(averageGrayMedulla[half]);
                stdDeviationMedulla[half]  = interpolateNullValues(stdDeviationMedulla[half]);
            }
            if (tissue == 3) {
                averageGrayCortex[half]    = interpolateNullValues(averageGrayCortex[half]);
                stdDeviationCortex[half]   = interpolateNullValues(stdDeviationCortex[half]);
            }
        }

        if (startImage > 1) {
            if (tissue == 2) {
                averageGrayMedulla[half]   = fillMissingValues(averageGrayMedulla[half]);
                stdDeviationMedulla[half]  = fillMissingValues(stdDeviationMedulla[half]);
            }
            if (tissue == 3) {
                averageGrayCortex[half]    = fillMissingValues(averageGrayCortex[half]);
                stdDeviationCortex[half]   = fillMissingValues(stdDeviationCortex[half]);
            }


        }
    }

    /**
     * Floor of the smallest entry, so 3.7 gives 3.
     */
    private int getMinArrayVal(double data[]) {
        double dmin = Double.MAX_VALUE;
        for (int i=0; i<data.length; i++)
            if (data[i] < dmin)  dmin = data[i];
        return (int)Math.floor(dmin);
    }

    /**
     * Ceiling of the largest entry; the start value Double.MIN_VALUE is the smallest positive
     * double, so an array of zeros gives 1.
     */
    private int getMaxArrayVal(double data[]) {
        double dmax = Double.MIN_VALUE;
        for (int i=0; i<data.length; i++)
            if (data[i] > dmax)  dmax = data[i];
        return (int)Math.ceil(dmax);
    }

    /**
     * 0-based index of the first largest value; only positive values can be chosen, so an array
     * without a positive entry returns 0.
     */
    private int getMaxArrayPos(double data[]) {
        double dmax = Double.MIN_VALUE;
        int i, pos = 0;
        for (i=0; i<data.length; i++)
            if (data[i] > dmax) {
                dmax = data[i];
                pos  = i;
            }
        return pos;
    }

    /**
     * Moving average of width range centred on each index; positions outside the array are shifted
     * by range, so edge entries average the first or last range values. Example: 3, 6, 9, 12 with
     * range 3 give 6, 6, 9, 9. data.length must be at least range.
     */
    private double[] floatingAverage(double data[], int range) {
        double result[] = new double[data.length];
        for (int i=0; i<data.length; i++) {
            double floatingMid = 0;
            for (int j=0; j<range; j++) {
                int pos = i - (range / 2) + j;
                if (pos < 0) pos = pos + range;
                if (pos >= data.length) pos = pos - range;
                floatingMid += data[pos];
            }
            floatingMid = floatingMid / range;
            result[i] = floatingMid;
        }
        return result;
    }

    /**
     * Element-wise sum; data2 must be at least as long as data1.
     */
    private double[] addArrays(double data1[], double data2[]) {
        double result[] = new double[data1.length];
        for (int i=0; i<data1.length; i++)
            result[i] = data1[i] + data2[i];
        return result;
    }

    /**
     * Element-wise difference clamped at 0, used for the lower edge of the deviation band.
     */
    private double[] substArrays(double data1[], double data2[]) {
        double result[] = new double[data1.length];
        for (int i=0; i<data1.length; i++) {
            result[i] = data1[i] - data2[i];
            if (result[i] < 0) result[i] = 0;
        }
        return result;
    }

    /**
     * Scales each entry, clamping negative results to 0.
     */
    private double[] scaleArray(double data[], double scaler) {
        double result[] = new double[data.length];
        for (int i=0; i<data.length; i++) {
            result[i] = data[i] * scaler;
            if (result[i] < 0) result[i] = 0;
        }
        return result;
    }

    /**
     * Replaces leading and trailing entries below 0.001 with the nearest value of at least 0.001;
     * an array without such a value comes back as a plain copy.
     */
    private double[] fillMissingValues(double data[]) {
        double result[] = new double[data.length];
        int i, pos;

        for (i=0; i<data.length; i++)
            result[i] = data[i];
        for (i=0; i<data.length; i++)
            if (data[i] >= 0.001) break;
        if (i == data.length) return result;
        // Leading gap: 0, 0, 5, 0, 7 becomes 5, 5, 5, 0, 7, the inner 0 staying.
        if (i > 0) {
            double firstVal = data[i];
            for (pos=i-1; pos>=0; pos--)
                result[pos] = firstVal;
        }
        // The trailing gap is searched from the end, so near-zero values inside the series stay.
        for (i=data.length; i>0; i--)
            if (result[i-1] >= 0.001) break;
        if (i == data.length) return result;
        // Every entry of the trailing near-zero values is set to the value just before them,
        // e.g. 5, 0, 7, 0, 0 becomes 5, 0, 7, 7, 7.
        double lastVal = data[i-1];
        for (pos=i; pos<data.length; pos++)
            result[pos] = lastVal;

        return result;
    }

    /**
     * Central difference (data[i+1]-data[i-1])/2 for the inner entries, the first and last staying
     * 0; 2, 4, 10 gives 0, 4, 0.
     */
    private double[] derivation(double data[]) {
        double result[] = new double[data.length];
        for (int i=1; i<data.length-1; i++) {
            double gradePrev  = data[i] - data[i-1];
            double gradeNext  = data[i+1] - data[i];
            double gradePoint = (gradePrev + gradeNext) / 2;
            result[i] = gradePoint;
        }
        return result;
    }

    /**
     * Copies from index startImage-1 on and fills inner runs of values below 0.001 linearly;
     * entries before startImage-1 are 0 in the result.
     */
    private double[] interpolateNullValues(double data[]) {
        double result[] = new double[data.length];
        for (int i=startImage-1; i<data.length; i++) {
            result[i] = data[i];
            if (data[i] < 0.001) {
                int j = i + 1;
                while (j < data.length && data[j] < 0.001) j++;
                if (j < data.length && i >= startImage) {
                    // Gap fill between the last value before the gap (data[i-1]) and the next
                    // value of at least 0.001; e.g. 10, 0, 0, 40 becomes 10, 20, 30, 40. A gap
                    // at startImage-1, with no value before it, and a gap that runs to the end are
                    // left at zero.
                    double ascent = (data[j] - data[i-1])/(j-(i-1));
                    double dcounter = 1;
                    for (int pos=i; pos<j; pos++) {
                        result[pos] = data[i-1] + ascent*dcounter;
                        dcounter = dcounter + 1;
                    }
                }
                // Continues after the gap, since the loop then increments i to j.
                i = j - 1;
            }
        }
        return result;
    }

    /**
     * Euclidean distance between two pixel positions.
     */
    private double calcDistance(int pointX1, int pointY1, int pointX2, int pointY2) {
        return Math.sqrt((double)((pointX1 - pointX2)*(pointX1 - pointX2)) +
                (pointY1 - pointY2)*(pointY1 - pointY2));
    }

    // The ROI mask as an int array, -1 outside; null for a plain rectangle.
    private int[] getMask(Roi roi) {
        ImageProcessor ip = roi.getMask();
        if (ip == null) return null;
        int[] mask = new int[ip.getWidth()*ip.getHeight()];
        for (int i=0; i<mask.length; i++)
            if (ip.get(i) == 0) mask[i] = -1;
        return mask;
    }

    /**
     * Stored for the next initResultWindow call; an existing window is not updated by this call
     * itself.
     */
    public void setAdjustmentRange(double min, double max) {
        adjustmentMin   = min;
        adjustmentMax   = max;
    }

    /**
     * Off suppresses most log lines; a few are written whatever this flag is.
     */
    public void setVerbose(boolean v) {
        verbose         = v;
    }
}
