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

/**
 * Background thread that registers each slice of the stack against an earlier slice, separately
 * for the left and right kidney ROI, and writes the shifted pixels back into the stack. The stack
 * pixels must be short arrays, because slices are cast to short[] throughout.
 */
public class CepstrumAnalysis extends Thread{
	private int maxImage = 0;
	private int startImage = 1;
	private boolean verbose = true;
	private boolean secondChance = true;
	private boolean writeLog = true;
	private boolean newWindow = false;
	private int minDiffSwitch = 1000;
	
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
		
	private double analysisAccuracy = 1.0;
	private int min_x_left, min_y_left, max_x_left, max_y_left, min_x_right, min_y_right, max_x_right, max_y_right;
	private int lastChangeLeft = 0;
	private int lastChangeRight = 0;
	private double minImageDiff;
	
	public String seriesDate = "";
	public String studyDate = "";
	public String patientName = "";
	public String patientBirth = "";
	public String patientWeight = "";
	public boolean stopRunning = false;
	public boolean finished = false;
	public boolean error = false;
	
	public int[] cepstrumQuality = null;
	
    /** Creates a new instance of CepstrumAnalysis
     * analisysDialog has all informations needed */
    public CepstrumAnalysis(AnalysisDialog dlg, Roi rightRoi, Roi leftRoi) {
		analysisDialog = dlg;
		imagePlus = analysisDialog.imagePlus;
		imageStack = imagePlus.getStack();
		maxImage = imagePlus.getStackSize();
		height = imagePlus.getHeight();
		width = imagePlus.getWidth();
		
		// Min/max start outside any possible shift so that the first applied shift always sets
		// both extremes and counts as a change.
		min_y_left = height+1;
		min_y_right = height+1;
		max_y_left = -1;
		max_y_right = -1;
		analysisAccuracy = 1.0d;
		lastChangeLeft = 1;
		lastChangeRight = 1;
		
		// first image to analyse
		startImage = analysisDialog.startImage;
		
		// init cepstrumQuality array
		cepstrumQuality = new int[maxImage];
		
        // Get ROI for left cut if kidney is selected
		if (leftRoi != null) {
			lRoi = leftRoi;
			lRect = lRoi.getBoundingRect();
			if (verbose) IJ.write("left ROI ---  x:"+lRect.x+" y: "+lRect.y+" w: "+lRect.width+" h: "+lRect.height);
		}
		
        // Get ROI for right cut if kidney is selected
		if (rightRoi != null) {
			rRoi = rightRoi;
			rRect = rRoi.getBoundingRect();
			if (verbose) IJ.write("right ROI ---  x:"+rRect.x+" y: "+rRect.y+" w: "+rRect.width+" h: "+rRect.height);
		}
	}
    
    public void setAccuracy(double accuracy) {
		analysisAccuracy = accuracy;
	}
    
    public void setVerbose(boolean v) {
    	verbose = v;
    }
    
    public void newWindow(boolean w) {
    	newWindow = w;
    }
    
    public void setSecondChance(boolean sc) {
    	secondChance = sc;
    }
    
    public void setWriteLog(boolean log) {
    	writeLog = log;
    }
    
    public void setMinDiff(int s) {
    	minDiffSwitch = s;
    }

    /** main method, to calculate movement correction */
    public void run() {
    	int i = 0;
    	ColorModel cm = imageStack.getColorModel();
    	newStack = new ImageStack(width,height,cm);
    	for (i=1;i<=startImage;i++) {newStack.addSlice(imageStack.getSliceLabel(i),imageStack.getPixels(i));}
    	Point shift = new Point(0,0);
    	Point firstShift = new Point(0,0);
    	Point secondShift = new Point(0,0);
    	double firstMinDiff = 4d;
    	double secondMinDiff = 4d;
    	Cepstrum cepstrumFilter = new Cepstrum();
    	cepstrumFilter.showImages = false;
    	cepstrumFilter.setVerbose(verbose);
    	cepstrumFilter.setWriteLog(writeLog);
    	ByteProcessor leftIP_ref = null;
    	ByteProcessor leftIP_act = null;
    	ByteProcessor rightIP_ref = null;
    	ByteProcessor rightIP_act = null;
    	
    	analysisDialog.setCepstrumResult(0, startImage, 0);
    	analysisDialog.setCepstrumResult(1, startImage, 0);
    	try {
			if (lRect != null) {
				// ROI size is scaled by the accuracy, e.g. a width of 41 at accuracy 1.5 gives
				// ceil(61.5) = 62 columns in the work image.
				int lrw = (int) Math.ceil(lRect.width * analysisAccuracy);
				int lrh = (int) Math.ceil(lRect.height * analysisAccuracy);
				leftIP_ref = new ByteProcessor(lrw, lrh, new byte[lrw*lrh], cm);
				leftIP_act = new ByteProcessor(lrw, lrh, new byte[lrw*lrh], cm);
			}
			if (rRect != null) {
				int rrw = (int) Math.ceil(rRect.width * analysisAccuracy);
				int rrh = (int) Math.ceil(rRect.height * analysisAccuracy);
				rightIP_ref = new ByteProcessor(rrw, rrh, new byte[rrw*rrh], cm);
				rightIP_act = new ByteProcessor(rrw, rrh, new byte[rrw*rrh], cm);
			}
			// Nothing to register without any ROI; the method returns without updating the stack,
			// signalling the dialog or unlocking the image.
			if ((lRect == null) && (rRect == null)) {
				return;
			}
			
			// loop over all images
			IJ.showProgress(0.001);
			int maxProgress = 0;
			int counter = 0;
			if (lRect != null) {maxProgress++;}
			if (rRect != null) {maxProgress++;}
			// Progress counts two steps per analysed half per slice, one after the measurement and
			// one after the shift. With both halves, startImage 3 and maxImage 10, the total is
			// 2*2*8 = 32 and counting starts at 4.
			counter = (startImage-2)*maxProgress;
			maxProgress*=2;
			maxProgress*=(maxImage-(startImage-1));
			// Slices are 1-based. Slices up to startImage are kept unchanged as references, and
			// setting stopRunning ends the loop early.
			for (i=startImage+1;(stopRunning == false)&&(i<=maxImage);i++) {
				// test it for left and right kidney separately
				for (int half=0;half<=1;half++) {
					Rectangle rect = null;
					int lastChangeHalf = 0;
					String strHalf = "";
					ByteProcessor halfIP_ref = null;
					ByteProcessor halfIP_act = null;
					if (half == 0) {
						rect = lRect;
						strHalf = "left";
						halfIP_ref = leftIP_ref;
						halfIP_act = leftIP_act;
						lastChangeHalf = lastChangeLeft;
					} else {
						rect = rRect;
						strHalf = "right";
						halfIP_ref = rightIP_ref;
						halfIP_act = rightIP_act;
						lastChangeHalf = lastChangeRight;
					}
					try{sleep(5);}
					catch(InterruptedException ie){IJ.write("Interrupted in Ceptrum-Filter !");}
					if (rect != null) {
						if (writeLog) {
							ResultLog logFile = new ResultLog("cepstrum.log");
							logFile.append(""+patientName+"|"+patientBirth+"|"+patientWeight+"|"+studyDate+"|"+seriesDate+"|"+i+"|"+strHalf+"|"+analysisAccuracy+"|");
						}
						if (verbose) {IJ.write("__________________________________________");}
						if (verbose) {IJ.write("Movement Correction for Image "+i+" - "+strHalf);}
						boolean firstTry = true;
						boolean secondTry = false;
						int lastGoodResult, tryCounter;
						lastGoodResult = 1;
						tryCounter = 0;
						while (firstTry || secondTry) {
							
							tryCounter++;
							// cepstrumQuality is indexed by slice-1, so cepstrumQuality[k] belongs
							// to slice k+1. This search walks back until an index whose quality is
							// 4 or better, stopping at 1.
							lastGoodResult = i-1;
							while (((cepstrumQuality[lastGoodResult] >4) && (lastGoodResult>1))) {
								
								lastGoodResult--;
							}
							// The second try uses an older reference, skipping one more step back
							// past bad results, so one bad neighbour does not ruin the match.
							if (secondTry && lastGoodResult>1) {
								
								lastGoodResult--;
								while (((cepstrumQuality[lastGoodResult] >4) && (lastGoodResult>1))) {
									
									lastGoodResult--;
								}
							}
							prepareImages(half,halfIP_ref,lastGoodResult,halfIP_act,i);
							
							// make histogram equalisation
							halfIP_act = (ByteProcessor)histogramEquilisation(halfIP_ref,halfIP_act);
							firstTry = false;
							// The cepstrum is used while the extreme shifts changed recently. Once
							// minDiffSwitch slices pass without a new extreme, only shifts on the
							// line between the extremes are searched.
							if ((i-lastChangeHalf)<minDiffSwitch) {
								IJ.showStatus(" Image "+i+" / "+maxImage+" - Cepstrum-Filter "+strHalf+" kidney");
								referenceImage = halfIP_ref.createImage();
								actualImage = halfIP_act.createImage();
								cepstrumFilter.calculateTranslation(referenceImage,actualImage,shift);
								if (writeLog) {
									ResultLog logFile = new ResultLog("cepstrum.log");
									logFile.append(""+shift.x+"|"+shift.y+"|"+(shift.x/analysisAccuracy)+"|"+(shift.y/analysisAccuracy)+"|");
								}
								// Search radius for refining the shift grows with the accuracy (2
								// per unit) and is capped at 7, giving at most a 15x15 grid.
								int range = (int)Math.round(analysisAccuracy*2d);
								if (range > 7) {range = 7;}
								double result = checkCepstrumResult(halfIP_ref,halfIP_act,range,2,shift);
								minImageDiff = result;
							} else {
								IJ.showStatus(" Image "+i+" / "+maxImage+" - Minimum-Difference filter "+strHalf+" kidney");
								linearTranslationCorrection(halfIP_ref, halfIP_act, half, shift);
							}
							try{sleep(5);}
							catch(InterruptedException ie){IJ.write("Interrupted in Ceptrum-Filter !");}
							counter++;
							IJ.showProgress((double)counter/(double)maxProgress);
							if (secondTry) {
								secondMinDiff = minImageDiff;
								secondShift.x = shift.x;
								secondShift.y = shift.y;
							} else {
								firstMinDiff = minImageDiff;
								firstShift.x = shift.x;
								firstShift.y = shift.y;
							}
							// calculate Cepstrum quality and remember it
							cepstrumQuality[i-1] = 5;
							if (cepstrumFilter.peakQuality <= 20d && cepstrumFilter.peakAboveAverage >= 150d && minImageDiff <= 21d) {
								cepstrumQuality[i-1] = 4;
							}
							if (cepstrumFilter.peakQuality <= 13d && cepstrumFilter.peakAboveAverage >= 200d && minImageDiff <= 14d) {
								cepstrumQuality[i-1] = 3;
							}
							if (cepstrumFilter.peakQuality <= 10d && cepstrumFilter.peakAboveAverage >= 200d && minImageDiff <= 11d) {
								cepstrumQuality[i-1] = 2;
							}
							if (cepstrumFilter.peakQuality <= 8d && cepstrumFilter.peakAboveAverage >= 300d && minImageDiff <= 7d) {
								cepstrumQuality[i-1] = 1;
							}
							// set quality indicator in analisysDialog
							analysisDialog.setCepstrumResult(half,i,cepstrumQuality[i-1]);

							// make a second test if necessary
							if (cepstrumQuality[i-1] == 5 && !secondTry) {
								secondTry = true;
							} else {
								secondTry = false;
							}
						}
						// After two tries, compareShifts chooses between the shift from the first
						// try and the shift from the second.
						if (tryCounter == 2) {
							IJ.write("DRIN1");
							Point temp = compareShifts(firstShift,firstMinDiff,secondShift,secondMinDiff);
							shift.x = temp.x;
							shift.y = temp.y;
						}
						applyShift(i,half,shift);
						if (writeLog) {
							ResultLog logFile = new ResultLog("cepstrum.log");
							logFile.append(""+shift.x+"|"+shift.y+"|"+(shift.x/analysisAccuracy)+"|"+(shift.y/analysisAccuracy)+"\r\n");
						}
						counter++;
						IJ.showProgress((double)counter/(double)maxProgress);
					}
				}
			}
		} catch (Exception e) {
			error = true;
			e.printStackTrace();
			IJ.write("Error in Movement Correction !");
		}
		// delete old images
		if (i>maxImage) {
			finished = true;
    		// The stack is emptied and refilled from newStack, so newStack must hold exactly
    		// maxImage slices in order by now.
    		for (i=1;i<=maxImage;i++) {imageStack.deleteLastSlice();}
    		// insert corrected images
    		for (i=1;i<=maxImage;i++) {imageStack.addSlice(newStack.getSliceLabel(i),newStack.getPixels(i));}
    	}
		// update ImagePlus
		imagePlus.updateAndDraw();
		if (verbose) {IJ.write("Movement Correction finished");}
		IJ.showProgress(1.0);
		IJ.showStatus("");
		stopRunning = true;
		if (cepstrumFilter.showImages) {
			cepstrumFilter.fftStack.setColorModel(cm);
			cepstrumFilter.fft2Stack.setColorModel(cm);
			cepstrumFilter.psStack.setColorModel(cm);
			cepstrumFilter.ps2Stack.setColorModel(cm);
			cepstrumFilter.orgStack.setColorModel(cm);
			ImagePlus test1 = new ImagePlus("fftImage", cepstrumFilter.fftStack);	
			ImagePlus test2 = new ImagePlus("fft2Image", cepstrumFilter.fft2Stack);
			ImagePlus test3 = new ImagePlus("psImage", cepstrumFilter.psStack);
			ImagePlus test4 = new ImagePlus("ps2Image", cepstrumFilter.ps2Stack);
			ImagePlus test5 = new ImagePlus("orgImage", cepstrumFilter.orgStack);
			test1.show();
			IJ.wait(500);
			test2.show();
			IJ.wait(500);
			test3.show();
			IJ.wait(500);
			test4.show();
			IJ.wait(500);
			test5.show();
			IJ.wait(500);
		}
		newStack = null;
		analysisDialog.cepstrumFinished();
		// The image is unlocked on every path that reaches here, including after an exception
		// inside the loop.
		imagePlus.unlock();
	}

    /**
     * Picks the shift with the smaller L1 length in original pixels. A shift under the limit of 22
     * beats one over it; otherwise the smaller length wins, and ties go to p2.
     */
    private Point compareShifts(Point p1,double m1,Point p2,double m2) {
    	double tr = 22d;
    	double e1 = Math.abs(p1.x/analysisAccuracy)+Math.abs(p1.y/analysisAccuracy);
    	double e2 = Math.abs(p2.x/analysisAccuracy)+Math.abs(p2.y/analysisAccuracy);

    	if (e1 < tr && e2 > tr) {return p1;}
    	if (e1 > tr && e2 < tr) {return p2;}
    	if (e1 < e2) {
    		return p1;
    	} else {
    		return p2;
    	}
    }
	/* final correction - shift the image */
	private void applyShift(int slice, int half, Point shift) {
		// The slice is copied so the shift can be worked out from the unshifted source while the
		// result is written into pix.
		short[] pix_org = new short[width*height];
		pix_org = (short[])imageStack.getPixels(slice);
		short[] pix = new short[width*height];
		System.arraycopy(pix_org,0,pix,0,width*height);
		double shift_x = shift.x/analysisAccuracy;
		double shift_y = shift.y/analysisAccuracy;
		if (half == 0) {
			boolean change = false;
			// Track the shifts with the lowest and highest y per half. linearTranslationCorrection
			// scans between them, and each new extreme increments lastChange.
			if (shift.y < min_y_left) {
				min_y_left = shift.y;
				min_x_left = shift.x;
				change = true;
			}
			if (shift.y > max_y_left) {
				max_y_left = shift.y;
				max_x_left = shift.x;
				change = true;
			}
			if (change) {lastChangeLeft++;}
		} else {
			boolean change = false;
			if (shift.y < min_y_right) {
				min_y_right = shift.y;
				min_x_right = shift.x;
				change = true;	
			}
			if (shift.y > max_y_right) {
				max_y_right = shift.y;
				max_x_right = shift.x;
				change = true;
			}	
			if (change) {lastChangeRight++;}
		}
		
		if (verbose) {IJ.write("shifting Images, shift: x="+shift_x+" y="+shift_y);}
		int start_half, stop_half;
		if (half == 0) {
			start_half = 0;
			// Each half covers half the image width, left from 0 to width/2 and right from width/2
			// to width. Pixels are moved only inside that half.
			stop_half = width/2;
		} else {
			start_half = width/2;
			stop_half = width;
		}
		int start_x = start_half;
		int stop_x = stop_half;
		int adder_x = 1;
		int start_y = 0;
		int stop_y = height;
		int adder_y = 1;
		
		// In the nearest-neighbour branch pixels are moved in place. Scanning against the shift
		// direction makes each source pixel be read before it is overwritten.
		if (shift.x > 0) {
			start_x = stop_half-1;
			stop_x = start_half-1;
			adder_x = -1;
		}
		
		if (shift.y > 0) {
			start_y = height-1;
			stop_y = -1;
			adder_y = -1;
		}
		
		// Above accuracy 1 the shift is fractional. Each target pixel is sampled bicubically at
		// x-shift in the copied slice, which is itself overwritten as the scan goes.
		if (analysisAccuracy > 1.0d) {
			BicubicInterpolation bic = new BicubicInterpolation(pix,width,height);
			for (int y=start_y;(y != stop_y);y+=adder_y) {
				for (int x=start_x;(x != stop_x);x+=adder_x) {
					double px = x-shift_x;
					double py = y-shift_y;
					int val = bic.getPixel(px,py);
					pix[y*width+x] = (short) val;
				}
			}
		} else {
			for (int y=start_y;(y != stop_y);y+=adder_y) {
				for (int x=start_x;(x != stop_x);x+=adder_x) {
					short val = pix[y*width+x];
					int px = x+(int)Math.round(shift_x);
					int py = y+(int)Math.round(shift_y);
					if (!(px < start_half) && !(py < 0) && !(px >= stop_half) && !(py >= height)) {
						pix[py*width+px] = val;
					}
				}
			}
		}
		
		// If this slice was already added for the other half, it is replaced, so each slice has a
		// single entry holding both halves' shifts.
		if (newStack.getSize() == slice) {newStack.deleteLastSlice();}
		newStack.addSlice(imageStack.getSliceLabel(slice), pix);
		// The shift is also written back into the source stack, so later slices that use this one
		// as a reference see it corrected.
		imageStack.setPixels(pix,slice);
	}
	
	/* takes a shift point and tests, if he produces a minimal difference with the actual image compared to
	 * the reference image. If not it will calculate a better shift vector and returns it in shift. The
	 * minimal difference value is returned.
	 * -> quick and dirty test method !
	 */
	double checkCepstrumResult(ImageProcessor ip_ref, ImageProcessor ip_act,int range, int accuracy, Point shift) {
		// if range or accuracy is smaller than 1 -> nothing to do
		if (range < 1 || accuracy < 1) {return -1d;}
		int i=0,j=0,x=0,y=0;
		if (verbose) {IJ.write("Checking result...");}
		// Compares the reference with the shifted actual image at every offset within ±range
		// around shift and moves shift to the offset with the lowest mean absolute difference.
		// Rows are sampled every accuracy-th pixel, staggered per row.
		short[][] pix = new short[ip_ref.getWidth()*ip_ref.getHeight()*2][];
		int startx = range;
		int endx = ip_ref.getWidth()-range;
		int starty = range;
		int endy = ip_ref.getHeight()-range;
		// adjust start and end coordinates to stay inside the shifted image
		if (shift.x < 0) {startx += Math.abs(shift.x);} else {endx -= shift.x;}
		if (shift.y < 0) {starty += Math.abs(shift.y);} else {endy -= shift.y;}
		double[][] add = new double[range*2+1][range*2+1];
		for (j=range*-1;j<=range;j++) {
			for (i=range*-1;i<=range;i++) {
				int counter = 0;
				add[i+range][j+range] = 0d;
				for (y=starty;y<endy;y++) {
					int offset = y%accuracy;
					for (x=startx+offset;x<endx;x+=accuracy) {
						add[i+range][j+range] += Math.abs((int)ip_ref.getPixel(x,y) - (int)ip_act.getPixel(x-shift.x-i,y-shift.y-j));
						counter++;
					}
				}
				// If the area is empty, counter stays 0 and the mean becomes NaN. NaN never
				// compares lower than min_val, so that offset is never picked.
				add[i+range][j+range] /= counter;
			}
		}
		int min_i = -1;
		int min_j = -1;
		double min_val = Double.MAX_VALUE;
		for (j=range*-1;j<=range;j++) {
			for (i=range*-1;i<=range;i++) {
				if (add[i+range][j+range] < min_val) {
					min_val = add[i+range][j+range];
					min_i = i;
					min_j = j;
				}
			}
		}
		// correct shift 
		shift.x += min_i;
		shift.y += min_j;
		if (verbose) {IJ.write("Found MinDiffValue "+add[min_i+range][min_j+range]+" at i: "+min_i+" j: "+min_j+" -> correcting Shift to x:"+shift.x+" y: "+shift.y);}
		ResultLog log07 = new ResultLog("cepstrum.log");
		log07.append(""+add[min_i+range][min_j+range]+"|");
		return add[min_i+range][min_j+range];
	}
	
	private void getDeformationMatrix(int slice, int half, ImageProcessor ip_act, Point shift) {
		int rect_width, rect_height, rect_x, rect_y;
		short[] pix = new short[width*height];
		pix = (short[])imageStack.getPixels(slice);
		BicubicInterpolation bi_ref = new BicubicInterpolation(pix,width,height);
		int[] pix_ref = new int[9*9];
 		if (half == 0) {
			rect_width = lRect.width;
			rect_height = lRect.height;
			rect_x = lRect.x;
			rect_y = lRect.y;
 		} else {
			rect_width = rRect.width;
			rect_height = rRect.height;
			rect_x = rRect.x;
			rect_y = rRect.y;
 		}
 		// matrixX/Y - count of points
 		int matrixX = rect_width/5;
 		int matrixY = rect_height/5;
 		// store samples in a array
 		double factor = 1d/analysisAccuracy;
 		for (int j=0;j<(matrixY);j++) {
 			for (int i=0;i<(matrixX);i++) {
 				int counterX = 0;
 				for (int sx=-2;sx<7;sx++) {
 					int counterY = 0;
 					for (int sy=-2;sy<7;sy++) {
 						double dx = rect_x+i*5+sx*factor;
 						double dy = rect_y+j*5+sy*factor;
 						pix_ref[counterY*9+counterX] = bi_ref.getPixel(dx,dy);
 						counterY++;
 					}
 					counterX++;
 				}
 				
 				for (int x=0;x<4;x++) {
 	 				for (int y=0;y<4;y++) {
 	 					int sx = i*5+x;
 	 					int sy = j*5+y;
 	 					
 	 				}
 				}
 			}
 		}
	}
	
	/* - prepare Images for Cepstrum methode
	 * - cut out right or left kidney
	 * - calculate interpolated for different Accuracy
	 */
	private void prepareImages(int half, ByteProcessor ip_ref, int slice_ref, ByteProcessor ip_act, int slice_act) {
		if (verbose) {IJ.write("Preparing Images for Cepstrum Filter. Accuracy is "+analysisAccuracy);}
		short[][] pix = new short[2][];
		pix[0] = (short[]) imageStack.getPixels(slice_ref);
		pix[1] = (short[]) imageStack.getPixels(slice_act);
		int rect_width, rect_height, rect_x, rect_y;
 		if (half == 0) {
			rect_width = lRect.width;
			rect_height = lRect.height;
			rect_x = lRect.x;
			rect_y = lRect.y;
 		} else {
			rect_width = rRect.width;
			rect_height = rRect.height;
			rect_x = rRect.x;
			rect_y = rRect.y;
 		}
 		
 		int x,y;
 		short val_ref, val_act;
 		if (analysisAccuracy > 1.0d) {
 	 		// analysis accuracy will be higher than 1
 	 		if (rect_x+rect_width >= width) {
 				rect_width = width - rect_x -1;
 			} 
 			if (rect_y+rect_height >= height) {
 				rect_height = height - rect_y - 1;
 			}
 			// calculate values via bicubic interpolation
 	 		double adder = 1d/analysisAccuracy;
 			BicubicInterpolation bi_ref = new BicubicInterpolation(pix[0],width,height);
 			BicubicInterpolation bi_act = new BicubicInterpolation(pix[1],width,height);
 			x=0;
 			// Sampling every 1/accuracy pixel, e.g. accuracy 2 with a 40 px ROI gives 80 samples
 			// per axis, filling the work image.
 			for(double dx=0;dx<rect_width;dx+=adder) {
 		 		y=0;
 				for(double dy=0;dy<rect_height;dy+=adder) {
 					double px = dx+rect_x;
 					double py = dy+rect_y;
 					val_ref = (short) bi_ref.getPixel(px,py);
 					val_act = (short) bi_act.getPixel(px,py);
 					ip_ref.putPixel(x,y,val_ref);
 					ip_act.putPixel(x,y,val_act);
 					y++;
 				}
 				x++;
 			}
 		} else {
	 		// analysis accuracy will be equal or smaller than 1
			for (x=0;x<rect_width;x++) { 
				for (y=0;y<rect_height;y++) { 
					// putPixel on the ByteProcessor keeps only 8 bits of each short value.
					val_ref = pix[0][(y+rect_y)*width+x+rect_x];
					val_act = pix[1][(y+rect_y)*width+x+rect_x];
					ip_ref.putPixel(x,y,val_ref);
					ip_act.putPixel(x,y,val_act);
				}
			}
		}		
	}
	
	/*  
	 * - scan along the line between the extreme shifts seen so far
	 * - keep the shift with the minimal image difference
	 */
	int linearTranslationCorrection(ByteProcessor ip_ref, ByteProcessor ip_act,int half, Point shift) {
		int result = -1;
		// point A and B
		int xa, xb, ya, yb;
		
		// direction of scanner
		int dx, dy;
		
		// length of vector
		int vx, vy;
		
		// distance error actual point
		int fa = 0;
		
		// distance error for x and y
		int fx, fy, fxy;
		
		// scanner position
		int x, y;
		int offsetx = 0;
		int offsety = 0;
		int counter = 0;
		Point actPoint = new Point(0,0);
		Point bestPoint = new Point(0,0);
		double minDiffVal = Double.MAX_VALUE;
		double actDiffVal = 0;
		
		// prepare A and B dependend on left or right kidney
		if (half == 0) {
			// The scan line runs from the lowest-y shift to the highest-y shift recorded by
			// applyShift for this half.
			xa = min_x_left+offsetx;
			ya = min_y_left+offsety;
			xb = max_x_left+offsetx;
			yb = max_y_left+offsety;
		} else {
			xa = min_x_right+offsetx;
			ya = min_y_right+offsety;
			xb = max_x_right+offsetx;
			yb = max_y_right+offsety;
		}
		// calculate direction and vector length
		if (xb > xa) {
			dx = 1;
			vx = yb-ya;
		} else {
			dx = -1;
			vx = ya-yb;
		}
		if (yb > ya) {
			dy = 1;
			vy = xa-xb;
		} else {
			dy = -1;
			vy = xb-xa;
		}
		// sprung durch das bild
		x=xa;
		y=ya;
		while (x != xb || y != yb) {
			// spring alle zwei
			if (counter++%2 == 0) {
				actPoint.x = x;
				actPoint.y = y;
				actDiffVal = findMinDiffValue(ip_ref, ip_act, actPoint);
				if (actDiffVal < minDiffVal) {
					minDiffVal = actDiffVal;
					bestPoint.x = actPoint.x;
					bestPoint.y = actPoint.y;
				}
			}
			fx=fa+vx;
			fy=fa+vy;
			fxy=fx+fy-fa;
			// entscheide, ob in x dir, y dir oder beides gesprungen wird
			if (Math.abs(fx) <= Math.abs(fy) && Math.abs(fx) <= Math.abs(fxy)) {
				fa=fx;
				x+=dx;
			} else if (!(Math.abs(fy) >= Math.abs(fx)) && !(Math.abs(fy) >= Math.abs(fxy))) {
				fa = fy;
				y+= dy;
			} else {
				fa=fxy;
				x+=dx;
				y+=dy;
			}
		}
		actPoint.x = x;
		actPoint.y = y;
		actDiffVal = findMinDiffValue(ip_ref, ip_act, actPoint);
		if (actDiffVal < minDiffVal) {
			minDiffVal = actDiffVal;
			bestPoint.x = actPoint.x;
			bestPoint.y = actPoint.y;
		}
		// result stays -1; the chosen shift is passed back only through shift.
		shift.x = bestPoint.x;
		shift.y = bestPoint.y;
		return result;
	}
	
	private double findMinDiffValue(ByteProcessor ip_ref, ByteProcessor ip_act, Point shift) {
		// Same radius rule as in run(): two per accuracy unit, at most 7.
		int r = (int)Math.round(analysisAccuracy*2d);
		if (r > 7) {r = 7;}
		return checkCepstrumResult(ip_ref,ip_act,r,2,shift);
	}
	
	public ByteProcessor filterSobel(ByteProcessor ip) {
		// window = pixel used for sobel filter
		//    WINDOW
		//	 p1 p2 p3
		//	 p4 p5 p6
		//   p7 p8 p9
		// p5 = actual pixel
		
		byte[] pixel = (byte[]) ip.getPixels();
		int width = ip.getWidth();
		int height = ip.getHeight();
		byte[] sobel = new byte[width*height];
		int p1=0,p2=0,p3=0,p4=0,p5=0,p6=0,p7=0,p8=0,p9=0, sobelResult = 0, sobelX = 0, sobelY = 0;

		// apply filter
		for (int y=1;y<(height-1);y++)
		{
			// x starts at 1, so the x>0 branch is always taken and the window is read in full for
			// every pixel.
			for (int x=1;x<(width-1);x++)
			{
				// initialise window
				// read from input image 
				if (x>0)
				{
					// pixel 1
					p1 = pixel[(y-1)*width+x-1];
					// pixel 2
					p2 = pixel[(y-1)*width+x];
					// pixel 3
					p3 = pixel[(y-1)*width+x+1];
					// pixel 4
					p4 = pixel[(y+0)*width+x-1];
					// pixel 5
					p5 = pixel[(y+0)*width+x];
					// pixel 6
					p6 = pixel[(y+0)*width+x+1];
					// pixel 7
					p7 = pixel[(y+1)*width+x-1];
					// pixel 8
					p8 = pixel[(y+1)*width+x];
					// pixel 9
					p9 = pixel[(y+1)*width+x+1];
				}
				else
				{
					// move rightwards
					// pixel 1
					p1 = p2;
					// pixel 2
					p2 = p3;
					// pixel 3
					p3 = pixel[(y-0)*width+x-0];
					// pixel 4
					p4 = p5;
					// pixel 5
					p5 = p6;
					// pixel 6
					p6 = pixel[(y-0)*width+x-0];
					// pixel 7
					p7 = p8;
					// pixel 8
					p8 = p9;
					// pixel 9
					p9 = pixel[(y-0)*width+x-0];
				}
				
				// apply Sobel operator - one should calculate sqrt first but its less cpu intensive to scale the 
				// result down (sobelResult / 2)
				sobelX = p7 + 2*p8 + p9 - p1 - 2*p2 - p3;	
				// Pixels are signed bytes, so values above 127 enter the sums as negative numbers.
				sobelY = p3 + 2*p6 + p9 - p1 - 2*p4 - p7;
				sobelX = Math.abs(sobelX);
				sobelY = Math.abs(sobelY);
				// Adds the magnitudes and halves them instead of taking a square root, then clamps
				// the result to 255.
				sobelResult = (sobelX + sobelY) / 2;
				// cut result to 255 if its higher
				if (sobelResult > 255) sobelResult = 255;
				// write output into image
				sobel[(y*width)+x] = (byte)sobelResult;
			}
		}
		ByteProcessor result = new ByteProcessor(width,height,sobel,ip.getColorModel());
		return result;
	}

	/* rescale the grey values of aktIP to the value range of refIP */
	private ByteProcessor histogramEquilisation(ImageProcessor refIP, ImageProcessor aktIP) {
		// Only both inputs being null is handled; one null input fails below.
		if (refIP == null && aktIP == null) {return null;}
		byte[] pixel = (byte[]) aktIP.getPixels();
		int width = refIP.getWidth();
		int height = refIP.getHeight();
		int[] aktPixel = new int[width*height];
		ImagePlus refImp = new ImagePlus("", refIP);
		ImagePlus aktImp = new ImagePlus("", aktIP);
		ImageStatistics refStat = refImp.getStatistics();
		ImageStatistics aktStat = aktImp.getStatistics();
		double refMin = refStat.min;
		double refMax = refStat.max;
		double aktMin = aktStat.min;
		double aktMax = aktStat.max;
		// First shifts akt so its minimum matches the reference minimum, then stretches it
		// linearly onto [refMin, refMax]. With ref 10..200 and akt 30..130, a value of 80 maps to
		// 10+0.5*190 = 105.
		double c0 = refMin - aktMin;
		aktMin +=c0;
		aktMax +=c0;
		
		for (int i=0;i<(width*height);i++) {
			aktPixel[i] = (int) pixel[i]+(int)c0;
		}
		
		for (int i=0;i<(width*height);i++) {
			double val = (double) aktPixel[i];
			// A flat akt image (max equal to min) divides by zero here.
			double d = (val - aktMin)/(aktMax - aktMin);
			double e = refMin + d*(refMax - refMin);
			aktPixel[i] = (int) e;
		}
	
		for(int i=0 ; i < width*height ; i++) {	
			// The result is written back into aktIP's own pixel array, so the caller's processor
			// is changed too.
			pixel[i] = (byte)(aktPixel[i]);
		}	
		ByteProcessor result = new ByteProcessor(width,height,pixel,refIP.getColorModel());
		return result;
	}
}
