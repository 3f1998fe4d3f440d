package jm.sit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JFileChooser;

import jm.TestSupport;
import jm.kidney.AnalysisDialog;
import jm.kidney.PresetsDialog;

import org.junit.After;
import org.junit.Test;

/**
 * "Calculate SIT" on a synthetic 16-bit series with two round kidneys: a constant pelvis, a
 * medulla that brightens late and slowly and a cortex that brightens early and fast.
 */
public class SITResultsTest
{

  /**
   * Slices are 2 s apart (see the time tags in series()).
   */
  private static final int SLICES = 16;

  private ImageStack stack;

  private Roi[] roi = new Roi[2];

  /** Added to every pixel of the series. */
  private int offset = 0;

  @After
  public void tearDown()
  {
    TestSupport.closeAll();
  }

  private static String tag(String key, String value)
  {
    // the value starts 35 characters after the tag, as AnalysisDialog reads it
    return String.format("%-35s%s\n", key, value);
  }

  /** Kidney of half 0 around x=32, of half 1 around x=96, both at y=32; slice t from 0. */
  private ImagePlus series()
  {
    stack = new ImageStack(128, 64);
    String[] header = new String[SLICES];
    for (int t = 0; t < SLICES; t++)
    {
      short[] pix = new short[128 * 64];
      for (int y = 0; y < 64; y++)
      {
        for (int x = 0; x < 128; x++)
        {
          // Each pixel's distance from the centre of its own half's kidney.
          double r = Math.hypot(x - (x < 64 ? 32 : 96), y - 32);
          int v = 20;
          // Rings by radius: pelvis under 8, constant at 50. Medulla 8..17: 60 up to t 5, then +6
          // a slice (120 at t 15). Cortex 17..23: from 60 up to 200, reached at t 4. Elsewhere 20.
          if (r < 8) v = 50;
          else if (r < 17) v = 60 + 6 * Math.max(0, t - 5);
          else if (r < 23) v = 60 + (int) (140 * Math.min(1, t / 4.0));
          // a fixed texture, so that no tissue has a deviation of 0
          pix[y * 128 + x] = (short) (offset + v + (x + y) % 3);
        }
      }
      stack.addSlice("", new ShortProcessor(128, 64, pix, null));
      header[t] = "DICOM header\n" + tag("[0x0010, 0x0010, 0x0000000c", "Test^Patient")
          + tag("[0x0010, 0x0030, 0x00000008", "19600101")
          + tag("[0x0010, 0x1030, 0x00000006", "72")
          + tag("[0x0008, 0x0020, 0x00000008", "20240315")
          + tag("[0x0008, 0x0021, 0x00000008", "20240316")
          + tag("[0x0008, 0x0032, 0x0000000e", String.format("1015%02d.000", 2 * t));
    }
    ImagePlus imp = new ImagePlus("kidneys", stack);
    imp.setProperty("1.2.3.4711.5.1", header);
    for (int half = 0; half < 2; half++)
    {
      int[] xs = new int[24];
      int[] ys = new int[24];
      for (int i = 0; i < 24; i++)
      {
        // A 24-point circle of radius 20. Its bounds start at x 12 (12+64 on the right) and y 12,
        // and it holds the pelvis, the medulla and the cortex out to radius 20.
        xs[i] = (int) Math.round(32 + 64 * half + 20 * Math.cos(i * Math.PI / 12));
        ys[i] = (int) Math.round(32 + 20 * Math.sin(i * Math.PI / 12));
      }
      roi[half] = new PolygonRoi(xs, ys, 24, Roi.POLYGON);
    }
    return imp;
  }

  /** The mean of the kidney ROI of a half on a slice (from 1), as ImageJ measures it. */
  private double mean(int half, int slice)
  {
    ImageProcessor ip = stack.getProcessor(slice);
    ip.setRoi(roi[half]);
    return ip.getStats().mean;
  }

  /**
   * Starts the analysis, sets the presets "ignore first" and "interpolate missing", locks both
   * kidney ROIs, enables all slices for SIT (as an ALT click on the selectors does) but leaves out
   * the slices given as pairs of half and index (from 0), and calculates SIT.
   */
  private SITResults calculateSIT(final int ignoreFirst, final boolean interpolate,
                                  final int... out) throws Exception
  {
    final AnalysisDialog dlg = TestSupport.startAnalysis(series());
    EventQueue.invokeAndWait(new Runnable()
    {
      public void run()
      {
        ((PresetsDialog) dlg.getOwnedWindows()[0]).ignoreFirst = ignoreFirst;
        dlg.interpolateNullValues = interpolate;
        dlg.lockLeftRoi(roi[0], true, true);
        dlg.lockRightRoi(roi[1], true, true);
        dlg.imageCanvas.setManualSelector(0, true);
        dlg.imageCanvas.setManualSelector(1, true);
        for (int i = 0; i < out.length; i += 2)
        {
          // Indexed [half][slice from 0].
          dlg.imageCanvas.getEnabledForSIT()[out[i]][out[i + 1]] = false;
        }
      }
    });
    TestSupport.press(TestSupport.find(dlg, "Calculate SIT"));
    // Export is enabled only once SIT is done. An " Error" window fails the test at once instead
    // of waiting for the timeout.
    while (true)
    {
      Window w = TestSupport.findWindow("SIT Results");
      if (w != null && ((SITResults) w).jButtonExport.isEnabled())
      {
        return (SITResults) w;
      }
      assertTrue("SIT failed", TestSupport.findWindow(" Error") == null);
      Thread.sleep(50);
    }
  }

  /** The RGB shown at pixel (x, y) of the ROI rectangle of a half in the label's image. */
  private int rgb(SITResults res, int half, int x, int y)
  {
    // The labels hold the halves in reverse order.
    Icon icon = res.jLabelImage[1 - half].getIcon();
    BufferedImage b = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
                                        BufferedImage.TYPE_INT_RGB);
    icon.paintIcon(null, b.getGraphics(), 0, 0);
    int zoom = icon.getIconWidth() / roi[half].getBounds().width;
    // Samples the centre of the zoomed pixel.
    return b.getRGB(x * zoom + zoom / 2, y * zoom + zoom / 2);
  }

  /** The colour shown at pixel (x, y) of the ROI rectangle of a half in the label's image. */
  private String colour(SITResults res, int half, int x, int y)
  {
    int c = rgb(res, half, x, y);
    int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, bl = c & 0xff;
    // Gray means equal channels, red a tint with r above g = b, yellow r = g above b.
    if (r == g && g == bl) return "gray";
    if (r > g && g == bl) return "red";
    if (r == g && g > bl) return "yellow";
    return "other";
  }

  @Test(timeout = 60000)
  public void calculateSITShowsTheCurvesAndTheClassifiedKidneys() throws Exception
  {
    // Leaves out slices 9 and 10 of half 1.
    SITResults res = calculateSIT(0, true, 1, 9, 1, 10);
    double[] kidney0 = res.averageGray[0][0];
    double[] kidney1 = res.averageGray[0][1];
    for (int i = 0; i < SLICES; i++)
    {
      assertEquals(mean(0, i + 1), kidney0[i], 1e-6);
      if (i != 9 && i != 10) assertEquals(mean(1, i + 1), kidney1[i], 1e-6);
    }
    // the two slices left out lie on the line between their neighbours
    double step = (kidney1[11] - kidney1[8]) / 3;
    assertEquals(kidney1[8] + step, kidney1[9], 1e-9);
    assertEquals(kidney1[8] + 2 * step, kidney1[10], 1e-9);

    // pelvis gray in the centre, medulla red, cortex yellow (the rectangle starts at x=12, y=12)
    assertEquals("gray", colour(res, 0, 20, 20));
    assertEquals("red", colour(res, 0, 32, 20));
    assertEquals("yellow", colour(res, 0, 38, 20));
  }

  /**
   * With interpolation a left-out first slice has no value before it and stays 0; without, left-out
   * slices stay 0 and the slices after them keep their values, and they do not move the turn-over
   * image, whose gray the kidney image shows. Bright slices, as 16-bit data has, keep the tints.
   */
  @Test(timeout = 60000)
  public void leftOutSlicesStayGapsAndBrightSlicesKeepTheirTints() throws Exception
  {
    offset = 1000;
    // Leaves out slice 0 of half 0. With interpolation there is nothing before it, so it stays 0.
    SITResults res = calculateSIT(0, true, 0, 0);
    assertEquals(0, res.averageGray[0][0][0], 0);
    assertEquals(mean(0, 2), res.averageGray[0][0][1], 1e-6);
    assertEquals("gray", colour(res, 0, 20, 20));
    assertEquals("red", colour(res, 0, 32, 20));
    assertEquals("yellow", colour(res, 0, 38, 20));
    TestSupport.closeAll();

    // the slices before 3 take the value of slice 3
    offset = 0;
    res = calculateSIT(2, false, 0, 9, 0, 10);
    for (int i = 0; i < SLICES; i++)
    {
      // Example: i 0 and 1 expect the mean of slice 3 (index 2).
      double v = i == 9 || i == 10 ? 0 : mean(0, Math.max(i, 2) + 1);
      assertEquals(v, res.averageGray[0][0][i], 1e-6);
    }
    // For a red tint the blue channel is the gray. Half 1's gray must match half 0's within 2.
    assertEquals(rgb(res, 1, 32, 20) & 0xff, rgb(res, 0, 32, 20) & 0xff, 2);
  }

  /**
   * The curve's samples lie at their times from the x scale's minimum, the segments to a value at
   * the y scale's minimum are hidden with the null values, and a part repainted alone gets the
   * same axes.
   */
  @Test
  public void theGraphDrawsTheCurveAtItsTimesWithoutNullValuesOnAnyClip()
  {
    JLabelResults graph = new JLabelResults();
    graph.setSize(95, 105); // 3 pixels a second from 10 s, 1 pixel a gray value from 0
    graph.setXScale(10, 40);
    graph.setYScale(0, 100);
    graph.setAverageCurveColor(Color.blue);
    graph.showMarks(false);
    graph.showNullValues(false);
    graph.showAverageGrayValues(true);
    graph.setAverageGray(0, new double[] {50, 50, 0, 50}); // at 10, 20, 30 and 40 s
    BufferedImage b = new BufferedImage(95, 105, BufferedImage.TYPE_INT_RGB);
    Graphics g = b.getGraphics();
    g.setClip(0, 0, 95, 105);
    graph.paint(g);
    // x 19 is about 16 s, on the flat 50 between 10 and 20 s.
    assertEquals(Color.blue.getRGB(), b.getRGB(19, 50));
    // Lies where the hidden segment falls toward the 0 at 30 s.
    assertEquals(graph.getBackground().getRGB(), b.getRGB(49, 75));
    // Only the lower right part is repainted. (70, 100) lies on the x axis drawn in the
    // foreground.
    g.setClip(50, 50, 45, 55);
    graph.paint(g);
    assertEquals(graph.getForeground().getRGB(), b.getRGB(70, 100));
  }

  @Test(timeout = 60000)
  public void theMedullaSliderReclassifiesItsHalfAndExportWritesTheResults() throws Exception
  {
    final SITResults res = calculateSIT(0, true, 1, 9, 1, 10);
    double[] medulla0 = res.averageGray[1][0].clone();
    double[] cortex0 = res.averageGray[2][0].clone();
    double[] medulla1 = res.averageGray[1][1].clone();
    assertEquals("red", colour(res, 0, 36, 20));
    EventQueue.invokeAndWait(new Runnable()
    {
      public void run()
      {
        // Half 0's slider 1, set to 80.
        res.jSliderThreshold[0][1].setValue(80);
      }
    });
    assertFalse(Arrays.equals(medulla0, res.averageGray[1][0]));
    assertFalse(Arrays.equals(cortex0, res.averageGray[2][0]));
    // Half 1 keeps its values exactly.
    assertArrayEquals(medulla1, res.averageGray[1][1], 0);
    // the outer medulla (80 % of the radius) is cortex now
    assertEquals("yellow", colour(res, 0, 36, 20));
    // (36, 20) has radius 16, 80 % of 20. (32, 20) at radius 12 stays medulla.
    assertEquals("red", colour(res, 0, 32, 20));

    final File file = File.createTempFile("sit", ".txt");
    // Only the unused name is kept, so the export creates the file.
    file.delete();
    // Finds the showing file chooser and approves the file. Daemon, so a wait that never ends
    // cannot keep the JVM alive.
    Thread answer = new Thread()
    {
      public void run()
      {
        try
        {
          while (true)
          {
            for (Window w : Window.getWindows())
            {
              final JFileChooser fc = w.isShowing() ? chooser(w) : null;
              if (fc != null)
              {
                EventQueue.invokeAndWait(new Runnable()
                {
                  public void run()
                  {
                    fc.setSelectedFile(file);
                    fc.approveSelection();
                  }
                });
                return;
              }
            }
            Thread.sleep(50);
          }
        }
        catch (Exception e)
        {
        }
      }
    };
    answer.setDaemon(true);
    answer.start();
    TestSupport.press(res.jButtonExport);
    answer.join();
    // The empty task waits until the export has finished on the event thread.
    EventQueue.invokeAndWait(new Runnable()
    {
      public void run()
      {
      }
    });

    List<String> lines = Files.readAllLines(file.toPath());
    file.delete();
    assertTrue(lines.contains("Patient Name\tTest^Patient"));
    assertTrue(lines.contains("Birth Date\t01.01.1960"));
    assertTrue(lines.contains("Weight\t72"));
    assertTrue(lines.contains("Study Date\t15.03.2024"));
    // The column header is two lines after Series Date, and the rows follow it.
    int head = lines.indexOf("Series Date\t16.03.2024") + 2;
    assertEquals(13, lines.get(head).split("\t").length);
    for (int i = 0; i < SLICES; i++)
    {
      String[] row = lines.get(head + 1 + i).split("\t");
      assertEquals(13, row.length);
      // Seconds from the first slice, 2 apart.
      assertEquals(2.0 * i, Double.parseDouble(row[0]), 0);
      assertEquals(mean(0, i + 1), Double.parseDouble(row[1]), 0.005);
    }
    ImageProcessor ip = stack.getProcessor(1);
    ip.setRoi(roi[0]);
    int count = ip.getStats().pixelCount;
    assertEquals("Pixel Count\tright\tleft", lines.get(head + SLICES + 2));
    // The first count equals half 0's kidney ROI pixel count, as ImageJ measures it.
    assertTrue(lines.get(head + SLICES + 3).startsWith("Whole Kidney\t" + count + "\t"));
    assertTrue(lines.get(head + SLICES + 4).matches("Medulla\t[1-9]\\d*\t\\d+"));
    assertTrue(lines.get(head + SLICES + 5).matches("Cortex\t[1-9]\\d*\t\\d+"));
  }

  private static JFileChooser chooser(Container c)
  {
    for (Component k : c.getComponents())
    {
      if (k instanceof JFileChooser) return (JFileChooser) k;
      if (k instanceof Container)
      {
        JFileChooser fc = chooser((Container) k);
        if (fc != null) return fc;
      }
    }
    return null;
  }
}
