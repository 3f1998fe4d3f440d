package jm.cepstrum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Component;
import java.awt.Point;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import jm.TestSupport;
import jm.extension.ExImageCanvas;
import jm.kidney.AnalysisDialog;

import org.junit.After;
import org.junit.Test;

public class MovementCorrectionTest
{
    // Where each kidney lies in slice 1 (x, y), and how far it has moved in slices 2..4.
    static final int[][] KIDNEY = {{22, 20}, {86, 24}};
    /**
     * MOVE[h][s] is the shift of kidney h in slice s+1. Slice 1 is always {0, 0}, so it is the
     * reference. No shift is larger than 5, which keeps it within the ±6 search of residual.
     */
    static final int[][][] MOVE = {{{0, 0}, {3, 2}, {-2, 4}, {4, -3}},
                                   {{0, 0}, {-3, -2}, {2, 3}, {0, 5}}};
    /**
     * The ellipse's bounding box. The left kidney with its largest x shift stays below x 62,
     * inside the left half of the 128 wide image.
     */
    static final int KW = 36;
    static final int KH = 52;

    // cepstrum.log goes to the working directory: keep what was there and leave nothing behind.
    final File log = new File("cepstrum.log");
    /**
     * Null when no log existed before the test, so tearDown then leaves none.
     */
    byte[] kept;

    @After
    public void tearDown() throws Exception
    {
        TestSupport.closeAll();
        // Deleting first makes the restored file hold exactly the kept bytes and nothing the test
        // wrote.
        log.delete();
        if (kept != null) Files.write(log.toPath(), kept);
    }

    /**
     * 128x100, 16-bit: a textured, elliptical kidney of values 40..40+gain[s] in each half on a
     * flat background, moved by move[h][s] in slice s+1; the left kidney is left out of slice
     * noLeft (0: of none).
     */
    static ImagePlus series(int[][][] move, int[] gain, int background, int noLeft)
    {
        ImageStack stack = new ImageStack(128, 100);
        ByteProcessor[] tex = {CepstrumTest.texture(KW, KH, 1), CepstrumTest.texture(KW, KH, 2)};
        for (int s=0; s<gain.length; s++)
        {
            ShortProcessor ip = new ShortProcessor(128, 100);
            ip.setValue(background);
            ip.fill();
            // Starting at h=1 leaves out the left kidney. noLeft=0 never matches, since s+1 is at
            // least 1.
            for (int h=(s+1==noLeft ? 1 : 0); h<2; h++)
                for (int y=0; y<KH; y++)
                    for (int x=0; x<KW; x++)
                    {
                        // ex and ey run from -1 to 1 across the box, so ex*ex+ey*ey<1 is the
                        // inscribed ellipse.
                        double ex = (x-KW/2.0)/(KW/2.0), ey = (y-KH/2.0)/(KH/2.0);
                        if (ex*ex+ey*ey<1)
                            ip.set(KIDNEY[h][0]+move[h][s][0]+x, KIDNEY[h][1]+move[h][s][1]+y, 40+tex[h].get(x,y)*gain[s]/255);
                    }
            stack.addSlice("", ip);
        }
        return new ImagePlus("series", stack);
    }

    /** Starts the analysis on imp with both ROIs locked, margin pixels around the kidneys. */
    static AnalysisDialog start(ImagePlus imp, int margin)
    {
        AnalysisDialog dlg = TestSupport.startAnalysis(imp);
        // The box grows by margin on every side. With margin 8 it still holds a kidney moved by up
        // to 8 pixels; with margin 0 it is exactly the kidney's box.
        dlg.lockLeftRoi(new Roi(KIDNEY[0][0]-margin, KIDNEY[0][1]-margin, KW+2*margin, KH+2*margin), true, true);
        dlg.lockRightRoi(new Roi(KIDNEY[1][0]-margin, KIDNEY[1][1]-margin, KW+2*margin, KH+2*margin), true, true);
        return dlg;
    }

    /** The whole-pixel offset (up to 6) that lays half h of slice s best onto slice 1. */
    static Point residual(ImageStack stack, int s, int h)
    {
        ImageProcessor first = stack.getProcessor(1);
        ImageProcessor slice = stack.getProcessor(s);
        Point best = null;
        double min = Double.MAX_VALUE;
        // x+ox and y+oy stay inside the image. For the right kidney the largest x is 86+35+6 =
        // 127.
        for (int oy=-6; oy<=6; oy++)
            for (int ox=-6; ox<=6; ox++)
            {
                double sum = 0;
                for (int y=KIDNEY[h][1]; y<KIDNEY[h][1]+KH; y++)
                    for (int x=KIDNEY[h][0]; x<KIDNEY[h][0]+KW; x++)
                        sum += Math.abs(slice.get(x+ox, y+oy)-first.get(x, y));
                // A strict < keeps the first offset found on a tie, in scan order.
                if (sum<min)
                {
                    min = sum;
                    best = new Point(ox, oy);
                }
            }
        return best;
    }

    /** Presses Movement Correction and dismisses its closing message. */
    static void runMovementCorrection(AnalysisDialog dlg) throws Exception
    {
        Component start = TestSupport.find(dlg, "Movement Correction");
        // The answering thread starts before the press so the closing message cannot be missed.
        // join waits until it has been answered.
        Thread answer = TestSupport.pressWhenShown("Information", "OK");
        TestSupport.press(start);
        answer.join();
        while (!start.isEnabled()) Thread.sleep(50);
    }

    @Test(timeout = 180000)
    public void movementCorrectionPutsEveryHalfBackOnTheFirstSlice() throws Exception
    {
        if (log.exists()) kept = Files.readAllBytes(log.toPath());
        log.delete();
        ImagePlus imp = series(MOVE, new int[] {215, 215, 215, 215}, 10, 0);
        AnalysisDialog dlg = start(imp, 8);

        runMovementCorrection(dlg);

        for (int s=2; s<=4; s++)
            for (int h=0; h<2; h++)
            {
                Point r = residual(imp.getStack(), s, h);
                assertTrue("slice "+s+" half "+h+" is off by "+r, Math.abs(r.x)<=1 && Math.abs(r.y)<=1);
            }
        Field marks = ExImageCanvas.class.getDeclaredField("cepstrumEvaluation");
        marks.setAccessible(true);
        for (String[] half : (String[][])marks.get(imp.getCanvas()))
            for (String mark : half)
                assertTrue(mark, "++ + o - -- **".contains(mark));
        // One CRLF-separated record per half and slice, left before right. For r = 0..5, 2+r/2
        // gives slices 2, 2, 3, 3, 4, 4.
        String[] records = new String(Files.readAllBytes(log.toPath()), "ISO-8859-1").split("\r\n");
        assertEquals(6, records.length);
        for (int r=0; r<6; r++)
        {
            String[] field = records[r].split("\\|");
            assertArrayEquals(new String[] {""+(2+r/2), r%2==0 ? "left" : "right"},
                new String[] {field[5], field[6]});
        }

        // with the writeLog preset off, nothing is written
        log.delete();
        dlg.writeLog = false;
        runMovementCorrection(dlg);
        assertFalse(log.exists());
    }

    @Test(timeout = 180000)
    public void eachHalfIsGradedAgainstItsLastGoodSlice() throws Exception
    {
        // The kidneys take up contrast after slice 1, in tissue of value 100, and the left one is
        // out of the image plane in slice 3. Every other half of slices 3 and 4 has a slice with
        // the same kidney before it, so it fits exactly (++), and the missing kidney fails (--).
        AnalysisDialog dlg = start(series(MOVE, new int[] {60, 215, 215, 215}, 100, 3), 0);
        dlg.writeLog = false;
        dlg.analysisAccuracy = 1.0;
        runMovementCorrection(dlg);
        int[][] grade = dlg.cepstrumResult;
        // cepstrumResult[h][s-1]. The expected 5 is the missing left kidney of slice 3, and the 1s
        // are the exact fits.
        assertArrayEquals(new int[] {5, 1, 1, 1}, new int[] {grade[0][2], grade[1][2], grade[0][3], grade[1][3]});
    }

    @Test(timeout = 180000)
    public void lineSearchMarksAsGoodOnlyTheHalvesItPutsBack() throws Exception
    {
        // Vertical breathing: with the switch at 2, slice 5 is searched along the line between the
        // extreme shifts so far, and there the left kidney has moved sideways, off that line.
        int[][][] move = {{{0, 0}, {0, 4}, {0, -3}, {0, 2}, {5, 1}}, {{0, 0}, {0, -2}, {0, 3}, {0, -1}, {0, 2}}};
        ImagePlus imp = series(move, new int[] {215, 215, 215, 215, 215}, 10, 0);
        AnalysisDialog dlg = start(imp, 8);
        dlg.writeLog = false;
        dlg.switchToMinDiff = 2;
        runMovementCorrection(dlg);
        for (int s=2; s<=5; s++)
            for (int h=0; h<2; h++)
            {
                Point r = residual(imp.getStack(), s, h);
                // A half passes if it lies within one pixel of slice 1 or is graded 5.
                assertTrue("slice "+s+" half "+h+" is off by "+r+" and graded "+dlg.cepstrumResult[h][s-1],
                    dlg.cepstrumResult[h][s-1]==5 || Math.abs(r.x)<=1 && Math.abs(r.y)<=1);
            }
    }
}
