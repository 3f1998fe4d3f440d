package jm.segmentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.process.ShortProcessor;

import java.awt.EventQueue;
import java.awt.Polygon;

import jm.TestSupport;
import jm.kidney.AnalysisDialog;

import org.junit.After;
import org.junit.Test;

public class KidneyExtractionTest
{
  // the kidney: an ellipse A wide and B high (half axes) around CX, CY, in a 128 x 128 slice
  private static final int CX = 64;
  private static final int CY = 64;
  private static final int A = 16;
  private static final int B = 28;

  /**
   * Points on the edge (u*u + v*v = 1) belong to the kidney.
   */
  private static ShortProcessor slice(int kidney, int fat)
  {
    ShortProcessor ip = new ShortProcessor(128, 128);
    for (int y = 0; y < 128; y++)
    {
      for (int x = 0; x < 128; x++)
      {
        double u = (double) (x - CX) / A;
        double v = (double) (y - CY) / B;
        ip.set(x, y, u * u + v * v <= 1 ? kidney : fat);
      }
    }
    return ip;
  }

  // every point of the polygon lies between the ellipses two pixels inside and outside the edge
  private static void assertOnEdge(Roi roi)
  {
    assertEquals(Roi.POLYGON, roi.getType());
    Polygon p = roi.getPolygon();
    for (int i = 0; i < p.npoints; i++)
    {
      double x = p.xpoints[i] - CX;
      double y = p.ypoints[i] - CY;
      // Half axes 18, 30 outside and 14, 26 inside. Example: (81, 64) gives 289/324 ≤ 1 outside
      // and 289/196 ≥ 1 inside.
      double outer = x * x / ((A + 2) * (A + 2)) + y * y / ((B + 2) * (B + 2));
      double inner = x * x / ((A - 2) * (A - 2)) + y * y / ((B - 2) * (B - 2));
      assertTrue("point " + p.xpoints[i] + "," + p.ypoints[i] + " off the edge",
                 outer <= 1 && inner >= 1);
    }
  }

  @After
  public void closeAll()
  {
    TestSupport.closeAll();
  }

  @Test(timeout = 60000)
  public void trySegmentationOutlinesTheKidney() throws Exception
  {
    ImageStack stack = new ImageStack(128, 128);
    // Kidney 400, darker than the fat at 1200.
    stack.addSlice(slice(400, 1200));
    stack.addSlice(slice(400, 1200));
    ImagePlus imp = new ImagePlus("kidney", stack);
    AnalysisDialog dialog = TestSupport.startAnalysis(imp);
    // 4 pixels wider than the kidney on each side, across 32 and down 56.
    imp.setRoi(new Roi(CX - 20, CY - 32, 40, 64));
    TestSupport.press(TestSupport.find(dialog, "Try Segmentation"));
    // The empty task waits until the press has been handled on the event thread.
    EventQueue.invokeAndWait(new Runnable()
    {
      public void run()
      {
      }
    });
    assertOnEdge(imp.getRoi());
  }

  @Test(timeout = 60000)
  public void medianRemovesAOnePixelLine()
  {
    // A one-pixel black line (a vessel) three pixels outside the kidney, inside the search range:
    // each 3x3 window on it holds three black values and six fat ones, so its median is fat and
    // the line must not draw the contour away from the edge.
    ShortProcessor ip = slice(2000, 3000);
    for (int y = 0; y < 128; y++)
    {
      // The line at x = 64+16+3 = 83, inside the ROI (x 42..85).
      ip.set(CX + A + 3, y, 0);
    }
    ImagePlus imp = new ImagePlus("kidney", ip);
    imp.setRoi(new Roi(CX - 22, CY - 32, 44, 64));
    new KidneyExtraction(imp).doSegmentation(ip);
    assertOnEdge(imp.getRoi());
  }

  @Test(timeout = 10000)
  public void segmentationEndsOnABrightKidney()
  {
    // A bright kidney in dark fat: the walk along the contour judges its last point bad and must
    // stop there instead of walking round the contour again and again.
    ShortProcessor ip = slice(1200, 400);
    ImagePlus imp = new ImagePlus("kidney", ip);
    // The 10 s timeout ends a walk that goes round the contour without stopping.
    imp.setRoi(new Roi(CX - 18, CY - 32, 36, 64));
    new KidneyExtraction(imp).doSegmentation(ip);
    assertEquals(Roi.POLYGON, imp.getRoi().getType());
  }
}
