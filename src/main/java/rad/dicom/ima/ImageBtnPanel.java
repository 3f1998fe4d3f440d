/*
 * Shows one DICOM image with a control row below it: an "A" button, a size label and a "D" button.
 * Each button calls the inner ImagePanel's setCW to switch between the computed and the default
 * window. setImage hands the GeneralImageIOD to that panel and writes its size into the label.
 * Call setImage before any button is pressed, because setCW reads the image's window fields.
 */
package rad.dicom.ima;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.SystemColor;
import jm.util.GridBagConstraints2;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * This class display an DICOM image with additional buttons.
 */
public class ImageBtnPanel extends JPanel
{
    private Dimension preferredSize = new Dimension(270,291);
    private Dimension minimumSize = new Dimension(46,67);
    /**
     * Inner display; it keeps the image and the current center and width, and this panel only
     * forwards calls to it.
     */
    ImagePanel dcmImageP = new ImagePanel();
    JButton autoB = new JButton();
    JButton defaultB = new JButton();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    JLabel sizeL = new JLabel();

    public ImageBtnPanel()
    {
        // Any failure while building the layout is only printed, so the panel can still be created
        // with some parts missing.
        try{ jbInit(); }
        catch(Exception e) { e.printStackTrace(); };
    }

    /** Pass representation of a DICOM image to be shown.
     */
    public void setImage(GeneralImageIOD theDI)
    {
        dcmImageP.setImage(theDI);
        // The label reads, for example, "512 R / 256 C" for an image with 512 rows and 256
        // columns.
        sizeL.setText(new StringBuffer().append(theDI.rows).
                                append(" R / ").
                                append(theDI.columns).
                                append(" C").toString());
    }

    /** Update image to the automatic (calculated) window level.
    */
    void autoB_actionPerformed(ActionEvent e)
    {
        // Uses autoCenter and autoWidth, which ImaUtil.calcAutomaticCW computed from the pixels
        // when the GeneralImageIOD was built.
        dcmImageP.setCW(ImagePanel.CW_AUTO);
    }

    /** Update image to the its (default) window level.
    */
    void defaultB_actionPerformed(ActionEvent e)
    {
        // Restores the center and width taken from the image's window tags, converted from
        // Hounsfield units for CT, or the computed values when no tags were given.
        dcmImageP.setCW(ImagePanel.CW_DEFAULT);
    }

    private void jbInit() throws Exception
    {
        this.setBackground(SystemColor.control);
        this.setPreferredSize(preferredSize);
        this.setMinimumSize(minimumSize);
        this.setLayout(gridBagLayout1);

        autoB.setText("A");
        autoB.setHorizontalTextPosition(SwingConstants.CENTER);
        autoB.setMargin(new Insets(2, 2, 2, 2));
        autoB.setBackground(SystemColor.control);
        autoB.setMinimumSize(new Dimension(20, 17));
        autoB.setBounds(new Rectangle(173, 152, 68, 35));
        autoB.addActionListener(new ActionListener()
           {
              public void actionPerformed(ActionEvent e)
              {
                  autoB_actionPerformed(e);
              }
           });

        defaultB.setText("D");
        defaultB.setHorizontalTextPosition(SwingConstants.CENTER);
        defaultB.setMargin(new Insets(2, 2, 2, 2));
        defaultB.setBackground(SystemColor.control);
        defaultB.setMinimumSize(new Dimension(20, 17));
        defaultB.addActionListener(new ActionListener()
           {
              public void actionPerformed(ActionEvent e)
              {
                 defaultB_actionPerformed(e);
              }
           });

        sizeL.setHorizontalAlignment(SwingConstants.CENTER);
        sizeL.setHorizontalTextPosition(SwingConstants.CENTER);
        sizeL.setText("R / C");

        // The image takes row 0 across all three columns and gets all extra space. Row 1 pins the
        // buttons to the west and east edges, and the label between them takes the remaining
        // width.
        this.add(dcmImageP, new GridBagConstraints2(0, 0, 3, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 4, 4), 0, 0));
        this.add(autoB, new GridBagConstraints2(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 0), 0, 0));
        this.add(sizeL, new GridBagConstraints2(1, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.add(defaultB, new GridBagConstraints2(2, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 4, 0), 0, 0));
    }
}
