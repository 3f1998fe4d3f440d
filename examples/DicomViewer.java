import java.awt.BorderLayout;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import rad.dicom.dcm.DcmDataObject;
import rad.dicom.dcm.DcmReader;
import rad.dicom.ima.GeneralImageIOD;
import rad.dicom.ima.ImageBtnPanel;

/**
 * Example of the DICOM library: reads the DICOM file named on the command
 * line, prints its header and shows the image in an ImageBtnPanel.
 * Drag the mouse on the image to change the window (up/down: center,
 * left/right: width); A sets the automatic window, D the file's own.
 *
 * Usage: java -cp <classes>:ij.jar DicomViewer file.dcm
 */
public class DicomViewer
{
    public static void main(String[] args) throws Exception
    {
        if( args.length != 1 )
        {
            System.err.println("Usage: java DicomViewer file.dcm");
            // Exits before args[0] is read, so a missing or extra argument never reaches the file
            // open.
            System.exit(1);
        }

        DcmDataObject ddo;
        InputStream is = new BufferedInputStream(new FileInputStream(args[0]));
        // The stream is closed in the finally block even when read throws, and that exception
        // still ends main.
        try
        {
            ddo = new DcmReader(is).read();
        }
        finally
        {
            is.close();
        }

        final GeneralImageIOD gi = new GeneralImageIOD(ddo);
        System.out.print(gi.headerDDO.toString());

        // The frame is built on the event dispatch thread. The header is printed first, on the
        // main thread, and main returns right after scheduling this.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                JFrame frame = new JFrame("DicomViewer - " + args[0]);
                ImageBtnPanel panel = new ImageBtnPanel();
                frame.getContentPane().add(panel, BorderLayout.CENTER);
                // Closing the window exits the JVM.
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.pack();
                frame.setVisible(true);
                panel.setImage(gi);
            }
        });
    }
}
