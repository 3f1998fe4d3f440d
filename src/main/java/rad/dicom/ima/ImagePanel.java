package rad.dicom.ima;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * This component is used to display a single image. The ImagePanel may
 * contain a scroll pane or an image label that has the same size as the image
 * itself. The size of the image is adapted to the size of the
 * ImagePanel itself.
 *
 * The window level of the image can be changed using the mouse after a
 * click on the image.
 */
public class ImagePanel extends JPanel
{
    /** window center/width to default (what a vendor wants)
     */
    public static final int CW_DEFAULT = 0;

    /** window center/width to calculated
     */
    public static final int CW_AUTO = 1;

    /**
     * When false, the image is scaled to fit the panel. When true, it is shown at full size in the
     * scroll pane.
     */
    private boolean scrollable = false;
    private boolean windowable = true;

    private Dimension preferredSize = new Dimension(262,262);
    private Dimension minimumSize = new Dimension(38,38);
    private java.awt.Color background = Color.darkGray;

    private GeneralImageIOD genIma = null;
    private Image img = null;
    private ImageIcon iIcon = null;


    private long lastWhen;
    private int lastX;
    private int lastY;

    /**
     * defCenter and defWidth come from the tags or from the automatic values. theCenter and
     * theWidth hold the window in use.
     */
    private int defCenter, defWidth;
    private int theCenter, theWidth;

    JLabel iconLabel = new JLabel();
    JScrollPane scrollPane = new JScrollPane();
    Border grayBorder = new LineBorder(Color.darkGray, 1);
    Border greenBorder = new LineBorder(Color.green, 1);

    BorderLayout borderLayout1 = new BorderLayout();

    private int lastCenter;
    private int lastWidth;

    public ImagePanel()
    {
        try
        {
            jbInit();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /** Set a new image that will be shown according to the set
     * conditions.
     */
    public void setImage(GeneralImageIOD gi)
    {

        genIma = gi;

        // An image without pixels is stored but not drawn, and the window values from before are
        // kept.
        if( genIma.pixel16.length == 0) return;

        if( genIma.isCenterWidth == true )
        {
            // check if CT and convert into HU-pixel values

            if( genIma.classUID.compareTo("1.2.840.10008.5.1.4.1.1.2") == 0 )
            {
                // It's CT conversion needed

                int[] window = new int[2];

                window[0] = genIma.windowCenter;
                window[1] = genIma.windowWidth;
                // The tag window of a CT image is given in HU. hu2pv converts the array in place,
                // with element 0 as center and element 1 as width.
                genIma.hu2pv(window);

                defCenter = window[0];
                defWidth = window[1];
            }
            else
            // It's not CT.
            {
                // Use the interpetation 'pixel value'
                defCenter = genIma.windowCenter;
                defWidth = genIma.windowWidth;
            }

        }
        else
        // no centre/width has been specified via tags
        {
            // Use automat. calculated center/width
            defCenter = genIma.autoCenter;
            defWidth = genIma.autoWidth;
        }


        theCenter = defCenter;
        theWidth = defWidth;
        // The window in use is also kept on the image object, so it travels with the image.
        genIma.lastCenter = theCenter;
        genIma.lastWidth = theWidth;


        iconLabel = new JLabel();
        iconLabel.setOpaque(true);
        iconLabel.setBackground(background);
        iconLabel.setHorizontalAlignment(JLabel.CENTER);
        iconLabel.setVerticalAlignment(JLabel.CENTER);

        updateIconLabel();

        // Removing the old scroll pane first leaves a single component in BorderLayout.CENTER.
        if( scrollPane != null )
        {
            remove(scrollPane);
        }

        scrollPane = new JScrollPane(iconLabel);
        // The scroll pane covers the panel, so it gets the panel's mouse listeners. Otherwise
        // windowing would not react to clicks on the image.
        for (MouseListener l : getMouseListeners()) scrollPane.addMouseListener(l);
        for (MouseMotionListener l : getMouseMotionListeners()) scrollPane.addMouseMotionListener(l);
        scrollPane.setBackground(background);
        add(scrollPane, BorderLayout.CENTER);

        validate();
    }


    /** Set the cconter/width to a higer program level. This allows a wrapper
     * class to define default values for windowing.
     *
     * The image is automatically update.
     * @param type CW_DEFAULT
     *      , CW_AUTO
     */
    public void setCW(int type)
    {
        // Any other type leaves the window unchanged, but the image is still redrawn.
        switch( type )
        {
            case CW_DEFAULT:
                theCenter = defCenter;
                theWidth = defWidth;
                break;

            case CW_AUTO:
                theCenter = genIma.autoCenter;
                theWidth = genIma.autoWidth;
                break;
        }


        genIma.lastCenter = theCenter;
        genIma.lastWidth = theWidth;

        updateIconLabel();
    }


    /** Set preferred window center and width explicily.
     */
    public void setCW(int center, int width)
    {
        // The width is not limited here. GIODtoImage treats a width below 1 as 1.
        theCenter = center;
        theWidth = width;

        genIma.lastCenter = theCenter;
        genIma.lastWidth = theWidth;

        updateIconLabel();
    }


    /** Return the current window center.
    */
    public int getCenter()
    {
        return theCenter;
    }


    /** Return the current widnow width.
    */
    public int getWindowWidth()
    {
        return theWidth;
    }


    /** Return the current image as a an ImageIcon. You may use this assess
     * after you have finished any event handling to avoid side effects.
     */
    public ImageIcon getImageIcon()
    {
        return iIcon;
    }



    /** Depending on this flag is true or false, the ImagePanel will
     * display the image me in a scrollable manner or not. If it is
     * scrollble, the image is no longer scaled to fit into the window.
     */
    public void setScrollable(boolean scr)
    {
        scrollable = scr;
        if( genIma != null) updateIconLabel();
    }


    /** Return if the image is displayed in a scrollable manner or not.
     */
    public boolean isScrollable()
    {
        return scrollable;
    }


    /** Depending on this flag is true or false, the window center and
       width can be changed by mouse. If it is 'false' a calles has to
       use the setCW() method to change the window level. */
    public void setWindowable(boolean win)
    {
        windowable = win;
    }


    /** Return if the window level can me changed by mouse.
     */
    public boolean isWindowable()
    {
        return windowable;
    }


    private void updateIconLabel()
    {

        if( genIma == null ) return;

        // Flushing frees the resources of the old picture before it is replaced.
        if( img != null ) img.flush();  // we rebuild the picture below

        img = ImaUtil.GIODtoImage(genIma, theCenter, theWidth);

        double imW = img.getWidth(this);   // width, height of the desired image information
        double imH = img.getHeight(this);

        if( scrollable == true )
        {
            // don't scale the image

            iIcon = new ImageIcon(img);
        }
        else
        // scale image to available space
        {
            Dimension size = this.getSize();

            // The 6 pixels leave room for the border. Taking the larger factor makes both sides
            // fit and keeps the aspect ratio: 512 x 256 in a 262 x 262 panel gives factors 2 and
            // 1, so the result is 256 x 128.
            double wFac = imW / (size.width - 6);   // scale factors
            double hFac = imH / (size.height - 6);

            double fac;

            if( wFac >= hFac )
                fac = wFac;
            else
                fac = hFac;

            iIcon = new ImageIcon(img.getScaledInstance((int)(imW / fac),
                                                        (int)(imH / fac),
                                                         Image.SCALE_DEFAULT));
        }

        iconLabel.setIcon(iIcon);
        iconLabel.setSize(iIcon.getIconWidth(), iIcon.getIconHeight());

        validate();
    }

    /** Rebuilds the shown image before repainting. */
    public void repaint()
    {
        // Every repaint converts all pixels again. Before any image is set, updateIconLabel simply
        // returns.
        updateIconLabel();
        super.repaint();
    }

    void this_mousePressed(MouseEvent e)
    {
        if( windowable == false ) return;

        lastX = e.getX();
        lastY = e.getY();
        // A drag starts from the window in use when the mouse is pressed.
        lastCenter = getCenter();
        lastWidth = getWindowWidth();
        lastWhen = e.getWhen();

        setBorder(greenBorder);
        repaint();
    }

    void this_mouseReleased(MouseEvent e)
    {
        if( windowable == false ) return;

        setBorder(grayBorder);
        repaint();
    }

    void this_mouseDragged(MouseEvent e)
    {
        if( windowable == false ) return;

        long actWhen = e.getWhen();
        int deltaT = (int)(actWhen - lastWhen);

        // Drags within 100 ms of the last applied step are skipped. Their movement is not lost,
        // because lastX and lastY stay put and it counts in the next step.
        if( deltaT < 100 ) return;

        int actX = e.getX();
        int actY = e.getY();

        int deltaX = actX - lastX;
        // Screen y grows downward, so moving up raises the center and moving right widens the
        // window.
        int deltaY = lastY - actY;

        // Moves over 10 pixels count five times, so 12 pixels become 60.
        if( Math.abs(deltaX) > 10 ) deltaX = deltaX * 5;
        if( Math.abs(deltaY) > 10 ) deltaY = deltaY * 5;

        setCW(lastCenter + deltaY, lastWidth + deltaX);
        updateIconLabel();

        lastX = actX;
        lastY = actY;
        lastCenter = getCenter();
        lastWidth = getWindowWidth();
        lastWhen = actWhen;
    }

    private void jbInit() throws Exception
    {
        iconLabel.setOpaque(true);
        iconLabel.setBackground(background);
        scrollPane.setBackground(background);

        this.setMinimumSize(minimumSize);
        this.setPreferredSize(preferredSize);
        this.setBorder(grayBorder);

        this.addMouseMotionListener(new MouseMotionAdapter()
        {
            public void mouseDragged(MouseEvent e)
            {
                this_mouseDragged(e);
            }
        });

        this.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent e)
            {
                this_mouseReleased(e);
            }

            public void mousePressed(MouseEvent e)
            {
                this_mousePressed(e);
            }
        });


        this.setLayout(borderLayout1);
        iconLabel.setMinimumSize(new Dimension(32, 32));
        iconLabel.setPreferredSize(new Dimension(256, 256));

        scrollPane.setMinimumSize(new Dimension(37, 37));
        scrollPane.setPreferredSize(new Dimension(261, 261));
        scrollPane.getViewport().add(iconLabel, null);

        this.add(scrollPane, BorderLayout.CENTER);
    }

}
