/*
 * Holds the presets as public fields with their defaults and edits them in a two-column grid built
 * in jbInit. Each showing copies the fields into the controls. OK checks the five number fields
 * through readNumber, which finds each field through its label's labelFor link. Only when all five
 * pass are the controls copied back into the fields. A refused number shows a message and leaves
 * the dialog open. Cancel only hides the dialog, and its edits are overwritten at the next
 * showing.
 */
package jm.kidney;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import jm.extension.ExJButton;
import jm.util.GridBagConstraints2;

/**
 * Modal dialog that shows and edits the presets of the renal analysis. AnalysisDialog reads the
 * public fields. OK takes the values of the controls into the fields and calls
 * presetsDialogClosed of the owner. Cancel or closing the window keeps the fields, and every
 * showing fills the controls from the fields again.
 */
public class PresetsDialog extends JDialog implements ActionListener
{

  // -------- PRESETS, read by AnalysisDialog
  public int ignoreFirst = 0;

  /**
   * OK accepts a whole number from 1 up to Integer.MAX_VALUE here.
   */
  public int minDiffSwitch = 1000;

  public boolean minDiff = true;

  public boolean newWindow = false;

  public boolean interpolateMissing = true;

  public boolean showNullValues = false;

  public boolean verboseText = false;

  public boolean secondChance = true;

  public boolean rasterTransformation = false;

  /**
   * The default 10 is the top of the 1 to 10 range that OK accepts.
   */
  public int threadPriority = Thread.MAX_PRIORITY;

  public boolean writeLog = true;

  /**
   * OK accepts any decimal from 0.0 to 1.0.
   */
  public double classificationRange = 0.5;

  public boolean verboseSIT = true;

  public boolean splashScreen = true;

  /**
   * OK accepts a decimal from 1.0 to 4.0. The field shows the double as text, so 2.0 appears as
   * "2.0".
   */
  public double cepstrumAccuracy = 2.0;

  // -----------------------------
  private AnalysisDialog owner = null;

  /**
   * One bold font for every label, check box and button styled in jbInit.
   */
  private Font MenuActive = new Font("Dialog", Font.BOLD, 11);

  JPanel jPanelMain = new JPanel();

  /**
   * Two columns: labels and check boxes on the left, number fields on the right.
   */
  GridBagLayout gridBagLayoutMainPanel = new GridBagLayout();

  JLabel jLabelCepstrumHeadline = new JLabel();

  JLabel jLabelSITHeadline = new JLabel();

  JLabel jLabelGeneralHeadline = new JLabel();

  JLabel jLabelAccuracy = new JLabel();

  /**
   * The 5 sets the preferred width in columns, not a limit on the text.
   */
  JTextField jTextFieldAccuracy = new JTextField(5);

  JLabel jLabelThreadPriority = new JLabel();

  JTextField jTextFieldThreadPriority = new JTextField(5);

  JCheckBox jCheckBoxMinDiff = new JCheckBox();

  JLabel jLabelMinDiffSwitch = new JLabel();

  JTextField jTextFieldMinDiffSwitch = new JTextField(5);

  JCheckBox jCheckBoxSecondChance = new JCheckBox();

  JCheckBox jCheckBoxRasterTransformation = new JCheckBox();

  JCheckBox jCheckBoxVerboseText = new JCheckBox();

  JCheckBox jCheckBoxWriteLog = new JCheckBox();

  JLabel jLabelClassificationRange = new JLabel();

  JTextField jTextFieldClassificationRange = new JTextField(5);

  JCheckBox jCheckBoxInterpolateMissing = new JCheckBox();

  JCheckBox jCheckBoxShowNullValues = new JCheckBox();

  JCheckBox jCheckBoxNewWindow = new JCheckBox();

  JCheckBox jCheckBoxVerboseSIT = new JCheckBox();

  JLabel jLabelIgnoreFirst = new JLabel();

  JTextField jTextFieldIgnoreFirst = new JTextField(5);

  JCheckBox jCheckBoxSplashScreen = new JCheckBox();

  JPanel jPanelButtons = new JPanel();

  ExJButton jButtonOk = new ExJButton();

  ExJButton jButtonCancel = new ExJButton();

  public PresetsDialog(AnalysisDialog owner)
  {
    // Modal with the AnalysisDialog as owner, so setVisible(true) blocks until OK or Cancel hides
    // the dialog.
    super(owner, " Presets", true);
    this.owner = owner;
    try
    {
      jbInit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Only OK and Cancel get a listener. The check boxes and fields change nothing until OK copies
    // them.
    jButtonOk.addActionListener(this);
    jButtonCancel.addActionListener(this);
    // Packing after jbInit sizes the dialog to the finished grid.
    pack();
    setResizable(false);
  }

  private void jbInit() throws Exception
  {
    jPanelMain.setLayout(gridBagLayoutMainPanel);
    jPanelMain.setForeground(Color.lightGray);
    jPanelMain.setBackground(Color.black);
    jPanelButtons.setBackground(Color.black);

    jLabelCepstrumHeadline.setText("Movement Correction");
    jLabelSITHeadline.setText("Signal-Intensity-Time Curves");
    jLabelGeneralHeadline.setText("General");
    jLabelAccuracy.setText("analysis accuracy (1.0 - 4.0)");
    jLabelThreadPriority.setText("thread priority (1 - 10)");
    jCheckBoxMinDiff.setText("switch to min. difference search");
    jLabelMinDiffSwitch.setText("min. difference search after images (1 or more)");
    jCheckBoxSecondChance.setText("second chance for bad results");
    jCheckBoxRasterTransformation.setText("raster transformation");
    jCheckBoxVerboseText.setText("verbose text output");
    jCheckBoxWriteLog.setText("write cepstrum.log");
    jLabelClassificationRange.setText("classification range (0 - 1)");
    jCheckBoxInterpolateMissing.setText("interpolate missing values");
    jCheckBoxShowNullValues.setText("show null values");
    jCheckBoxNewWindow.setText("results in a new window");
    jCheckBoxVerboseSIT.setText("verbose text output");
    jLabelIgnoreFirst.setText("ignore first images (0 or more)");
    jCheckBoxSplashScreen.setText("show splash screen");
    jButtonOk.setText("OK");
    jButtonCancel.setText("Cancel");

    // readNumber finds the field of a number through this link. A label passed to readNumber must
    // therefore have one.
    jLabelAccuracy.setLabelFor(jTextFieldAccuracy);
    jLabelThreadPriority.setLabelFor(jTextFieldThreadPriority);
    jLabelMinDiffSwitch.setLabelFor(jTextFieldMinDiffSwitch);
    jLabelClassificationRange.setLabelFor(jTextFieldClassificationRange);
    jLabelIgnoreFirst.setLabelFor(jTextFieldIgnoreFirst);

    // setOpaque(true) is needed for the labels, which do not paint their background by default, to
    // show black.
    JComponent[] parts = {jLabelCepstrumHeadline, jLabelSITHeadline, jLabelGeneralHeadline,
        jLabelAccuracy, jLabelThreadPriority, jCheckBoxMinDiff, jLabelMinDiffSwitch,
        jCheckBoxSecondChance, jCheckBoxRasterTransformation, jCheckBoxVerboseText,
        jCheckBoxWriteLog, jLabelClassificationRange, jCheckBoxInterpolateMissing,
        jCheckBoxShowNullValues, jCheckBoxNewWindow, jCheckBoxVerboseSIT, jLabelIgnoreFirst,
        jCheckBoxSplashScreen, jButtonOk, jButtonCancel};
    for (int i = 0; i < parts.length; i++)
    {
      parts[i].setForeground(Color.lightGray);
      parts[i].setBackground(Color.black);
      parts[i].setFont(MenuActive);
      parts[i].setOpaque(true);
    }
    jButtonOk.setFocusPainted(false);
    jButtonCancel.setFocusPainted(false);
    // A gray line with inner padding replaces the default button border.
    jButtonOk.setBorder(new CompoundBorder(new LineBorder(Color.gray),
                                           new EmptyBorder(2, 12, 2, 12)));
    jButtonCancel.setBorder(new CompoundBorder(new LineBorder(Color.gray),
                                               new EmptyBorder(2, 12, 2, 12)));

    // The number fields look like the series data of AnalysisDialog.
    JTextField[] fields = {jTextFieldAccuracy, jTextFieldThreadPriority, jTextFieldMinDiffSwitch,
        jTextFieldClassificationRange, jTextFieldIgnoreFirst};
    for (int i = 0; i < fields.length; i++)
    {
      fields[i].setForeground(Color.white);
      fields[i].setBackground(Color.darkGray);
      fields[i].setCaretColor(Color.white);
      fields[i].setFont(new java.awt.Font("Monospaced", Font.PLAIN, 11));
      fields[i].setBorder(new LineBorder(Color.gray));
      fields[i].setHorizontalAlignment(JTextField.RIGHT);
    }

    // The content pane is black so the gaps around the two panels match them.
    getContentPane().setBackground(Color.black);
    getContentPane().add(jPanelMain, BorderLayout.CENTER);
    getContentPane().add(jPanelButtons, BorderLayout.SOUTH);
    jPanelButtons.add(jButtonOk);
    jPanelButtons.add(jButtonCancel);

    // One row each: a headline, a check box over both columns, or a label with its number field.
    addHeadline(jLabelCepstrumHeadline, 0);
    // A null field makes the control span both columns, as the check boxes do.
    addLabelled(jLabelAccuracy, jTextFieldAccuracy, 1);
    addLabelled(jLabelThreadPriority, jTextFieldThreadPriority, 2);
    addLabelled(jCheckBoxMinDiff, null, 3);
    addLabelled(jLabelMinDiffSwitch, jTextFieldMinDiffSwitch, 4);
    addLabelled(jCheckBoxSecondChance, null, 5);
    addLabelled(jCheckBoxRasterTransformation, null, 6);
    addLabelled(jCheckBoxVerboseText, null, 7);
    addLabelled(jCheckBoxWriteLog, null, 8);
    addHeadline(jLabelSITHeadline, 9);
    addLabelled(jLabelClassificationRange, jTextFieldClassificationRange, 10);
    addLabelled(jCheckBoxInterpolateMissing, null, 11);
    addLabelled(jCheckBoxShowNullValues, null, 12);
    addLabelled(jCheckBoxNewWindow, null, 13);
    addLabelled(jCheckBoxVerboseSIT, null, 14);
    addHeadline(jLabelGeneralHeadline, 15);
    addLabelled(jLabelIgnoreFirst, jTextFieldIgnoreFirst, 16);
    addLabelled(jCheckBoxSplashScreen, null, 17);
  }

  private void addHeadline(JLabel headline, int row)
  {
    // The headline spans both columns. Its top inset of 10 separates the sections, and the inset
    // of 10 on the left sits it outside the rows, which are indented by 20.
    jPanelMain.add(headline,
                   new GridBagConstraints2(0, row, 2, 1, 0.0, 0.0,
                                           GridBagConstraints.SOUTHWEST,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(10, 10, 2, 10), 0, 0));
  }

  /** Adds a label and its field to one row; a control without a field spans both columns. */
  private void addLabelled(JComponent label, JTextField field, int row)
  {
    // Width 2 without a field, 1 with one. NONE keeps the control at its preferred size.
    jPanelMain.add(label,
                   new GridBagConstraints2(0, row, field == null ? 2 : 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 20, 0, 5), 0, 0));
    if (field != null)
    {
      // Column 1, pushed to the right edge of its cell.
      jPanelMain.add(field,
                     new GridBagConstraints2(1, row, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.EAST,
                                             GridBagConstraints.NONE,
                                             new Insets(1, 5, 1, 10), 0, 0));
    }
  }

  /**
   * Fills the controls from the fields before each showing, so values left after Cancel or
   * closing the window are dropped, and centres the dialog on the screen.
   */
  public void setVisible(boolean visible)
  {
    // The controls are filled only when showing; hiding goes straight to the superclass.
    if (visible == true)
    {
      // The int fields are written as plain digits, so parseInt in readNumber reads them back
      // unchanged if they are left alone.
      jTextFieldAccuracy.setText("" + cepstrumAccuracy);
      jTextFieldThreadPriority.setText("" + threadPriority);
      jCheckBoxMinDiff.setSelected(minDiff);
      jTextFieldMinDiffSwitch.setText("" + minDiffSwitch);
      jCheckBoxSecondChance.setSelected(secondChance);
      jCheckBoxRasterTransformation.setSelected(rasterTransformation);
      jCheckBoxVerboseText.setSelected(verboseText);
      jCheckBoxWriteLog.setSelected(writeLog);
      jTextFieldClassificationRange.setText("" + classificationRange);
      jCheckBoxInterpolateMissing.setSelected(interpolateMissing);
      jCheckBoxShowNullValues.setSelected(showNullValues);
      jCheckBoxNewWindow.setSelected(newWindow);
      jCheckBoxVerboseSIT.setSelected(verboseSIT);
      jTextFieldIgnoreFirst.setText("" + ignoreFirst);
      jCheckBoxSplashScreen.setSelected(splashScreen);

      // The bounds come from pack() in the constructor. The dialog is centred on the screen, not
      // on the owner.
      Rectangle rec = getBounds();
      Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
      setLocation( (screensize.width - rec.width) / 2,
                  (screensize.height - rec.height) / 2);
    }
    // Called last, so the modal call blocks with the controls already filled.
    super.setVisible(visible);
  }

  public void actionPerformed(ActionEvent evt)
  {
    Object src = evt.getSource();

    // Only the two buttons are registered, so this test passes for every event that reaches here.
    if (src instanceof JButton)
    {
      if (src == jButtonOk)
      {
        try
        {
          // Every number is read before any field is set, so a refused value leaves all presets
          // as they were and the dialog open.
          double accuracy = readNumber(jLabelAccuracy, false, 1.0, 4.0);
          // The number was parsed as an int and checked to be 1 to 10, so the cast loses nothing.
          int priority = (int) readNumber(jLabelThreadPriority, true, Thread.MIN_PRIORITY,
                                          Thread.MAX_PRIORITY);
          // The upper bound is Integer.MAX_VALUE, so this cast cannot overflow either.
          int diffSwitch = (int) readNumber(jLabelMinDiffSwitch, true, 1, Integer.MAX_VALUE);
          double range = readNumber(jLabelClassificationRange, false, 0.0, 1.0);
          int ignore = (int) readNumber(jLabelIgnoreFirst, true, 0, Integer.MAX_VALUE);

          // Reached only when all five numbers passed, so the fields change together.
          cepstrumAccuracy = accuracy;
          threadPriority = priority;
          minDiff = jCheckBoxMinDiff.isSelected();
          minDiffSwitch = diffSwitch;
          secondChance = jCheckBoxSecondChance.isSelected();
          rasterTransformation = jCheckBoxRasterTransformation.isSelected();
          verboseText = jCheckBoxVerboseText.isSelected();
          writeLog = jCheckBoxWriteLog.isSelected();
          classificationRange = range;
          interpolateMissing = jCheckBoxInterpolateMissing.isSelected();
          showNullValues = jCheckBoxShowNullValues.isSelected();
          newWindow = jCheckBoxNewWindow.isSelected();
          verboseSIT = jCheckBoxVerboseSIT.isSelected();
          ignoreFirst = ignore;
          splashScreen = jCheckBoxSplashScreen.isSelected();
        }
        catch (NumberFormatException e)
        {
          // The dialog stays visible, with the focus on the refused field.
          return; // refused, the message is shown
        }
        // The owner is notified only after every field holds its new value.
        setVisible(false);
        owner.presetsDialogClosed();
      }

      // Cancel leaves every field as it was.
      if (src == jButtonCancel)
      {
        setVisible(false);
      }
    }
  }

  /**
   * Reads the number in the field of label. A text that is no number (a whole one where whole is
   * set) or a number outside min to max is refused with a message naming the preset, and throws
   * NumberFormatException.
   */
  private double readNumber(JLabel label, boolean whole, double min, double max)
  {
    // The label gives both the field to read and, through its text, the preset name in the
    // message.
    JTextField field = (JTextField) label.getLabelFor();
    String text = field.getText().trim();
    // NaN marks text that could not be parsed and fails the range test below.
    double value = Double.NaN;
    try
    {
      // With whole set, parseInt refuses text such as "2.0" or "1e3", so it is refused even when
      // its value lies in the range. For thread priority, "10" passes and "11" is refused as above
      // 10.
      value = whole ? Integer.parseInt(text) : Double.parseDouble(text);
    }
    catch (NumberFormatException e)
    {
      value = Double.NaN;
    }
    // The negated test also refuses NaN, which parseDouble accepts as text.
    if (! ( (value >= min) && (value <= max)))
    {
      // The message shows the label text and the trimmed text that was refused.
      JOptionPane.showMessageDialog(this,
                                    "Wrong value for " + label.getText() + " !\n\n" +
                                    "\"" + text + "\" is refused. Please enter a " +
                                    (whole ? "whole " : "") + "number in this range.",
                                    " Wrong preset",
                                    JOptionPane.ERROR_MESSAGE);
      // The focus goes back to the refused field so it can be corrected at once.
      field.requestFocus();
      // The caller in actionPerformed catches this and returns before any field is set.
      throw new NumberFormatException(text);
    }
    return value;
  }

}
