/*
 * Shows the results of an SIT analysis in a Swing frame and lets the user tune and export them.
 * SITAnalysis fills the three graph labels through the setters, which take a tissue code, and then
 * calls updateImageLabel, which also switches on the sliders and the Export button. Moving a
 * threshold slider writes the half's three thresholds back into the shared SITAnalysis fields,
 * asks it to classify the half again and redraws that half's image. The curve arrays kept here are
 * what exportResults writes, so they must be filled before Export is pressed.
 */
package jm.sit;

import ij.IJ;
import ij.ImagePlus;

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
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jm.extension.ExJButton;
import jm.kidney.AnalysisDialog;
import jm.util.GridBagConstraints2;

/**
 * Result window of the SIT-Analysis: the curves of the whole kidney, the medulla and the cortex
 * of both halves, the classified kidney images, the classification thresholds of the
 * automatically classified halves and the export of the results.
 * Tissue codes as in SITAnalysis: 5 whole kidney, 2 medulla, 3 cortex; half 0 is the right
 * kidney (left in the image), half 1 the left kidney.
 */
public class SITResults extends JFrame implements ActionListener, ChangeListener {

    /**
     * Read during construction for the classification flags and the dialog settings, and called
     * back from stateChanged to classify again.
     */
    private SITAnalysis sit = null;

    /**
     * Matched by index: graphTitle follows the graph index, thresholdTitle follows the slider
     * index t, and halfName follows the half index; tooltips, threshold labels and export headers
     * all use them.
     */
    private String[] graphTitle     = {"Whole Kidney", "Medulla", "Cortex"};
    private String[] thresholdTitle = {"Pelvis", "Medulla", "Cortex"};
    private String[] halfName       = {"right", "left"};

    private Color myYellow          = new Color(243,239,118);
    private Color myRed             = new Color(227,75,75);
    private Color myOrange          = new Color(251,196,77);
    private Color darkgreen         = new Color(0,180,0);
    private Font  menuActive        = new Font("Dialog", Font.BOLD, 11);

    // The curves as they are shown, [graph][half], graph 0 whole kidney, 1 medulla, 2 cortex
    double[][][] averageGray        = new double[3][2][];
    /**
     * Same [graph][half] layout as averageGray; the export takes its row count from
     * averageGray[0][0].length and reads every one of these arrays up to that index.
     */
    double[][][] standardDeviation  = new double[3][2][];

    JPanel jPanelMain               = new JPanel();
    GridBagLayout gridBagLayoutMain = new GridBagLayout();
    JPanel jPanelMenue              = new JPanel();
    GridBagLayout gridBagLayoutMenue = new GridBagLayout();
    ExJButton jButtonExport         = new ExJButton();
    JLabel[] jLabelGraphHeadline    = new JLabel[3];
    JLabelResults[] jLabelGraph     = new JLabelResults[3];
    JLabel jLabelKidneyHeadline     = new JLabel();
    JPanel jPanelKidneys            = new JPanel();
    GridBagLayout gridBagLayoutKidneys = new GridBagLayout();
    // Index as SITAnalysis passes the images: 0 the left kidney (right half of the image), 1 the
    // right kidney (left half of the image)
    JLabel[] jLabelImage            = new JLabel[2];
    /**
     * Threshold labels, laid out like the sliders; both stay null for a half that was classified
     * from drawn ROIs.
     */
    JLabel[][] jLabelThreshold      = new JLabel[2][3];
    // [half][0 pelvis, 1 medulla, 2 cortex], in hundredths
    JSlider[][] jSliderThreshold    = new JSlider[2][3];
    JLabel jLabelShowHeadline       = new JLabel();
    JPanel jPanelShow               = new JPanel();
    GridBagLayout gridBagLayoutShow = new GridBagLayout();
    JCheckBox jCheckBoxAverage      = new JCheckBox();
    JCheckBox jCheckBoxDeviation    = new JCheckBox();
    JCheckBox jCheckBoxMarks        = new JCheckBox();
    JCheckBox jCheckBoxNullValues   = new JCheckBox();

    /**
     * Builds and shows the window.
     * @param sit the analysis that fills the window
     * @param rightKidney the kidney image for index 0
     * @param leftKidney the kidney image for index 1
     */
    public SITResults(SITAnalysis sit, ImagePlus rightKidney, ImagePlus leftKidney) {
        // Set before jbInit, because jbInit reads sit.autoClassification and sit.analysisDialog.
        this.sit = sit;
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each of these calls switches the controls on, which is why they are switched off again
        // only after both images are set.
        updateImageLabel(0, rightKidney);
        updateImageLabel(1, leftKidney);
        // Sliders and export wait for the end of the calculation (the final updateImageLabel).
        enableControls(false);
        // Passes the starting check box states, including the null-value setting from the analysis
        // dialog, to all three graphs.
        showCurves();

        setTitle(" SIT Results");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // pack runs first so that getBounds returns the packed size used for centring; for
        // example, a 700 pixel wide window on a 1280 pixel wide screen is placed at x = 290.
        pack();
        setBackground(Color.black);
        setForeground(Color.lightGray);
        Rectangle rec = getBounds();
        Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((screensize.width - rec.width) / 2, (screensize.height - rec.height) / 2);
        setVisible(true);
    }

    /**
     * Main grid: row 0 holds the menu across both columns; column 0 holds the graphs; column 1
     * holds the kidney headline in row 1, the kidney panel in rows 2 to 4, and the Show headline
     * and panel in rows 5 and 6.
     */
    private void jbInit() throws Exception {
        jPanelMain.setLayout(gridBagLayoutMain);
        jPanelMain.setForeground(Color.lightGray);
        jPanelMain.setBackground(Color.black);
        jPanelMenue.setLayout(gridBagLayoutMenue);
        jPanelMenue.setForeground(Color.lightGray);
        jPanelMenue.setBackground(Color.black);

        jButtonExport.setText("Export");
        jButtonExport.setMargin(new Insets(0, 0, 0, 8));
        jButtonExport.setForeground(Color.lightGray);
        jButtonExport.setBackground(Color.black);
        jButtonExport.setFont(menuActive);
        jButtonExport.setFocusPainted(false);
        jButtonExport.setBorderPainted(false);
        jButtonExport.setOpaque(true);
        jButtonExport.setToolTipText("Export the results to a text file");
        jButtonExport.addActionListener(this);
        jPanelMenue.add(jButtonExport,
                new GridBagConstraints2(0, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                        new Insets(0, 12, 0, 0), 0, 0));

        getContentPane().add(jPanelMain, BorderLayout.CENTER);
        jPanelMain.add(jPanelMenue,
                new GridBagConstraints2(0, 0, 2, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));

        // The three graphs, one below the other
        Color[] curveColor = {myOrange, myRed, myYellow};
        // Graph g puts its headline in row 1+2g and its curve in row 2+2g, so rows 1 to 6 are
        // used; only the graphs have weight 1.0, so they take up any extra space when the window
        // grows.
        for (int g=0; g<3; g++) {
            jLabelGraphHeadline[g] = headline(graphTitle[g]);
            jLabelGraph[g] = new JLabelResults();
            jLabelGraph[g].setOpaque(true);
            jLabelGraph[g].setBackground(Color.black);
            jLabelGraph[g].setForeground(Color.lightGray);
            jLabelGraph[g].setBorder(new LineBorder(Color.gray));
            jLabelGraph[g].setPreferredSize(new Dimension(440, 140));
            jLabelGraph[g].setAverageCurveColor(curveColor[g]);
            jLabelGraph[g].setDeviationCurveColor(darkgreen);
            jLabelGraph[g].setToolTipText("Signal-Intensity-Time Curve: " + graphTitle[g]);
            jPanelMain.add(jLabelGraphHeadline[g],
                    new GridBagConstraints2(0, 1 + 2*g, 1, 1, 0.0, 0.0,
                            GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL,
                            new Insets(10, 15, 0, 0), 0, 0));
            jPanelMain.add(jLabelGraph[g],
                    new GridBagConstraints2(0, 2 + 2*g, 1, 1, 1.0, 1.0,
                            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(0, 12, 0, 15), 0, 0));
        }

        // The kidney images in the order of the image, with the sliders of each half below
        jLabelKidneyHeadline = headline("Classified Kidneys");
        jPanelKidneys.setLayout(gridBagLayoutKidneys);
        jPanelKidneys.setBackground(Color.black);
        jPanelKidneys.setBorder(new LineBorder(Color.gray));
        for (int index=0; index<2; index++) {
            // gridx = 1 - index puts image index 0 in column 1 and index 1 in column 0, so the
            // images follow the order of the original image; each column number is also the half
            // whose sliders are added below it.
            int half = 1 - index;
            jLabelImage[index] = new JLabel();
            jLabelImage[index].setForeground(Color.lightGray);
            jLabelImage[index].setFont(menuActive);
            jLabelImage[index].setHorizontalTextPosition(SwingConstants.CENTER);
            jLabelImage[index].setVerticalTextPosition(SwingConstants.BOTTOM);
            jLabelImage[index].setToolTipText("gray: pelvis, red: medulla, yellow: cortex");
            jPanelKidneys.add(jLabelImage[index],
                    new GridBagConstraints2(half, 0, 1, 1, 0.0, 0.0,
                            GridBagConstraints.NORTH, GridBagConstraints.NONE,
                            new Insets(5, 5, 5, 5), 0, 0));
        }
        for (int half=0; half<2; half++) {
            // A half that was not classified automatically gets only a note, and its slider and
            // label entries stay null; setAdjustmentRange, enableControls and stateChanged all
            // check for that.
            if (!sit.autoClassification[half]) {
                JLabel label = new JLabel("classified from drawn ROIs");
                label.setForeground(Color.gray);
                label.setFont(new Font("Dialog", Font.PLAIN, 10));
                jPanelKidneys.add(label,
                        new GridBagConstraints2(half, 1, 1, 1, 0.0, 0.0,
                                GridBagConstraints.NORTH, GridBagConstraints.NONE,
                                new Insets(0, 5, 5, 5), 0, 0));
                continue;
            }
            for (int t=0; t<3; t++) {
                jLabelThreshold[half][t] = new JLabel();
                jLabelThreshold[half][t].setForeground(Color.lightGray);
                jLabelThreshold[half][t].setFont(new Font("Dialog", Font.PLAIN, 10));
                // The values are thresholds in hundredths: 50 to 150, starting at 100, stands for
                // 0.50 to 1.50, starting at 1.00; setAdjustmentRange may replace the bounds later.
                jSliderThreshold[half][t] = new JSlider(50, 150, 100);
                jSliderThreshold[half][t].setForeground(Color.lightGray);
                jSliderThreshold[half][t].setBackground(Color.black);
                jSliderThreshold[half][t].setRequestFocusEnabled(false);
                jSliderThreshold[half][t].setPreferredSize(new Dimension(140, 20));
                jSliderThreshold[half][t].setToolTipText("adjust the " + thresholdTitle[t]
                        + " threshold of the " + halfName[half] + " kidney");
                jSliderThreshold[half][t].addChangeListener(this);
                // Reads the slider just created, so the label starts as, for example, "Medulla:
                // 1.00".
                setThresholdText(half, t);
                // The label of threshold t goes in row 1+2t and its slider in row 2+2t, so pelvis
                // uses rows 1 and 2, medulla rows 3 and 4, and cortex rows 5 and 6.
                jPanelKidneys.add(jLabelThreshold[half][t],
                        new GridBagConstraints2(half, 1 + 2*t, 1, 1, 0.0, 0.0,
                                GridBagConstraints.WEST, GridBagConstraints.NONE,
                                new Insets(0, 5, 0, 5), 0, 0));
                jPanelKidneys.add(jSliderThreshold[half][t],
                        new GridBagConstraints2(half, 2 + 2*t, 1, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                new Insets(0, 5, 0, 5), 0, 0));
            }
        }
        jPanelMain.add(jLabelKidneyHeadline,
                new GridBagConstraints2(1, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL,
                        new Insets(10, 5, 0, 0), 0, 0));
        // Spanning rows 2 to 4 sets the kidney panel beside the first graph, the medulla headline
        // and the medulla graph.
        jPanelMain.add(jPanelKidneys,
                new GridBagConstraints2(1, 2, 1, 3, 0.0, 0.0,
                        GridBagConstraints.NORTH, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 10), 0, 0));

        // What the graphs show
        jLabelShowHeadline = headline("Show");
        jPanelShow.setLayout(gridBagLayoutShow);
        jPanelShow.setBackground(Color.black);
        jPanelShow.setBorder(new LineBorder(Color.gray));
        JCheckBox[] boxes = {jCheckBoxAverage, jCheckBoxDeviation, jCheckBoxMarks, jCheckBoxNullValues};
        String[] texts = {"average gray", "standard deviation", "marks", "null values"};
        for (int i=0; i<boxes.length; i++) {
            boxes[i].setText(texts[i]);
            boxes[i].setForeground(Color.lightGray);
            boxes[i].setBackground(Color.black);
            boxes[i].setFont(menuActive);
            boxes[i].setFocusPainted(false);
            boxes[i].addActionListener(this);
            // i % 2 and i / 2 place the four boxes in a 2 by 2 grid: average and deviation on the
            // first row, marks and null values on the second.
            jPanelShow.add(boxes[i],
                    new GridBagConstraints2(i % 2, i / 2, 1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(0, 5, 0, 5), 0, 0));
        }
        jCheckBoxAverage.setSelected(true);
        jCheckBoxDeviation.setSelected(true);
        jCheckBoxMarks.setSelected(true);
        // Unlike the other boxes, the starting state of null values comes from the analysis
        // dialog.
        jCheckBoxNullValues.setSelected(sit.analysisDialog.showNullValues);
        jPanelMain.add(jLabelShowHeadline,
                new GridBagConstraints2(1, 5, 1, 1, 0.0, 0.0,
                        GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL,
                        new Insets(10, 5, 0, 0), 0, 0));
        jPanelMain.add(jPanelShow,
                new GridBagConstraints2(1, 6, 1, 1, 0.0, 0.0,
                        GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 10, 10), 0, 0));
    }

    /**
     * Opaque, so that the black background is actually painted behind the text.
     */
    private JLabel headline(String text) {
        JLabel label = new JLabel(text);
        label.setForeground(Color.lightGray);
        label.setBackground(Color.black);
        label.setFont(menuActive);
        label.setOpaque(true);
        return label;
    }

    /** Graph 0, 1, 2 for the tissue codes 5, 2, 3. */
    private int graph(int tissue) {
        // Any code other than 2 or 3, including 5 for the whole kidney, maps to graph 0.
        if (tissue == 2) return 1;
        if (tissue == 3) return 2;
        return 0;
    }

    /**
     * Turns the range into hundredths, so min 0.3 and max 2.0 become 30 and 200; checking only
     * slider 0 is enough because a half's three sliders are created together. A value outside the
     * new range is clamped and fires stateChanged, which updates the label.
     */
    public void setAdjustmentRange(double min, double max) {
        for (int half=0; half<2; half++) {
            if (jSliderThreshold[half][0] == null) continue;
            for (int t=0; t<3; t++) {
                jSliderThreshold[half][t].setMinimum((int)Math.round(min*100));
                jSliderThreshold[half][t].setMaximum((int)Math.round(max*100));
            }
        }
    }

    /**
     * Stores the array reference for the export and hands the same array to the graph label that
     * draws it.
     */
    public void setAverageGray(int half, int tissue, double[] data) {
        averageGray[graph(tissue)][half] = data;
        jLabelGraph[graph(tissue)].setAverageGray(half, data);
    }

    public void setStandardDeviation(int half, int tissue, double[] data) {
        standardDeviation[graph(tissue)][half] = data;
        jLabelGraph[graph(tissue)].setStandardDeviation(half, data);
    }

    /**
     * Like the other scale setters, this forwards to the graph chosen by the tissue code.
     */
    public void setXScale(int tissue, int min, int max) {
        jLabelGraph[graph(tissue)].setXScale(min, max);
    }

    public void setXMarks(int tissue, int marks) {
        jLabelGraph[graph(tissue)].setXMarks(marks);
    }

    public void setYScale(int tissue, int min, int max) {
        jLabelGraph[graph(tissue)].setYScale(min, max);
    }

    public void setDevScaleFactor(double factor, int tissue) {
        jLabelGraph[graph(tissue)].setDevScaleFactor(factor);
    }

    /**
     * Shows a classified kidney image, enlarged by a whole factor to about 160 pixels. Called at
     * the end of the calculation, which also releases sliders and export.
     */
    public void updateImageLabel(int index, ImagePlus image) {
        // The zoom is a whole number from integer division: a 64 by 80 image gets 160 / 80 = 2 and
        // is shown at 128 by 160, while a 200 pixel image gets 0, which is raised to 1 so it keeps
        // its size.
        int w = image.getWidth();
        int h = image.getHeight();
        int zoom = Math.max(1, 160 / Math.max(w, h));
        Image img = image.getImage().getScaledInstance(w*zoom, h*zoom, Image.SCALE_FAST);
        jLabelImage[index].setIcon(new ImageIcon(img));
        jLabelImage[index].setText(image.getTitle());
        // Runs on every call, so each finished calculation or reclassification switches the
        // controls back on.
        enableControls(true);
    }

    /**
     * Null checks skip the halves that were classified from drawn ROIs and so have no sliders.
     */
    private void enableControls(boolean enable) {
        jButtonExport.setEnabled(enable);
        for (int half=0; half<2; half++)
            for (int t=0; t<3; t++)
                if (jSliderThreshold[half][t] != null) jSliderThreshold[half][t].setEnabled(enable);
    }

    /**
     * Reads all four boxes on each call and applies them to every graph, so one handler serves any
     * box.
     */
    private void showCurves() {
        for (int g=0; g<3; g++) {
            jLabelGraph[g].showAverageGrayValues(jCheckBoxAverage.isSelected());
            jLabelGraph[g].showStandardDeviationValues(jCheckBoxDeviation.isSelected());
            jLabelGraph[g].showMarks(jCheckBoxMarks.isSelected());
            jLabelGraph[g].showNullValues(jCheckBoxNullValues.isSelected());
        }
    }

    /**
     * The slider value in hundredths is shown with two decimals; 125 reads "Pelvis: 1.25".
     */
    private void setThresholdText(int half, int t) {
        jLabelThreshold[half][t].setText(thresholdTitle[t] + ": "
                + IJ.d2s(jSliderThreshold[half][t].getValue() / 100d, 2));
    }

    public void actionPerformed(ActionEvent evt) {
        // Any source other than Export is one of the four check boxes.
        if (evt.getSource() == jButtonExport) exportResults();
        else showCurves();
    }

    /**
     * A threshold slider was moved: the half is classified again with its three thresholds and
     * its medulla and cortex curves and kidney image are renewed.
     */
    public void stateChanged(ChangeEvent evt) {
        // Searches for the slider that fired; its label is updated before the enabled and dragging
        // test, so the number follows the knob during a drag.
        for (int half=0; half<2; half++) {
            for (int t=0; t<3; t++) {
                JSlider slider = jSliderThreshold[half][t];
                if (slider == null || evt.getSource() != slider) continue;
                setThresholdText(half, t);
                // Range changes while the calculation runs and dragging are not applied.
                if (!slider.isEnabled() || slider.getValueIsAdjusting()) return;
                // All three values of the half are read, not only the one that moved, and stored
                // in SITAnalysis before it classifies again.
                double pelvis  = jSliderThreshold[half][0].getValue() / 100d;
                double medulla = jSliderThreshold[half][1].getValue() / 100d;
                double cortex  = jSliderThreshold[half][2].getValue() / 100d;
                sit.classTresholdPelvis[half]  = pelvis;
                sit.classTresholdMedulla[half] = medulla;
                sit.classTresholdCortex[half]  = cortex;
                // Order matters: the new classification comes first, then the medulla (2) and
                // cortex (3) curves are recalculated from it, then the result window and axis
                // ranges are renewed; the whole-kidney graph is left as it is.
                sit.classifyPixels(half, pelvis, medulla, cortex);
                sit.calcPixelCurve(half, 2);
                sit.calcPixelCurve(half, 3);
                sit.initResultWindow(half);
                sit.setMinMaxAxisValues(2);
                sit.setMinMaxAxisValues(3);
                // The kidney image of half 0 is shown under index 1, that of half 1 under index 0.
                if (half == 0) updateImageLabel(1, sit.ipLeftKidney);
                else           updateImageLabel(0, sit.ipRightKidney);
                // Only one slider can be the source, so the search ends here.
                return;
            }
        }
    }

    /**
     * Writes the results tab separated to a file chosen in a save dialog: the series data, one row
     * per image with its time and the average gray and standard deviation of each tissue and half,
     * and the pixel counts. A series without header data (or without acquisition times) is
     * exported without series data and with image numbers instead of times.
     */
    private void exportResults() {
        // Suggests SIT-Results.txt; cancelling the dialog returns without writing anything.
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(" Export SIT Results");
        chooser.setSelectedFile(new File("SIT-Results.txt"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File file = chooser.getSelectedFile();

        // The series fields are read from the analysis dialog; seriesInfo also needs the second
        // acquisition time to be non-zero.
        AnalysisDialog ad = sit.analysisDialog;
        // As the analysis dialog warns: no header, or no acquisition times
        boolean seriesInfo = ad.hasPatientInfo && sit.acquisitionTimes[1] != 0;
        // A FileWriter that cannot open the file throws IOException and ends in the same error
        // dialog as a failed write.
        try {
            PrintWriter out = new PrintWriter(new FileWriter(file));
            out.println("Renal Function Analysis - Signal-Intensity-Time Curves");
            if (seriesInfo) {
                out.println("Patient Name\t" + ad.patientName);
                out.println("Birth Date\t" + ad.patientBirth);
                out.println("Weight\t" + ad.patientWeight);
                out.println("Study Date\t" + ad.studyDate);
                out.println("Series Date\t" + ad.seriesDate);
            }
            out.println();

            // The header has a first column and then 12 more, in order of graph, then half, then
            // average before deviation, such as "Whole Kidney right average", "Whole Kidney right
            // deviation", "Whole Kidney left average".
            String line = seriesInfo ? "Time (sec)" : "Image";
            for (int g=0; g<3; g++)
                for (int half=0; half<2; half++)
                    line += "\t" + graphTitle[g] + " " + halfName[half] + " average"
                            + "\t" + graphTitle[g] + " " + halfName[half] + " deviation";
            out.println(line);
            // The row count comes from the right whole-kidney curve; every other curve, and
            // acquisitionTimes when times are written, must have at least that many entries.
            int images = averageGray[0][0].length;
            for (int i=0; i<images; i++) {
                // Without series data, the rows are numbered from 1.
                line = seriesInfo ? IJ.d2s(sit.acquisitionTimes[i], 2) : "" + (i + 1);
                for (int g=0; g<3; g++)
                    for (int half=0; half<2; half++)
                        line += "\t" + IJ.d2s(averageGray[g][half][i], 2)
                                + "\t" + IJ.d2s(standardDeviation[g][half][i], 2);
                out.println(line);
            }
            out.println();

            // A second small table follows, with the halves as columns and one row each for whole
            // kidney, medulla and cortex.
            out.println("Pixel Count\t" + halfName[0] + "\t" + halfName[1]);
            out.println("Whole Kidney\t" + sit.pixelCountKidney[0] + "\t" + sit.pixelCountKidney[1]);
            out.println("Medulla\t" + sit.pixelCountMedulla[0] + "\t" + sit.pixelCountMedulla[1]);
            out.println("Cortex\t" + sit.pixelCountCortex[0] + "\t" + sit.pixelCountCortex[1]);
            // PrintWriter does not throw on write errors, so checkError after close is the only
            // way a failed write reaches the catch and its error dialog.
            out.close();
            if (out.checkError()) throw new IOException("write error");
            // Success is reported only in the ImageJ status bar.
            IJ.showStatus("SIT results exported to " + file.getPath());
        } catch (IOException e) {
            // The message includes the exception text, such as the write error raised above.
            JOptionPane.showMessageDialog(this,
                    "Export of the SIT results failed !\n" + e.getMessage(),
                    " Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
