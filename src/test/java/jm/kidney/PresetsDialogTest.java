/*
 * Opens the Presets dialog of a four-slice 64x48 ramp series by pressing its button from the test
 * thread. It sets its text fields on the event thread and closes it with OK or Cancel, then
 * compares the dialog's fields and the presets held by AnalysisDialog. OK must apply "ignore
 * first" and the classification range. Cancel must keep the old ones. A refused value must raise a
 * "Wrong preset" message that names it, and it must apply nothing.
 */
package jm.kidney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.gui.NewImage;

import java.awt.EventQueue;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import jm.TestSupport;

import org.junit.After;
import org.junit.Test;

public class PresetsDialogTest
{

  @After
  public void tearDown()
  {
    TestSupport.closeAll();
  }

  @Test(timeout = 60000)
  public void okAppliesThePresetsCancelAndWrongValuesKeepThem() throws Exception
  {
    AnalysisDialog dlg = TestSupport.startAnalysis(
        NewImage.createShortImage("series", 64, 48, 4, NewImage.FILL_RAMP));
    // The start image is 1 with nothing ignored; after ignoring 2 slices it becomes 3.
    assertEquals(1, dlg.startImage);

    PresetsDialog pd = show(dlg);
    edit(pd.jTextFieldIgnoreFirst, "2");
    edit(pd.jTextFieldClassificationRange, "0.3");
    close(pd, pd.jButtonOk);
    assertEquals(3, dlg.startImage);
    assertEquals(0.3, dlg.classificationRange, 0);

    // Cancel keeps the presets, and the next showing shows them again
    show(dlg);
    edit(pd.jTextFieldIgnoreFirst, "5");
    close(pd, pd.jButtonCancel);
    assertEquals(3, dlg.startImage);
    show(dlg);
    assertEquals("2", pd.jTextFieldIgnoreFirst.getText());

    // a refused value is named and applies nothing, not even the values read before it
    edit(pd.jTextFieldAccuracy, "3.0");
    refused(pd, pd.jTextFieldClassificationRange, "", "classification range");
    // 11 is one above Thread.MAX_PRIORITY, which is 10.
    refused(pd, pd.jTextFieldThreadPriority, "11", "thread priority");
    assertTrue(pd.isShowing());
    // The dialog's own fields still hold their earlier values, not the 3.0 typed above.
    assertEquals(2.0, pd.cepstrumAccuracy, 0);
    assertEquals(0.3, pd.classificationRange, 0);
    assertEquals(Thread.MAX_PRIORITY, pd.threadPriority);
    close(pd, pd.jButtonCancel);
    assertEquals(3, dlg.startImage);
    assertEquals(0.3, dlg.classificationRange, 0);
  }

  /** Presses Presets as the user does; the modal dialog then blocks the event thread's click. */
  private static PresetsDialog show(AnalysisDialog dlg) throws InterruptedException
  {
    // The press is made from the test thread and the window is then polled for by title, since the
    // modal dialog keeps the click from returning.
    TestSupport.press(dlg.jButtonPresets);
    return (PresetsDialog) waitFor("Presets");
  }

  private static Window waitFor(String title) throws InterruptedException
  {
    Window w;
    // Polls every 50 ms with no limit of its own; the test's timeout ends a wait that never
    // succeeds.
    while ( (w = TestSupport.findWindow(title)) == null)
    {
      Thread.sleep(50);
    }
    return w;
  }

  private static void edit(final JTextField field, final String text) throws Exception
  {
    EventQueue.invokeAndWait(new Runnable()
    {
      public void run()
      {
        field.setText(text);
      }
    });
  }

  private static void close(PresetsDialog pd, JButton button) throws Exception
  {
    TestSupport.press(button);
    while (pd.isShowing())
    {
      Thread.sleep(50);
    }
    // The field is a throwaway, so nothing shown changes.
    edit(new JTextField(), ""); // waits until the click has ended
  }

  /** Enters text, presses OK and answers the message, which must name the preset. */
  private static void refused(PresetsDialog pd, JTextField field, String text, String name)
      throws Exception
  {
    String old = field.getText();
    edit(field, text);
    TestSupport.press(pd.jButtonOk);
    JDialog msg = (JDialog) waitFor("Wrong preset");
    String shown = (String) ((JOptionPane) msg.getContentPane().getComponent(0)).getMessage();
    // The message must quote the refused text, for example "11" together with "thread priority".
    assertTrue(shown, shown.contains(name) && shown.contains("\"" + text + "\""));
    TestSupport.press(TestSupport.find(msg, "OK"));
    while (msg.isShowing())
    {
      Thread.sleep(50);
    }
    // Putting the old text back keeps each refusal about its own field only.
    edit(field, old);
  }
}
