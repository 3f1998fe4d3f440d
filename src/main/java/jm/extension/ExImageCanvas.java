/*
 * Extends the ImageJ canvas for a stack whose image holds a left and a right half, and keeps rois
 * for each half and slice: one main roi plus up to MAXROIS cortex and medulla rois. Rois reach
 * these arrays through setRoi and addToRoiArray, called from outside or from clicks on small
 * buttons that paint draws along the top of each half. Those buttons store the selection the image
 * had at mouse press. paint draws the stored rois, per-slice text, the button strip, the SIT check
 * boxes and a hover tooltip, and indexes everything by the shared slice field. mouseMoved and
 * mouseOverButton share repaintRect to track the button under the pointer, and holding ALT or
 * DELETE while clicking changes what a button does.
 */
package jm.extension;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.Roi;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.ToolTipManager;

import jm.kidney.AnalysisDialog;
import jm.kidney.ManualMover;

/**
 * Registered as its own component and key listener in the constructor. The mouse handlers override
 * those of ImageCanvas and pass an event on only when it falls outside the drawn buttons.
 */
public class ExImageCanvas extends ImageCanvas implements ComponentListener, KeyListener {

   /**
    * Main roi per slice for each half, indexed by zero-based slice; a null entry means that slice
    * has no main roi, and paint skips it.
    */
   private Roi[]                     leftRoi                 = null;
   private Roi[]                     rightRoi                = null;
   /**
    * Cortex and medulla rois as [slice][pos], with MAXROIS slots per slice. compressRoiArray keeps
    * the entries packed from position 0, so paint and getClickedRoi stop at the first null.
    */
   private Roi[][]                   leftRoiCortex           = null;
   private Roi[][]                   rightRoiCortex          = null;
   private Roi[][]                   leftRoiMedulla          = null;
   private Roi[][]                   rightRoiMedulla         = null;
   private Roi                       dummy                   = null;
   private Roi                       actualSelection         = null;
   /**
    * Selection the image had when the mouse was last pressed. The button actions and the
    * double-click lookup in getClickedRoi use it, rather than the selection left after ImageJ
    * handled the click.
    */
   private Roi                       storedRoi               = null;

   private Color                     darkgreen               = new Color(0, 180, 0);
   private Color                     darkred                 = new Color(136, 0, 0);
   /**
    * Border colour of the six roi buttons as [half][button]; mouseMoved resets all of them to dark
    * gray and lightens the one under the pointer.
    */
   private Color[][]                 buttonBorderColor;
   private Color                     myYellow                = new Color(243, 239, 118);
   private Color                     myWhite                 = Color.white;
   private Color                     myRed                   = new Color(227, 75, 75);
   private Color                     myOrange                = new Color(251, 196, 77);

   /**
    * Top-left corner of the first roi button in the left half; the right half's buttons sit
    * widthDiv2 further right. With x 30 and width 18, mouseOverButton gives the left buttons x
    * 30-48, 49-67 and 68-86.
    */
   private Point                     buttonPos               = new Point(30, 0);
   private static final int          buttonWidth             = 18;
   private static final int          buttonHeight            = 10;

   private ImagePlus                 imagePlus               = null;
   private ImageStack                imageStack              = null;
   private String[]                  acquisitionTime         = null;
   /**
    * Text drawn at the top of each half for each slice, as [half][slice]; it starts as "na" and is
    * changed through setCepstrumResult.
    */
   private String[][]                cepstrumEvaluation      = null;
   /**
    * SIT-enable flag per [half][slice], drawn as a tick or a cross and handed out live by
    * getEnabledForSIT.
    */
   private boolean[][]               manualSelector          = null;

   /**
    * Set by every component event, so that the next paint takes width, height and widthDiv2 from
    * the clip bounds instead of the image size.
    */
   private boolean                   storeNextCanvasSize     = false;
   /**
    * Set in keyPressed and cleared on any key release; mouseClicked reads these to pick the ALT or
    * DELETE action of a button.
    */
   private boolean                   altKeyDown              = false;
   private boolean                   delKeyDown              = false;

   private int                       maxImage;
   /**
    * Zero-based slice used to index the per-slice arrays. paint sets it from the image's current
    * slice. The loops in the constructor, setManualSelector, setRoi and the all-slice
    * addToRoiArray also count with it, which leaves it at maxImage until the next paint.
    */
   private int                       slice;
   private int                       width;
   private int                       height;
   private int                       xMouse;
   private int                       yMouse;
   private Color                     textColor;

   /**
    * Horizontal offset of the right half's buttons, check box and text. It starts as half the
    * image width and, after component events, follows the painted clip width.
    */
   private int                       widthDiv2;
   /**
    * Set by setParent. The first-button actions and setCepstrumResult call into it, so it must be
    * set before they run.
    */
   private AnalysisDialog            analysisDialog          = null;

   /**
    * Slots per slice in each cortex and medulla array; a roi added to a slice whose slots are all
    * taken is dropped.
    */
   public static final int           MAXROIS                 = 100;

   /**
    * Outcomes of showAddRoiMessage, compared with AddRoiDialog's result. showAddRoiMessage returns
    * -1 when the dialog is skipped or gives any other value.
    */
   private static final int          CANCEL                  = 0;
   private static final int          ALL                     = 1;
   private static final int          CURRENT                 = 2;
   /**
    * Codes returned by mouseOverButton for each hit area; -1 means the point is on no button.
    */
   private static final int          BUTTON1LEFT             = 1;
   private static final int          BUTTON2LEFT             = 2;
   private static final int          BUTTON3LEFT             = 3;
   private static final int          BUTTON1RIGHT            = 4;
   private static final int          BUTTON2RIGHT            = 5;
   private static final int          BUTTON3RIGHT            = 6;
   private static final int          SELECTORLEFT            = 7;
   private static final int          SELECTORRIGHT           = 8;
   private static final int          MOVELEFT                = 9;
   private static final int          MOVERIGHT               = 10;

   private Rectangle                 rect                    = null;
   /**
    * Hit area of the button last found by mouseOverButton, which writes it. lastRect keeps the
    * previous area so mouseMoved can repaint both and clear an old highlight.
    */
   private Rectangle                 repaintRect             = new Rectangle(0, 0, 1, 1);
   private Rectangle                 lastRect                = new Rectangle(0, 0, 1, 1);
   /**
    * False while a button is highlighted. It lets mouseMoved repaint the last button area just
    * once after the pointer leaves.
    */
   private boolean                   repaintDone             = true;
   private Font                      font                    = new Font("Dialog", Font.PLAIN, 10);
   /**
    * Once the dialog's own dontAskAgain box is ticked, showAddRoiMessage stops showing the dialog
    * and returns -1 for the rest of this canvas's life.
    */
   private boolean                   dontAskAgain            = false;
   /**
    * Text painted as the tooltip near the pointer; an empty text keeps the tooltip from being
    * drawn.
    */
   private JLabel                    toolTipLabel            = new JLabel("lock right main roi");
   /**
    * Its showToolTip state, together with awtToolTipHelper's mouse-over state, decides in paint
    * whether the tooltip is drawn.
    */
   public AwtToolTip                 awtToolTip              = new AwtToolTip();
   private AwtToolTipHelper          awtToolTipHelper        = new AwtToolTipHelper();

   private Cursor                    defaultCursor           = new Cursor(Cursor.DEFAULT_CURSOR);

   /**
    * Sizes every per-slice array from the stack size when the canvas is built, so slices added to
    * the stack later have no entries.
    */
   public ExImageCanvas(ImagePlus imp) {
      super(imp);

      imagePlus = imp;
      imageStack = imp.getStack();
      maxImage = imageStack.getSize();

      addMouseMotionListener(awtToolTip);
      addMouseListener(awtToolTipHelper);
      awtToolTip.setSourceClass(this);
      addComponentListener(this);
      // ij is removed and added again after this listener, so that this canvas's keyPressed is
      // registered ahead of ImageJ's own key handling.
      removeKeyListener(ij);
      addKeyListener(this);
      addKeyListener(ij);

      // Initialize objects


      width = imp.getWidth();
      height = imp.getHeight();
      // Until the first component event, the halves are split at half the image width; after that,
      // paint replaces these values with ones taken from the clip bounds.
      widthDiv2 = width / 2;
      cepstrumEvaluation = new String[2][maxImage];
      manualSelector = new boolean[2][maxImage];
      leftRoi = new Roi[maxImage];
      rightRoi = new Roi[maxImage];

      leftRoiCortex = new Roi[maxImage][MAXROIS];
      rightRoiCortex = new Roi[maxImage][MAXROIS];
      leftRoiMedulla = new Roi[maxImage][MAXROIS];
      rightRoiMedulla = new Roi[maxImage][MAXROIS];
      // Every slice starts with "na" text, SIT disabled and no main roi; the cortex and medulla
      // slots are left null by the array allocation.
      for (slice = 0; slice < maxImage; slice++) {
         cepstrumEvaluation[0][slice] = "na";
         cepstrumEvaluation[1][slice] = "na";
         manualSelector[0][slice] = false;
         manualSelector[1][slice] = false;
         leftRoi[slice] = null;
         rightRoi[slice] = null;
      }
      buttonBorderColor = new Color[2][3];
      for (slice = 0; slice < 3; slice++) {
         buttonBorderColor[0][slice] = Color.darkGray;
         buttonBorderColor[1][slice] = Color.darkGray;
      }


      // A throwaway JToolTip supplies the look-and-feel tooltip colours, and the shared
      // ToolTipManager supplies the delays, so the painted tooltip matches Swing tooltips.
      JToolTip toolTip = new JToolTip();
      awtToolTip.setDismissDelay(ToolTipManager.sharedInstance().getDismissDelay());
      awtToolTip.setInitialDelay(ToolTipManager.sharedInstance().getInitialDelay());
      toolTipLabel.setBackground(toolTip.getBackground());
      toolTipLabel.setForeground(toolTip.getForeground());
      toolTipLabel.setFont(new Font("Dialog", Font.PLAIN, 9));
   }


   /**
    * Only changes the label; the text appears at the next paint that passes the tooltip checks.
    */
   private void setToolTipText(String text) {
      toolTipLabel.setText(text);
   }

   /**
    * Sets the flag of one half (0 left, 1 right) for every slice.
    */
   public void setManualSelector(int half, boolean selected) {
      for (slice = 0; slice < maxImage; slice++) {
         manualSelector[half][slice] = selected;
      }
   }

   public void setParent(final AnalysisDialog dlg) {
      analysisDialog = dlg;
   }

   /**
    * Stores a separate clone of roi, bound to this image, as the main roi of every slice in the
    * given half. The roi is ignored unless the centre of its bounding box lies in that half. With
    * a 256-pixel-wide image, a box at x 100 and width 40 has centre 120 < 128, so it is accepted
    * for half 0 and dropped for half 1.
    */
   public void setRoi(int half, Roi roi) {
      if (roi == null) return;
      int roiPos = roi.getBoundingRect().x + roi.getBoundingRect().width / 2;
      if (roiPos < imagePlus.getWidth() / 2 && half == 1) {
         return;
      } else if (roiPos >= imagePlus.getWidth() / 2 && half == 0) {
         return;
      }
      Roi[] roiArray;
      if (half == 0) roiArray = leftRoi;
      else            roiArray = rightRoi;
      for (slice = 0; slice < maxImage; slice++) {
         Roi nr = (Roi)roi.clone();
         nr.setImage(imagePlus);
         roiArray[slice] = nr;
      }
      // Clearing the live selection leaves only the stored copies on screen after the repaint.
      imagePlus.killRoi();
      repaint();
   }

   /**
    * Uses the same half check as the all-slice version, but stores roi itself, without a clone,
    * for one zero-based slice.
    */
   public void setRoi(int slice, int half, Roi roi) {
      if (roi == null) return;
      int roiPos = roi.getBoundingRect().x + roi.getBoundingRect().width / 2;
      if (roiPos < imagePlus.getWidth() / 2 && half == 1) {
         return;
      } else if (roiPos >= imagePlus.getWidth() / 2 && half == 0) {
         return;
      }
      if (half == 0) leftRoi[slice] = roi;
      else            rightRoi[slice] = roi;
      imagePlus.killRoi();
      repaint();
   }

   /**
    * Puts roi into the first free slot of one slice's cortex or medulla array for the given half;
    * any tissue other than 2 selects cortex. The same centre check as in setRoi rejects a roi that
    * lies in the other half.
    */
   public void addToRoiArray(int slice, int half, int tissue, Roi roi) { // half=0 cortex=3 medulla=2
      if (roi == null) return;
      int roiPos = roi.getBoundingRect().x + roi.getBoundingRect().width / 2;
      if (roiPos < imagePlus.getWidth() / 2 && half == 1) {
         return;
      } else if (roiPos >= imagePlus.getWidth() / 2 && half == 0) {
         return;
      }
      Roi[][] roiArray;
      if (half == 0) {
         if (tissue == 2) roiArray = leftRoiMedulla;
         else             roiArray = leftRoiCortex;
      } else {
         if (tissue == 2) roiArray = rightRoiMedulla;
         else             roiArray = rightRoiCortex;
      }
      // If all MAXROIS slots are taken, success stays false and the roi is dropped with no repaint
      // and no message.
      boolean success = false;
      for (int pos = 0; !success && pos < MAXROIS; pos++) {
         if (roiArray[slice][pos] == null) {
            roiArray[slice][pos] = roi;
            success = true;
         }
      }
      if (success) {
         // Repacks the slice so that no null comes before a filled slot, which the drawing and
         // hit-test loops rely on.
         compressRoiArray(slice, roiArray);
         imagePlus.killRoi();
         repaint();
      }
   }

   /**
    * Adds the same roi object to the first free slot of every slice for one half and tissue. Full
    * slices are skipped, and the repaint happens only if at least one slice took the roi.
    */
   public void addToRoiArray(int half, int tissue, Roi roi) { // half=0 cortex=3 medulla=2
      if (roi == null) return;
      int roiPos = roi.getBoundingRect().x + roi.getBoundingRect().width / 2;
      if (roiPos < imagePlus.getWidth() / 2 && half == 1) {
         return;
      } else if (roiPos >= imagePlus.getWidth() / 2 && half == 0) {
         return;
      }
      boolean atLeastOneRoiAdded = false;
      Roi[][] roiArray;
      if (half == 0) {
         if (tissue == 2) roiArray = leftRoiMedulla;
         else             roiArray = leftRoiCortex;
      } else {
         if (tissue == 2) roiArray = rightRoiMedulla;
         else             roiArray = rightRoiCortex;
      }
      for (slice = 0; slice < maxImage; slice++) {
         boolean success = false;
         for (int pos = 0; !success && pos < MAXROIS; pos++) {
            if (roiArray[slice][pos] == null) {
               roiArray[slice][pos] = roi;
               success = true;
            }
         }
         if (success) {
            atLeastOneRoiAdded = true;
            compressRoiArray(slice, roiArray);
         }
      }
      if (atLeastOneRoiAdded) {
         imagePlus.killRoi();
         repaint();
      }
   }

   /**
    * Moves filled slots forward over nulls while keeping their order. For [A, null, B, null, C]:
    * at i 1, B moves up; at i 2, C moves up, giving [A, B, C, null, null]; at i 3 the search finds
    * no later entry and sets i to MAXROIS, which ends the loop.
    */
   private void compressRoiArray(int slice, Roi[][] roiArray) {
      for (int i = 0; i < MAXROIS; i++) {
         if (roiArray[slice][i] == null) {
            int j = i + 1;
            while (j < MAXROIS && roiArray[slice][j] == null) {
               j++;
            }
            if (j < MAXROIS) {
               roiArray[slice][i] = roiArray[slice][j];
               roiArray[slice][j] = null;
            } else i = MAXROIS;
         }
      }
   }

   /**
    * Clears one kind of roi from every slice of a half: tissue 5 is main, 2 is medulla and 3 is
    * cortex. Any other tissue or half code changes nothing but still repaints.
    */
   public void deleteRois(int half, int tissue) { // half=0 cortex=3  medulla=2 main=5
      for (int slice = 0; slice < maxImage; slice++) {
         if (tissue == 5) {
            if (half == 0) leftRoi[slice] = null;
            if (half == 1) rightRoi[slice] = null;
         }
         if (tissue == 2) {
            for (int i = 0; i < MAXROIS; i++) {
               if (half == 0)      leftRoiMedulla[slice][i] = null;
               if (half == 1)      rightRoiMedulla[slice][i] = null;
            }
         }
         if (tissue == 3) {
            for (int i = 0; i < MAXROIS; i++) {
               if (half == 0)      leftRoiCortex[slice][i] = null;
               if (half == 1)      rightRoiCortex[slice][i] = null;
            }
         }
      }
      repaint();
   }

   /**
    * Returns the live main-roi array of a half, not a copy, so changes made by the caller show at
    * the next paint; a half other than 0 or 1 gives null.
    */
   public Roi[] getRoi(int half) {
      Roi[] result = null;
      if (half == 0) result = leftRoi;
      if (half == 1) result = rightRoi;
      return result;
   }

   /**
    * Returns the live [slice][pos] array for tissue 2 (medulla) or 3 (cortex); any other code
    * gives null.
    */
   public Roi[][] getRoi(int half, int tissue) { // cortex=3 medulla=2
      Roi[][] result = null;
      if (tissue == 2) {
         if (half == 0) result = leftRoiMedulla;
         if (half == 1) result = rightRoiMedulla;
      }
      if (tissue == 3) {
         if (half == 0) result = leftRoiCortex;
         if (half == 1) result = rightRoiCortex;
      }
      return result;
   }

   /**
    * Live [half][slice] flags, so toggles made on the canvas are seen by the caller without a
    * further call.
    */
   public boolean[][] getEnabledForSIT() {
      return manualSelector;
   }

   /**
    * paint indexes this by zero-based slice, so it needs at least maxImage entries; null entries
    * are not drawn.
    */
   public void setAcquisitionTime(String[] data) {
      acquisitionTime = data;
   }

   /**
    * slice here is one-based, from 1 to maxImage, and is stored at slice - 1; an out-of-range half
    * or slice and a null result are ignored. Any result other than "--" also enables SIT for that
    * half and slice. Every accepted call enables the one-based analysisDialog.startImage for both
    * halves, so setParent must be called first.
    */
   public void setCepstrumResult(int half, int slice, String result) {
      if (half < 2 && half >= 0 && slice <= maxImage && slice > 0 && result != null) {
         cepstrumEvaluation[half][slice-1] = result;

         if (!"--".equals(result))
            manualSelector[half][slice - 1] = true;
         manualSelector[0][analysisDialog.startImage - 1] = true;
         manualSelector[1][analysisDialog.startImage - 1] = true;
      }
   }

   /**
    * A null colour is ignored and the previous colour is kept.
    */
   public void setTextColor(Color c) {
      if (c != null) textColor = c;
   }

   /**
    * Draws in this order over the ImageJ image: the acquisition time and per-half text, the stored
    * main, cortex and medulla rois, the live selection, then the buttons, check boxes, move icons
    * and tooltip. This order keeps the controls on top of the rois.
    */
   public void paint(Graphics g) {
      super.paint(g);


      // Component events set this flag; reading the clip bounds here keeps the right-half offset
      // in step with the visible canvas after a resize.
      if (storeNextCanvasSize) {
         width = g.getClipBounds().width;
         height = g.getClipBounds().height;
         widthDiv2 = width / 2;
         storeNextCanvasSize = false;
      }

      g.setColor(myWhite);
      g.setFont(font);
      // Converts ImageJ's one-based current slice to the index used by every per-slice array, and
      // sets the shared field that the mouse handlers read.
      slice = imp.getCurrentSlice() - 1;
      if (acquisitionTime != null) {
         if (acquisitionTime[slice] != null) {
            g.drawString(acquisitionTime[slice], 1, height - 2);
         }
      }
      // Both texts sit 7 pixels down, the left one at x 1 and the right one just past widthDiv2.
      g.drawString(cepstrumEvaluation[0][slice], 1, 7);
      g.drawString(cepstrumEvaluation[1][slice], widthDiv2 + 1, 7);


      // Draw Rois
      if (leftRoi != null) {
         if (leftRoi[slice] != null) {
            // Roi.setColor is static, so each group sets its colour just before drawing.
            Roi.setColor(darkgreen);
            (leftRoi[slice]).draw(g);
         }
      }
      if (rightRoi != null) {
         if (rightRoi[slice] != null) {
            Roi.setColor(darkgreen);
            (rightRoi[slice]).draw(g);
         }
      }
      int pos;
      if (leftRoiCortex != null) {
         if (leftRoiCortex[slice] != null) {
            pos = 0;
            // Stops at the first null, relying on compressRoiArray to keep the slots packed.
            while (pos < MAXROIS && leftRoiCortex[slice][pos] != null) {
               Roi.setColor(myYellow);
               (leftRoiCortex[slice][pos]).draw(g);
               pos++;
            }
         }
      }
      if (leftRoiMedulla != null) {
         if (leftRoiMedulla[slice] != null) {
            pos = 0;
            while (pos < MAXROIS && leftRoiMedulla[slice][pos] != null) {
               Roi.setColor(myRed);
               (leftRoiMedulla[slice][pos]).draw(g);
               pos++;
            }
         }
      }
      if (rightRoiCortex != null) {
         if (rightRoiCortex[slice] != null) {
            pos = 0;
            while (pos < MAXROIS && rightRoiCortex[slice][pos] != null) {
               Roi.setColor(myYellow);
               (rightRoiCortex[slice][pos]).draw(g);
               pos++;
            }
         }
      }
      if (rightRoiMedulla != null) {
         if (rightRoiMedulla[slice] != null) {
            pos = 0;
            while (pos < MAXROIS && rightRoiMedulla[slice][pos] != null) {
               Roi.setColor(myRed);
               (rightRoiMedulla[slice][pos]).draw(g);
               pos++;
            }
         }
      }
      // The current selection, if there is one, is drawn in white on top of the stored rois.
      Roi roi = imp.getRoi();
      if (roi != null) {
         Roi.setColor(myWhite);
         roi.draw(g);
      }

      // draw 6 buttons
      g.setColor(darkgreen);
      // Fills sit one pixel inside the 3D borders drawn below. With x 30 and width 18, the first
      // fill covers x 31-47 and its border x 30-48; each later button is buttonWidth + 1 further
      // right.
      g.fillRect(buttonPos.x + 1, buttonPos.y + 1, buttonWidth - 1, buttonHeight - 1);
      g.fillRect(widthDiv2 + buttonPos.x + 1, buttonPos.y + 1, buttonWidth - 1, buttonHeight - 1);
      g.setColor(myYellow);
      g.fillRect(buttonPos.x + buttonWidth + 1 + 1, buttonPos.y + 1, buttonWidth - 1, buttonHeight - 1);
      g.fillRect(widthDiv2 + buttonPos.x + buttonWidth + 1 + 1, buttonPos.y + 1, buttonWidth - 1, buttonHeight - 1);
      g.setColor(myRed);
      g.fillRect(buttonPos.x + buttonWidth * 2 + 2 + 1, buttonPos.y + 1, buttonWidth - 1, buttonHeight - 1);
      g.fillRect(widthDiv2 + buttonPos.x + buttonWidth * 2 + 2 + 1, buttonPos.y + 1, buttonWidth - 1, buttonHeight - 1);

      g.setColor(buttonBorderColor[0][0]);
      g.draw3DRect(buttonPos.x, buttonPos.y, buttonWidth, buttonHeight, true);
      g.setColor(buttonBorderColor[1][0]);
      g.draw3DRect(widthDiv2 + buttonPos.x, buttonPos.y, buttonWidth, buttonHeight, true);
      g.setColor(buttonBorderColor[0][1]);
      g.draw3DRect(buttonPos.x + buttonWidth + 1, buttonPos.y, buttonWidth, buttonHeight, true);
      g.setColor(buttonBorderColor[1][1]);
      g.draw3DRect(widthDiv2 + buttonPos.x + buttonWidth + 1, buttonPos.y, buttonWidth, buttonHeight, true);
      g.setColor(buttonBorderColor[0][2]);
      g.draw3DRect(buttonPos.x + buttonWidth * 2 + 2, buttonPos.y, buttonWidth, buttonHeight, true);
      g.setColor(buttonBorderColor[1][2]);
      g.draw3DRect(widthDiv2 + buttonPos.x + buttonWidth * 2 + 2, buttonPos.y, buttonWidth, buttonHeight, true);

      // draw 2 buttons SIT-enable
      g.setColor(myWhite);
      // Check box for the SIT flag at x 16-25 in each half, matching the SELECTOR hit areas; it
      // shows a green tick when set and a red cross when not.
      g.drawRect(16, 0, 9, 9);
      g.drawRect(widthDiv2 + 16, 0, 9, 9);
      if (manualSelector[0][slice]) {
         g.setColor(Color.green);
         g.drawLine(18, 5, 20, 7);
         g.drawLine(20, 7, 23, 2);
      } else {
         g.setColor(Color.red);
         g.drawLine(18, 2, 23, 7);
         g.drawLine(18, 7, 23, 2);
      }
      if (manualSelector[1][slice]) {
         g.setColor(Color.green);
         g.drawLine(widthDiv2 + 18, 5, widthDiv2 + 20, 7);
         g.drawLine(widthDiv2 + 20, 7, widthDiv2 + 23, 2);
      } else {
         g.setColor(Color.red);
         g.drawLine(widthDiv2 + 18, 2, widthDiv2 + 23, 7);
         g.drawLine(widthDiv2 + 18, 7, widthDiv2 + 23, 2);
      }

      // draw 2 buttons for adjusting the translation
      g.setColor(Color.white);
      // The move icon starts one pixel past the third button: 30 + 54 + 3 + 1 = 88, the same value
      // mouseOverButton uses for MOVELEFT.
      int arrowButtonPos = buttonPos.x + 3 * buttonWidth + 3 + 1;
      g.drawLine(arrowButtonPos, 5, arrowButtonPos + 8, 5);
      g.drawLine(arrowButtonPos + 4, 1, arrowButtonPos + 4, 9);
      g.drawLine(arrowButtonPos + 1, 4, arrowButtonPos + 1, 6);
      g.drawLine(arrowButtonPos + 7, 4, arrowButtonPos + 7, 6);
      g.drawLine(arrowButtonPos + 3, 2, arrowButtonPos + 5, 2);
      g.drawLine(arrowButtonPos + 3, 8, arrowButtonPos + 5, 8);

      arrowButtonPos += widthDiv2;
      g.drawLine(arrowButtonPos, 5, arrowButtonPos + 8, 5);
      g.drawLine(arrowButtonPos + 4, 1, arrowButtonPos + 4, 9);
      g.drawLine(arrowButtonPos + 1, 4, arrowButtonPos + 1, 6);
      g.drawLine(arrowButtonPos + 7, 4, arrowButtonPos + 7, 6);
      g.drawLine(arrowButtonPos + 3, 2, arrowButtonPos + 5, 2);
      g.drawLine(arrowButtonPos + 3, 8, arrowButtonPos + 5, 8);


      // Drawn only while the tooltip is due, the pointer is over the canvas and a text is set. The
      // box sits 20 pixels below the pointer and is 3 pixels wider than the text.
      if (awtToolTip.showToolTip() && awtToolTipHelper.isMouseOver() && toolTipLabel.getText() != null && toolTipLabel.getText().length() != 0) {
         String s = toolTipLabel.getText();
         Font f = toolTipLabel.getFont();
         g.setColor(toolTipLabel.getBackground());
         g.fillRect(xMouse, yMouse + 20, getFontMetrics(f).stringWidth(s) + 3, 12);
         g.setFont(f);
         g.setColor(toolTipLabel.getForeground());
         g.drawString(s, xMouse + 2, yMouse + 29);
      }
   }

   /**
    * Saves the selection before any ImageJ handling, then passes the press on only outside the
    * buttons, so a button click does not start or change a selection.
    */
   public void mousePressed(MouseEvent e) {
      storedRoi = imagePlus.getRoi();
      int button = mouseOverButton(e.getX(), e.getY());
      if (button < 0) {
         super.mousePressed(e);
      }
   }

   /**
    * Releases on a button are swallowed for the same reason as presses.
    */
   public void mouseReleased(MouseEvent e) {
      int button = mouseOverButton(e.getX(), e.getY());
      if (button < 0) {
         super.mouseReleased(e);
      }
   }

   /**
    * On a button, holding DELETE or ALT picks a direct action; otherwise showAddRoiMessage decides
    * between all slices and the current slice. Off the buttons, ImageJ handles the click, and a
    * double click lifts a stored roi back into the selection.
    */
   public void mouseClicked(MouseEvent e) {
      int x;
      int y;
      x = e.getX();
      y = e.getY();
      int result = 0;
      int button = mouseOverButton(x, y);
      if (button >= 0) {
         switch (button) {
            // left half
            case BUTTON1LEFT:
               // DELETE and ALT call lockLeftRoi with both flags false or both true; what those
               // flags mean is decided by AnalysisDialog.
               if (delKeyDown) {
                  analysisDialog.lockLeftRoi(storedRoi, false, false);
               } else if (altKeyDown) {
                  analysisDialog.lockLeftRoi(storedRoi, true, true);
               } else {
                  result = showAddRoiMessage();
                  if (result == ALL) {
                     analysisDialog.lockLeftRoi(storedRoi, true, true);
                  }
                  // Runs for CURRENT and for -1, the value returned once the dialog is no longer
                  // shown.
                  if (result < CANCEL || result == CURRENT) {
                     setRoi(slice, 0, storedRoi);
                  }
               }
               break;
            case BUTTON2LEFT:
               if (delKeyDown) {
                  deleteRois(0, 3);
               } else if (altKeyDown) {
                  addToRoiArray(0, 3, storedRoi);
               } else {
                  result = showAddRoiMessage();
                  if (result == ALL) {
                     addToRoiArray(0, 3, storedRoi);
                  }
                  // True for CANCEL or ALL, so the per-slice add in the else branch runs for
                  // CURRENT and for -1; ALL was already handled above.
                  if (result >= CANCEL && result == CANCEL || result == ALL) {
                     // Dummy-if
                  } else {
                     // Targets the slice held in the shared slice field.
                     addToRoiArray(slice, 0, 3, storedRoi);
                  }
               }
               break;
            case BUTTON3LEFT:
               if (delKeyDown) {
                  deleteRois(0, 2);
               } else if (altKeyDown) {
                  addToRoiArray(0, 2, storedRoi);
               } else {
                  result = showAddRoiMessage();
                  if (result == ALL) {
                     addToRoiArray(0, 2, storedRoi);
                  }
                  if (result >= CANCEL && result == CANCEL || result == ALL) {
                     // Dummy-if
                  } else {
                     addToRoiArray(slice, 0, 2, storedRoi);
                  }
               }
               break;
            // right half
            case BUTTON1RIGHT:
               if (delKeyDown) {
                  analysisDialog.lockRightRoi(storedRoi, false, false);
               } else if (altKeyDown) {
                  analysisDialog.lockRightRoi(storedRoi, true, true);
               } else {
                  result = showAddRoiMessage();
                  if (result == ALL) {
                     analysisDialog.lockRightRoi(storedRoi, true, true);
                  }
                  // Same test as for the cortex and medulla buttons, so setRoi for this slice runs
                  // only on CURRENT or -1.
                  if (result >= CANCEL && result == CANCEL || result == ALL) {
                     // Dummy-if
                  } else {
                     setRoi(slice, 1, storedRoi);
                  }
               }
               break;
            case BUTTON2RIGHT:
               if (delKeyDown) {
                  deleteRois(1, 3);
               } else if (altKeyDown) {
                  addToRoiArray(1, 3, storedRoi);
               } else {
                  result = showAddRoiMessage();
                  if (result == ALL) {
                     addToRoiArray(1, 3, storedRoi);
                  }
                  if (result >= CANCEL && result == CANCEL || result == ALL) {
                     // Dummy-if
                  } else {
                     addToRoiArray(slice, 1, 3, storedRoi);
                  }
               }
               break;
            case BUTTON3RIGHT:
               if (delKeyDown) {
                  deleteRois(1, 2);
               } else if (altKeyDown) {
                  addToRoiArray(1, 2, storedRoi);
               } else {
                  result = showAddRoiMessage();
                  if (result == ALL) {
                     addToRoiArray(1, 2, storedRoi);
                  }
                  if (result >= CANCEL && result == CANCEL || result == ALL) {
                     // Dummy-if
                  } else {
                     addToRoiArray(slice, 1, 2, storedRoi);
                  }
               }
               break;

            // SIT selectors and translation buttons
            case SELECTORLEFT:
               if (delKeyDown) {
                  setManualSelector(0, false);
               } else if (altKeyDown) {
                  setManualSelector(0, true);
               } else {
                  // A plain click toggles only the current slice; DELETE clears the flag and ALT
                  // sets it for every slice of this half.
                  manualSelector[0][slice] = !manualSelector[0][slice];
               }
               repaint();
               break;
            case SELECTORRIGHT:
               if (delKeyDown) {
                  setManualSelector(1, false);
               } else if (altKeyDown) {
                  setManualSelector(1, true);
               } else {
                  manualSelector[1][slice] = !manualSelector[1][slice];
               }
               repaint();
               break;
            case MOVELEFT:
               // Opens ManualMover for this half and the current slice.
               callAdjuster(0);
               repaint();
               break;
            case MOVERIGHT:
               callAdjuster(1);
               repaint();
               break;
         }
      } else {
         super.mouseClicked(e);
         // ImageJ handles the click first. On a double click, a stored roi near the point is taken
         // out of its array and made the image's selection, so it can be edited and stored again
         // with a button.
         if (e.getClickCount() == 2) {
            Roi roi = getClickedRoi(e);
            if (roi != null) {
               imagePlus.setRoi(roi);
            }
         }
      }
   }

   /**
    * Passes the zero-based slice field and the window bounds, so the image must have a window.
    */
   private void callAdjuster(int half) {
      new ManualMover(imagePlus, slice, half, imagePlus.getWindow().getBounds());
   }

   /**
    * Returns ALL, CURRENT or CANCEL from the modal dialog, or -1 when the dialog is suppressed or
    * returns any other value. Ticking the dialog's dontAskAgain box does not change this call's
    * result, which is still returned.
    */
   private int showAddRoiMessage() {
      if (!dontAskAgain) {
         AddRoiDialog dlg = new AddRoiDialog(imagePlus.getWindow(), "ADD ROI", "Add this roi for all slices or\nonly for the current slice ?\n   \nNote:\nALT-Key + Mouseclick:\n      adds a roi for all slices\nDEL-Key  + Mouseclick:\n      deletes all rois of the selected Type");
         dlg.setVisible(true);
         if (dlg.dontAskAgain == true) {
            dontAskAgain = true;
         }
         if (dlg.result == ALL) {
            dlg = null;
            return ALL;
         } else if (dlg.result == CURRENT) {
            dlg = null;
            return CURRENT;
         } else if (dlg.result == CANCEL) {
            dlg = null;
            return CANCEL;
         }
      }
      return -1;
   }

   /**
    * Finds the stored roi in the clicked half whose bounding box contains the point and whose box
    * centre is nearest to it, removes it from its array and returns it. Returns null if a
    * selection existed at mouse press or if no box contains the point.
    */
   private Roi getClickedRoi(MouseEvent e) {
      Roi result = null;
      Roi actualRoi;
      Roi[] mainRoi = null;
      Roi[][] cortexRoi = null;
      Roi[][] medullaRoi = null;
      int bestPosArray = -1;
      int bestType = -1;
      // Converts the screen position to image pixels; with a scaled calibration, the result is
      // also multiplied by the pixel size.
      int x = offScreenX(e.getX());
      int y = offScreenY(e.getY());
      if (imp.getCalibration().scaled()) {
         x = (int)(x * imp.getCalibration().pixelWidth);
         y = (int)(y * imp.getCalibration().pixelHeight);
      }

      // The half is chosen by the image's midline, not by widthDiv2.
      if (x < imagePlus.getWidth() / 2) { // left half
         mainRoi = leftRoi;
         cortexRoi = leftRoiCortex;
         medullaRoi = leftRoiMedulla;
      } else {
         mainRoi = rightRoi;
         cortexRoi = rightRoiCortex;
         medullaRoi = rightRoiMedulla;
      }
      // The search runs only when there was no selection at press time, so a double click inside
      // an existing selection leaves the stored rois alone.
      if (storedRoi == null) {
         double rx, ry, r;
         Rectangle rect;
         boolean roiClicked = false;
         double minDistance = Double.MAX_VALUE;
         int i = 0;

         actualRoi = mainRoi[slice];
         if (actualRoi != null) {
            rect = actualRoi.getBoundingRect();
            if ((x >= rect.x && x < rect.x + rect.width) && (y >= rect.y && y < rect.y + rect.height)) {
               // Distance to the box centre, using integer halves: a box at x 40, y 50, sized 30
               // by 20, has centre (55, 60), so a click at (50, 60) gives r 5.
               rx = rect.x + rect.width / 2 - x;
               ry = rect.y + rect.height / 2 - y;
               r = Math.sqrt(rx * rx + ry * ry);
               // Strict less-than keeps the first of equal distances, so ties favour the main roi,
               // then cortex, then medulla, and lower slots within each.
               if (r < minDistance) {
                  minDistance = r;
                  bestType = 5;
               }
            }
         }
         // The loop stops at the first null slot, which the packed layout allows.
         for (i = 0; i < MAXROIS && cortexRoi[slice][i] != null; i++) {
            actualRoi = cortexRoi[slice][i];
            if (actualRoi != null) {
               rect = actualRoi.getBoundingRect();
               if ((x >= rect.x && x < rect.x + rect.width) && (y >= rect.y && y < rect.y + rect.height)) {
                  rx = rect.x + rect.width / 2 - x;
                  ry = rect.y + rect.height / 2 - y;
                  r = Math.sqrt(rx * rx + ry * ry);
                  if (r < minDistance) {
                     minDistance = r;
                     bestPosArray = i;
                     bestType = 3;
                  }
               }
            }
         }
         for (i = 0; i < MAXROIS && medullaRoi[slice][i] != null; i++) {
            actualRoi = medullaRoi[slice][i];
            if (actualRoi != null) {
               rect = actualRoi.getBoundingRect();
               if ((x >= rect.x && x < rect.x + rect.width) && (y >= rect.y && y < rect.y + rect.height)) {
                  rx = rect.x + rect.width / 2 - x;
                  ry = rect.y + rect.height / 2 - y;
                  r = Math.sqrt(rx * rx + ry * ry);
                  if (r < minDistance) {
                     minDistance = r;
                     bestPosArray = i;
                     bestType = 2;
                  }
               }
            }
         }

         // take the nearest roi out of its array
         if (bestType == 5) {
            // The main roi slot is simply cleared, while the cortex and medulla cases below also
            // repack their slice so that no gap is left.
            result = mainRoi[slice];
            mainRoi[slice] = null;
         }
         if (bestType == 2) {
            result = medullaRoi[slice][bestPosArray];
            medullaRoi[slice][bestPosArray] = null;
            compressRoiArray(slice, medullaRoi);
         }
         if (bestType == 3) {
            result = cortexRoi[slice][bestPosArray];
            cortexRoi[slice][bestPosArray] = null;
            compressRoiArray(slice, cortexRoi);
         }
      }
      return result;
   }


   /**
    * Recomputes every button's highlight from scratch on each move, so only the button under the
    * pointer is light. repaintRect is copied to lastRect before mouseOverButton overwrites it, so
    * both the old and the new button areas can be repainted.
    */
   public void mouseMoved(MouseEvent e) {
      for (int i = 0; i < 2; i++) {
         for (int j = 0; j < 3; j++) {
            buttonBorderColor[i][j] = Color.darkGray;
         }
      }
      xMouse = e.getX();
      yMouse = e.getY();
      lastRect.x = repaintRect.x;
      lastRect.y = repaintRect.y;
      lastRect.width = repaintRect.width;
      lastRect.height = repaintRect.height;
      int button = mouseOverButton(xMouse, yMouse);
      if (button >= 0) {
         ImageWindow win = imp.getWindow();
         // Sets the default cursor while the pointer is over a button; super.mouseMoved is skipped
         // in that case.
         if (win != null)
            win.setCursor(defaultCursor);

         switch (button) {
            case BUTTON1LEFT:
               buttonBorderColor[0][0] = Color.lightGray;
               setToolTipText("lock main roi right");
               break;

            case BUTTON2LEFT:
               buttonBorderColor[0][1] = Color.lightGray;
               setToolTipText("lock cortex roi right");
               break;

            case BUTTON3LEFT:
               buttonBorderColor[0][2] = Color.lightGray;
               setToolTipText("lock medulla roi right");
               break;

            case BUTTON1RIGHT:
               buttonBorderColor[1][0] = Color.lightGray;
               setToolTipText("lock main roi left");
               break;

            case BUTTON2RIGHT:
               buttonBorderColor[1][1] = Color.lightGray;
               setToolTipText("lock cortex roi left");
               break;

            case BUTTON3RIGHT:
               buttonBorderColor[1][2] = Color.lightGray;
               setToolTipText("lock medulla roi left");
               break;

            case SELECTORLEFT:
            case SELECTORRIGHT:
               setToolTipText("enable for SIT-Curves");
               break;

            case MOVELEFT:
            case MOVERIGHT:
               setToolTipText("adjust translation");
               break;
         }
         repaintDone = false;
         // Repaints the previous area only when the pointer moved to a button at a different x,
         // which clears that button's highlight.
         if (lastRect.x != repaintRect.x) {
            repaint(lastRect.x, lastRect.y, lastRect.width, lastRect.height);
         }
         repaint(repaintRect.x, repaintRect.y, repaintRect.width, repaintRect.height);
      } else {

         super.mouseMoved(e);
         setToolTipText("");
         // After the pointer leaves the buttons, repaints the last button area once to remove its
         // highlight, rather than on every later move.
         if (!repaintDone) {

            repaint(repaintRect.x, repaintRect.y, repaintRect.width, repaintRect.height);
            repaintDone = true;
         }
      }
   }

   /**
    * Maps a canvas point to a button code and, as a side effect, writes that button's area into
    * repaintRect; returns -1 when nothing is hit. The roi buttons are checked first in the band y
    * 0-10, then the check boxes and move icons for y up to 9.
    */
   private int mouseOverButton(int x, int y) {

      if (y <= buttonPos.y + buttonHeight && y >= buttonPos.y) {
         // Width and height are set as soon as y is in the band, even if no x range then matches.
         repaintRect.width = buttonWidth;
         repaintRect.height = buttonHeight;
         // The first button's range includes both ends, x 30-48; the others use half-open ranges,
         // 49-67 and 68-86 on the left.
         if (x >= buttonPos.x && x <= buttonPos.x + buttonWidth) {
            repaintRect.x = buttonPos.x;
            repaintRect.y = buttonPos.y;
            return BUTTON1LEFT;
         } else if (x >= buttonPos.x + buttonWidth + 1 && x < buttonPos.x + buttonWidth * 2 + 2) {
            repaintRect.x = buttonPos.x + buttonWidth + 1;
            repaintRect.y = buttonPos.y;
            return BUTTON2LEFT;
         } else if (x >= buttonPos.x + buttonWidth * 2 + 2 && x < buttonPos.x + buttonWidth * 3 + 3) {
            repaintRect.x = buttonPos.x + buttonWidth * 2 + 2;
            repaintRect.y = buttonPos.y;
            return BUTTON3LEFT;
         } else if (x >= widthDiv2 + buttonPos.x && x <= widthDiv2 + buttonPos.x + buttonWidth) {
            repaintRect.x = widthDiv2 + buttonPos.x;
            repaintRect.y = buttonPos.y;
            return BUTTON1RIGHT;
         } else if (x >= widthDiv2 + buttonPos.x + buttonWidth + 1 && x < widthDiv2 + buttonPos.x + buttonWidth * 2 + 2) {
            repaintRect.x = widthDiv2 + buttonPos.x + buttonWidth + 1;
            repaintRect.y = buttonPos.y;
            return BUTTON2RIGHT;
         } else if (x >= widthDiv2 + buttonPos.x + buttonWidth * 2 + 2 && x < widthDiv2 + buttonPos.x + buttonWidth * 3 + 3) {
            repaintRect.x = widthDiv2 + buttonPos.x + buttonWidth * 2 + 2;
            repaintRect.y = buttonPos.y;
            return BUTTON3RIGHT;
         }
      }
      if (y <= 9) {
         if (x >= 16 && x <= 25) {
            repaintRect.x = 16;
            repaintRect.y = 0;
            repaintRect.width = 10;
            repaintRect.height = 10;
            return SELECTORLEFT;
         } else if (x >= widthDiv2 + 16 && x <= widthDiv2 + 25) {
            repaintRect.x = widthDiv2 + 16;
            repaintRect.y = 0;
            repaintRect.width = 10;
            repaintRect.height = 10;
            return SELECTORRIGHT;
         } else {
            // Covers x 88 to 97 on the left, the same position paint draws the move icon at.
            int arrowButtonPos = buttonPos.x + 3 * buttonWidth + 3 + 1;
            if (x >= arrowButtonPos && x <= arrowButtonPos + 9) {
               repaintRect.x = arrowButtonPos;
               repaintRect.y = 0;
               repaintRect.width = 10;
               repaintRect.height = 10;
               return MOVELEFT;
            } else if (x >= arrowButtonPos + widthDiv2 && x <= arrowButtonPos + widthDiv2 + 9) {
               repaintRect.x = arrowButtonPos + widthDiv2;
               repaintRect.y = 0;
               repaintRect.width = 10;
               repaintRect.height = 10;
               return MOVERIGHT;
            }
         }
      }
      return -1;
   }


   /**
    * Every component event marks the next paint to re-read the canvas size from its clip bounds.
    */
   public void componentHidden(ComponentEvent e) {
      storeNextCanvasSize = true;
      repaint();
   }

   public void componentShown(ComponentEvent e) {
      storeNextCanvasSize = true;
      repaint();
   }

   public void componentMoved(ComponentEvent e) {
      storeNextCanvasSize = true;
      repaint();
   }

   public void componentResized(ComponentEvent e) {
      storeNextCanvasSize = true;
      repaint();
   }

   /**
    * Any key release clears both flags, not only the release of ALT or DELETE.
    */
   public void keyReleased(KeyEvent evt) {
      altKeyDown = false;
      delKeyDown = false;
   }

   /**
    * Both flags are reset first, so at most one is set, by the last key pressed; any other key
    * clears both.
    */
   public void keyPressed(KeyEvent evt) {
      int keyCode = evt.getKeyCode();
      altKeyDown = false;
      delKeyDown = false;
      if (keyCode == KeyEvent.VK_ALT) {
         altKeyDown = true;
      }
      if (keyCode == KeyEvent.VK_DELETE) {
         delKeyDown = true;
         // Marks the DELETE press as consumed before the event reaches later listeners such as ij.
         evt.consume();
      }
   }

   public void keyTyped(KeyEvent evt) {
   }


   /**
    * Detaches the tooltip from this canvas and drops the reference. If that throws, it writes the
    * exception and a message through IJ.write and returns false.
    */
   public boolean endThreads() {
      try {
         awtToolTip.setSourceClass(null);
         awtToolTip = null;
         return true;
      }
      catch (Exception e) {
         IJ.write(e.toString());
         IJ.write("AWTToolTip-Thread laeuft immer noch !");
         return false;
      }
   }
}
