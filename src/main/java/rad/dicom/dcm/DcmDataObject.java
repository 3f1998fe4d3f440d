package rad.dicom.dcm;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;

/**
 * DcmDataObject is a object tree representation of a dicom stream.
 * It mirrors the group/element structure of a DICOM tags.
 * 
 * The getXX() methods are used to retrieve Dicom data.
 * The setXX() methods are used to insert Dicom data into the DcmDataObject.
 * 
 * The getXXArray will return an java-Array representing the Dicom multi value.
 * 
 * The only exception at the moment are the strings, where a Dicom multivalue
 * is delimited by backslash charater. The Values between the delimiters
 * must be retrieved with getStringArray().
 *
 */
public class DcmDataObject implements Cloneable, Serializable {

    /**
     * Each constant is a distinct power of two, from 1 through 256. Encoding, structure and
     * storage each hold one of them.
     */
    public static final int LITTLE_ENDIAN = 1;
    public static final int BIG_ENDIAN = 2;
    public static final int AUTO_ENDIAN = 4;
    public static final int IMPLICITE_VR = 8;
    public static final int EXPLICITE_VR = 16;
    public static final int AUTO_VR = 32;
    public static final int PLAIN_STORAGE = 64;
    public static final int META_STORAGE = 128;
    public static final int AUTO_STORAGE = 256;

    /**
     * Maps an Integer group number to the DcmElements of that group. Group-length elements
     * (element 0) are never stored here; they are derived from DcmElements.getLength() when asked
     * for.
     */
    Hashtable grouptable = new Hashtable();
    /**
     * Tells pop() to emit the derived group-length element before the first real element of the
     * lowest group. It is true whenever no group has been partly popped.
     */
    private boolean popNewGroup=true;

    private int encoding = LITTLE_ENDIAN;
    private int structure = EXPLICITE_VR;
    private int storage = META_STORAGE;

    /**
     * Standard constructor creates an empty DcmDataObject.
     */
    public DcmDataObject() {

    }

    /**
     * Constructor to create a DcmDataObject with special
     * encoding, structure and storage.
     */
    public DcmDataObject(int enc, int str, int sto) {
        encoding = enc;
        structure = str;
        storage = sto;
    }

    public DcmDataObject(DcmDataObject o) {
        // Hashtable.clone copies only the table, so both objects share the same DcmElements and
        // DcmValue instances. A push or pop on an existing group of one shows up in the other.
        grouptable = (Hashtable)o.grouptable.clone();
        encoding = o.getEncoding();
        structure = o.getStructure();
        storage = o.getStorage();
    }
    
    public int getEncoding() {
        return encoding;
    }
    
    public int getStructure() {
        return structure;
    }

    public int getStorage() {
        return storage;
    }

    public void setStorage(int sto) {
        storage=sto;
    }

    public Object clone() {
        return getCopyOfMe();
    }

    public boolean equals (Object o) {
        if(!(o instanceof DcmDataObject))
            return false;
        DcmDataObject e = (DcmDataObject)o;
        if (getStorage() != e.getStorage()) {
            return false;
        }
        if (getEncoding() != e.getEncoding()) {
            return false;
        }
        if (getStructure() != e.getStructure()) {
            return false;
        }
        return ( grouptable.equals( e.grouptable ) );
    }

    public int hashCode () {
        return Objects.hash(getStorage(), getEncoding(), getStructure(), grouptable);
    }

    /**
     * Creates a copy of me and pushes all elements
     * back into me.
     */
    public DcmDataObject getCopyOfMe() {
        // pop() is the only ordered traversal and it empties this object. So every value is moved
        // into two fresh objects, and this object is then refilled from the second one.
        // Group-length elements come out of pop(), but push() drops them, so lengths are
        // recomputed on every side. The copy holds the same DcmValue instances, not copies of
        // them.
        DcmDataObject newSDDO = new DcmDataObject(encoding, structure, storage);
        // Its default structure only affects its own length counters. Lengths are recomputed with
        // this object's structure when the values are pushed back.
        DcmDataObject saveSDDO = new DcmDataObject();

        DcmValue value;
        // The loop ends when pop() returns null, which also resets popNewGroup for the next
        // traversal.
        while((value=pop())!=null) {
            newSDDO.push(value);
            saveSDDO.push(value);
        }

        DcmValue dcmval;
        while( (dcmval=saveSDDO.pop()) != null)
            push(dcmval);

        return newSDDO;
    }

    public DcmDataObject getHeaderCopyOfMe() {
        DcmDataObject newSDDO = new DcmDataObject(encoding, structure, storage);
        DcmDataObject saveSDDO = new DcmDataObject();

        DcmValue value;
        while((value=pop())!=null) {
            saveSDDO.push(value);
            // Every element of group 0x7FE0 stays out of the copy, its derived group length
            // included, but is still saved for restoring this object.
            if (value.getGroup() != 0x7FE0) {
                newSDDO.push(value);
            }
        }

        DcmValue dcmval;
        while( (dcmval=saveSDDO.pop()) != null)
            push(dcmval);

        return newSDDO;
    }

    /**
     * push an DcmValue object into the DcmDataObject tree
     * 
     */
    public void push(DcmValue dcmval) {
        // Null values and element 0 are ignored. A group length is always derived from the stored
        // elements, never taken from a pushed value, so pop() output can be pushed straight back.
        if (dcmval == null) {
            return;
        }
        if (dcmval.getElement() == 0) {
            return;
        }
        Integer group = new Integer(dcmval.getGroup());
        Integer element = new Integer(dcmval.getElement());

        DcmElements dcmElements = ((DcmElements)grouptable.get(group));
        if(dcmElements==null) {
            dcmElements = new DcmElements();
            grouptable.put(group, dcmElements);
        }

        // A value with the same group and element replaces the old one. Its encoded length is
        // subtracted first, so the group length counts each element once. Example: replacing 4
        // data bytes (counted 12) with 6 (counted 14) raises the length by 2.
        DcmValue oldDcmValue = ((DcmValue)dcmElements.get(element));
        if (oldDcmValue != null) {
            dcmElements.subLength(oldDcmValue, structure);
        }
        dcmElements.put(element, dcmval);
        dcmElements.addLength(dcmval, structure);
    }

    /**
     * Returns and remove the "first" object of the object tree, whereas
     * the group length element of one group is the first element in that
     * tree. The elements of one group are sorted before the elements
     * of a group with a higher nubber.
     */
    public DcmValue pop() {
        // 0x10000 is above any 16-bit group or element number, so the first key seen always
        // becomes the minimum.
        int mingroup=0x10000,minelement=0x10000;

        // An empty object ends a traversal, and the next traversal starts with a group length
        // again.
        if(grouptable.size()==0) {
            popNewGroup = true;
            return null;
        }
        Enumeration e=grouptable.keys();
        while(e.hasMoreElements()) {
            int key=((Integer)e.nextElement()).intValue();
            if(key < mingroup) mingroup=key;
        }

        DcmElements myGroup = (DcmElements)grouptable.get(new Integer(mingroup));
        // The first call for a group returns a new element 0 holding the group's encoded length in
        // 4 bytes, and removes nothing. Later calls remove the elements in ascending element
        // order.
        if(popNewGroup) {
            popNewGroup=false;
            byte[] buf=new byte[4];
            DcmValue.ulToBuf(myGroup.getLength(), buf, 0);
            return new DcmValue(mingroup,0,buf);
        }

        Enumeration e1=myGroup.keys();
        while(e1.hasMoreElements()) {
            int key=((Integer)e1.nextElement()).intValue();
            if(key < minelement) minelement=key;
        }

        DcmValue myElement=(DcmValue)myGroup.get(new Integer(minelement));

        // Removing does not change the group's length counter. The length was already emitted when
        // the group started.
        myGroup.remove(new Integer(minelement));
        // An emptied group is dropped, so the next call moves on to the next higher group and
        // begins with its group length.
        if(myGroup.size()==0) {
            grouptable.remove(new Integer(mingroup));
            popNewGroup=true;
        }
        return myElement;
    }

    /**
     * Returns true if there is an entry for the element. This
     * will be true even if data of zero length is included.
     * 
     */
    public boolean isAvailable(int type) {
        // type is turned into a group and element by the dictionary. Every type-based overload
        // below does the same.
        return isAvailable(DcmDDE.getDictGroup(type), DcmDDE.getDictElement(type));
    }

    /**
     * Returns true if there is an entry for the element. This
     * will be true even if data of zero length is included.
     * 
     */
    public boolean isAvailable(int group, int element) {
        if (getDcmValue(group, element) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true if there is an entry for the element with
     * data of length greater zero and the length
     * fits the VR length of one element.
     * 
     */
    public boolean hasValue(int type) {
        return hasValue(DcmDDE.getDictGroup(type), DcmDDE.getDictElement(type));
    }

    /**
     * Returns true if there is an entry for the element with
     * data of length greater zero and the length
     * fits the VR length of one element.
     * 
     */
    public boolean hasValue(int group, int element) {
        // Fixed-size VR codes need a length that is a positive multiple of the value size. For
        // example, VR code 0x09 is true with 12 bytes and false with 6. Any other VR code needs
        // only one byte.
        if (!isAvailable(group, element)) {
            return false;
        }
        DcmValue dcmval = getDcmValue(group, element);
        int length = dcmval.getData().length;
        if (dcmval != null) {
            switch (dcmval.getVR()) {
            case 0x08: // length has to be 8 or N*8
                if ((length >= 8) & (length % 8 == 0)) return true;
                break;
            case 0x09: // length has to be 4 or N*4
            case 0x11:
            case 0x17:
                if ((length >= 4) & (length % 4 == 0)) return true;
                break;
            case 0x13: // length has to be 2 or N*2
            case 0x19:
                    if ((length >= 2) & (length % 2 == 0)) return true;
                    break;
            default:
                if (length > 0) return true;
            }
        }
        return false;
    }

    /**
     * Returns the multiplicity value of an dicom Element. Returns 0,
     * in the case of this element is not available or has no value or
     * has no format that fits it's VR length.
     * 
     */
    public int getMultiplicity(int type) {
        return getMultiplicity(DcmDDE.getDictGroup(type), DcmDDE.getDictElement(type));
    }

    /**
     * Returns the multiplicity value of an dicom Element. Returns 0,
     * in the case of this element is not available or has no value or
     * has no format that fits it's VR length.
     * 
     */
    public int getMultiplicity(int group, int element) {
        if (!isAvailable(group, element)) {
            return 0;
        }
        DcmValue dcmval = getDcmValue(group, element);
        int length = dcmval.getData().length;
        if (dcmval != null) {
            // A fixed-size VR code gives the length divided by the value size, or 0 if it does not
            // divide. VR code 0x13 gives 3 for 6 bytes and 0 for 5.
            switch (dcmval.getVR()) {
            case 0x08: // length has to be 8 or N*8
                if (length % 8 != 0) return 0;
                return length / 8;
            case 0x09: // length has to be 4 or N*4
            case 0x11:
            case 0x17:
                if (length % 4 != 0) return 0;
                return length / 4;
            case 0x13: // length has to be 2 or N*2
            case 0x19:
                if (length % 2 != 0) return 0;
                return length / 2;
            default:
                // string values: count the backslash delimited parts
                int n = (length == 0) ? 0 : 1;
                // Backslash bytes are counted in the raw data: "A\B\C" gives 3.
                for (int i=0; i<length; i++) {
                    byte ss = dcmval.getData()[i];
                    if (ss == '\\') n++;
                }
                return n;
            }
        }
        return 0;
    }

    /**
     * Returns a DcmValue object from the DcmDataObject tree
     * 
     */
    public DcmValue getDcmValue(int type) {
        return getDcmValue(DcmDDE.getDictGroup(type), DcmDDE.getDictElement(type));
    }

    /**
     * Returns a DcmValue object from the DcmDataObject tree
     * 
     */
    public DcmValue getDcmValue(int group, int element) {
        DcmElements dcmElems=(DcmElements)grouptable.get(new Integer(group));
        if(dcmElems!=null) {
            // Element 0 is never stored. A fresh group-length value is built from the current
            // length on each call. A missing group gives null, even for element 0.
            if (element == 0) {
                byte[] buf=new byte[4];
               int length = dcmElems.getLength();
                DcmValue.ulToBuf(length, buf, 0);
                return new DcmValue(group,0,buf);
            } else {
                return (DcmValue)dcmElems.get(new Integer(element));
            }
        }
        return null;
    }

    /**
     * Returns the value part of a DcmValue object from the DcmDataObject tree
     * Original Dcm VR is supressed.
     * 
     */
    public byte[] getData(int type) {
        return getData(DcmDDE.getDictGroup(type), DcmDDE.getDictElement(type));
    }

    /**
     * Returns the value part of a DcmValue object from the DcmDataObject tree
     * Original Dcm VR is supressed.
     * 
     */
    public byte[] getData(int group, int element) {
        DcmValue dcmval = getDcmValue(group, element);
        if(dcmval!=null)
            return dcmval.getData();
        // A missing element gives an empty array, never null.
        return new byte[0];
    }

    /**
     * Removes a DcmValue object from the DcmDataObject tree
     * 
     */
    public void removeObject(int type) {
        removeObject(DcmDDE.getDictGroup(type), DcmDDE.getDictElement(type));
    }

    /**
     * Removes a DcmValue object from the DcmDataObject tree
     * 
     */
    public void removeObject(int group, int element) {
        DcmElements dcmElems=(DcmElements)grouptable.get(new Integer(group));
        if(dcmElems==null) return;
        // The group length loses the removed value, and an emptied group is dropped as in pop().
        dcmElems.subLength((DcmValue)dcmElems.remove(new Integer(element)), structure);
        if(dcmElems.size()==0) grouptable.remove(new Integer(group));
    }

    /**
     * Returns a String from a String Element. Returns an
     * empty String for elements that are not available
     * or have no value.
     */
    public String getString(int type) {
        return getString(DcmDDE.getDictGroup(type), DcmDDE.getDictElement(type));
    }

    /**
     * Returns a String from a String Element. A trailing padding
     * space or zero byte of an even length value is removed.
     * Returns an empty String for elements that are not available
     * or have no value.
     * 
     */
    public String getString(int group, int element) {
        String result = "";
        DcmValue dcmval = getDcmValue(group,element);
        if (dcmval != null) {
            byte[] data = dcmval.getData();
            if (data.length>0) {
                // Only an even-length value loses one trailing zero or space byte. "ABC " (4
                // bytes) gives "ABC", while "AB " (3 bytes) stays "AB ". Bytes are decoded with
                // the platform default charset.
                if (data.length % 2 == 0) {
                    int last = data.length-1;
                    if ((data[last] == 0) || (data[last] == 0x20)) {
                        result = new String(data, 0, last);
                    } else {
                        result = new String(data);
                    }
                } else {
                    result = new String(data);
                }
            }
        }
        return result;
    }

    /**
     * Returns a StringArray from a String Element, splits the DICOM multi value
     * into a java array.
     *
     */
    public String[] getStringArray(int type) {
        return getStringArray(DcmDDE.getDictGroup(type), DcmDDE.getDictElement(type));
    }

    /**
     * Returns a StringArray from a String Element, splits the DICOM multi value
     * into a java array.
     *
     */
    public String[] getStringArray(int group, int element) {
        String s = getString(group, element);
        if (s == null) {
            return null;
        }
        return DcmValue.str2StringArray(s, "\\");
    }

    /**
     * Returns a SignedShort from a Short Element. Returns the toal 0,
     * in the case of this element is not available or has no value or
     * has no format that fits it's VR length.
     */
    public short getSS(int type) {
        return getSS(DcmDDE.getDictGroup(type), DcmDDE.getDictElement(type));
    }

    /**
     * Returns a SignedShort from a Short Element. Returns the toal 0,
     * in the case of this element is not available or has no value or
     * has no format that fits it's VR length.
     */
    public short getSS(int group, int element) {
        short result = 0;
        DcmValue dcmval = getDcmValue(group, element);
        if (dcmval != null) {
            byte[] data = dcmval.getData();
            // Only the first value is read and any extra bytes are ignored. Fewer than 2 bytes
            // give 0. The other single-value getters follow the same rule with their own size.
            if (data.length >= 2) {
                return DcmValue.bufToSS(data, 0);
            }
        }
        return result;
    }

    /**
     * Returns a array of SignedShort values from a Short Element. Returns null,
     * in the case of this element is not available or has no value or
     * has no format that fits it's VR length.
     */
    public short[] getSSArray(int type) {
        return getSSArray(DcmDDE.getDictGroup(type), DcmDDE.getDictElement(type));
    }

    /**
     * Returns a array of SignedShort values from a Short Element. Returns null,
     * in the case of this element is not available or has no value or
     * has no format that fits it's VR length.
     */
    public short[] getSSArray(int group, int element) {
        short[] values;
        DcmValue dcmval = getDcmValue(group, element);
        if (dcmval != null) {
            byte[] data = dcmval.getData();
            // The length must be a positive multiple of 2, otherwise the result is null. 6 bytes
            // give three values, read at offsets 0, 2 and 4.
            if ((data.length < 2) | (data.length % 2 != 0)) {
                return null;
            }
            values = new short[data.length/2];
            int i = 0;
            for (int offset=0; offset<data.length; offset+=2) {
                values[i++] = DcmValue.bufToSS(data, offset);
            }
            return values;
        }
        return null;
    }

    /**
     * Returns a SignedInt from a Short Element. Returns the toal 0,
     * in the case of this element is not available or has no value or
     * has no format that fits it's VR length.
     */
    public int getSL(int type) {
        return getSL(DcmDDE.getDictGroup(type), DcmDDE.getDictElement(type));
    }

    /**
     * Returns a SignedInt from a Short Element. Returns the toal 0,
     * in the case of this element is not available or has no value or
     * has no format that fits it's VR length.
     */
    public int getSL(int group, int element) {
        int result = 0;
        DcmValue dcmval = getDcmValue(group, element);
        if (dcmval != null) {
            byte[] data = dcmval.getData();
            if (data.length >= 4) {
                return DcmValue.bufToSL(data, 0);
            }
        }
        return result;
    }

    /**
     * Returns a array of SignedInt values from a Short Element. Returns null,
     * in the case of this element is not available or has no value or
     * has no format that fits it's VR length.
     */
    public int[] getSLArray(int type) {
        return getSLArray(DcmDDE.getDictGroup(type), DcmDDE.getDictElement(type));
    }

    /**
     * Returns a array of SignedInt values from a Short Element. Returns null,
     * in the case of this element is not available or has no value or
     * has no format that fits it's VR length.
     */
    public int[] getSLArray(int group, int element) {
        int[] values;
        DcmValue dcmval= getDcmValue(group, element);
        if (dcmval != null) {
            byte[] data = dcmval.getData();
            // Same rule with 4-byte values: 8 bytes give two values, 6 bytes give null.
            if ((data.length < 4) | (data.length % 4 != 0)) {
                return null;
            }
            values = new int[data.length/4];
            int i = 0;
            for (int offset=0; offset<data.length; offset+=4) {
                values[i++] = DcmValue.bufToSL(data, offset);
            }
            return values;
        }
        return null;
    }

    /**
     * Returns a UnsignedShort from a Short Element. Returns the toal 0,
     * in the case of this element is not available or has no value or
     * has no format that fits it's VR length.
     */
    public int getUS(int type) {
        return getUS(DcmDDE.getDictGroup(type), DcmDDE.getDictElement(type));
    }

    /**
     * Returns a UnsignedShort from a Short Element. Returns the toal 0,
     * in the case of this element is not available or has no value or
     * has no format that fits it's VR length.
     */
    public int getUS(int group, int element) {
        int result = 0;
        DcmValue dcmval = getDcmValue(group, element);
        if (dcmval != null) {
            byte[] data = dcmval.getData();
            if (data.length >= 2) {
                return DcmValue.bufToUS(data, 0);
            }
        }
        return result;
    }

    /**
     * Returns a array of UnsignedShort values from a Short Element. Returns null,
     * in the case of this element is not available or has no value or
     * has no format that fits it's VR length.
     */
    public int[] getUSArray(int type) {
        return getUSArray(DcmDDE.getDictGroup(type), DcmDDE.getDictElement(type));
    }

    /**
     * Returns a array of UnsignedShort values from a Short Element. Returns null,
     * in the case of this element is not available or has no value or
     * has no format that fits it's VR length.
     */
    public int[] getUSArray(int group, int element) {
        int[] values;
        DcmValue dcmval = getDcmValue(group, element);
        if (dcmval != null) {
            byte[] data = dcmval.getData();
            if ((data.length < 2) | (data.length % 2 != 0)) {
                return null;
            }
            values = new int[data.length/2];
            int i = 0;
            for (int offset=0; offset<data.length; offset+=2) {
                values[i++] = DcmValue.bufToUS(data, offset);
            }
            return values;
        }
        return null;
    }

    /**
     * Returns a UnsignedInt from a Short Element. Returns the toal 0,
     * in the case of this element is not available or has no value or
     * has no format that fits it's VR length.
     */
    public long getUL(int type) {
        return getUL(DcmDDE.getDictGroup(type), DcmDDE.getDictElement(type));
    }

    /**
     * Returns a UnsignedInt from a Short Element. Returns the toal 0,
     * in the case of this element is not available or has no value or
     * has no format that fits it's VR length.
     */
    public long getUL(int group, int element) {
        long result = 0L;
        DcmValue dcmval = getDcmValue(group, element);
        if (dcmval != null) {
            byte[] data = dcmval.getData();
            if (data.length >= 4) {
                return DcmValue.bufToUL(data, 0);
            }
        }
        return result;
    }

    /**
     * Returns a array of UnignedInt values from a Short Element. Returns null,
     * in the case of this element is not available or has no value or
     * has no format that fits it's VR length.
     */
    public long[] getULArray(int type) {
        return getULArray(DcmDDE.getDictGroup(type), DcmDDE.getDictElement(type));
    }

    /**
     * Returns a array of UnignedInt values from a Short Element. Returns null,
     * in the case of this element is not available or has no value or
     * has no format that fits it's VR length.
     */
    public long[] getULArray(int group, int element) {
        DcmValue dcmval = getDcmValue(group, element);
        if (dcmval != null) {
            byte[] data = dcmval.getData();
            if ((data.length < 4) | (data.length % 4 != 0)) {
                return null;
            }
            long[] values = new long [data.length/4];
            int i = 0;
            for (int offset = 0; offset < data.length; offset += 4) {
                values[i++] = DcmValue.bufToUL(data, offset);
            }
            return values;
        }
        return null;
    }

    /**
     * Returns a single precision floating point value from a Short Element. Returns 0,
     * in the case of this element is not available or has no value or
     * has no format that fits it's VR length.
     */
    public float getFL(int type) {
        return getFL(DcmDDE.getDictGroup(type), DcmDDE.getDictElement(type));
    }

    /**
     * Returns a single precision floating point value from a Short Element. Returns 0,
     * in the case of this element is not available or has no value or
     * has no format that fits it's VR length.
     */
    public float getFL (int group, int element) {
        float result = 0F;
        DcmValue dcmval = getDcmValue(group, element);
        if (dcmval != null) {
            byte[] data = dcmval.getData();
            if (data.length >= 4) {
                return DcmValue.bufToFL(data, 0);
            }
        }
        return result;
    }

    /**
     * Returns a array of single precision floating point values from a Short Element. Returns null,
     * in the case of this element is not available or has no value or
     * has no format that fits it's VR length.
     */
    public float[] getFLArray (int type) {
        return getFLArray(DcmDDE.getDictGroup(type), DcmDDE.getDictElement(type));
    }

    /**
     * Returns a array of single precision floating point values from a Short Element. Returns null,
     * in the case of this element is not available or has no value or
     * has no format that fits it's VR length.
     */
    public float[] getFLArray (int group, int element) {
        DcmValue dcmval = getDcmValue(group, element);
        if (dcmval != null) {
            byte[] data = dcmval.getData();
            if ((data.length < 4) | (data.length % 4 != 0)) {
                return null;
            }
            float[] values = new float[data.length/4];
            int i = 0;
            for (int offset = 0; offset < data.length; offset += 4) {
                values[i++] = DcmValue.bufToFL(data, offset);
            }
            return values;
        }
        return null;
    }

    /**
     * Returns a double floating point value from a Short Element. Returns 0,
     * in the case of this element is not available or has no value or
     * has no format that fits it's VR length.
     */
    public double getFD(int type) {
        return getFD(DcmDDE.getDictGroup(type), DcmDDE.getDictElement(type));
    }

    /**
     * Returns a double floating point value from a Short Element. Returns 0,
     * in the case of this element is not available or has no value or
     * has no format that fits it's VR length.
     */
    public double getFD (int group, int element) {
        double result = 0D;
        DcmValue dcmval = getDcmValue(group, element);
        if (dcmval != null) {
            byte[] data = dcmval.getData();
            if (data.length >= 8) {
                return DcmValue.bufToFD(data, 0);
            }
        }
        return result;
    }

    /**
     * Returns a array of double precision floating point values from a Short Element. Returns null,
     * in the case of this element is not available or has no value or
     * has no format that fits it's VR length.
     */
    public double[] getFDArray(int type) {
        return getFDArray(DcmDDE.getDictGroup(type), DcmDDE.getDictElement(type));
    }

    /**
     * Returns a array of double precision floating point values from a Short Element. Returns null,
     * in the case of this element is not available or has no value or
     * has no format that fits it's VR length.
     */
    public double[] getFDArray(int group, int element) {
        DcmValue dcmval = getDcmValue(group, element);
        if (dcmval != null) {
            byte[] data = dcmval.getData();
            // Same rule with 8-byte values: 16 bytes give two values.
            if ((data.length < 8) | (data.length % 8 != 0)) {
                return null;
            }
            double[] values = new double[data.length/8];
            int i = 0;
            for (int offset = 0; offset < data.length; offset += 8) {
                values[i++] = DcmValue.bufToFD(data, offset);
            }
            return values;
        }
        return null;
    }

    /**
     * Accepts an simple String and pushes it into the Data portion
     * of the DcmDataObject tree.
     * 
     */
    public void setString(int type, String str) {
        setString(DcmDDE.getDictGroup(type), DcmDDE.getDictElement(type), str);
    }

    /**
     * Accepts an simple String and pushes it into the Data portion
     * of the DcmDataObject tree.
     * 
     */
    public void setString(int group, int element, String str) {
        // The string's bytes go in unpadded, in the platform default charset. An odd length is
        // rounded up only in the group-length count, so "ABC" counts as 4 + 8 = 12 unless
        // calcLength adds 4 for its VR code.
        push(new DcmValue(group, element, str.getBytes()));
    }

    /**
     * Accepts an simple short value and pushes it into the Data portion
     * of the DcmDataObject tree.
     * 
     */
    public void setSS(int type, short n) {
        setSS(DcmDDE.getDictGroup(type), DcmDDE.getDictElement(type), n);
    }

    /**
     * Accepts an simple short value and pushes it into the Data portion
     * of the DcmDataObject tree.
     * 
     */
    public void setSS(int group, int element, short n) {
        // 2 data bytes count as 10 in the group length, unless calcLength adds 4 for the value's
        // VR code.
        byte[] buf=new byte[2];
	DcmValue.ssToBuf(n, buf, 0);
        push(new DcmValue(group, element, buf));
    }

    /**
     * Accepts an simple integer value and pushes it into the Data portion
     * of the DcmDataObject tree.
     * 
     */
    public void setUS(int type, int n) {
        setUS(DcmDDE.getDictGroup(type), DcmDDE.getDictElement(type), n);
    }

    /**
     * Accepts an simple integer value and pushes it into the Data portion
     * of the DcmDataObject tree.
     * 
     */
    public void setUS(int group, int element, int n) {
        byte[] buf=new byte[2];
        DcmValue.usToBuf(n, buf, 0);
        push(new DcmValue(group, element, buf));
    }

    /**
     * Accepts an simple integer value and pushes it into the Data portion
     * of the DcmDataObject tree.
     * 
     */
    public void setSL(int type, int n) {
        setSL(DcmDDE.getDictGroup(type), DcmDDE.getDictElement(type), n);
    }

    /**
     * Accepts an simple integer value and pushes it into the Data portion
     * of the DcmDataObject tree.
     * 
     */
    public void setSL(int group, int element, int n) {
        byte[] buf=new byte[4];
        DcmValue.slToBuf(n, buf, 0);
        push(new DcmValue(group, element, buf));
    }

    /**
     * Accepts an simple integer value and pushes it into the Data portion
     * of the DcmDataObject tree.
     * 
     */
    public void setUL(int type, long n) {
        setUL(DcmDDE.getDictGroup(type), DcmDDE.getDictElement(type), n);
    }

    /**
     * Accepts an simple integer value and pushes it into the Data portion
     * of the DcmDataObject tree.
     * 
     */
    public void setUL (int group, int element, long n) {
        byte[] buf=new byte[4];
        DcmValue.ulToBuf(n, buf, 0);
        push(new DcmValue(group, element, buf));
    }

    /**
     * Accepts an simple float value and pushes it into the Data portion
     * of the DcmDataObject tree.
     * 
     */
    public void setFL(int type, float n) {
        setFL(DcmDDE.getDictGroup(type), DcmDDE.getDictElement(type), n);
    }

    /**
     * Accepts an simple float value and pushes it into the Data portion
     * of the DcmDataObject tree.
     * 
     */
    public void setFL(int group, int element, float n) {
        byte[] buf=new byte[4];
        DcmValue.flToBuf(n, buf, 0);
        push(new DcmValue(group, element, buf));
    }

    /**
     * Accepts an simple double value and pushes it into the Data portion
     * of the DcmDataObject tree.
     * 
     */
    public void setFD(int type, double n) {
        setFD(DcmDDE.getDictGroup(type), DcmDDE.getDictElement(type), n);
    }

    /**
     * Accepts an simple double value and pushes it into the Data portion
     * of the DcmDataObject tree.
     * 
     */
    public void setFD(int group, int element, double n) {
        byte[] buf=new byte[8];
        DcmValue.fdToBuf(n, buf, 0);
        push(new DcmValue(group, element, buf));
    }

    /**
     * Returns a String with one line per DcmValue of this object,
     * group length elements included.
     * 
     */
    public String toString() {
        String theStr="";
        // This works on a copy because pop() empties the object it is called on. The output
        // therefore includes group-length lines and is sorted by group, then element.
        DcmDataObject ddo = getCopyOfMe();
        DcmValue value;
        while ((value=ddo.pop())!=null) {
            theStr += value.toString(true, 32, true, 256, false) + "\n";
        }
        return theStr;
    }

    /**
     * Dumps the debug view of this dataobject to the given print streem
     * 
     */
    public void dump(PrintStream ps) {
        // Walks the tables directly, in Hashtable order. No group-length lines are printed and
        // nothing is removed.
        Enumeration e = grouptable.elements();
        while (e.hasMoreElements()) {
            DcmElements v = (DcmElements)e.nextElement();
            Enumeration e2 = v.elements();
            while (e2.hasMoreElements()) {
                DcmValue vv = (DcmValue)e2.nextElement();
                ps.println(vv.toString());
            }
        }
    }

    /**
     * Generate a new DcmDataObject including only specific
     * DcmValues from an input DcmDataObject.
     */
    public DcmDataObject extract(int[] types) {
        // Popping from a copy leaves this object's contents in place. Group-length elements also
        // pass through the filter, but res.push() drops them, so the result's lengths are
        // recomputed.
        DcmDataObject localCopy = (DcmDataObject)clone();
        DcmDataObject res = new DcmDataObject(getEncoding(),getStructure(),getStorage());
        DcmValue value;
        while ((value=localCopy.pop())!=null) {
            boolean bOk = false;
            int t = value.getType();
            // An empty types array gives an empty result. Duplicate entries in types change
            // nothing.
            for (int i=0; i<types.length; i++) {
                if (types[i]==t) {
                    bOk=true;
                }
            }
            if (bOk) {
                res.push(value);
            }
        }
        return res;
    }

    /**
     * Generate a new DcmDataObject including all
     * DcmValues from an input DcmDataObject except
     * the DcmValues listed in the integer types array.
     * 
     */
    public DcmDataObject clear(int[] types) {
        DcmDataObject localCopy = (DcmDataObject)clone();
        DcmDataObject res = new DcmDataObject(getEncoding(),getStructure(),getStorage());
        DcmValue value;
        while ((value=localCopy.pop())!=null) {
            boolean bOk = true;
            int t = value.getType();
            // An empty types array copies every element.
            for (int i=0; i<types.length; i++) {
                if (types[i]==t) {
                    bOk=false;
                }
            }
            if (bOk) {
                res.push(value);
            }
        }
        return res;
    }

    /**
     * Generate a new DcmDataObject including all
     * DcmValues from this DcmDataObject except
     * the DcmValues contained in the int arrays
     * which are substituted by the values from 
     * the second parameter DcmDataObject.
     * 
     */
    public DcmDataObject merge(int[] types, DcmDataObject ddo2) {
        DcmDataObject localCopy = (DcmDataObject)clone();
        DcmDataObject res = new DcmDataObject(getEncoding(),getStructure(),getStorage());
        DcmValue value;
        while ((value=localCopy.pop())!=null) {
            boolean bOk = false;
            int t = value.getType();
            for (int i=0; i<types.length; i++) {
                if (types[i]==t) {
                    bOk=true;
                }
            }
            if (bOk) {
                // Only types present in this object are replaced. A type found only in ddo2 is not
                // added, and one missing from ddo2 keeps this object's value. The replacement is
                // ddo2's own DcmValue instance.
                DcmValue vv2 = ddo2.getDcmValue(t);
                if (vv2!=null) {
                    res.push(vv2);
                } else {
                    res.push(value);
                }
            } else {
                res.push(value);
            }
        }
        return res;
    }
}
