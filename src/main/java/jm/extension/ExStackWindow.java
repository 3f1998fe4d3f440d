package jm.extension;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.gui.StackWindow;

import java.awt.event.AdjustmentEvent;
import java.awt.event.MouseWheelEvent;

/**
 * The stack window of the analysis. It takes the place of the image's current window (ImageJ
 * closes the old one and puts this one at its location) and shows the image in an ExImageCanvas.
 * While lock() holds, the shown slice cannot be changed by the slider, the mouse wheel or the
 * keyboard (ImageJ's next / previous slice go through showSlice).
 *
 * The plugin keeps the image itself locked (ImagePlus.lock) while the analysis is open, and a
 * locked image makes StackWindow refuse every slice change. The slider and the wheel therefore
 * set the slice here themselves, and only this window's own lock stops them.
 */
public class ExStackWindow extends StackWindow {

   /**
    * Volatile so that a lock() or unlock() on one thread is seen at once by the event handlers on
    * another.
    */
   private volatile boolean locked = false;

   public ExStackWindow(ImagePlus imp) {
      super(imp, new ExImageCanvas(imp));
   }

   /**
    * From now on the user cannot change the shown slice, until unlock().
    */
   public void lock() {
      locked = true;
      setSlidersEnabled(false);
   }

   public void unlock() {
      locked = false;
      setSlidersEnabled(true);
   }

   /**
    * Displays the slice (1-based) and updates the slider, unless the window is locked.
    */
   public void showSlice(int index) {
      // An index outside 1..stack size is ignored, as is every index while locked; neither case
      // throws.
      if (!locked && imp != null && index >= 1 && index <= imp.getStackSize()) {
         imp.setSlice(index);
      }
   }

   /**
    * The slider: while locked it is put back to the shown slice.
    */
   public synchronized void adjustmentValueChanged(AdjustmentEvent e) {
      if (locked) {
         updateSliceSelector();
      } else {
         showSlice(e.getValue());
      }
   }

   /**
    * The mouse wheel moves one slice per notch; with CTRL or SHIFT held it zooms, as in ImageJ.
    */
   public void mouseWheelMoved(MouseWheelEvent e) {
      if (e.isControlDown() || IJ.shiftKeyDown()) {
         super.mouseWheelMoved(e);
      } else if (!locked && Prefs.mouseWheelStackScrolling) {
         // The rotation is in signed notches and the sum is clamped to the stack. For example,
         // slice 2 turned by -3 gives -1, which is shown as slice 1.
         int n = imp.getCurrentSlice() + e.getWheelRotation();
         showSlice(Math.max(1, Math.min(n, imp.getStackSize())));
      }
   }
}
