package rad.dicom.dcm;

import java.util.Hashtable;

/**
 * DcmDDE is the dicom data dictionary of the library. It turns the type
 * numbers, by which the library names its elements, into group, element,
 * value representation (VR) and name, and a group/element tag back into a
 * type number.
 *
 * VR codes 1..26 are the DICOM VRs in alphabetical order, AE=1 .. UT=26.
 * An unknown tag has type 0 and VR code 0.
 *
 */
public class DcmDDE {

    /**
     * Each code is one more than the index of its letters in vrNames. A new VR has to be added to
     * both in the same position, and vrCodeToString checks against AE and UT as bounds.
     */
    private static final int AE=1, AS=2, AT=3, CS=4, DA=5, DS=6, DT=7, FD=8, FL=9, IS=10,
        LO=11, LT=12, OB=13, OW=14, PN=15, SH=16, SL=17, SQ=18, SS=19, ST=20, TM=21, UI=22,
        UL=23, UN=24, US=25, UT=26;

    /**
     * Index 0 holds code 1, so vrNames[21] is "UI" for code 22.
     */
    private static final String[] vrNames = {
        "AE", "AS", "AT", "CS", "DA", "DS", "DT", "FD", "FL", "IS", "LO", "LT", "OB",
        "OW", "PN", "SH", "SL", "SQ", "SS", "ST", "TM", "UI", "UL", "UN", "US", "UT" };

    /**
     * The entries in group and element order. Their type numbers rise with
     * group and element.
     */
    private static final DcmDataDictionaryElement[] dictionary = {
        new DcmDataDictionaryElement(0x0002, 0x0001, OB, "File Meta Information Version", 1),
        new DcmDataDictionaryElement(0x0002, 0x0002, UI, "Media Storage SOP Class UID", 2),
        new DcmDataDictionaryElement(0x0002, 0x0003, UI, "Media Storage SOP Instance UID", 3),
        new DcmDataDictionaryElement(0x0002, 0x0010, UI, "Transfer Syntax UID", 4),
        new DcmDataDictionaryElement(0x0002, 0x0012, UI, "Implementation Class UID", 5),
        new DcmDataDictionaryElement(0x0002, 0x0013, SH, "Implementation Version Name", 6),
        new DcmDataDictionaryElement(0x0008, 0x0016, UI, "SOP Class UID", 7),
        new DcmDataDictionaryElement(0x0008, 0x0018, UI, "SOP Instance UID", 8),
        new DcmDataDictionaryElement(0x0008, 0x0020, DA, "Study Date", 9),
        new DcmDataDictionaryElement(0x0008, 0x0021, DA, "Series Date", 10),
        new DcmDataDictionaryElement(0x0008, 0x0032, TM, "Acquisition Time", 11),
        new DcmDataDictionaryElement(0x0008, 0x0080, LO, "Institution Name", 12),
        new DcmDataDictionaryElement(0x0010, 0x0010, PN, "Patient's Name", 104),
        new DcmDataDictionaryElement(0x0010, 0x0020, LO, "Patient ID", 105),
        new DcmDataDictionaryElement(0x0010, 0x0030, DA, "Patient's Birth Date", 107),
        new DcmDataDictionaryElement(0x0010, 0x0040, CS, "Patient's Sex", 108),
        new DcmDataDictionaryElement(0x0010, 0x1010, AS, "Patient's Age", 109),
        new DcmDataDictionaryElement(0x0010, 0x1030, DS, "Patient's Weight", 110),
        new DcmDataDictionaryElement(0x0018, 0x0050, DS, "Slice Thickness", 162),
        new DcmDataDictionaryElement(0x0018, 0x0080, DS, "Repetition Time", 163),
        new DcmDataDictionaryElement(0x0018, 0x0081, DS, "Echo Time", 164),
        new DcmDataDictionaryElement(0x0020, 0x0010, SH, "Study ID", 441),
        new DcmDataDictionaryElement(0x0020, 0x0011, IS, "Series Number", 442),
        new DcmDataDictionaryElement(0x0020, 0x0013, IS, "Image Number", 444),
        new DcmDataDictionaryElement(0x0020, 0x1041, DS, "Slice Location", 467),
        new DcmDataDictionaryElement(0x0028, 0x0002, US, "Samples per Pixel", 477),
        new DcmDataDictionaryElement(0x0028, 0x0004, CS, "Photometric Interpretation", 478),
        new DcmDataDictionaryElement(0x0028, 0x0010, US, "Rows", 482),
        new DcmDataDictionaryElement(0x0028, 0x0011, US, "Columns", 483),
        new DcmDataDictionaryElement(0x0028, 0x0030, DS, "Pixel Spacing", 486),
        new DcmDataDictionaryElement(0x0028, 0x0100, US, "Bits Allocated", 491),
        new DcmDataDictionaryElement(0x0028, 0x0101, US, "Bits Stored", 492),
        new DcmDataDictionaryElement(0x0028, 0x0102, US, "High Bit", 493),
        new DcmDataDictionaryElement(0x0028, 0x0103, US, "Pixel Representation", 494),
        new DcmDataDictionaryElement(0x0028, 0x1050, DS, "Window Center", 506),
        new DcmDataDictionaryElement(0x0028, 0x1051, DS, "Window Width", 507),
        new DcmDataDictionaryElement(0x0028, 0x1052, DS, "Rescale Intercept", 508),
        new DcmDataDictionaryElement(0x0028, 0x1053, DS, "Rescale Slope", 509),
        new DcmDataDictionaryElement(0x0028, 0x1101, US, "Red Palette Color LUT Descriptor", 513),
        new DcmDataDictionaryElement(0x0028, 0x1102, US, "Green Palette Color LUT Descriptor", 514),
        new DcmDataDictionaryElement(0x0028, 0x1103, US, "Blue Palette Color LUT Descriptor", 515),
        new DcmDataDictionaryElement(0x0028, 0x1201, OW, "Red Palette Color LUT Data", 517),
        new DcmDataDictionaryElement(0x0028, 0x1202, OW, "Green Palette Color LUT Data", 518),
        new DcmDataDictionaryElement(0x0028, 0x1203, OW, "Blue Palette Color LUT Data", 519),
        new DcmDataDictionaryElement(0x7FE0, 0x0010, OW, "Pixel Data", 1388)
    };

    /**
     * The entries keyed by their Integer type, and by their Integer tag
     * (group in the upper, element in the lower 16 bits).
     */
    private static Hashtable typeTable = new Hashtable();
    /**
     * Both tables are filled once, when the class loads, and nothing here changes them later, so
     * every lookup only reads them.
     */
    private static Hashtable tagTable = new Hashtable();

    static {
        // An entry with a type or tag already used would replace the earlier one in that table.
        // Type numbers may have gaps, as 12 to 104 does, because only uniqueness matters.
        for (int i=0; i<dictionary.length; i++) {
            DcmDataDictionaryElement dde = dictionary[i];
            typeTable.put(new Integer(dde.type), dde);
            // Group 0x0028 and element 0x0010 give the key 0x00280010. An element above 0xFFFF
            // would run into the group bits and could collide with another tag.
            tagTable.put(new Integer((dde.group << 16) | dde.element), dde);
        }
    }

    /**
     * Returns the group of a type, 0 for an unknown type.
     */
    public static int getDictGroup(int type) {
        // No entry has group 0, so a result of 0 can only mean an unknown type.
        DcmDataDictionaryElement dde = (DcmDataDictionaryElement)typeTable.get(new Integer(type));
        if (dde == null) {
            return 0;
        }
        return dde.group;
    }

    /**
     * Returns the element of a type, 0 for an unknown type.
     */
    public static int getDictElement(int type) {
        // No entry has element 0, so 0 marks an unknown type here as well.
        DcmDataDictionaryElement dde = (DcmDataDictionaryElement)typeTable.get(new Integer(type));
        if (dde == null) {
            return 0;
        }
        return dde.element;
    }

    /**
     * Returns the name of a type, "Unknown" for type 0 or any other unknown
     * type.
     */
    public static String getDictName(int type) {
        DcmDataDictionaryElement dde = (DcmDataDictionaryElement)typeTable.get(new Integer(type));
        if (dde == null) {
            return "Unknown";
        }
        return dde.name;
    }

    /**
     * Returns the type of a tag, 0 for an unknown tag.
     */
    public static int getDictType(int group, int element) {
        // Only an exact group and element match is found. Any tag not listed in the dictionary
        // gives 0.
        DcmDataDictionaryElement dde = getEntry(group, element);
        if (dde == null) {
            return 0;
        }
        return dde.type;
    }

    /**
     * Returns the VR code of a tag, 0 for an unknown tag.
     */
    public static int getDictVRCode(int group, int element) {
        // The result can go straight to vrCodeToString, where the 0 of an unknown tag gives "??".
        DcmDataDictionaryElement dde = getEntry(group, element);
        if (dde == null) {
            return 0;
        }
        return dde.vrCodeDef;
    }

    /**
     * Returns the two letters of a VR code, "??" for any code outside 1..26.
     */
    public static String vrCodeToString(int vr) {
        // Code 13 gives "OB". Code 0 and negative codes give "??" like any code above 26.
        if ((vr < AE) || (vr > UT)) {
            return "??";
        }
        return vrNames[vr-1];
    }

    private static DcmDataDictionaryElement getEntry(int group, int element) {
        // The key has to be built exactly as in the static block, or no tag would be found.
        return (DcmDataDictionaryElement)tagTable.get(new Integer((group << 16) | element));
    }
}
