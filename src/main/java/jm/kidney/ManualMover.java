package jm.kidney;

import ij.ImagePlus;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jm.extension.ExJButton;

/**
 * Manual translation of one half of one slice, behind the "adjust translation" icons of the
 * canvas. Each arrow press moves the half's pixels by one pixel, as CepstrumAnalysis.applyShift
 * moves them: pixels leaving the half are dropped, places left empty keep their old value. OK
 * keeps the moved pixels; Cancel (or closing the window) puts the slice back as it was.
 */
public class ManualMover extends JDialog implements ActionListener
{

  private ImagePlus imagePlus = null;

  /** The slice's pixels, moved in place, and a copy of them as they were. */
  private short[] pixels = null;

  private short[] original = null;

  private int width;

  private int height;

  private int startHalf;

  private int stopHalf;

  private int shiftX = 0;

  private int shiftY = 0;

  private int slice;

  private int half;

  JPanel jPanelMain = new JPanel();

  JPanel jPanelArrows = new JPanel();

  JPanel jPanelButtons = new JPanel();

  JLabel jLabelInfo = new JLabel();

  JLabel jLabelShift = new JLabel();

  ExJButton jButtonUp = new ExJButton();

  ExJButton jButtonDown = new ExJButton();

  ExJButton jButtonLeft = new ExJButton();

  ExJButton jButtonRight = new ExJButton();

  ExJButton jButtonOk = new ExJButton();

  ExJButton jButtonCancel = new ExJButton();

  /**
   * slice is 0-based, half 0 is x < width / 2 and half 1 the rest. The window opens beside
   * windowBounds.
   */
  public ManualMover(ImagePlus imp, int slice, int half, Rectangle windowBounds)
  {
    // Not modal, so the image window keeps updating while arrows are pressed.
    super(imp.getWindow(), " adjust translation", false);
    imagePlus = imp;
    this.slice = slice;
    this.half = half;
    width = imp.getWidth();
    height = imp.getHeight();
    if (half == 0)
    {
      startHalf = 0;
      // With an odd width, e.g. 101, half 0 is x 0..49 and half 1 is x 50..100.
      stopHalf = width / 2;
    }
    else
    {
      startHalf = width / 2;
      stopHalf = width;
    }
    // The stack counts slices from 1, hence slice + 1; the cast requires a 16-bit stack.
    pixels = (short[]) imp.getStack().getPixels(slice + 1);
    // Taken before any move, so restore and Cancel always return to the slice as it was opened.
    original = (short[]) pixels.clone();
    try
    {
      jbInit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    pack();
    // Right of the image window, or left of it when there is no room on the screen.
    Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
    int x = windowBounds.x + windowBounds.width;
    if (x + getWidth() > screensize.width)
    {
      // Clamped at 0 so the dialog never starts off the left edge of the screen.
      x = Math.max(0, windowBounds.x - getWidth());
    }
    setLocation(x, windowBounds.y);
    setVisible(true);
  }

  private void jbInit() throws Exception
  {
    Font font = new Font("Dialog", Font.BOLD, 11);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        // Closing the window counts as Cancel: the moves are undone before the dialog is disposed.
        restore();
      }
    });
    jPanelMain.setLayout(new BorderLayout(0, 5));
    jPanelMain.setBackground(Color.black);
    jPanelArrows.setLayout(new GridLayout(3, 3, 2, 2));
    jPanelArrows.setBackground(Color.black);
    jPanelButtons.setLayout(new GridLayout(1, 2, 5, 0));
    jPanelButtons.setBackground(Color.black);

    // Half 0 is the left side of the image, which shows the right kidney.
    jLabelInfo.setText(" image " + (slice + 1) + ", " +
                       (half == 0 ? "right" : "left") + " kidney");
    jLabelInfo.setForeground(Color.lightGray);
    jLabelInfo.setFont(font);
    jLabelShift.setForeground(Color.orange);
    jLabelShift.setFont(font);
    setShiftText();

    jButtonUp.setText("up");
    jButtonDown.setText("down");
    jButtonLeft.setText("left");
    jButtonRight.setText("right");
    jButtonOk.setText("OK");
    jButtonCancel.setText("Cancel");
    ExJButton[] buttons = {jButtonUp, jButtonDown, jButtonLeft, jButtonRight,
                           jButtonOk, jButtonCancel};
    for (int i = 0; i < buttons.length; i++)
    {
      buttons[i].setBackground(Color.black);
      buttons[i].setForeground(Color.lightGray);
      buttons[i].setFont(font);
      buttons[i].setFocusPainted(false);
      buttons[i].setMargin(new java.awt.Insets(2, 4, 2, 4));
      buttons[i].addActionListener(this);
    }
    jButtonCancel.setForeground(Color.orange);

    jPanelArrows.add(new JLabel());
    jPanelArrows.add(jButtonUp);
    jPanelArrows.add(new JLabel());
    jPanelArrows.add(jButtonLeft);
    jPanelArrows.add(jLabelShift);
    jPanelArrows.add(jButtonRight);
    jPanelArrows.add(new JLabel());
    jPanelArrows.add(jButtonDown);
    jPanelArrows.add(new JLabel());
    jPanelButtons.add(jButtonOk);
    jPanelButtons.add(jButtonCancel);

    jPanelMain.add(jLabelInfo, BorderLayout.NORTH);
    jPanelMain.add(jPanelArrows, BorderLayout.CENTER);
    jPanelMain.add(jPanelButtons, BorderLayout.SOUTH);
    getContentPane().add(jPanelMain, BorderLayout.CENTER);
    setResizable(false);
  }

  public void actionPerformed(ActionEvent evt)
  {
    Object src = evt.getSource();
    if (src == jButtonUp)
    {
      shiftHalf(0, -1);
    }
    else if (src == jButtonDown)
    {
      shiftHalf(0, 1);
    }
    else if (src == jButtonLeft)
    {
      shiftHalf( -1, 0);
    }
    else if (src == jButtonRight)
    {
      shiftHalf(1, 0);
    }
    else
    {
      if (src == jButtonCancel)
      {
        restore();
      }
      // OK skips restore, so the moved pixels stay in the stack.
      setVisible(false);
      dispose();
    }
  }

  /**
   * Moves the half by dx, dy. The scan runs against the move, so each pixel is read before it is
   * overwritten.
   */
  private void shiftHalf(int dx, int dy)
  {
    int startX = startHalf;
    int stopX = stopHalf;
    int adderX = 1;
    int startY = 0;
    int stopY = height;
    int adderY = 1;
    // For negative moves the forward scan already works: x is read before x - 1 is written.
    if (dx > 0)
    {
      // For dx = 1 the scan runs from the last column down, so x + 1 is overwritten only after it
      // was read.
      startX = stopHalf - 1;
      stopX = startHalf - 1;
      adderX = -1;
    }
    if (dy > 0)
    {
      startY = height - 1;
      stopY = -1;
      adderY = -1;
    }
    for (int y = startY; y != stopY; y += adderY)
    {
      for (int x = startX; x != stopX; x += adderX)
      {
        int px = x + dx;
        int py = y + dy;
        // Targets outside the half are skipped, so pixels leaving it are lost and the other half
        // is never touched.
        if ( (px >= startHalf) && (py >= 0) && (px < stopHalf) && (py < height))
        {
          pixels[py * width + px] = pixels[y * width + x];
        }
      }
    }
    // The totals are for the label only; restore sets them back to 0.
    shiftX += dx;
    shiftY += dy;
    setShiftText();
    imagePlus.updateAndDraw();
  }

  /** Puts the slice back as it was. */
  private void restore()
  {
    // Copies into the same array rather than replacing it, so the stack shows the restored pixels.
    System.arraycopy(original, 0, pixels, 0, pixels.length);
    shiftX = 0;
    shiftY = 0;
    imagePlus.updateAndDraw();
  }

  private void setShiftText()
  {
    jLabelShift.setText(" x " + shiftX + "  y " + shiftY);
  }
}
