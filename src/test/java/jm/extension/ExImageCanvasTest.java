package jm.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.gui.ScrollbarWithLabel;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import jm.TestSupport;
import jm.kidney.AnalysisDialog;

import org.junit.After;
import org.junit.Test;

/**
 * The analysis' image window and the buttons, selectors and tool tip drawn on its canvas, driven
 * as the user drives them: events dispatched to the canvas at the places ExImageCanvas paints its
 * buttons (cortex roi of the left half at x 49..66, SIT selector at x 16..25, top 10 rows).
 */
public class ExImageCanvasTest {

   @After
   public void tearDown() {
      TestSupport.closeAll();
   }

   /** 256x128, 16-bit, 6 slices of a pattern that differs at every pixel and slice. */
   public static ImagePlus series() {
      ImageStack stack = new ImageStack(256, 128);
      for (int s = 0; s < 6; s++) {
         short[] pix = new short[256 * 128];
         for (int i = 0; i < pix.length; i++) {
            // The largest value is 255*7 + 127*13 + 5*100 = 3936, so the short stays positive.
            // Neighbours differ by 7 in x and 13 in y, and slices by 100.
            pix[i] = (short)((i % 256) * 7 + (i / 256) * 13 + s * 100);
         }
         stack.addSlice("", pix);
      }
      return new ImagePlus("series", stack);
   }

   /**
    * Paints the canvas (which is where it takes the shown slice and its size from) and returns the
    * picture.
    */
   public static BufferedImage paint(final ExImageCanvas c) throws Exception {
      // The picture's size is the canvas's current size.
      final BufferedImage bi = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
      EventQueue.invokeAndWait(new Runnable() {
         public void run() {
            Graphics g = bi.getGraphics();
            // The whole picture is the clip, so everything the canvas draws is kept.
            g.setClip(0, 0, bi.getWidth(), bi.getHeight());
            c.paint(g);
         }
      });
      return bi;
   }

   /** A click at x, y of the canvas with the key (VK_ALT, VK_DELETE or 0) held down. */
   public static void click(ExImageCanvas c, int x, int y, int key) throws Exception {
      click(c, x, y, key, 1);
   }

   private static void click(final ExImageCanvas c, final int x, final int y, final int key, final int count) throws Exception {
      // Painting first lets the canvas take the shown slice and its size before the click arrives.
      paint(c);
      EventQueue.invokeAndWait(new Runnable() {
         public void run() {
            long t = System.currentTimeMillis();
            // Only ALT becomes a modifier. DELETE is sent just as a key press before the click and
            // a release after it.
            int mods = key == KeyEvent.VK_ALT ? InputEvent.ALT_DOWN_MASK : 0;
            if (key != 0) c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, t, mods, key, KeyEvent.CHAR_UNDEFINED));
            // Press, release, click, in the order AWT delivers a real click. invokeAndWait returns
            // only after all of them have been handled.
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, mods | InputEvent.BUTTON1_DOWN_MASK, x, y, count, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, mods, x, y, count, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, t, mods, x, y, count, false, MouseEvent.BUTTON1));
            if (key != 0) c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, t, 0, key, KeyEvent.CHAR_UNDEFINED));
         }
      });
   }

   private static void dispatch(final Component c, final java.awt.AWTEvent e) throws Exception {
      EventQueue.invokeAndWait(new Runnable() {
         public void run() {
            c.dispatchEvent(e);
         }
      });
   }

   /** Drags the slice slider to value. */
   private static void slider(ExStackWindow win, int value) throws Exception {
      for (Component k : win.getComponents()) {
         if (k instanceof ScrollbarWithLabel) {
            // Child 1 of ScrollbarWithLabel is taken as its Scrollbar.
            Scrollbar bar = (Scrollbar)((ScrollbarWithLabel)k).getComponent(1);
            bar.setValue(value);
            // setValue on an AWT Scrollbar fires no listeners, so the adjustment a drag would
            // cause is dispatched here.
            dispatch(bar, new AdjustmentEvent(bar, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, value));
         }
      }
   }

   /** Turns the mouse wheel over the image one notch forward. */
   private static void wheel(ExStackWindow win) throws Exception {
      Component c = win.getCanvas();
      // Wheel rotation 1 is one notch forward, at canvas point 50, 50.
      dispatch(c, new MouseWheelEvent(c, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 50, 50, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
   }

   @Test(timeout = 60000)
   public void theImageWindowIsAnExStackWindowWhoseSliceStaysWhileLocked() throws Exception {
      ImagePlus imp = series();
      imp.show();
      java.awt.Window old = imp.getWindow();
      AnalysisDialog dlg = TestSupport.startAnalysis(imp);
      ExStackWindow win = dlg.stackWindow;
      assertTrue(imp.getWindow() == win && win.isShowing() && !old.isShowing());
      assertTrue(win.getCanvas() == dlg.imageCanvas);

      // The plug-in keeps the image locked; the slider and the wheel still work
      slider(win, 3);
      assertEquals(3, imp.getCurrentSlice());
      wheel(win);
      assertEquals(4, imp.getCurrentSlice());

      // locked: slider, wheel and showSlice (ImageJ's keyboard next / previous) do nothing
      win.lock();
      slider(win, 2);
      wheel(win);
      win.showSlice(6);
      assertEquals(4, imp.getCurrentSlice());

      win.unlock();
      win.showSlice(6);
      assertEquals(6, imp.getCurrentSlice());
   }

   @Test(timeout = 60000)
   public void roiButtonsAddToTheCurrentSliceOrWithAltToAllAndDelRemoves() throws Exception {
      // An ImageJ instance, so a DEL key could reach ImageJ's own commands. The check after DEL
      // relies on this.
      new ImageJ(ImageJ.NO_SHOW);
      ImagePlus imp = series();
      AnalysisDialog dlg = TestSupport.startAnalysis(imp);
      ExImageCanvas c = dlg.imageCanvas;
      // cortex[s][0] is indexed by slice from 0. The same arrays are read after every click, so
      // changes the canvas makes show up here.
      Roi[][] cortex = c.getRoi(0, 3);
      Rectangle r = new Rectangle(20, 30, 60, 40);
      dlg.stackWindow.showSlice(3);

      // AddRoiDialog answered Cancel: nothing; Current Slice: only slice 3
      imp.setRoi(new Roi(r));
      // The answer is registered before the click. x 55 lies on the cortex roi button of the left
      // half (49..66).
      TestSupport.pressWhenShown("ADD ROI", "Cancel");
      click(c, 55, 5, 0);
      for (int s = 0; s < 6; s++) assertNull(cortex[s][0]);
      TestSupport.pressWhenShown("ADD ROI", "Current Slice");
      click(c, 55, 5, 0);
      for (int s = 0; s < 6; s++) assertEquals(s == 2, cortex[s][0] != null);
      assertEquals(r, cortex[2][0].getBounds());
      assertNull(imp.getRoi());
      // a double click inside it takes it back as the selection
      click(c, 50, 50, 0, 2);
      assertNull(cortex[2][0]);
      assertEquals(r, imp.getRoi().getBounds());

      // ALT: every slice, without asking; DEL: all cortex rois of that half are gone
      click(c, 55, 5, KeyEvent.VK_ALT);
      for (int s = 0; s < 6; s++) assertEquals(r, cortex[s][0].getBounds());
      click(c, 55, 5, KeyEvent.VK_DELETE);
      // ImageJ does not take DEL as Edit > Clear ("This command requires a selection")
      Thread.sleep(1000);
      assertNull(TestSupport.findWindow("Clear"));
      for (int s = 0; s < 6; s++) assertNull(cortex[s][0]);

      // a selector click toggles the shown slice only
      boolean[][] sit = c.getEnabledForSIT();
      // x 20 lies on the SIT selector (16..25). Index 2 is the shown slice 3.
      click(c, 20, 5, 0);
      for (int s = 0; s < 6; s++) assertEquals(s == 2, sit[0][s]);
      click(c, 20, 5, 0);
      assertFalse(sit[0][2]);
   }

   @Test(timeout = 60000)
   public void theToolTipShowsAfterItsDelayAndHidesAtTheNextMove() throws Exception {
      ImagePlus imp = series();
      ExImageCanvas c = TestSupport.startAnalysis(imp).imageCanvas;
      long t = System.currentTimeMillis();
      dispatch(c, new MouseEvent(c, MouseEvent.MOUSE_ENTERED, t, 0, 35, 5, 0, false));
      BufferedImage before = paint(c);
      // over the main roi button of the left half; the tip is drawn 20 px below the pointer
      dispatch(c, new MouseEvent(c, MouseEvent.MOUSE_MOVED, t, 0, 35, 5, 0, false));
      long moved = System.currentTimeMillis();
      // Polls for up to 150 x 20 ms = 3 s.
      for (int i = 0; i < 150 && !c.awtToolTip.showToolTip(); i++) Thread.sleep(20);
      assertTrue(c.awtToolTip.showToolTip());
      // The tip must not show before 700 ms have passed.
      assertTrue(System.currentTimeMillis() - moved >= 700);
      // The pointer is at y 5, so the tip starts near y 25 and covers 37, 27.
      assertNotEquals(before.getRGB(37, 27), paint(c).getRGB(37, 27));

      // A move of one pixel hides the tip at once.
      dispatch(c, new MouseEvent(c, MouseEvent.MOUSE_MOVED, t, 0, 36, 5, 0, false));
      assertFalse(c.awtToolTip.showToolTip());
      assertEquals(before.getRGB(37, 27), paint(c).getRGB(37, 27));
   }
}
