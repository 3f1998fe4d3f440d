/*
 * Drives the manual translation window of the analysis as the user does: it opens the window from
 * the canvas icon while slice 4 of the six-slice pattern series is shown, presses right twice and
 * down once, and checks the slice's pixels against a copy taken before. It then checks that Cancel
 * brings the copy back and closes the window.
 */
package jm.kidney;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ij.ImagePlus;

import java.awt.EventQueue;
import java.awt.Window;

import jm.TestSupport;
import jm.extension.ExImageCanvas;
import jm.extension.ExImageCanvasTest;

import org.junit.After;
import org.junit.Test;

public class ManualMoverTest
{

  @After
  public void tearDown()
  {
    TestSupport.closeAll();
  }

  private static void press(Window w, String text) throws Exception
  {
    TestSupport.press(TestSupport.find(w, text));
    // The empty task returns only after every event queued before it has run, including the
    // button's handling, so the checks that follow see the moved pixels.
    EventQueue.invokeAndWait(new Runnable()
    {
      public void run()
      {
      }
    });
  }

  @Test(timeout = 60000)
  public void movesTheLeftHalfOfTheShownSliceAndCancelPutsItBack() throws Exception
  {
    ImagePlus imp = ExImageCanvasTest.series();
    AnalysisDialog dlg = TestSupport.startAnalysis(imp);
    ExImageCanvas c = dlg.imageCanvas;
    dlg.stackWindow.showSlice(4);
    // pix is read again after each press and after Cancel, so it is the stack's own array, while
    // org is the snapshot to compare against.
    short[] pix = (short[]) imp.getStack().getPixels(4);
    short[] org = pix.clone();

    // the "adjust translation" icon of the left half, at x 88..97 of the top 10 rows
    ExImageCanvasTest.click(c, 92, 5, 0);
    Window w = TestSupport.findWindow("adjust translation");
    press(w, "right");
    press(w, "right");
    press(w, "down");
    for (int y = 0; y < 128; y++)
    {
      for (int x = 0; x < 256; x++)
      {
        // moved by (2, 1) inside the left half; places left empty keep their old value
        int from = x >= 128 ? y * 256 + x
            : Math.max(y - 1, 0) * 256 + Math.max(x - 2, 0);
        assertEquals(x + "," + y, org[from], pix[y * 256 + x]);
      }
    }
    // the shown image is the moved slice
    assertEquals(org[10 * 256 + 40], imp.getProcessor().get(42, 11));

    press(w, "Cancel");
    assertArrayEquals(org, pix);
    assertFalse(w.isShowing());
  }
}
