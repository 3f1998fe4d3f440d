package rad.dicom.ima;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.io.DirectoryChooser;
import ij.plugin.PlugIn;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

import rad.dicom.dcm.DcmReader;

/**
 * ImageJ plug-in (Plugins > Renal > Import DICOM Series...) that imports the
 * DICOM files of a folder as a 16-bit stack, sorted by image number.
 *
 * Each slice's header text (DcmDataObject.toString()) is stored, in stack
 * order, as a String[] under the image property "1.2.3.4711.5.1", where
 * the renal analysis reads the series data and the acquisition times.
 */
public class Dicom_Series implements PlugIn
{
    /** Image property holding one header text per slice.
     */
    private static final String HEADER_PROPERTY = "1.2.3.4711.5.1";

    /** Import the folder named by 'arg', or one chosen by the user if
     * 'arg' is empty.
     */
    public void run(String arg)
    {
        String dir = arg;

        if( dir == null || dir.length() == 0 )
        {
            dir = new DirectoryChooser("Import DICOM Series").getDirectory();
            if( dir == null ) return;
        }

        File folder = new File(dir);
        String[] names = folder.list();
        // list() gives null when dir is not a readable folder. An empty list then leads to the "No
        // DICOM file" error below.
        if( names == null ) names = new String[0];
        // The name order is the tie order that the stable image-number sort keeps.
        Arrays.sort(names);

        Vector images = new Vector();
        Vector labels = new Vector();

        for( int i = 0; i < names.length; ++i )
        {
            File f = new File(folder, names[i]);
            if( f.isDirectory() ) continue;

            IJ.showStatus("Reading " + names[i]);
            IJ.showProgress(i, names.length);

            try
            {
                // The stream is closed in finally, so a failed read still releases the file before
                // the file is skipped.
                InputStream is = new BufferedInputStream(new FileInputStream(f));
                try
                {
                    images.addElement(new GeneralImageIOD(new DcmReader(is).read()));
                    // A label is added only after its image, so the two vectors stay
                    // index-aligned.
                    labels.addElement(names[i]);
                }
                finally
                {
                    is.close();
                }
            }
            catch( Exception e )
            {
                // Any failure, including a non-DICOM file, only skips that file. The import goes
                // on.
                IJ.log("Import DICOM Series: " + names[i] + " skipped, " + e.getMessage());
            }
        }
        IJ.showProgress(1.0);

        int n = images.size();
        if( n == 0 )
        {
            IJ.error("Import DICOM Series", "No DICOM file found in\n" + folder.getPath());
            return;
        }

        GeneralImageIOD[] gi = new GeneralImageIOD[n];
        String[] label = new String[n];
        images.copyInto(gi);
        labels.copyInto(label);

        // sort by image number; insertion sort keeps the file order of equal numbers
        for( int i = 1; i < n; ++i )
        {
            GeneralImageIOD g = gi[i];
            String l = label[i];
            int j = i - 1;

            while( j >= 0 && gi[j].imageNumber > g.imageNumber )
            {
                gi[j + 1] = gi[j];
                label[j + 1] = label[j];
                --j;
            }
            gi[j + 1] = g;
            label[j + 1] = l;
        }

        // Slice size comes from the first slice after sorting, and every slice must match it.
        ImageStack stack = new ImageStack(gi[0].columns, gi[0].rows);
        String[] headers = new String[n];

        for( int i = 0; i < n; ++i )
        {
            if( gi[i].columns != gi[0].columns || gi[i].rows != gi[0].rows )
            {
                IJ.error("Import DICOM Series", label[i] + " has " + gi[i].rows + " rows and "
                         + gi[i].columns + " columns,\n" + label[0] + " has " + gi[0].rows
                         + " rows and " + gi[0].columns + " columns.");
                // A single mismatch ends the import, and no partial stack is shown.
                return;
            }
            stack.addSlice(label[i], gi[i].pixel16);
            // headers[i] follows the sorted order, so it belongs to stack slice i + 1.
            headers[i] = gi[i].headerDDO.toString();
        }

        ImagePlus imp = new ImagePlus(folder.getName(), stack);
        imp.setProperty(HEADER_PROPERTY, headers);
        // Uses the first slice's window with integer halving. For example, center 40 and width 400
        // give -160 to 240.
        imp.setDisplayRange(gi[0].lastCenter - gi[0].lastWidth / 2,
                            gi[0].lastCenter + gi[0].lastWidth / 2);
        IJ.showStatus("");
        imp.show();
    }
}
