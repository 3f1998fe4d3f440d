/*
 * Drives an ImageJ plugin window for analysing a kidney image series. Setup swaps the stack's
 * window for an ExStackWindow, reads patient and per-image acquisition data from the image
 * properties, and builds the Swing controls. The user locks one ROI in the left half and one in
 * the right half of the image, then starts movement correction (CepstrumAnalysis) or
 * signal-intensity-time curves (SITAnalysis) as threads. Those threads report back through
 * setCepstrumResult, cepstrumFinished and sitFinished. While a thread runs, the other buttons are
 * disabled and Cancel only sets the thread's stopRunning flag. Presets are copied from
 * PresetsDialog into public fields, which the analysis classes receive or read.
 */
package jm.kidney;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageWindow;
import ij.gui.Roi;
import ij.gui.StackWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jm.cepstrum.CepstrumAnalysis;
import jm.extension.ExImageCanvas;
import jm.extension.ExJButton;
import jm.extension.ExStackWindow;
import jm.segmentation.KidneyExtraction;
import jm.sit.SITAnalysis;
import jm.util.GridBagConstraints2;

/**
 * Acts as its own listener for buttons, the accuracy slider and window events. The constructor
 * must run guiPreparation before jbInit, because jbInit reads imagePlus and patient fields that
 * guiPreparation fills.
 */
public class AnalysisDialog extends JFrame implements ActionListener,
                                                           ChangeListener,
                                                           WindowListener
{

  /**
   * Source of all preset values; created in the constructor with this frame as its parent and read
   * again by transferPresetValues whenever presetsDialogClosed is called.
   */
  private PresetsDialog presetsDialog = null;

  public boolean test = false;

  /**
   * Set by cepstrumFinished: true after a normal end, false after a user break or an error.
   */
  private boolean cepstrumSuccess = false;

  /**
   * Set to true only by exitPlugin, so other code can see that the plugin was closed.
   */
  public boolean isCancelPressed = false;

  public boolean isStartAnalysisPressed = false;

  /**
   * Cleared at the start of getPatientInfo and set only when every header field and acquisition
   * time was parsed without an exception.
   */
  public boolean propertiesOk = false;

  // -------- PRESETS by Presets Dialog
  public boolean newResultWindow = false;

  public boolean interpolateNullValues = true;

  public boolean showNullValues = false;

  public boolean verboseResults = false;

  public boolean secondChance = true;

  public boolean rasterTransformation = false;

  public boolean writeLog = true;

  public boolean enableMinDiff = true;

  public boolean verboseSIT = true;

  public boolean splashScreen = true;

  /**
   * 1-based number of the first image taken into account: ignoreFirst + 1, so ignoring 2 images
   * gives 3. cepstrumFinished starts its error scan at index startImage - 1.
   */
  public int startImage = 1;

  /**
   * Handed to CepstrumAnalysis.setMinDiff only while enableMinDiff is true; otherwise
   * startCepstrum passes 1000 instead.
   */
  public int switchToMinDiff = 1000;

  /**
   * Priority given to the movement-correction thread; the SIT thread always gets
   * Thread.MAX_PRIORITY instead.
   */
  public int threadPriority = Thread.MAX_PRIORITY;

  // -----------------------------
  public int[] acquisitionTime = null;

  /**
   * Per-half result codes, indexed [half][slice - 1], with half 0 or 1; allocated as [2][maxImage]
   * at the very end of guiPreparation. The constructor treats a null value as a sign that
   * preparation was abandoned.
   */
  public int[][] cepstrumResult = null;

  private boolean fetchStartParameters = false;

  /**
   * True while leftRoi holds a locked ROI whose bounding-box centre lies in the left half of the
   * image.
   */
  private boolean leftRoiLocked = false;

  /**
   * True while rightRoi holds a locked ROI whose bounding-box centre lies in the right half of the
   * image.
   */
  private boolean rightRoiLocked = false;

  private int actualImage = 0;

  /**
   * Number of slices in the stack; it sizes acquisitionTime, cepstrumResult and every per-image
   * loop.
   */
  private int maxImage = 0;

  /**
   * Value handed to CepstrumAnalysis.setAccuracy; the slider holds ten times this value, so its
   * 10..40 range gives 1.0 to 4.0 in steps of 0.1.
   */
  public double analysisAccuracy = 2.0D;

  /**
   * Half-width of the SIT adjustment range around 1.0; 0.5 gives the range 0.5 to 1.5 in startSIT.
   */
  public double classificationRange = 0.5;

  private String dialogTitle = " RENAL FUNCTION Analysis";

  private Color darkblue = new Color(0, 0, 100);

  private Color darkred = new Color(136, 0, 0);

  private Font MenuInactive = new Font("Dialog", Font.PLAIN, 11);

  private Font MenuActive = new Font("Dialog", Font.BOLD, 11);

  private Image image;

  public ImagePlus imagePlus = null;

  public ImageStack imageStack = null;

  public ImageWindow imageWindow = null;

  public ExImageCanvas imageCanvas = null;

  public ExStackWindow stackWindow = null;

  private StackWindow oldStackWindow = null;

  private Roi leftRoi = null;

  private Roi rightRoi = null;

  /**
   * Zero-position ROI on imagePlus, built in jbInit.
   */
  private Roi dummyRoi = null;

  private Rectangle originalCancelSize = null;

  /**
   * Non-null only between startCepstrum and the end of cepstrumFinished; Cancel uses it to reach
   * the running thread.
   */
  private CepstrumAnalysis cepstrumAnalysis = null;

  /**
   * Non-null from startSIT until sitFinished clears it; Cancel uses it to set the stop flag.
   */
  private SITAnalysis sitAnalysis = null;

  JPanel jPanelMain = new JPanel();

  GridBagLayout gridBagLayoutMainPanel = new GridBagLayout();

  ExJButton jButtonStartAnalysis = new ExJButton();

  ExJButton jButtonPresets = new ExJButton();

  ExJButton jButtonSegmentation = new ExJButton();

  ExJButton jButtonExit = new ExJButton();

  JLabel jLabelStatusBar = new JLabel();

  JLabel jLabelImage = new JLabel();

  JTextArea jTextAreaPatienInfo = new JTextArea();

  JPanel jPanelRois = new JPanel();

  ExJButton jButtonLeftRoi = new ExJButton();

  ExJButton jButtonRightRoi = new ExJButton();

  GridBagLayout gridBagLayoutPanelRois = new GridBagLayout();

  JLabel jLabelAccuracy = new JLabel();

  JSlider jSliderAccuracy = new JSlider();

  ExJButton jButtonCancel = new ExJButton();

  ExJButton jButtonSIT = new ExJButton();

  JPanel jPanelMenue = new JPanel();

  JLabel jLabelPatientHeadline = new JLabel();

  JLabel jLabelAnalysisHeadline = new JLabel();

  GridBagLayout gridBagLayout3 = new GridBagLayout();

  ExJButton jButtonAbout = new ExJButton();

  JTextArea jLabelInfo = new JTextArea();

  public String seriesDate = "";

  public String studyDate = "";

  public String patientName = "";

  public String patientID = "";

  public String patientBirth = "";

  public int patientWeight = 0;

  public int patientAge = 0;

  public double timeTR = 0d;

  public double timeTE = 0d;

  public String patientSex = "";

  public String institutionName = "";

  public String matrix = "";

  public int fovX = 0;

  public int fovY = 0;

  public int matrixX = 0;

  public int matrixY = 0;

  /**
   * Defaults to 1.0 so the FOV stays equal to the matrix size when the header gives no spacing.
   */
  public double pixelSpacingX = 1.0d;

  public double pixelSpacingY = 1.0d;

  /**
   * Result of getPatientInfo; when true, guiPreparation fills the info text and the per-slice
   * acquisition labels.
   */
  public boolean hasPatientInfo = false;

  public boolean seriesLoaded = false;

  /**
   * Builds the analysis frame around an existing image window. The construction order is fixed:
   * presets first, then the window swap and header parsing, then the widgets, then the listeners
   * and display.
   */
  public AnalysisDialog(ImageWindow win)
  {
    try
    { // Init

      imageWindow = win;

      // Presets Dialog
      presetsDialog = new PresetsDialog(this);

      // Copies preset values before guiPreparation, so startImage and the other settings are valid
      // before any analysis can start.
      transferPresetValues();

      guiPreparation();
      // cepstrumResult is still null when the user declined the missing-information warning. The
      // frame is then already disposed, and no widgets or listeners are set up.
      if (cepstrumResult == null)
      {
        return;
      }
      // The splash is built with a 3900 argument and shown only when the splashScreen preset is
      // on.
      JSplashScreen splash = new JSplashScreen(this, AnalysisDialog.class
                                                                   .getResource("Splash.gif"), 3900);
      splash.setVisible(splashScreen);

      jbInit();
      guiInit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

  }

  /**
   * Copies every preset field into this frame's public fields. startImage is shifted by one
   * because ignoreFirst counts skipped images, while startImage is a 1-based slice number.
   */
  private void transferPresetValues()
  {
    startImage = presetsDialog.ignoreFirst + 1;
    switchToMinDiff = presetsDialog.minDiffSwitch;
    enableMinDiff = presetsDialog.minDiff;
    newResultWindow = presetsDialog.newWindow;
    interpolateNullValues = presetsDialog.interpolateMissing;
    showNullValues = presetsDialog.showNullValues;
    verboseResults = presetsDialog.verboseText;
    secondChance = presetsDialog.secondChance;
    rasterTransformation = presetsDialog.rasterTransformation;
    threadPriority = presetsDialog.threadPriority;
    writeLog = presetsDialog.writeLog;
    classificationRange = presetsDialog.classificationRange;
    verboseSIT = presetsDialog.verboseSIT;
    splashScreen = presetsDialog.splashScreen;
  }

  /**
   * Sets the texts, colours, fonts and grid positions of all widgets. It registers no listeners,
   * which guiInit does afterwards.
   */
  private void jbInit() throws Exception
  {
    jPanelMain.setForeground(Color.lightGray);
    jPanelMain.setBackground(Color.black);
    jButtonStartAnalysis.setText("Start Analysis");
    jButtonPresets.setText("Presets");
    jButtonSegmentation.setText("Try Segmentation");
    jButtonExit.setText("Exit");
    jLabelStatusBar.setText(" Ready");

    jPanelMain.setLayout(gridBagLayoutMainPanel);
    jLabelStatusBar.setForeground(Color.orange);
    jTextAreaPatienInfo.setRequestFocusEnabled(false);
    jTextAreaPatienInfo.setEnabled(false);
    jTextAreaPatienInfo.setForeground(Color.white);
    jTextAreaPatienInfo.setBackground(Color.darkGray);
    jTextAreaPatienInfo.setFont(new java.awt.Font("Monospaced", Font.PLAIN, 11));
    jTextAreaPatienInfo.setBorder(new LineBorder(Color.gray));

    // Called a second time here, now that the text area has its font and border, so its column and
    // row counts are set on the final component.
    setPatientInfoText();

    // jButtonRightRoi locks the image-right ROI but is labelled for the left kidney, and
    // jButtonLeftRoi the reverse. The tooltips, the lock methods and cepstrumFinished keep the
    // same side mapping. The later setText calls below set the final captions.
    jButtonRightRoi.setText(" lock left ROI");

    jButtonRightRoi.setMargin(new Insets(0, 4, 0, 4));
    jButtonRightRoi.setFont(new java.awt.Font("Dialog", Font.BOLD, 11));
    jButtonLeftRoi.setText("lock right ROI");
    jButtonLeftRoi.setMargin(new Insets(0, 4, 0, 4));
    jButtonLeftRoi.setFont(new java.awt.Font("Dialog", Font.BOLD, 11));
    jButtonRightRoi.setText("lock left Roi");
    jButtonRightRoi.setForeground(Color.lightGray);
    jButtonLeftRoi.setText("lock right Roi");
    jButtonLeftRoi.setForeground(Color.lightGray);
    jPanelRois.setLayout(gridBagLayoutPanelRois);
    jPanelRois.setForeground(Color.lightGray);
    jPanelRois.setBackground(Color.black);
    jPanelRois.setBorder(new LineBorder(Color.gray));
    // Overrides the "Start Analysis" caption set at the top of this method.
    jButtonStartAnalysis.setText("Movement Correction");
    jButtonStartAnalysis.setMargin(new Insets(0, 0, 0, 8));
    jButtonPresets.setMargin(new Insets(0, 0, 0, 8));
    jButtonSegmentation.setMargin(new Insets(0, 0, 0, 8));
    jButtonExit.setMargin(new Insets(0, 0, 0, 8));
    jButtonSIT.setText("Calculate SIT");
    jButtonCancel.setText("Cancel");
    jButtonCancel.setForeground(Color.orange);

    jButtonCancel.setMargin(new Insets(2, 4, 2, 4));
    jButtonSIT.setMargin(new Insets(0, 0, 0, 8));
    jButtonCancel.setFont(new java.awt.Font("Dialog", Font.BOLD, 11));
    jSliderAccuracy.setMinimum(10);
    jSliderAccuracy.setMaximum(40);
    jSliderAccuracy.setMajorTickSpacing(10);
    jSliderAccuracy.setMinorTickSpacing(1);
    jSliderAccuracy.setSnapToTicks(true);
    // The slider stores the accuracy times ten; the default 2.0 puts it at 20.
    jSliderAccuracy.setValue( (int)(analysisAccuracy * 10d));
    // Placeholder caption; guiInit and stateChanged replace it with the real accuracy value.
    jLabelAccuracy.setText("-    Analysis accuracy: 1.0    +");
    jLabelAccuracy.setForeground(Color.lightGray);
    jLabelAccuracy.setFont(new java.awt.Font("Dialog", Font.BOLD, 11));
    jLabelAnalysisHeadline.setText("Settings Movement Correction");
    jLabelPatientHeadline.setText("Series Data");
    jPanelMenue.setLayout(gridBagLayout3);

    jPanelMenue.setForeground(Color.lightGray);
    jPanelMenue.setBackground(Color.black);
    jLabelStatusBar.setBackground(Color.darkGray);
    jLabelStatusBar.setOpaque(true);
    jLabelStatusBar.setFont(new java.awt.Font("Dialog", Font.BOLD, 11));

    jButtonStartAnalysis.setForeground(Color.lightGray);
    jButtonStartAnalysis.setBackground(Color.black);
    jButtonPresets.setForeground(Color.lightGray);
    jButtonPresets.setBackground(Color.black);
    jButtonSegmentation.setForeground(Color.lightGray);
    jButtonSegmentation.setBackground(Color.black);
    jButtonSIT.setForeground(Color.lightGray);
    jButtonSIT.setBackground(Color.black);
    jButtonExit.setForeground(Color.lightGray);
    jButtonExit.setBackground(Color.black);

    jButtonSIT.setFont(MenuActive);
    jButtonExit.setFont(MenuActive);
    jButtonSegmentation.setFont(MenuActive);
    jButtonPresets.setFont(MenuActive);
    jButtonStartAnalysis.setFont(MenuActive);
    jButtonSIT.setFocusPainted(false);
    jButtonExit.setFocusPainted(false);
    jButtonSegmentation.setFocusPainted(false);
    jButtonPresets.setFocusPainted(false);
    jButtonStartAnalysis.setFocusPainted(false);

    jButtonStartAnalysis.setToolTipText("Start Cepstrum Movement Correction");
    jButtonExit.setToolTipText("Exit Renal Analysis Plugin");
    // Built only after guiPreparation has set imagePlus.
    dummyRoi = new Roi(0, 0, imagePlus);
    jTextAreaPatienInfo.setSelectionColor(Color.darkGray);
    jTextAreaPatienInfo.setSelectedTextColor(Color.white);
   
    jLabelStatusBar.setToolTipText("actual Status");
    
	jButtonAbout.setText("About");
	jButtonAbout.setMargin(new Insets(0, 0, 0, 8));
	jButtonAbout.setForeground(Color.lightGray);
	jLabelInfo.setRequestFocusEnabled(false);
	jLabelInfo.setEnabled(false);
	
	// About text shown in the side panel; the area is disabled and not editable, so the disabled
	// text colour below decides how it looks.
	jLabelInfo.setText("\n Renal Function Analysis\n"
		+"     Plugin for ImageJ\n"
		+"(C)1999/2000 Alex Sample");
	
	jLabelInfo.setSelectedTextColor(Color.orange);
	jLabelInfo.setForeground(Color.orange);
	jLabelInfo.setBackground(Color.black);
	jLabelInfo.setSelectionColor(Color.black);
	jLabelInfo.setFont(new java.awt.Font("Dialog", Font.PLAIN, 9));
	jLabelInfo.setDisabledTextColor(Color.orange);
	jLabelInfo.setToolTipText("Press \"About\" for more Information");
	jLabelInfo.setEditable(false);
	jButtonAbout.setBackground(Color.black);
	jButtonAbout.setFont(MenuActive);
	jButtonAbout.setFocusPainted(false);
	jButtonAbout.setToolTipText("About Renal Analysis Plugin");
	
	jButtonAbout.setFont(new java.awt.Font("Dialog", Font.BOLD, 11));
    jButtonAbout.setOpaque(true);
    
    
    jButtonCancel.setOpaque(true);
    jButtonCancel.setToolTipText("stop the current process");
    jButtonCancel.setBackground(Color.gray);
    jSliderAccuracy.setForeground(Color.lightGray);
    jSliderAccuracy.setBackground(Color.black);
    jSliderAccuracy.setToolTipText("adjust analysis accuracy");
    jSliderAccuracy.setRequestFocusEnabled(false);
    jLabelAccuracy.setOpaque(true);
    jLabelAccuracy.setBackground(Color.black);
    jButtonLeftRoi.setOpaque(true);
    jButtonLeftRoi.setToolTipText("locks the ROI for the right kidney");
    jButtonRightRoi.setOpaque(true);
    jButtonRightRoi.setToolTipText("locks the ROI for the left kidney");
    jButtonRightRoi.setBackground(Color.darkGray);
    jButtonLeftRoi.setBackground(Color.darkGray);
    jLabelAnalysisHeadline.setForeground(Color.lightGray);
    jLabelAnalysisHeadline.setBackground(Color.black);
    jLabelAnalysisHeadline.setFont(new java.awt.Font("Dialog", Font.BOLD, 11));
    jLabelAnalysisHeadline.setOpaque(true);
    jLabelPatientHeadline.setForeground(Color.lightGray);
    jLabelPatientHeadline.setBackground(Color.black);
    jLabelPatientHeadline.setFont(new java.awt.Font("Dialog", Font.BOLD, 11));
    jLabelPatientHeadline.setOpaque(true);
    jButtonSIT.setFont(new java.awt.Font("Dialog", Font.BOLD, 11));
    jButtonSIT.setOpaque(true);
    jButtonSIT.setToolTipText("Calculate Signal-Intensity-Time Curves");
    jButtonExit.setFont(new java.awt.Font("Dialog", Font.BOLD, 11));
    jButtonExit.setOpaque(true);
    jButtonSegmentation.setFont(new java.awt.Font("Dialog", Font.BOLD, 11));
    jButtonSegmentation.setOpaque(true);
    jButtonSegmentation.setToolTipText("detect the kidney's contour");
    jButtonPresets.setFont(new java.awt.Font("Dialog", Font.BOLD, 11));
    jButtonPresets.setOpaque(true);
    jButtonPresets.setToolTipText("Show / Edit Presets");
    jButtonStartAnalysis.setFont(new java.awt.Font("Dialog", Font.BOLD, 11));
    jButtonStartAnalysis.setOpaque(true);
    jButtonExit.setBorderPainted(false);
    jButtonAbout.setBorderPainted(false);
    jButtonSegmentation.setBorderPainted(false);
    jButtonPresets.setBorderPainted(false);
    jButtonSIT.setBorderPainted(false);
    jButtonRightRoi.setBorderPainted(false);
    jButtonLeftRoi.setBorderPainted(false);
    jTextAreaPatienInfo.setDisabledTextColor(Color.white);
    jTextAreaPatienInfo.setToolTipText("Information about imported Sequence");
    jTextAreaPatienInfo.setEditable(false);
    jTextAreaPatienInfo.setCaretColor(Color.darkGray);
    // Main grid: row 0 is the menu bar and row 1 the two headlines. The patient text spans rows 2
    // to 5 in column 0. Column 1 holds the ROI panel (row 2), the info text (row 3) and Cancel
    // (row 4). The status bar spans both columns in row 6.
    getContentPane().add(jPanelMain, BorderLayout.CENTER);
    jPanelMain.add(jLabelStatusBar,
                   new GridBagConstraints2(0, 6, 2, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(7, 0, 0, 0), 0, 0));
    jPanelMain.add(jTextAreaPatienInfo,
                   new GridBagConstraints2(0, 2, 1, 4, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.BOTH,
                                           new Insets(0, 12, 0, 15), 0, 0));
    jPanelMain.add(jPanelRois,
                   new GridBagConstraints2(1, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.NORTH,
                                           GridBagConstraints.BOTH,
                                           new Insets(0, 0, 0, 10), 0, 0));
    // In the ROI panel, the two lock buttons sit in row 0, the slider in row 1 and the accuracy
    // caption in row 2; the last two span both columns.
    jPanelRois.add(jButtonLeftRoi,
                   new GridBagConstraints2(1, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(5, 5, 0, 5), 0, 0));
    jPanelRois.add(jButtonRightRoi,
                   new GridBagConstraints2(2, 0, 1, 1, 0.0, 0.0,
						   GridBagConstraints.CENTER,
						   GridBagConstraints.NONE,
						   new Insets(5, 5, 0, 5), 0, 0));
    jPanelRois.add(jLabelAccuracy,
                   new GridBagConstraints2(1, 2, 2, 1, 0.0, 0.0,
						   GridBagConstraints.CENTER,
						   GridBagConstraints.NONE,
						   new Insets(0, 5, 0, 5), 0, 0));
    jPanelRois.add(jSliderAccuracy,
                   new GridBagConstraints2(1, 1, 2, 1, 0.0, 0.0,
						   GridBagConstraints.CENTER,
						   GridBagConstraints.BOTH,
						   new Insets(0, 5, 0, 5), 0, 0));
    
    jPanelMain.add(jButtonCancel,
                   new GridBagConstraints2(1, 4, 1, 1, 0.0, 0.0,
						   GridBagConstraints.SOUTHEAST,
						   GridBagConstraints.NONE,
						   new Insets(0, 0, 0, 10), 0, 0));
    jPanelMain.add(jPanelMenue,
                   new GridBagConstraints2(0, 0, 2, 1, 0.0, 0.0,
						   GridBagConstraints.WEST,
						   GridBagConstraints.BOTH,
						   new Insets(0, 0, 0, 0), 0, 0));
    // Menu order follows gridx rather than the order of the add calls: Movement Correction, SIT,
    // Presets, Segmentation, About, Exit.
    jPanelMenue.add(jButtonStartAnalysis,
                    new GridBagConstraints2(0, 0, 1, 1, 0.0, 0.0,
						    GridBagConstraints.NORTHWEST,
						    GridBagConstraints.BOTH,
						    new Insets(0, 0, 0, 0), 0, 0));
    jPanelMenue.add(jButtonPresets,
                    new GridBagConstraints2(2, 0, 1, 1, 0.0, 0.0,
						    GridBagConstraints.NORTHWEST,
						    GridBagConstraints.BOTH,
						    new Insets(0, 0, 0, 0), 0, 0));
    jPanelMenue.add(jButtonSegmentation,
                    new GridBagConstraints2(3, 0, 1, 1, 0.0, 0.0,
						    GridBagConstraints.NORTHWEST,
						    GridBagConstraints.BOTH,
						    new Insets(0, 0, 0, 0), 0, 0));
    jPanelMenue.add(jButtonSIT,
                    new GridBagConstraints2(1, 0, 1, 1, 0.0, 0.0,
						    GridBagConstraints.NORTHWEST,
						    GridBagConstraints.BOTH,
						    new Insets(0, 0, 0, 0), 0, 0));
    jPanelMenue.add(jButtonAbout,
                    new GridBagConstraints2(4, 0, 1, 1, 0.0, 0.0,
						    GridBagConstraints.NORTHWEST,
						    GridBagConstraints.BOTH,
						    new Insets(0, 0, 0, 0), 0, 0));
    jPanelMenue.add(jButtonExit,
                    new GridBagConstraints2(5, 0, 1, 1, 0.0, 0.0,
						    GridBagConstraints.NORTHWEST,
						    GridBagConstraints.BOTH,
						    new Insets(0, 0, 0, 0), 0, 0));

    jPanelMain.add(jLabelPatientHeadline,
                   new GridBagConstraints2(0, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.SOUTHWEST,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(10, 15, 0, 0), 0, 0));
    jPanelMain.add(jLabelAnalysisHeadline,
                   new GridBagConstraints2(1, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.SOUTHWEST,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(10, 5, 0, 0), 0, 0));
    jPanelMain.add(jLabelInfo, new GridBagConstraints2(1, 3, 1, 1, 0.0, 0.0,
						    GridBagConstraints.CENTER,
						    GridBagConstraints.NONE,
						    new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Dispatches button clicks; each source is tested by reference in its own if, and exactly one
   * matches per event.
   */
  public void actionPerformed(ActionEvent evt)
  {
    Object src = evt.getSource();

    if (src instanceof JButton)
    {
      if (src == jButtonExit)
      {
        exitPlugin();
      }

      if(src == jButtonAbout)
      {
        AboutDialog ad = new AboutDialog(AnalysisDialog.class.getResource("Splash.gif"));
        ad.setVisible(true);
      }

      if (src == jButtonSIT)
      {
        // Re-reads these two presets just before SIT, so changes made in the presets dialog apply
        // even without presetsDialogClosed.
        startImage = presetsDialog.ignoreFirst + 1;
        switchToMinDiff = presetsDialog.minDiffSwitch;
        startSIT();
      }

      if (src == jButtonStartAnalysis)
      {
        startCepstrum();
      }

      if (src == jButtonSegmentation)
      {
        startSegmentation();
      }

      if (src == jButtonPresets)
      {

        presetsDialog.setVisible(true);
        presetsDialog.repaint();
      }

      // Cancel only raises the stopRunning flags of whichever analysis object exists and clears
      // ImageJ's progress bar and status line. Buttons are restored later in cepstrumFinished or
      // sitFinished.
      if (src == jButtonCancel)
      {
        if (cepstrumAnalysis != null)
        {
          cepstrumAnalysis.stopRunning = true;
        }

        if (sitAnalysis != null)
        {
          sitAnalysis.stopRunning = true;
        }

        ij.IJ.showProgress(1.0D);
        ij.IJ.showStatus("");

      }

      // A null selection goes through to the toggle, which then unlocks. Rectangle, polygon and
      // freehand selections may be locked; any other selection type triggers an error message and
      // changes nothing.
      if (src == jButtonLeftRoi)
      {
        Roi roi = imagePlus.getRoi();
        if ( (roi != null) &&
            (roi.getType() != Roi.RECTANGLE) &&
            (roi.getType() != Roi.POLYGON) &&
            (roi.getType() != Roi.FREEROI))
        {

          JOptionPane.showMessageDialog(null,
              "Please lock a ROI for both Kidneys !\n\n" +
                                        "Use a Rectangle, Polygon or Freehand ROI.",
                                        " Wrong type of ROI",
                                        JOptionPane.ERROR_MESSAGE);
          roi = null;
        }
        else
        {
          toggleLeftRoi(roi); // null if roi is null
        }
      }

      // Same type check as the other lock button; this one feeds the image-right slot.
      if (src == jButtonRightRoi)
      {
        Roi roi = imagePlus.getRoi();
        if ( (roi != null) &&
            (roi.getType() != Roi.RECTANGLE) &&
            (roi.getType() != Roi.POLYGON) &&
            (roi.getType() != Roi.FREEROI))
        {
          JOptionPane.showMessageDialog(null,
              "Please lock a ROI for both Kidneys !\n\n" +
                                        "Use a Rectangle, Polygon or Freehand ROI.",
                                        " Wrong type of ROI",
                                        JOptionPane.ERROR_MESSAGE);
          roi = null;
        }
        else
        {
          toggleRightRoi(roi);
        }
      }
    }
  }

  // ================================================================================
  private void toggleLeftRoi(Roi roi)
  {
    // Locks only when a selection exists and nothing is locked yet. Any other press unlocks with
    // keepIt true, so pressing while locked releases the ROI even if a new selection is active.
    try
    {
      if ( (roi != null) && (leftRoiLocked == false))
      {
        lockLeftRoi(roi, true, true);
      }
      else
      {
        lockLeftRoi(null, false, true);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  } // toggleLeftRoi

  /**
   * With lockIt and a ROI, it accepts the ROI only if its bounding-box centre lies left of the
   * image middle. For a width of 256, x=40 and width=60 give a centre of 70 < 128, so it is
   * locked. A ROI on the other side is ignored without a message. Unlocking hands the stored ROI
   * back as the active selection when none exists, and clears canvas slot 0 only when keepIt is
   * false.
   */
  public void lockLeftRoi(Roi roi, boolean lockIt, boolean keepIt)
  {
    if ( (lockIt == true) && (roi != null))
    {
      Rectangle rec = roi.getBoundingRect();
      if ( (rec.x + (rec.width / 2)) < (imagePlus.getWidth() / 2))
      { // its a left ROI
        leftRoi = roi;
        // Removes the ROI from the image selection so it lives only in canvas slot 0, freeing the
        // user to draw the second ROI.
        imagePlus.killRoi();
        leftRoiLocked = true;
        imageCanvas.setRoi(0, leftRoi);
        jButtonLeftRoi.setText("unlock right");
        jButtonLeftRoi.setForeground(Color.orange);
        imagePlus.updateAndDraw();

      }
    }
    else
    { // unlock it
      leftRoiLocked = false;
      // Restores the released ROI as the active selection only if the user has not drawn another
      // one meanwhile.
      if ( (leftRoi != null) && (imagePlus.getRoi() == null))
      {
        imagePlus.setRoi(leftRoi);
      }
      leftRoi = null;
      if (keepIt == false)
      {
        imageCanvas.deleteRois(0, 5);
      }

      jButtonLeftRoi.setText("lock right Roi");
      jButtonLeftRoi.setForeground(Color.lightGray);
      imagePlus.updateAndDraw();

    }
  } // lockLeftRoi

  /**
   * ************************************************************ right ROI *
   * toggle
   **************************************************************************
   */
  private void toggleRightRoi(Roi roi)
  {
    try
    {
      if ( (roi != null) && (rightRoiLocked == false))
      {
        lockRightRoi(roi, true, true);
      }
      else
      {
        lockRightRoi(null, false, true);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

  } // toggleRightRoi

  /**
   * Mirror of lockLeftRoi for canvas slot 1. The centre must be strictly right of the middle: with
   * width 256, a centre of exactly 128 fails both this test and the left one. Unlocking with
   * keepIt false clears slot 1.
   */
  public void lockRightRoi(Roi roi, boolean lockIt, boolean keepIt)
  {
    if ( (lockIt == true) && (roi != null))
    {
      Rectangle rec = roi.getBoundingRect();
      // Integer division on both sides: width 255 gives a middle of 127, so a centre of 128
      // already counts as right.
      if ( (rec.x + (rec.width / 2)) > (imagePlus.getWidth() / 2))
      { // its a right ROI
        rightRoi = roi;
        imagePlus.killRoi();
        rightRoiLocked = true;
        imageCanvas.setRoi(1, rightRoi);
        jButtonRightRoi.setText("unlock left");
        jButtonRightRoi.setForeground(Color.orange);
        imagePlus.updateAndDraw();

      }
    }
    else
    { // unlock it
      rightRoiLocked = false;
      if ( (rightRoi != null) && (imagePlus.getRoi() == null))
      {
        imagePlus.setRoi(rightRoi);
      }
      rightRoi = null;
      if (keepIt == false)
      {
        imageCanvas.deleteRois(1, 5);
      }

      jButtonRightRoi.setText(" lock left Roi");
      jButtonRightRoi.setForeground(Color.lightGray);
      imagePlus.updateAndDraw();
    }
  } // lockRightRoi

  /**
   * ************************************************************** state
   * changed *
   **************************************************************************
   */
  public void stateChanged(ChangeEvent evt)
  {
    // The slider value is divided by ten: 25 becomes 2.5 and the caption reads "-    Analysis
    // accuracy: 2.5    +".
    Object src = evt.getSource();

    if (src == jSliderAccuracy)
    { // change cepstrum accuracy
      analysisAccuracy = jSliderAccuracy.getValue() / 10d;
      String text = "-    Analysis accuracy: ";
      text += d2s(analysisAccuracy, 1);
      text += "    +";
      jLabelAccuracy.setText(text);
    }
  }

  /**
   * ************************************************************** exit plug
   * in *
   **************************************************************************
   */
  private void exitPlugin()
  {

    // Unlocks and hides the ExStackWindow, detaches it and stops the canvas threads, then waits
    // 100 ms before imagePlus.show() displays the image in a new window. The block is skipped when
    // no ExStackWindow was created or the image has no window. Only then is the frame disposed.
    IJ.write("Ende!");
    isCancelPressed = true;
    if ( (imagePlus != null) && (stackWindow != null) &&
        (imagePlus.getWindow() != null))
    {
      imagePlus.unlock();
      stackWindow.unlock();
      stackWindow.setVisible(false);
      imagePlus.setWindow(null);
      if (imageCanvas != null)
      {
        imageCanvas.endThreads();
      }

      IJ.wait(100);
      imagePlus.show();
    }

    setVisible(false);
    dispose();
    System.runFinalization();
  } // exitPlugin

  /**
   * ************************************************************** gui
   * preparation *
   **************************************************************************
   */
  private void guiPreparation()
  {
    // Reads the stack, allocates acquisitionTime before getPatientInfo fills it, and creates the
    // replacement ExStackWindow. cepstrumResult is allocated last, so a non-null value tells the
    // constructor that every step got this far.
    try
    { // exchange old window against ExStack Window

      imagePlus = imageWindow.getImagePlus();
      imageStack = imagePlus.getStack();
      maxImage = imageStack.getSize();
      acquisitionTime = new int[maxImage];

      // get some patient info

      hasPatientInfo = getPatientInfo();
      // Times are relative to the first image by this point, so a zero in the second slot means
      // the second image has no distinct acquisition time.
      if ( (hasPatientInfo == false) || (acquisitionTime[1] == 0))
      {
        String title = " Warning: missing Series Information";
        String msg =
            "This series either contains no patient information or is a secondary-capture !\n \n" +
            "Export of analysis result will contain no patient or time informations !\n \n" +
            "Continue anyway ?";
        boolean questionResult = IJ.showMessageWithCancel(title, msg);
        if (questionResult == false)
        {
          // Cancelling here returns before the ExStackWindow, imageCanvas and cepstrumResult are
          // created. The constructor then stops before jbInit and guiInit.
          imagePlus.unlock();
          dispose();
          return;
        }

      }

      stackWindow = new ExStackWindow(imagePlus);

      // The cast relies on ExStackWindow providing an ExImageCanvas, which the ROI slots and
      // result markers need.
      imageCanvas = (ExImageCanvas) stackWindow.getCanvas();

      if (hasPatientInfo == true)
      {
        setPatientInfoText();

        String[] acTimeText = new String[maxImage];

        for (int i = 0; i < maxImage; i++)
        {
          // Milliseconds become seconds with two decimals: 12500 ms gives "acquisition time +12.50
          // sec.".
          double t = (double) acquisitionTime[i] / 1000;
          acTimeText[i] =
              "acquisition time +" + IJ.d2s(t, 2) + " sec.";
        }
        imageCanvas.setAcquisitionTime(acTimeText);
      }

      // Links the canvas back to this frame.
      imageCanvas.setParent(this);

      cepstrumResult = new int[2][maxImage];

      imagePlus.updateAndDraw();
    }
    catch (Exception e)
    {
      // Any failure during the swap disposes the frame. The constructor continues only if
      // cepstrumResult was already allocated.
      e.printStackTrace();
      IJ.write("Error in Window Init !" + e);
      imagePlus.unlock();
      dispose();
    }

  } // guiPreparation

  /**
   * ******************************************************************** gui
   * init *
   **************************************************************************
   */
  private void guiInit()
  {
    // Listeners are attached only now, after jbInit, so no event can reach actionPerformed before
    // all widgets are configured.
    jButtonStartAnalysis.addActionListener(this);
    jButtonPresets.addActionListener(this);
    jButtonSegmentation.addActionListener(this);
    jButtonExit.addActionListener(this);
    jButtonRightRoi.addActionListener(this);
    jButtonLeftRoi.addActionListener(this);
    jButtonSIT.addActionListener(this);
    jButtonCancel.addActionListener(this);
    jButtonAbout.addActionListener(this);
    jSliderAccuracy.addChangeListener(this);
    addWindowListener(this);

    //----------------- look and feel

    try
    {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception e)
    {
      System.err.println("Can't set GUI to look and feel: " + e);
    }

    setTitle(dialogTitle);
    pack();
    setBackground(Color.black);
    setForeground(Color.lightGray);
    setResizable(false);
    IJ.wait(150);

    // Centres the frame: a 600-pixel-wide frame on a 1280-pixel screen goes to x = (1280 - 600) /
    // 2 = 340.
    Rectangle rec = getBounds();
    Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
    setLocation( (screensize.width - rec.width) / 2,
                (screensize.height - rec.height) / 2);
    setVisible(true);
    // Cancel starts enabled as a plain JButton, so this first toggle disables it and hides it in
    // black until an analysis starts.
    toggleCancelButton();
    // The preset accuracy replaces the 2.0 default, and the caption below shows it.
    analysisAccuracy = presetsDialog.cepstrumAccuracy;

    String text = "-    Analysis accuracy: ";
    text += d2s(analysisAccuracy, 1);
    text += "    +";
    jLabelAccuracy.setText(text);

  } // guiInit

  /**
   * ************************************************************** start
   * cepstrum *
   **************************************************************************
   */
  private void startCepstrum()
  {

    // At least one side must be locked. The unlocked side reaches CepstrumAnalysis as null, and
    // the constructor receives the right ROI first.
    if ( (leftRoiLocked == false) && (rightRoiLocked == false))
    {
      JOptionPane.showMessageDialog(null,
          "No ROI locked !\n" +
                                    "Please lock at least one ROI.",
                                    " No ROI locked",
                                    JOptionPane.ERROR_MESSAGE);
      setStatusText(" Ready");
    }
    else
    { // start cepstrum

      // Patient data is copied into the analysis so its output can carry it; the weight is
      // formatted through d2s with one decimal.
      cepstrumAnalysis = new CepstrumAnalysis(this, rightRoi, leftRoi);
      cepstrumAnalysis.seriesDate = seriesDate;
      cepstrumAnalysis.studyDate = studyDate;
      cepstrumAnalysis.patientName = patientName;
      cepstrumAnalysis.patientBirth = patientBirth;
      cepstrumAnalysis.patientWeight = d2s(patientWeight, 1);

      cepstrumAnalysis.setAccuracy(analysisAccuracy);
      setStatusText(" Movement Correction..." +
                    "      (Press CANCEL to stop)");
      // The Cancel toggle and the button disabling here are undone only in cepstrumFinished, which
      // the analysis must call on every ending.
      toggleCancelButton();
      enableButtons(false);

      cepstrumAnalysis.setPriority(threadPriority);
      cepstrumAnalysis.setVerbose(verboseResults);
      cepstrumAnalysis.setSecondChance(secondChance);
      cepstrumAnalysis.setWriteLog(writeLog);

      if (enableMinDiff)
      {
        cepstrumAnalysis.setMinDiff(switchToMinDiff);
      }
      else
      { // disable minDiff feature
        // 1000 is passed when the minDiff preset is off.
        cepstrumAnalysis.setMinDiff(1000);
      }

      // Shows slice 1 and locks the stack window so the user cannot change slices while the thread
      // works; cepstrumFinished unlocks it.
      stackWindow.showSlice(1);
      imagePlus.updateAndDraw();
      stackWindow.lock();
      cepstrumAnalysis.start();
    }
  } // startCepstrum

  /**
   * ************************************************************** start SIT *
   **************************************************************************
   */

  private void startSIT()
  {
    // The analysis object is built before the ROI check, and Cancel and the buttons are switched
    // first. The no-ROI branch therefore calls sitFinished to switch them back.
    sitAnalysis = new SITAnalysis(this);
    setStatusText(" calculating Signal-Intensity-Time-Curves..." +
                  "    (Press CANCEL to stop)");
    toggleCancelButton();
    enableButtons(false);

    sitAnalysis.setPriority(Thread.MAX_PRIORITY);

    // Both entries true means neither half has a ROI for the SIT calculation, so the thread is
    // never started.
    if ( (sitAnalysis.noRois[0] == true) && (sitAnalysis.noRois[1] == true))
    {
      JOptionPane.showMessageDialog(null,
                                    "No ROI locked !\n" +
                                    "Please lock at least one ROI.",
                                    " No ROI locked",
                                    JOptionPane.ERROR_MESSAGE);
      setStatusText("Ready");
      sitFinished();
    }
    else
    {

      // Symmetric range around 1.0: classificationRange 0.3 gives 0.7 to 1.3.
      sitAnalysis.setAdjustmentRange(1. - classificationRange,
                                     1. + classificationRange);

      sitAnalysis.setVerbose(verboseSIT);
      sitAnalysis.start();

    }

  }

  /**
   * ******************************************************** start
   * segmentation *
   **************************************************************************
   */

  private void startSegmentation()
  {
    // Needs an active rectangle selection around one kidney; a null or non-rectangle selection
    // shows a message and returns before any button state changes.
    Roi roi = imagePlus.getRoi();
    if (roi == null)
    {
      JOptionPane.showMessageDialog(null,
                                    "No active ROI !\n" +
                                    "Please mark a rectangle ROI around one kidney.",
                                    " No active ROI",
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }
    else if (roi.getType() != Roi.RECTANGLE)
    {
      JOptionPane.showMessageDialog(null,
                                    "Wrong type of ROI !\n" +
                                    "Please mark a RECTANGLE ROI around one kidney.",
                                    " Wrong ROI type",
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }

    // Segmentation runs synchronously on the calling thread, not as a separate thread, so Cancel
    // is not toggled here.
    KidneyExtraction kidneyExtraction = new KidneyExtraction(imagePlus);
    setStatusText(" Segmentation of kidney contour..." +
                  "    (Press CANCEL to stop)");
    enableButtons(false);
    repaint();
    validate();
    IJ.wait(100);
    try
    {
      // Works on the processor of the slice currently shown.
      kidneyExtraction.doSegmentation(imagePlus.getProcessor());

    }
    catch (Exception e)
    {
      e.printStackTrace();
      JOptionPane.showMessageDialog(null, "Error in kidney Segmentation!",
                                    " Error",
                                    JOptionPane.ERROR_MESSAGE);
    }

    // release kidney Extraction class
    kidneyExtraction = null;
    // Buttons come back on both after success and after an exception, because the catch does not
    // return.
    enableButtons(true);
    setStatusText("Ready.");
    repaint();

  }

  /**
   * *************************************************** set patient info text
   */
  private void setPatientInfoText()
  {
    // Starts from the current column count, so the width only grows; an area built with the
    // no-argument JTextArea constructor starts at zero columns.
    int w  = jTextAreaPatienInfo.getColumns();

    int lineCounter = 0;
    String text = "Name:   " + patientName + "\n";
    lineCounter++;
    text += "Sex:    " + patientSex + "\n";
    lineCounter++;
    text += "Birth:  " + patientBirth + "\n";
    lineCounter++;
    text += "Age:    " + patientAge + "\n";
    lineCounter++;
    text += "Weight: " + patientWeight + "\n";
    lineCounter++;
    text += "-------------\n";
    lineCounter++;
    text += "Study Date:  " + studyDate + "\n";
    lineCounter++;
    text += "Series Date: " + seriesDate + "\n";
    lineCounter++;
    text += "TR Time:     " + d2s(timeTR, 3) + "\n";
    lineCounter++;
    text += "TE Time:     " + d2s(timeTE, 3) + "\n";
    lineCounter++;
    text += "PixSpacingX: " + d2s(pixelSpacingX, 6) + "\n";
    lineCounter++;
    text += "PixSpacingY: " + d2s(pixelSpacingY, 6) + "\n";
    lineCounter++;
    text += "Matrix:      " + matrixX + " x " +  matrixY + "\n";
    lineCounter++;
    text += "FOV (mm):    " + fovX + " x " + fovY + "\n";
    lineCounter++;
    text += "-------------\n";
    lineCounter++;
    text += institutionName;
    // lineCounter ends at 16, one per line added, including the institution line that has no
    // trailing newline.
    lineCounter++;



    jTextAreaPatienInfo.setText(text);
    // Widens the area to the longest of the name line and the institution name: a 12-character
    // name gives a 20-character line and 20 columns, unless the institution is longer.
    if (("Name:   " + patientName).length() > w)
    {
      w = ("Name:   " + patientName).length();
    }

    if (institutionName.length() > w)
    {
      w = institutionName.length();
    }
    jTextAreaPatienInfo.setColumns(w);
    jTextAreaPatienInfo.setRows(lineCounter);
    jTextAreaPatienInfo.revalidate();
    jTextAreaPatienInfo.repaint();

  }

  /**
   * ******************************************************** get patient
   * info
   * from Image Plus Properties
   **************************************************************************
   */
  private boolean getPatientInfo()
  {
    // Reads the header text stored in the image properties. Element 0 supplies the patient and
    // study fields, and element i supplies the acquisition time of slice i. Returns false when the
    // property is missing or any parse step throws.
    propertiesOk = false;
    Properties prop = null;
    String[] sl = null;
    int index = -1;
    String temp = "";

    prop = imagePlus.getProperties();

    if ( (prop != null) && (prop.containsKey("1.2.3.4711.5.1")))
    { // it's a dicom image

      // The property value is cast to a String array, one header text per slice.
      sl = (String[]) prop.get("1.2.3.4711.5.1");
    }

    if (sl != null)
    {
      try
      {
        // Each field is found by its tag marker in the header text. The value starts 35 characters
        // after the marker's start and runs to the next newline. A marker found at position 0
        // counts as missing because of the > 0 test.
        index = sl[0].indexOf("[0x0010, 0x0010, 0x0000000c");
        if (index > 0)
        {
          temp = sl[0].substring(index + 35);
          index = temp.indexOf("\n");
          patientName = temp.substring(0, index);
        }

        index = sl[0].indexOf("[0x0010, 0x0020, 0x0000000c");
        if (index > 0)
        {
          temp = sl[0].substring(index + 35);
          index = temp.indexOf("\n");
          patientID = temp.substring(0, index);
        }

        index = sl[0].indexOf("[0x0008, 0x0080, 0x00000010");
        if (index > 0)
        {
          temp = sl[0].substring(index + 35);
          index = temp.indexOf("\n");
          institutionName = temp.substring(0, index);
        }

        index = sl[0].indexOf("[0x0010, 0x0040, 0x00000002");
        if (index > 0)
        {
          temp = sl[0].substring(index + 35);
          index = temp.indexOf("\n");
          patientSex = temp.substring(0, index);
        }

        index = sl[0].indexOf("[0x0010, 0x1030, 0x00000006");
        if (index > 0)
        {
          temp = sl[0].substring(index + 35);
          index = temp.indexOf("\n");
          String weight = temp.substring(0, index);
          // Weight and age go through s2i, which keeps only the digits, so unit letters in the
          // header value are dropped.
          patientWeight = s2i(weight);
        }

        index = sl[0].indexOf("[0x0008, 0x0020, 0x00000008");
        if (index > 0)
        {
          temp = sl[0].substring(index + 35);
          index = temp.indexOf("\n");
          studyDate = temp.substring(0, index);
          // For example, "20000315" becomes "15.03.2000"; values of any other length are kept as
          // read.
          if (studyDate.length() == 8)
          {
            // YYYYMMDD -> DD.MM.YYYY
            studyDate = studyDate.substring(6) + "." + studyDate.substring(4, 6)
                +
                "." + studyDate.substring(0, 4);
          }
        }

        index = sl[0].indexOf("[0x0008, 0x0021, 0x00000008");
        if (index > 0)
        {
          temp = sl[0].substring(index + 35);
          index = temp.indexOf("\n");
          seriesDate = temp.substring(0, index);
          if (seriesDate.length() == 8)
          {
            seriesDate = seriesDate.substring(6) + "." + seriesDate.substring(4, 6)
                +
                "." + seriesDate.substring(0, 4);
          }
        }

        index = sl[0].indexOf("[0x0010, 0x0030, 0x00000008");
        if (index > 0)
        {
          temp = sl[0].substring(index + 35);
          index = temp.indexOf("\n");
          patientBirth = temp.substring(0, index);
          if (patientBirth.length() == 8)
          {
            patientBirth = patientBirth.substring(6) + "." + patientBirth.substring(4,
                6) +
                "." + patientBirth.substring(0, 4);
          }
        }

        index = sl[0].indexOf("[0x0010, 0x1010, 0x00000004");
        if (index > 0)
        {
          temp = sl[0].substring(index + 35);
          index = temp.indexOf("\n");
          String age = temp.substring(0, index);
          patientAge = s2i(age);
        }

        index = sl[0].indexOf("[0x0018, 0x0080, 0x0000000e");
        if (index > 0)
        {
          temp = sl[0].substring(index + 35);
          index = temp.indexOf("\n");
          String tr = temp.substring(0, index);
          // TR and TE are parsed as plain doubles; a malformed value throws and ends the whole
          // parse with a false result.
          timeTR = Double.valueOf(tr).doubleValue();
        }

        index = sl[0].indexOf("[0x0018, 0x0081, 0x0000000e");
        if (index > 0)
        {
          temp = sl[0].substring(index + 35);
          index = temp.indexOf("\n");
          String te = temp.substring(0, index);
          timeTE = Double.valueOf(te).doubleValue();
        }

        index = sl[0].indexOf("[0x0028, 0x0030, 0x0000001c");
        if(index > 0)
        {
          // Has its own try, so a bad spacing value only prints a trace: the defaults of 1.0 stay
          // and the rest of the header is still read.
          try
          {
            temp = sl[0].substring(index + 35);
            index = temp.indexOf("\n");
            String s = temp.substring(0, index);
            // The spacing value holds two numbers split by a backslash, parsed into X and then Y.
            index = s.indexOf('\\');
            String x = s.substring(0,index);
            String y = s.substring(index+1);

            pixelSpacingX = Double.valueOf(x).doubleValue();
            pixelSpacingY = Double.valueOf(y).doubleValue();
            matrixX = imagePlus.getWidth();
            matrixY = imagePlus.getHeight();

            // The FOV is the matrix size times the spacing, cut to an int: 256 pixels at 0.78125
            // give 200.
            fovX = (int) (matrixX *  pixelSpacingX);
            fovY = (int) (matrixY *pixelSpacingY);
          }

          catch(Exception e)
          {e.printStackTrace();}

        }

        //--------------------------
        for (int i = 0; i < maxImage; i++)
        {

          // just get the acquisition times
          index = sl[i].indexOf("[0x0008, 0x0032, 0x0000000e");

          // The time has the form HHMMSS.fff: hours, minutes and seconds from fixed positions and
          // milliseconds from positions 7 to 9, so it needs at least 10 characters. Images without
          // the marker keep their previous value.
          if (index > 0)
          {
            temp = sl[i].substring(index + 35);
            index = temp.indexOf("\n");
            String ImageTime = temp.substring(0, index);
            index = ImageTime.indexOf(".");
            String hours = ImageTime.substring(0, 2);
            String minutes = ImageTime.substring(2, 4);
            String seconds = ImageTime.substring(4, 6);
            String milliseconds = ImageTime.substring(7, 10);

            // Converts to milliseconds since midnight: "101530.250" gives 10*3600000 + 15*60000 +
            // 30*1000 + 250 = 36930250.
            acquisitionTime[i] = Integer.valueOf(hours).intValue() * 60 * 60 * 1000;
            acquisitionTime[i] += Integer.valueOf(minutes).intValue() * 60 *
                1000;
            acquisitionTime[i] += Integer.valueOf(seconds).intValue() * 1000;
            acquisitionTime[i] += Integer.valueOf(milliseconds).intValue();
          }
        } // for maxImages

        // make the times relative to the first image
        for (int i = maxImage - 1; i > 0; i--)
        {
          // Runs from the last index down to 1 and subtracts element 0 before element 0 itself is
          // reset, so each slice gets its offset from the first image.
          acquisitionTime[i] += ( -acquisitionTime[0]);
        }
        acquisitionTime[0] = 0;

      }
      catch (Exception e)
      {
        // Fields parsed before the failure keep their new values, but the false result makes
        // guiPreparation warn the user.
        IJ.error("Error while reading patient info!\n" +
                 "Export of analysis results\n" +
                 "will not be possible.");
        e.printStackTrace();
        return false;
      }
      propertiesOk = true;
      return true;
    }

    return false;
  } // getPatientInfo

  /**
   * *********************************************************** double to
   * string (d2s) *
   **************************************************************************
   */
  private String d2s(double d, int l)
  {
    // Formats through ImageJ, turns a decimal comma into a point and strips leading zeros unless a
    // point follows. "007.5" becomes "7.5", while "0.5" and "0" stay as they are.
    String result = ij.IJ.d2s(d, l);
    result = result.replace(',', '.');
    while ( (result.length() > 1) && (result.charAt(0) == '0') &&
           (result.charAt(1) != '.'))
    {
      result = result.substring(1);
    }
    return result;

  }

  /**
   * *********************************************************** string to int
   * (s2i) *
   **************************************************************************
   */
  private int s2i(String input)
  {
    // Keeps only the digit characters, then strips leading zeros: "075Y" gives "075", then 75.
    // Input without digits, or only zeros, gives 0. A digit string beyond the int range throws
    // NumberFormatException.
    int result = -1;
    String filter = "";
    for (int i = 0; i < input.length(); i++)
    {
      if (Character.isDigit(input.charAt(i)) == true)
      {
        filter += input.charAt(i);
      }
    }
    while ( (filter.length() > 0) && (filter.charAt(0) == '0'))
    {
      filter = filter.substring(1);
    }
    IJ.wait(5);
    if (filter.length() == 0)
    {
      return 0;
    }
    result = Integer.valueOf(filter).intValue();

    return result;
  }

  /**
   * ********************************************************** set status text
   * *
   **************************************************************************
   */
  private void setStatusText(String status)
  {
    // Every status text is prefixed with one space.
    jLabelStatusBar.setText(" " + status);
  }

  /**
   * ******************************************************* toggle cancel
   * button *
   **************************************************************************
   */
  private void toggleCancelButton()
  {
    // Flips Cancel between usable (orange on grey) and hidden (black on black, disabled). Calls
    // must come in pairs around each analysis run, or the button ends up in the wrong state.
    if (jButtonCancel.isEnabled() == true)
    {
      jButtonCancel.setEnabled(false);
      jButtonCancel.setOpaque(false);
      jButtonCancel.setForeground(Color.black);
      jButtonCancel.setBackground(Color.black);

      jButtonCancel.repaint();
    }
    else
    {
      jButtonCancel.setEnabled(true);
      jButtonCancel.setOpaque(true);
      jButtonCancel.setForeground(Color.orange);
      jButtonCancel.setBackground(Color.gray);
      jButtonCancel.repaint();
    }
    IJ.wait(100);

  }

  /**
   * ****************************************************** cepstrum finished *
   **************************************************************************
   */
  public void cepstrumFinished()
  {
    // Called when movement correction ends. Not finished and no error means a user break.
    // Finished, or no analysis object, means a normal end with a summary of doubtful images. Not
    // finished with an error shows an error message. Every path then unlocks the stack window,
    // hides Cancel and re-enables the buttons.
    int badImageCounter = 0;
    String ListLeft = "";
    String ListRight = "";
    String msg = "\nNo Errors.";

    setStatusText(" Ready");
    if ( (cepstrumAnalysis != null) && (cepstrumAnalysis.finished == false) &&
        (cepstrumAnalysis.error == false))
    {
      JOptionPane.showMessageDialog(null,
                                    "Movement Correction aborded !\n" +
                                    "Warning: User Break.",
                                    " User Break",
                                    JOptionPane.WARNING_MESSAGE);
      cepstrumSuccess = false;

    }
    else if ( (cepstrumAnalysis == null) || (cepstrumAnalysis.finished == true) ||
             (cepstrumAnalysis.error == false))
    { // normal end

      // The array is indexed [half][image]; a false entry marks an image not enabled for SIT in
      // that half. Half 0 is reported as the right kidney, matching the lock-button captions.
      boolean[][] results = imageCanvas.getEnabledForSIT();

      //----------  action when errors occured --------------------

      for (int i = startImage - 1; i < maxImage; i++)
      {
        // With startImage 3 and images 5 and 9 false in half 0, ListLeft builds "5, 9, ", and the
        // trailing separator is cut below.
        if (results[0][i] == false)
        {
          ListLeft += (i + 1) + ", ";
          badImageCounter++;
        }

        if (results[1][i] == false)
        {
          ListRight += (i + 1) + ", ";
          badImageCounter++;
        }

      } // for

      // badImageCounter counts entries from both halves, so one image doubtful on both sides
      // counts twice.
      if (badImageCounter > 0)
      {
        msg = "\nPossible Errors:";
      }
      if (ListLeft.length() > 0)
      {
        ListLeft = ListLeft.substring(0,
                                      ListLeft.lastIndexOf(", "));
        msg += "\nRight Kidney - images " + ListLeft;
      }

      if (ListRight.length() > 0)
      {
        ListRight = ListRight.substring(0,
                                        ListRight.lastIndexOf( ", "));
        msg += "\nLeft Kidney - images " + ListRight;
      }

      //-------------------------------------------------------    

      JOptionPane.showMessageDialog(null,
                                    "Movement Correction Finished !" + msg,
                                    " Information",
                                    JOptionPane.INFORMATION_MESSAGE);
      cepstrumSuccess = true;

    }
    else
    { // error occured
      JOptionPane.showMessageDialog(null,
                                    "Error in Movement Correction !\n" +
                                    "Warning: Abnormal Termination.",
                                    " Error",
                                    JOptionPane.ERROR_MESSAGE);
      cepstrumSuccess = false;

    }

    stackWindow.unlock();
    toggleCancelButton();
    enableButtons(true);
    cepstrumAnalysis = null;
  }

  /**
   * ********************************************************* sit finished *
   **************************************************************************
   */
  public void sitFinished()
  {
    // Shows a message only for a user break or an error; a normal end only resets the status text.
    // It always re-toggles Cancel and re-enables the buttons, which startSIT's no-ROI branch
    // relies on.
    setStatusText(" Ready");
    if ( (sitAnalysis != null) && (sitAnalysis.finished == false) &&
        (sitAnalysis.error == false))
    {
      JOptionPane.showMessageDialog(null,
                                    "Calculation of SIT-Graphs aborded !\n" +
                                    "Warning: User Break.",
                                    " User Break",
                                    JOptionPane.WARNING_MESSAGE);

    }
    else if ( (sitAnalysis != null) && (sitAnalysis.finished == false) &&
             (sitAnalysis.error == true))
    { // error occured
      JOptionPane.showMessageDialog(null,
                                    "Error in calculation of SIT-Graphs !\n" +
                                    "Warning: Abnormal Termination.",
                                    " Error",
                                    JOptionPane.ERROR_MESSAGE);

    }
    toggleCancelButton();
    enableButtons(true);
    sitAnalysis = null;
  }

  /**
   * *********************************************************** presets closed
   * *
   **************************************************************************
   */
  public void presetsDialogClosed()
  {
    // Called when the presets dialog closes, so new values take effect on the next analysis start.
    transferPresetValues();
  }

  /**
   * ******************************************************** cepstrum result *
   **************************************************************************
   */
  public void setCepstrumResult(int half, int slice, int result)
  {
    // slice is 1-based and half is 0 or 1. Codes 1 to 5 become the canvas markers "++", "+", "o",
    // "-" and "--", and 0 becomes "**". Any other code is stored without a marker.
    cepstrumResult[half][slice - 1] = result;
    if (result == 1)
    {
      imageCanvas.setCepstrumResult(half, slice, "++");
    }

    if (result == 2)
    {
      imageCanvas.setCepstrumResult(half, slice, "+");
    }

    if (result == 3)
    {
      imageCanvas.setCepstrumResult(half, slice, "o");
    }

    if (result == 4)
    {
      imageCanvas.setCepstrumResult(half, slice, "-");
    }

    if (result == 5)
    {
      imageCanvas.setCepstrumResult(half, slice, "--");
    }

    if (result == 0)
    {
      imageCanvas.setCepstrumResult(half, slice, "**");
    }
  }

  /**
   * ********************************************************** enable buttons *
   **************************************************************************
   */
  private void enableButtons(boolean active)
  {
    // Cancel is left out on purpose, so it stays usable while every other control is locked during
    // a run.
    jButtonStartAnalysis.setEnabled(active);
    jButtonPresets.setEnabled(active);
    jButtonSegmentation.setEnabled(active);
    jButtonExit.setEnabled(active);
    jButtonRightRoi.setEnabled(active);
    jButtonLeftRoi.setEnabled(active);
    jButtonSIT.setEnabled(active);
    jButtonAbout.setEnabled(active);
    jSliderAccuracy.setEnabled(active);
    repaint();
  }

  /**
   * These handlers stay empty but must exist to satisfy WindowListener; only windowClosing acts.
   */
  public void windowDeactivated(WindowEvent evt)
  {

  }

  public void windowActivated(WindowEvent evt)
  {

  }

  public void windowDeiconified(WindowEvent evt)
  {

  }

  public void windowIconified(WindowEvent evt)
  {

  }

  public void windowOpened(WindowEvent evt)
  {

  }

  public void windowClosed(WindowEvent evt)
  {

  }

  /**
   * ******************************************************************
   * windowClosing * Handles exit of "analysis dialog" window
   **************************************************************************
   */
  public void windowClosing(WindowEvent evt)
  {
    // Closing the frame by its close box runs the same cleanup as the Exit button, restoring a
    // normal image window.
    exitPlugin();
  }

}
