/*
 * Runs the Dicom_Series plugin end to end. Three slices are written to a folder under file names
 * that do not follow their image numbers, next to a non-DICOM file. The test checks the stack the
 * plugin shows: its order, labels, pixels, property and display range. It then opens an
 * AnalysisDialog on that image and checks the series data it parsed and displays. tearDown closes
 * every window through TestSupport, so the image from one test does not remain for the next.
 */
package rad.dicom.ima;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JTextArea;

import jm.TestSupport;
import jm.kidney.AnalysisDialog;
import rad.dicom.dcm.DicomFiles;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DicomSeriesTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @After
  public void tearDown()
  {
    TestSupport.closeAll();
  }

  /**
   * Walks the component tree depth first and joins the text of every JTextArea it finds, in
   * component order.
   */
  private static String text(Container c)
  {
    String s = "";
    for (Component k : c.getComponents())
    {
      s += k instanceof JTextArea ? ((JTextArea) k).getText()
          : k instanceof Container ? text((Container) k) : "";
    }
    return s;
  }

  @Test(timeout = 60000)
  public void importsAFolderInImageNumberOrderAndTheAnalysisShowsItsSeriesData() throws Exception
  {
    File dir = folder.newFolder("Renal MR");
    // Indexed by image number minus 1, so each slice keeps its own acquisition time whatever file
    // it lands in.
    String[] time = {"101530.250000 ", "101535.250000 ", "101540.750000 "};
    // a.dcm holds image 3, b.dcm image 1, c.dcm image 2
    int[] number = {3, 1, 2};
    for (int i = 0; i < 3; i++)
    {
      DicomFiles.write(new File(dir, "abc".charAt(i) + ".dcm"),
          DicomFiles.slice(number[i], time[number[i] - 1]), DicomFiles.EXPLICIT_LE);
    }
    FileOutputStream notes = new FileOutputStream(new File(dir, "notes.txt"));
    notes.write("not a DICOM file".getBytes("ISO-8859-1"));
    notes.close();

    // notes.txt lies in the folder too, and the stack size of 3 below shows the plugin left it
    // out.
    new Dicom_Series().run(dir.getPath());
    ImagePlus imp = WindowManager.getCurrentImage();
    assertEquals("Renal MR", imp.getTitle());
    assertEquals(ImagePlus.GRAY16, imp.getType());
    ImageStack stack = imp.getStack();
    assertEquals(3, stack.getSize());
    String[] label = {"b.dcm", "c.dcm", "a.dcm"};
    for (int k = 1; k <= 3; k++)
    {
      assertEquals(label[k - 1], stack.getSliceLabel(k));
      // Slice k is image k, whose pixel (5, 2) holds 100 * k + 5, so this proves the sort by image
      // number.
      assertEquals(100 * k + 5, stack.getProcessor(k).get(5, 2));
    }
    assertEquals(3, ((String[]) imp.getProperty("1.2.3.4711.5.1")).length);
    assertEquals(0, imp.getDisplayRangeMin(), 0);
    // The slice's window values 1000 and 2000 give the display range 1000 - 2000/2 to 1000 +
    // 2000/2, that is 0 to 2000.
    assertEquals(2000, imp.getDisplayRangeMax(), 0);

    AnalysisDialog dlg = TestSupport.startAnalysis(imp);
    assertTrue(dlg.hasPatientInfo);
    assertEquals("Mustermann^M", dlg.patientName);
    assertEquals("PID-00004711", dlg.patientID);
    assertEquals("Uniklinik Muster", dlg.institutionName);
    assertEquals("F", dlg.patientSex);
    // The stored date 19600101 comes back as day.month.year.
    assertEquals("01.01.1960", dlg.patientBirth);
    assertEquals(64, dlg.patientAge);
    assertEquals(72, dlg.patientWeight);
    assertEquals("15.03.2024", dlg.studyDate);
    assertEquals("16.03.2024", dlg.seriesDate);
    assertEquals(3.5, dlg.timeTR, 0);
    assertEquals(1.2, dlg.timeTE, 0);
    assertEquals(1.5625, dlg.pixelSpacingY, 0);
    // Field of view is size times spacing: 64 * 1.5625 = 100 and 48 * 1.5625 = 75.
    assertEquals(100, dlg.fovX);
    assertEquals(75, dlg.fovY);
    // Times are in milliseconds after the first slice: 101535.25 - 101530.25 = 5 s and 101540.75 -
    // 101530.25 = 10.5 s.
    assertArrayEquals(new int[] {0, 5000, 10500}, dlg.acquisitionTime);
    String shown = text(dlg);
    assertTrue(shown, shown.contains("Mustermann^M") && shown.contains("FOV (mm):    100 x 75"));
  }
}
