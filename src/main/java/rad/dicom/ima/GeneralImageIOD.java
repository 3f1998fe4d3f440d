package rad.dicom.ima;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

import rad.dicom.dcm.DcmDataObject;
import rad.dicom.dcm.DcmValue;

/**
 * Class GeneralImageIOD
 *
 * This class represents the Information Object Definition (IOD) for a
 * General Image and Computed Tomography Image IE from the standard,
 * and additionally handles Pseudo-Color Palettes. This class is intended as a
 * simple interface to make the relevant data elements accessible in an OO
 * manner from a given DcmDataObject that has been read from a DICOM stream.
 * A GeneralImageIOD keeps a copy of the header DcmDataObject, that is, all
 * data elements excluding the the pixel data element. Also all pixels are
 * mapped onto a short array to have a signed intergal representation
 * independent of the pixel representation. Using 'unsignedPixel' will help to
 * assign the proper sign to every pixel.
 *
 * Since the mandatory fields of Type 1 and 2 are either copied into public
 * accessable fields or involved working fields, we can be sure that these
 * fields are available after construction.
 *
 */
public class GeneralImageIOD
{
    /** photometric interpretation not supported
     */
    public static final int PI_UNSUPPORTED = 0;

    /** pixels are shown inverted (e.g. black = bone and white = air)
     */
    public static final int PI_MONOCHROME1 = 1;

    /** pixel are shown unchanged (e.g. black = air and white = bone)
     */
    public static final int PI_MONOCHROME2 = 2;

    /** palette used to map pixels to RGB
     */
    public static final int PI_PALETTE_COLOR = 3;


    /**
    * Patient's Name: (0010,0010)
    */
    public String patientName;

    /**
    * Patient's Birthdate: (0010, 0030)
    */
    public String patientBirthDate;

    /**
    * Study ID: (0020, 0010)
    */
    public String studyID;

    /**
    * Series Number: (0020, 0011)
    */
    public int seriesNumber;

    /**
    * Image Number: (0020, 0013)
    */
    public int imageNumber;

    /**
    * Row pixel spacing: (0028, 0030)
    */
    public double pixelSpacingRow;

    /**
    * Column pixel spacing: (0028, 0030)
    */
    public double pixelSpacingColumn;

    /**
    * Slice thickness: (0018, 0050)
    */
    public double sliceThickness;

    /**
    * Slice location: (0020, 1041)
    */
    public double sliceLocation;

    /**
    * Samples per pixel: (0028, 0002)
    */
    public int samplesPPixel;

    /**
    * Photometric interpretation: (0028, 0004)
    *
    * Values applied are:
    *   PI_UNSUPPORTED
    * , PI_MONOCHROME1
    * , PI_MONOCHROME2
    * , PI_PALETTE_COLOR
    */
    public int photometricInterpretation = PI_UNSUPPORTED;

    /**
    * Rows: (0028, 0010)
    */
    public int rows;

    /**
    * Columns: (0028, 0011)
    */
    public int columns;

    /**
    * Bits allocated per pixel: (0028, 0100)
    */
    public int bitsAllocated;

    /**
    * Bits stored per pixel: (0028, 0101)
    */
    public int bitsStored;

    /**
    * Position of highest bit of pixel: (0028, 0102)
    */
    public int highBit;

    /**
    * TRUE if a pixel is stored in a single byte.
    */
    public boolean oneBytePixel;

    /**
    * Pixel value interpretation: (0028, 0103)
    */
    public boolean unsignedPixel;

    /**
    * Rescale intercept: (0028, 1052)
    */
    public int rescaleIntercept;

    /**
    * Rescale slope: (0028, 1053)
    */
    public int rescaleSlope;

    /**
    * Window center: (0028, 1050)
    */

    public int windowCenter;

    /**
    * Window width: (0028, 1051)
    */
    public int windowWidth;

    /**
    * TRUE if a window center and width has been specified explicitly
    * as a tuple { windowCenter, windowWidth }.
    */
    public boolean isCenterWidth = false;

    /**
    * SOP class UID: (0008, 0016)
    */
    public String classUID;

    /**
    * SOP instance UID: (0008, 0018)
    */
    public String instanceUID;


    // ---- Derived or working fields ------------

    /** DcmDataObject containing all DcmValues that have been parsed from
     * a DICOM stream, but excluding the pixel data element.
     */
    public DcmDataObject headerDDO;

    /**
     * Empty until extractPixels runs. It then holds rows * columns samples in stored order,
     * already masked or sign-extended.
     */
    public short[] pixel16 = new short[0];


    /** minimum and maximum possible pixel value in 'pixel16'
    */
    public int minPixelValue;
    public int maxPixelValue;
    /**
     * Set from ImaUtil.calcAutomaticCW over pixel16 for every image.
     */
    public int autoCenter;
    public int autoWidth;

    /** Color model used for Windowed Image computation
     */
    public ColorModel cModel = ColorModel.getRGBdefault();

    /**
     * The window in effect after construction: from the tags (converted for CT), from the palette
     * LUT, or the automatic one.
     */
    public int lastCenter;
    public int lastWidth;

    public GeneralImageIOD(DcmDataObject ddo)  throws Exception
    {
        // ACR-NEMA tolerance is on here, so a missing photometric interpretation becomes
        // MONOCHROME2.
        this(ddo, true);
    }


    /** Instantiate a GeneralImageIOD and fill its fields with information
     * from parsed data elements provided in 'ddo'.
     *
     * Whenever the photometric interpretation is missing and 'allowACRNema'
     * has the value 'true', this method defaults to monochrom2, because
     * this mistake has been observed in some ACR-NEMA 2.0 files.
     *
     * @param ddo DcmDataObject filled with parsed data elements of an
     * DICOM stream.
     * @param allowACRNema allow missing photometric interpretation tag
     * (0028, 0004).
     * @exception Exception if '(ddo == null)', or monochrom, or pallette color,
     * 16 bit, 8 bit cannot be matched as image type, or no pixel data is
     * found in 'ddo'.
     */
    public GeneralImageIOD(DcmDataObject ddo, boolean allowACRNema)  throws Exception
    {
        if( ddo == null ) throw new
                Exception("GeneralImageIOD: No DcmDataObject specified");

        extractImageValues(ddo);

        // Runs before the unsupported check, so with allowACRNema any unrecognised text, not only
        // a missing one, is treated as MONOCHROME2.
        if( allowACRNema && photometricInterpretation == PI_UNSUPPORTED )
        {
            photometricInterpretation = PI_MONOCHROME2;
        }

        if( samplesPPixel > 1 ) throw new
                Exception("GeneralImageIOD: Only monochrom/palette color images supported");

        if( bitsAllocated != 8 & bitsAllocated != 16) throw new
                Exception("GeneralImageIOD: Only 8 or 16 bit/pixel supported");

        if( photometricInterpretation == PI_UNSUPPORTED ) throw new
                Exception("GeneralImageIOD: Photometric Interpretation not supported");


        // Calculate minimum and maximum possible pixel value
        // dependent on signed/unsigned pixel values

        if( unsignedPixel == true )
        {
            minPixelValue = 0;
            // For example, 12 bits stored gives 0..4095.
            maxPixelValue = (int)Math.pow(2.0, bitsStored) - 1;
        }
        else
        {
            // For example, 12 bits stored gives -2048..2047.
            minPixelValue = - (int)Math.pow(2.0, bitsStored) / 2;
            maxPixelValue = (int)Math.pow(2.0, bitsStored) / 2 - 1;
        }

        // Needs bitsAllocated, bitsStored and unsignedPixel from extractImageValues. Throws if
        // pixel data is missing or too short.
        extractPixels(ddo);


        switch( photometricInterpretation )
        {
            case PI_MONOCHROME1:
                // Set color/transparency map for a given pixel value
                setMonochrome1ColorModel();
                break;

            case PI_MONOCHROME2:
                // Set color/transparency map for a given pixel value
                setMonochrome2ColorModel();
                break;

            // Must run after maxPixelValue is set, because the tables hold maxPixelValue + 1
            // entries. It also sets isCenterWidth and the window fields, so for palette images the
            // LUT range wins in the choice below.
            case PI_PALETTE_COLOR:
                // Set color/transparency map for a given pixel value
                // dependent on LUT
                extractLUT(ddo);
                break;
        }

        // Keep a header copy.
        headerDDO = ddo.getHeaderCopyOfMe();


        // Computed even when a tag window is used, so autoCenter and autoWidth are always filled.
        int[] w = ImaUtil.calcAutomaticCW(pixel16,
                                          bitsStored,
                                          unsignedPixel);

        this.autoCenter = w[0];
        this.autoWidth = w[1];


        if( isCenterWidth == true )
        {
            // check if CT and convert into pixel values

            if( classUID.compareTo("1.2.840.10008.5.1.4.1.1.2") == 0 )
            {
                // It's CT, do conversion

                int[] window = new int[2];

                window[0] = windowCenter;
                window[1] = windowWidth;
                // Changes the array in place. For example, intercept -1024 and slope 1 turn center
                // 40 into 1064 and leave width 400 unchanged.
                hu2pv(window);

                lastCenter = window[0];
                lastWidth = window[1];
            }
            else
            // It's not CT.
            {
                // Use the interpetation 'pixel value'
                lastCenter = windowCenter;
                lastWidth = windowWidth;
            }

        }
        else
        // no centre/width has been specified via tags
        {
            // Use automat. calculated centre/width
            lastCenter = autoCenter;
            lastWidth = autoWidth;
        }

    }


    /** Convert a window { center, width } from Hounsfield units into pixel
     * values. Leaves 'window' unchanged if no rescale slope is available.
     */
    public void hu2pv(int[] window)
    {
        // Integer division truncates. For example, center 42, intercept 1 and slope 2 give 20.
        if( rescaleSlope == 0 ) return;

        window[0] = (window[0] - rescaleIntercept) / rescaleSlope;
        window[1] = window[1] / rescaleSlope;
    }


    /**
     * Has no zero-slope guard. For example, slope 1 and intercept -1024 turn pixel value 1064 into
     * 40.
     */
    public void pv2hu(int[] window)
    {
        window[0] = rescaleSlope * window[0] + rescaleIntercept;
        window[1] = rescaleSlope * window[1];
    }


    /** Extract image and default values for window center/width.
     *
     * @param ddo DcmDataObject containing image DcmValues.
     * @exception Exception if a mandatory data element (type 1) could not
     * be found.
     */
    private void extractImageValues(DcmDataObject ddo) throws Exception
    {
        // Type 2 fields
        patientName = ddo.getString(104);
        patientBirthDate = ddo.getString(107);

        studyID = ddo.getString(441);
        // Missing or unparsable numbers become 1, so several such files share image number 1 in
        // the series sort.
        seriesNumber = (int)DcmValue.str2Long(ddo.getString(442), 1L);
        imageNumber = (int)DcmValue.str2Long(ddo.getString(444), 1L);

        // The text is split on backslashes. Part one is the row spacing and part two the column
        // spacing, each 0.0 when absent or unparsable.
        String[] sa = DcmValue.str2StringArray(ddo.getString(486), "\\");
        pixelSpacingRow = pixelSpacingColumn = 0.0;

        if( sa.length > 0) pixelSpacingRow = DcmValue.str2Double(sa[0], 0.0);
        if( sa.length > 1) pixelSpacingColumn = DcmValue.str2Double(sa[1], 0.0);

        // Slice thickness falls back to 1.0, and slice location to 0.0.
        sliceThickness = DcmValue.str2Double(ddo.getString(162), 1.0);
        sliceLocation = DcmValue.str2Double(ddo.getString(467), 0.0);

        samplesPPixel = ddo.getUS(477);


        String s = ddo.getString(478);
        // An exact, case-sensitive compare against the returned string. Any other text leaves
        // PI_UNSUPPORTED.
        if( s.compareTo("MONOCHROME1") == 0) photometricInterpretation = PI_MONOCHROME1;
        if( s.compareTo("MONOCHROME2") == 0) photometricInterpretation = PI_MONOCHROME2;
        if( s.compareTo("PALETTE COLOR") == 0) photometricInterpretation = PI_PALETTE_COLOR;


        rows = ddo.getUS(482);
        columns = ddo.getUS(483);


        bitsAllocated = ddo.getUS(491);
        // Above 8 bits allocated, each pixel is read as two bytes.
        oneBytePixel = ( bitsAllocated <= 8 );

        bitsStored = ddo.getUS(492);
        highBit = ddo.getUS(493);
        // A value of 0 means unsigned, and any other value means signed.
        unsignedPixel = (ddo.getUS(494) == 0);


        // Type 2 or Type 1c depends on image class


        if( ddo.isAvailable(506) &
            ddo.hasValue(506))
        {
            sa = DcmValue.str2StringArray(ddo.getString(506), "\\");
            // Only the first backslash-separated value is used. Center falls back to 2048 and
            // width to 4096 when it does not parse.
            windowCenter = (int)DcmValue.str2Long(sa[0], 2048);

            sa = DcmValue.str2StringArray(ddo.getString(507), "\\");
            windowWidth = (int)DcmValue.str2Long(sa[0], 4096);

            isCenterWidth = true;
        }


        // Type 1 fields


        classUID = ddo.getString(7);
        instanceUID = ddo.getString(8);


        // Rescale values are read only for this class UID, and otherwise stay 0. str2Long rejects
        // text like "0.5", which then gives the default.
        if( classUID.compareTo("1.2.840.10008.5.1.4.1.1.2") == 0 )
        {
            rescaleIntercept = (int)DcmValue.str2Long(ddo.getString(508), 0);
            rescaleSlope = (int)DcmValue.str2Long(ddo.getString(509), 1);
        }

    }


    /** Extract raw pixel data from byte array and map onto a short array.
     * This is done to have only one pixel representation (signed short).
     *
     * @param ddo DcmDataObject that contains the pixel data element.
     * @exception Exception if (byte buffer) is smaller than number of
     * pixels or if (ddo) does not contain the pixel data element.
     */
    private void extractPixels(DcmDataObject ddo) throws Exception
    {
        if( ddo.hasValue(1388) == false) throw new
                Exception("GeneralImageIOD.extractPixels: Can't find pixel data");

        // Bytes beyond rows * columns pixels are ignored.
        int nPixel = rows * columns;
        DcmValue dcv = ddo.getDcmValue(1388);
        byte[] data = dcv.getData();

        if( oneBytePixel == true )
        {
            if( data.length < nPixel) throw new
                    Exception("GeneralImageIOD.extractPixels: Not enough pixel data");
        }
        else
        {
            if( data.length < 2 * nPixel) throw new
                    Exception("GeneralImageIOD.extractPixels: Not enough pixel data");
        }

        pixel16 = new short[nPixel];


        // For example, 16 allocated and 12 stored give a shift of 4 and a mask of 0x0fff.
        int numShift = bitsAllocated - bitsStored;  // depends on image type
        int bitMask = (int)Math.pow(2.0, bitsStored) - 1;

        short v;
        int i = 0;
        int p = 0;

        if( oneBytePixel == true )
        {
            while( p < nPixel )
            {
                if( unsignedPixel == true )
                {
                    // The mask drops bits above bitsStored, so the value is never negative.
                    pixel16[p++] = (short)((data[i++]) & bitMask);
                }
                else
                {
                    // For example, with 7 bits stored, byte 0x7f shifted left by 1 is (byte)0xfe,
                    // or -2, and shifted back it is -1.
                    v = data[i++];
                    // sign extend from 'bitsStored' within the 8 bit sample
                    pixel16[p++] = (short)(((byte)(v << numShift)) >> numShift);
                }
            }
        }
        else
        // Handle 16 Bit/pixel data.
        {
            while( p < nPixel )
            {
                // Low byte first. For example, with 12 bits stored, signed raw 0x0fff shifted by 4
                // is (short)0xfff0, or -16, and shifted back it is -1.
                v = (short)((data[i++] & 0xFF) | ((data[i++] & 0xFF) << 8));

                if( unsignedPixel == true )
                {
                    // With 16 bits stored, values above 32767 stay negative shorts, and
                    // unsignedPixel tells readers to treat them as unsigned.
                    pixel16[p++] = (short)(v & bitMask);
                }
                else
                {
                    // sign extend from 'bitsStored' within the 16 bit sample
                    pixel16[p++] = (short)(((short)(v << numShift)) >> numShift);
                }
            }
        }

    }


    /** Set an inverted gray color map to represent a monochrome1 image.
     */
    private void setMonochrome1ColorModel()
    {
        byte[] cTab = new byte[256];

        for( int i = 0; i < cTab.length; ++i)
        {
            // Entry i maps to gray 255 - i, so index 0 is white.
            cTab[i] = (byte)(255 - i);
        }

        // 8-bit indices and 256 entries, with the same table for red, green and blue.
        cModel = new IndexColorModel(8, cTab.length, cTab, cTab, cTab);
    }


    /** Set a 256 entry gray color map to represent a monochrome2 image.
     */
    private void setMonochrome2ColorModel()
    {
        byte[] cTab = new byte[256];

        for( int i = 0; i < cTab.length; ++i)
        {
            // An identity ramp: index 0 is black and 255 is white.
            cTab[i] = (byte)i;
        }

        cModel = new IndexColorModel(8, cTab.length, cTab, cTab, cTab);
    }


    /** Set a color map from the palette color LUTs to represent a
     * palette color image.
     */
    private void extractLUT(DcmDataObject ddo) throws Exception
    {
        DcmValue dcvDescRed = ddo.getDcmValue(513);
        DcmValue dcvDescGreen = ddo.getDcmValue(514);
        DcmValue dcvDescBlue = ddo.getDcmValue(515);

        if( (dcvDescRed == null) |
            (dcvDescGreen == null) |
            (dcvDescBlue == null) ) throw new
                Exception("GeneralImageIOD.extractLUT: Can't find LUT descriptors");

        DcmValue dcvDataRed = ddo.getDcmValue(517);
        DcmValue dcvDataGreen = ddo.getDcmValue(518);
        DcmValue dcvDataBlue = ddo.getDcmValue(519);

        if( (dcvDataRed == null) |
            (dcvDataGreen == null) |
            (dcvDataBlue == null) ) throw new
                Exception("GeneralImageIOD.extractLUT: Can't find LUT data");


        // One entry per pixel value from 0 to maxPixelValue, so 8 bits stored gives 256. Entries
        // the LUT does not reach stay 0, which is black.
        byte rTab[] = new byte[maxPixelValue + 1];
        byte gTab[] = new byte[maxPixelValue + 1];
        byte bTab[] = new byte[maxPixelValue + 1];

        setColorComponent(dcvDescRed, dcvDataRed, rTab);
        setColorComponent(dcvDescGreen, dcvDataGreen, gTab);
        setColorComponent(dcvDescBlue, dcvDataBlue, bTab);


        cModel = new IndexColorModel(bitsStored, rTab.length, rTab, gTab, bTab);

    }

    /** Reads color map entries form LUT descriptor 'dcvDesc'
     * and stores them into 'cTab'.
     * @exception Exception if
     *  - firstMappedPixel is less than zero
     *  - more than 8 bit/color componet
     */
    private void setColorComponent(DcmValue dcvDesc,
                                    DcmValue dcvData,
                                    byte[] cTab) throws Exception
    {
        // The descriptor holds three 16-bit values: entry count, first mapped pixel and bits per
        // entry.
        if( dcvDesc.getData() == null || dcvDesc.getData().length < 6) throw new
                Exception("GeneralImageIOD.setColorComponent: Incomplete LUT descriptor");

        int numEntries = DcmValue.bufToSS( dcvDesc.getData(), 0);
        // Read as a signed short, so a first pixel of 32768 or more comes back negative and is
        // rejected below.
        int firstMappedPixel = DcmValue.bufToSS( dcvDesc.getData(), 2);
        int numBits = DcmValue.bufToSS( dcvDesc.getData(), 4);

        if( firstMappedPixel < 0) throw new
                Exception("GeneralImageIOD.setColorComponent: Only unsigned integer pixel values supported");

        if( numBits > 8) throw new
                Exception("GeneralImageIOD.setColorComponent: Max. 8 bit/color component supported");


        // For example, 8 bits gives 0xff, so each 16-bit LUT word keeps only its low 8 bits.
        int lutMask = (int)Math.pow(2.0, numBits) - 1;
        int lastMappedPixel = firstMappedPixel + numEntries - 1;

        // Limit mapped last pixel value to avoid overrange of table index
        int idxLast = cTab.length - 1;

        // For example, with 256 table entries, first pixel 200 and 100 entries, the last pixel
        // drops from 299 to 255 and the count to 56.
        if( lastMappedPixel > idxLast )
        {
            lastMappedPixel = idxLast;
            numEntries = lastMappedPixel - firstMappedPixel + 1;
        }

        byte[] lutData = dcvData.getData();
        // Each LUT entry is two bytes, so an odd trailing byte is ignored.
        int numDataEntries = (lutData == null) ? 0 : lutData.length / 2;

        // Stops at the end of the table or the end of the LUT data, whichever comes first.
        for( int i = 0; firstMappedPixel + i <= idxLast && i < numDataEntries; ++i)
        {
            cTab[firstMappedPixel + i] = (byte)(DcmValue.bufToUS(lutData,
                                                i * 2)
                             & lutMask);
        }

        // The mapped range becomes the window: width is the entry count and center the midpoint.
        // For example, 0..255 gives width 256 and center 127. Each component overwrites it, so
        // blue's is kept.
        isCenterWidth = true;
        windowWidth = numEntries;
        windowCenter =
            ( lastMappedPixel + firstMappedPixel ) / 2;
    }
}
