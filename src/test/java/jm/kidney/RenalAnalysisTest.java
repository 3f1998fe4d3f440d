/*
 * Checks how the analysis takes over and gives back a 3-slice 64x48 16-bit ramp stack. The
 * analysis swaps in an ExStackWindow and locks the image, and Exit brings back a plain StackWindow
 * and unlocks it. The plug-in must open no analysis window on an image already locked by another
 * thread, nor when its question about missing series information is cancelled.
 */
package jm.kidney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.gui.NewImage;
import ij.gui.StackWindow;

import java.awt.Frame;

import jm.TestSupport;
import jm.extension.ExStackWindow;

import org.junit.After;
import org.junit.Test;

public class RenalAnalysisTest
{

  @After
  public void tearDown()
  {
    TestSupport.closeAll();
  }

  private static ImagePlus stack()
  {
    return NewImage.createShortImage("series", 64, 48, 3, NewImage.FILL_RAMP);
  }

  @Test(timeout = 60000)
  public void opensTheAnalysisOverTheStackAndExitRestoresAPlainWindow() throws Exception
  {
    ImagePlus imp = stack();
    AnalysisDialog dlg = TestSupport.startAnalysis(imp);
    assertTrue(imp.getWindow() instanceof ExStackWindow);
    assertTrue(imp.isLocked());

    // the accuracy slider works in tenths
    dlg.jSliderAccuracy.setValue(25);
    // The slider works in tenths, so 25 becomes 2.5.
    assertEquals(2.5, dlg.analysisAccuracy, 0);
    assertTrue(dlg.jLabelAccuracy.getText().contains("2.5"));

    // The answering thread is started first, so it can press Ok even if the About box blocks
    // doClick until it is closed.
    TestSupport.pressWhenShown("About Renal Function Analysis", "Ok");
    dlg.jButtonAbout.doClick();

    dlg.jButtonExit.doClick();
    // Waits up to 100 times 50 ms, that is 5 s, for the window to be swapped back.
    for (int i = 0; i < 100 && imp.getWindow() instanceof ExStackWindow; i++)
    {
      Thread.sleep(50);
    }
    assertTrue(imp.getWindow() instanceof StackWindow);
    assertFalse(imp.getWindow() instanceof ExStackWindow);
    assertFalse(imp.isLocked());
    assertFalse(dlg.isShowing());
  }

  @Test(timeout = 30000)
  public void aLockedImageIsLeftAlone() throws Exception
  {
    final ImagePlus imp = stack();
    imp.show();
    Thread other = new Thread()
    {
      public void run()
      {
        // Nothing unlocks the image afterwards, so it stays locked by a thread other than the one
        // that runs the plug-in.
        imp.lock();
      }
    };
    other.start();
    other.join();
    new Renal_Analysis().run("");
    for (Frame f : Frame.getFrames())
    {
      assertFalse(f instanceof AnalysisDialog && f.isShowing());
    }
    assertFalse(imp.getWindow() instanceof ExStackWindow);
  }

  @Test(timeout = 60000)
  public void declinedMissingSeriesInformationOpensNothing() throws Exception
  {
    ImagePlus imp = stack();
    imp.show();
    // Started before the plug-in runs, so it can press Cancel on the question while run is still
    // waiting for the answer.
    Thread answer = TestSupport.pressWhenShown("missing Series Information", "Cancel");
    new Renal_Analysis().run("");
    answer.join();
    for (Frame f : Frame.getFrames())
    {
      assertFalse(f instanceof AnalysisDialog && f.isShowing());
    }
    assertFalse(imp.getWindow() instanceof ExStackWindow);
    assertFalse(imp.isLocked());
  }
}
