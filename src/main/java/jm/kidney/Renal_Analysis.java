package jm.kidney;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.ImageWindow;
import ij.plugin.PlugIn;

/**
 * The plugin's start: opens the analysis dialog on the current image window. The image stays
 * locked until the dialog's Exit.
 */
public class Renal_Analysis implements PlugIn
{

  public void run(String arg)
  {
    ImageWindow win = WindowManager.getCurrentWindow();
    if (win == null)
    {
      IJ.noImage();
      return;
    }
    ImagePlus imp = win.getImagePlus();
    // When the image cannot be locked, the plugin ends and opens no dialog.
    if (imp.lock() == false)
    {
      return;
    }
    new AnalysisDialog(win);
  }
}
