/*
 * Tests GeneralImageIOD as it reads pixels, window values and header text from a DcmDataObject. It
 * also tests ImaUtil, which turns such an object into an AWT image for a given window and computes
 * automatic windows. A final test shows the slice in an ImageBtnPanel on screen and drives its
 * ImagePanel with mouse events and button clicks, to check how dragging and the buttons change the
 * window.
 */
package rad.dicom.ima;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import rad.dicom.dcm.DcmDataObject;
import rad.dicom.dcm.DcmValue;
import rad.dicom.dcm.DicomFiles;

import org.junit.Test;

public class GeneralImageIODTest
{
  private static int gray(java.awt.Image img, int x, int y)
  {
    // Red must equal blue, so the pixel is grey; the blue byte is returned as the grey level.
    int rgb = ((BufferedImage) img).getRGB(x, y);
    assertEquals(rgb & 0xff, (rgb >> 16) & 0xff);
    return rgb & 0xff;
  }

  @Test
  public void a16BitSliceGivesItsPixelsWindowAndHeaderText() throws Exception
  {
    GeneralImageIOD gi = new GeneralImageIOD(DicomFiles.slice(3, "101530.250000 "));
    assertEquals(48, gi.rows);
    assertEquals(64, gi.columns);
    // pixel16 is row major, so index 2*64+5 is row 2, column 5: 300 + 5.
    assertEquals(305, gi.pixel16[2 * 64 + 5]);
    assertEquals(3, gi.imageNumber);
    assertEquals(1000, gi.lastCenter);
    assertEquals(2000, gi.lastWidth);
    // pixels 300..363
    assertEquals(331, gi.autoCenter);
    // The automatic window is centre (min + max) / 2 with integer division and width max - min:
    // (300 + 363) / 2 = 331, 363 - 300 = 63.
    assertEquals(63, gi.autoWidth);

    // the lines that AnalysisDialog.getPatientInfo finds by tag and length, the value 35
    // characters after the tag; no pixel data in the header
    String header = gi.headerDDO.toString();
    assertTrue(header, header.contains("[0x0010, 0x0010, 0x0000000c, PN] = Mustermann^M\n"));
    assertTrue(header, header.contains("[0x0008, 0x0032, 0x0000000e, TM] = 101530.250000\n"));
    assertTrue(header, header.contains("[0x0028, 0x0030, 0x0000001c, DS] = 1.5625"));
    assertFalse(header, header.contains("[0x7fe0"));

    // window 1000/2000 maps 0..2000 onto 0..255: 305 -> 38
    assertEquals(38, gray(ImaUtil.GIODtoImage(gi, 1000, 2000), 5, 2));
    // Centre 2000 and width 100 cover 1950 to 2050, so 305 lies below the window and maps to
    // black.
    assertEquals(0, gray(ImaUtil.GIODtoImage(gi, 2000, 100), 5, 2));

    // unsigned 16-bit values above 32767, and signed values
    assertArrayEquals(new int[] {20500, 39000},
        ImaUtil.calcAutomaticCW(new short[] {1000, (short) 40000}, 16, true));
    assertArrayEquals(new int[] {0, 200},
        ImaUtil.calcAutomaticCW(new short[] {-100, 100}, 16, false));
  }

  @Test
  public void an8BitMonochrome1SliceShowsInverted() throws Exception
  {
    DcmDataObject ddo = new DcmDataObject();
    ddo.setString(7, "1.2.840.10008.5.1.4.1.1.7\0");
    ddo.setUS(477, 1);
    ddo.setString(478, "MONOCHROME1 ");
    ddo.setUS(482, 2);
    ddo.setUS(483, 3);
    ddo.setUS(491, 8);
    ddo.setUS(492, 8);
    ddo.setUS(493, 7);
    ddo.setUS(494, 0);
    ddo.push(new DcmValue(1388, new byte[] {0, 10, 20, 100, 40, (byte) 250}));

    GeneralImageIOD gi = new GeneralImageIOD(ddo);
    assertEquals(2, gi.rows);
    assertEquals(3, gi.columns);
    // Eight-bit samples are widened without sign, so the byte 250 stays 250.
    assertArrayEquals(new short[] {0, 10, 20, 100, 40, 250}, gi.pixel16);
    assertFalse(gi.isCenterWidth);
    assertEquals(125, gi.lastCenter);
    // With no window values in the header the window comes from the pixel range 0..250: centre
    // 125, width 250.
    assertEquals(250, gi.lastWidth);

    java.awt.Image img = ImaUtil.GIODtoImage(gi, gi.lastCenter, gi.lastWidth);
    assertEquals(3, img.getWidth(null));
    assertEquals(2, img.getHeight(null));
    assertEquals(255, gray(img, 0, 0));
    // Pixel (0, 1) holds 100, which maps to 100 * 255 / 250 = 102, and MONOCHROME1 inverts that to
    // 153.
    assertEquals(255 - 102, gray(img, 0, 1));
    assertEquals(0, gray(img, 2, 1));
  }

  @Test
  public void aPaletteFromItsFirstMappedPixelColoursThePixels() throws Exception
  {
    // pixels 100 + x; the palette maps 100..163 onto 0, 4, 8, ...
    DcmDataObject ddo = DicomFiles.slice(1, "101530.250000 ");
    ddo.setString(478, "PALETTE COLOR ");
    byte[] desc = new byte[6];
    DcmValue.usToBuf(64, desc, 0);
    DcmValue.usToBuf(100, desc, 2);
    // The descriptor gives 64 entries, 100 as the first mapped pixel value and 8 bits per entry.
    DcmValue.usToBuf(8, desc, 4);
    byte[] lut = new byte[128];
    for (int i = 0; i < 64; i++)
    {
      // Each 16-bit entry keeps 4 * i in its low byte, so pixel (5, 0), value 105, takes entry 5
      // and gives 20.
      lut[2 * i] = (byte) (4 * i);
    }
    for (int c = 0; c < 3; c++)
    {
      // All three index pairs get the same descriptor and table, so the colour channels agree and
      // gray() finds a grey pixel.
      ddo.push(new DcmValue(513 + c, desc));
      ddo.push(new DcmValue(517 + c, lut));
    }
    GeneralImageIOD gi = new GeneralImageIOD(ddo);
    assertEquals(20, gray(ImaUtil.GIODtoImage(gi, gi.lastCenter, gi.lastWidth), 5, 0));
  }

  /** A mouse event on the frame at p, as the mouse sends it, when ms later than now. */
  private static void mouse(final JFrame frame, int id, Point p, long when) throws Exception
  {
    // Button 1 stays down for press and drag, and release carries no modifiers. The timestamp lies
    // when milliseconds ahead.
    final MouseEvent e = new MouseEvent(frame, id, System.currentTimeMillis() + when,
        id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1);
    // Dispatching on the event thread with invokeAndWait means the panel's handler has finished
    // before the caller's next assertion.
    EventQueue.invokeAndWait(new Runnable()
    {
      public void run()
      {
        frame.dispatchEvent(e);
      }
    });
  }

  @Test(timeout = 60000)
  public void aDragOnTheShownImageChangesItsWindow() throws Exception
  {
    final JFrame frame = new JFrame();
    final ImageBtnPanel btnPanel = new ImageBtnPanel();
    final GeneralImageIOD gi = new GeneralImageIOD(DicomFiles.slice(3, "101530.250000 "));
    EventQueue.invokeAndWait(new Runnable()
    {
      public void run()
      {
        frame.getContentPane().add(btnPanel);
        frame.pack();
        frame.setVisible(true);
        btnPanel.setImage(gi);
        // Clicking the auto button sets the automatic window 331/63 before the drag.
        btnPanel.autoB.doClick();
      }
    });
    ImagePanel panel = btnPanel.dcmImageP;
    assertEquals(331, panel.getCenter());
    assertEquals(63, panel.getWindowWidth());
    // Swing lays out and paints the panel at its own width, not the window's
    assertTrue(panel.getWidth() > 200);

    // press on the image, then drag 20 px up (x 5: center + 100) and 5 px right (width + 5)
    Point p = SwingUtilities.convertPoint(panel, 130, 130, frame);
    mouse(frame, MouseEvent.MOUSE_PRESSED, p, 0);
    // The border turns green while the button is held and gray again after release.
    assertTrue(panel.getBorder() == panel.greenBorder);
    mouse(frame, MouseEvent.MOUSE_DRAGGED, new Point(p.x + 5, p.y - 20), 200);
    mouse(frame, MouseEvent.MOUSE_RELEASED, new Point(p.x + 5, p.y - 20), 300);
    assertTrue(panel.getBorder() == panel.grayBorder);
    // Dragging 20 px up adds 20 * 5 to the centre (331 + 100), and 5 px right adds 5 to the width
    // (63 + 5).
    assertEquals(431, panel.getCenter());
    assertEquals(68, panel.getWindowWidth());

    btnPanel.defaultB.doClick();
    // The default button restores the window from the header, 1000/2000.
    assertEquals(1000, panel.getCenter());
    assertEquals(2000, panel.getWindowWidth());
    frame.dispose();
  }
}
