/*
 * Holds one tagged data element: a group number, an element number and its raw bytes. It also
 * holds a type code and a value-representation (VR) code, and each falls back to a dictionary
 * lookup through DcmDDE while it is zero. Copying, equality and hashing all read through the
 * getters, so values are compared by their effective codes whether those are stored or looked up.
 * toString turns the bytes into text according to the VR code, using the little-endian static
 * helpers. Those helpers, swapBuf and the lenient string parsers also serve as general conversion
 * routines.
 */
package rad.dicom.dcm;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;
import java.util.StringTokenizer;

public class DcmValue implements Cloneable, Serializable
{
    private int group;
    private int element;
    /**
     * The constructors replace null with an empty array, and the array passed in is stored without
     * copying, so a caller's later writes to it show up here.
     */
    private byte[] data;
    // 0 means: look the value up in the dictionary
    private int type = 0;
    /**
     * Follows the same zero-means-dictionary rule as type; only setVR changes it after
     * construction.
     */
    private int vr = 0;

    public DcmValue()
    {
        group = 0;
        element = 0;
        data = new byte[0];
    }

    /**
     * Stores the source's effective type and VR, so the copy holds explicit codes even where the
     * source relied on the dictionary; the data bytes are copied, not shared.
     */
    public DcmValue(DcmValue o)
    {
        group = o.getGroup();
        element = o.getElement();
        data = o.getDataAsCopy();
        type = o.getType();
        vr = o.getVR();
    }

    public DcmValue(int t, byte[] d)
    {
        // Gets the group and element for code t from DcmDDE, while the type field stays zero and
        // so still falls back to the dictionary.
        this(DcmDDE.getDictGroup(t), DcmDDE.getDictElement(t), d);
    }

    public DcmValue(int g, int e, byte[] d)
    {
        group = g;
        element = e;
        if (d != null)
            data = d;
        else
            data = new byte[0];
    }

    public int getGroup()
    {
        return group;
    }

    public int getElement()
    {
        return element;
    }

    /**
     * Returns the stored array itself, so writes to it change this value; getDataAsCopy gives an
     * independent array.
     */
    public byte[] getData()
    {
        if (data != null)
            return data;
        else
            return new byte[0];
    }

    public byte[] getDataAsCopy()
    {
        if (data == null)
            return null;
        byte[] res = new byte[data.length];
        for (int i = 0; i < data.length; i++)
            res[i] = data[i];
        return res;
    }

    public int getType()
    {
        // A stored non-zero type takes priority; zero means the result depends on the dictionary
        // entry for this group and element.
        if (type != 0)
            return type;
        else
            return DcmDDE.getDictType(group, element);
    }

    public int getVR()
    {
        if (vr != 0)
            return vr;
        else
            return DcmDDE.getDictVRCode(group, element);
    }

    public void setVR(int v)
    {
        vr = v;
    }

    public Object clone()
    {
        // Goes through the copy constructor instead of super.clone, so the clone gets its own data
        // array.
        return new DcmValue(this);
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof DcmValue))
            return false;
        DcmValue e = (DcmValue)o;
        if (e.getGroup() != getGroup())
            return false;
        if (e.getElement() != getElement())
            return false;
        // Compares effective codes, so an explicitly stored VR equals a dictionary-resolved one
        // with the same number.
        if (e.getType() != getType())
            return false;
        if (e.getVR() != getVR())
            return false;
        if ((e.getData() == null) || (getData() == null))
            return false;
        if (e.getData().length != data.length)
            return false;

        int n = data.length;
        byte[] b1 = e.getData();
        byte[] b2 = getData();
        for (int i = 0; i < n; i++)
            if (b1[i] != b2[i])
                return false;
        return true;
    }

    public int hashCode()
    {
        // Uses the same effective fields as equals, with Arrays.hashCode over the byte contents,
        // so equal values hash alike.
        return Objects.hash(getGroup(), getElement(), getType(), getVR(), Arrays.hashCode(getData()));
    }

    /**
     * Parameters: withDes adds the dictionary name padded or cut to desLen; withTag adds a
     * bracketed group, element, byte length and VR name; valueLen limits both the bytes decoded
     * and the final text; withQuotes wraps text values in quotes.
     */
    public String toString(boolean withDes, int desLen, boolean withTag, int valueLen, boolean withQuotes)
    {
        String theStr = "";
        String endStr = "";
        int t = getType();
        int vr = getVR();
        String vrName = DcmDDE.vrCodeToString(vr);
        String description = DcmDDE.getDictName(t);

        if (withDes)
            theStr += padOrTruncate(description, desLen) + " ";
        if (withTag)
            theStr += "["+toHexString((short)getGroup())+", "+
                toHexString((short)getElement())+", "+
                toHexString(getData().length)+", "+
                padOrTruncate(vrName, 2)+"] ";
        if (withDes || withTag)
            theStr += "= ";
        int index;
        byte[] buf = getData();

        // Empty data ends early with the marker, skipping decoding and the length cut.
        if (buf.length < 1)
        {
            theStr += "<null>";
            return theStr;
        }

        // Bytes are cut before decoding, so the loops below only read whole values that fit: with
        // valueLen 70, doubles decode 8 values from 64 bytes and the last 6 bytes are dropped.
        if (buf.length > valueLen)
        {
            byte[] newdata = new byte[valueLen];
            for (index = 0; index < valueLen; index++)
                newdata[index] = buf[index];
            buf = newdata;
            endStr = "<...>";
        }
        switch (vr)
        {
            // text values
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
            case 11:
            case 12:
            case 15:
            case 16:
            case 20:
            case 21:
            case 22:
            case 26:
                // Decodes with the platform default charset.
                String s = new String(buf);
                if (withQuotes)
                    theStr += "\""+s+"\"";
                else
                    theStr += s;
                break;

            // attribute tag: group and element
            case 3:
                // Reads two little-endian 16-bit numbers at offsets 0 and 2, so this case needs at
                // least four bytes.
                int g = bufToUS(buf, 0);
                int e = bufToUS(buf, 2);
                theStr += "("+toHexString((short)g)+",";
                theStr += toHexString((short)e)+")";
                break;

            case 8:
                // The condition index + 8 <= length skips a trailing partial value, and the other
                // numeric loops follow the same pattern.
                for (index = 0; index + 8 <= buf.length; index += 8)
                    theStr += (String.valueOf(bufToFD(buf, index))+" ");
                break;

            case 9:
                for (index = 0; index + 4 <= buf.length; index += 4)
                    theStr += (String.valueOf(bufToFL(buf, index))+" ");
                break;

            case 13:
            case 24:
                for (index = 0; index < buf.length; index++)
                    theStr += toHexString(buf[index]) + " ";
                break;

            case 14:
                int d;
                for (index = 0; index + 2 <= buf.length; index+=2)
                {
                    d = bufToUS(buf, index);
                    // The cast to short keeps the four-digit hex form for each 16-bit value.
                    theStr += toHexString((short)d) + " ";
                }
                break;

            case 17:
                for (index = 0; index + 4 <= buf.length; index+=4)
                    theStr += (String.valueOf(bufToSL(buf, index))+" ");
                break;

            case 18:
                theStr += "<Sequence Item>";
                break;

            case 19:
                for (index = 0; index + 2 <= buf.length; index+=2)
                    theStr += (String.valueOf(bufToSS(buf, index))+" ");
                break;

            case 23:
                // bufToUL returns a long, so values above Integer.MAX_VALUE print as positive
                // numbers.
                for (index = 0; index + 4 <= buf.length; index+=4)
                    theStr += (String.valueOf(bufToUL(buf, index))+" ");
                break;

            case 25:
                for (index = 0; index + 2 <= buf.length; index+=2)
                    theStr += (String.valueOf(bufToUS(buf, index))+" ");
                break;

            // Codes not listed above fall back to the same per-byte hex dump as 13 and 24.
            default:
                for (index = 0; index < buf.length; index++)
                    theStr += toHexString(buf[index]) + " ";
        }

        // Leaves room for the five-character marker: an 80-character string with valueLen 70 is
        // cut to 65 characters, and the marker brings it back to 70.
        if (theStr.length() > valueLen)
        {
            theStr = theStr.substring(0, valueLen-5);
            endStr = "<...>";
        }
        // Trimming after the cut removes the trailing space left by the numeric loops before the
        // marker is appended.
        theStr = theStr.trim();
        theStr += endStr;
        return theStr;
    }

    public String toString()
    {
        return toString(true, 25, true, 70, true);
    }

    private String toHexString(byte data)
    {
        // Integer.toHexString sign-extends the byte, so (byte)0xF0 gives "fffffff0"; keeping the
        // last two digits yields 0xf0.
        return "0x"+addLeadingZeros(Integer.toHexString(data), 2);
    }

    private String toHexString(short data)
    {
        return "0x"+addLeadingZeros(Integer.toHexString(data), 4);
    }

    private String toHexString(int data)
    {
        return "0x"+addLeadingZeros(Integer.toHexString(data), 8);
    }

    /**
     * Pads with spaces, then cuts, so any non-null result is exactly length characters long; null
     * is returned unchanged.
     */
    private String padOrTruncate(String s, int length)
    {
        if (s == null)
            return s;
        while (s.length() < length)
            s += " ";
        return truncate(s, length);
    }

    private String truncate(String s, int length)
    {
        if (s == null)
            return s;
        if (s.length() > length)
            s = s.substring(0, length);
        return s;
    }

    // keeps the last len characters, padding with zeros on the left
    private String addLeadingZeros(String str, int len)
    {
        // Works for len up to the 19 padding zeros plus the string's own length; "1a" with len 4
        // gives "001a".
        String s = "0000000000000000000" + str;
        return s.substring(s.length() - len);
    }

    // little-endian conversions between buffers and numbers
    public static short bufToSS(byte[] buf, int offset)
    {
        // The low byte comes first, so bytes {0x34, 0x12} give 0x1234; masking with 0xff stops
        // sign extension before the bytes are combined.
        return (short)(((short)buf[offset++] & 0xff) | (((short)buf[offset] & 0xff) << 8));
    }

    public static int bufToSL(byte[] buf, int offset)
    {
        return ((buf[offset++] & 0xff) | ((buf[offset++] & 0xff) << 8) | 
                ((buf[offset++] & 0xff) << 16) | ((buf[offset] & 0xff) << 24));
    }

    public static float bufToFL(byte[] buf, int offset)
    {
        int bits = ((buf[offset++] & 0xff) | ((buf[offset++] & 0xff) << 8) |
                ((buf[offset++] & 0xff) << 16) | ((buf[offset] & 0xff) << 24));
        return Float.intBitsToFloat(bits);
    }

    public static double bufToFD(byte[] buf, int offset)
    {
        // The 0xffL masks widen each byte to long before shifting, since int shifts of 32 or more
        // would wrap.
        long bits = ((buf[offset++] & 0xffL) | ((buf[offset++] & 0xffL) << 8) |          
                ((buf[offset++] & 0xffL) << 16) | ((buf[offset++] & 0xffL) << 24) |
                ((buf[offset++] & 0xffL) << 32) | ((buf[offset++] & 0xffL) << 40) |          
                ((buf[offset++] & 0xffL) << 48) | ((buf[offset] & 0xffL) << 56));
        return Double.longBitsToDouble(bits);
    }

    public static int bufToUS(byte[] buf, int offset)
    {
        return ((buf[offset++] & 0xff) | ((buf[offset] & 0xff) << 8));
    }
  
    public static long bufToUL(byte[] buf, int offset)
    {
        // Building the result in long arithmetic keeps 0xFFFFFFFF as 4294967295 instead of -1.
        return ((buf[offset++] & 0xffL) | ((buf[offset++] & 0xffL) << 8) |
                ((buf[offset++] & 0xffL) << 16) | ((buf[offset] & 0xffL) << 24));
    }

    public static void ssToBuf(short n, byte[] buf, int offset)
    {
        buf[offset++] = (byte)(n & 0xff);
        buf[offset] = (byte)((n >> 8) & 0xff);
    }

    public static void slToBuf(int n, byte[] buf, int offset)
    {
        buf[offset++] = (byte)(n & 0xff);
        buf[offset++] = (byte)((n >> 8) & 0xff);
        buf[offset++] = (byte)((n >> 16) & 0xff);
        buf[offset] = (byte)((n >> 24) & 0xff);
    }

    public static void usToBuf(int n, byte[] buf, int offset)
    {
        buf[offset++] = (byte)(n & 0xff);
        // Only the low 16 bits of n are written; higher bits are ignored.
        buf[offset] = (byte)((n >>> 8) & 0xff);
    }

    public static void ulToBuf(long n, byte[] buf, int offset)
    {
        // Writes only the low 32 bits of n, least significant byte first.
        buf[offset++] = (byte)(n & 0xffL);
        buf[offset++] = (byte)((n >>> 8) & 0xffL);
        buf[offset++] = (byte)((n >>> 16) & 0xffL);
        buf[offset] = (byte)((n >>> 24) & 0xffL);
    }
  
    public static void flToBuf(float f, byte[] buf, int offset)
    {
        int n = Float.floatToIntBits(f);
        buf[offset++] = (byte)(n & 0xff);
        buf[offset++] = (byte)((n >>> 8) & 0xff);
        buf[offset++] = (byte)((n >>> 16) & 0xff);
        buf[offset] = (byte)((n >>> 24) & 0xff);
    }

    public static void fdToBuf(double d, byte[] buf, int offset)
    {
        long n = Double.doubleToLongBits(d);
        buf[offset++] = (byte)(n & 0xffL);
        buf[offset++] = (byte)((n >>> 8) & 0xffL);
        buf[offset++] = (byte)((n >>> 16) & 0xffL);
        buf[offset++] = (byte)((n >>> 24) & 0xffL);
        buf[offset++] = (byte)((n >>> 32) & 0xffL);
        buf[offset++] = (byte)((n >>> 40) & 0xffL);
        buf[offset++] = (byte)((n >>> 48) & 0xffL);
        buf[offset] = (byte)((n >>> 56) & 0xffL);
    }

    // reverses the byte order of each value according to its width
    public static void swapBuf(byte[] buf, int vr)
    {
      // Swaps in place, with widths of 2, 4 or 8 bytes matching the decoding widths in toString;
      // the buffer length must be a multiple of the width, or the last swap indexes past the end.
      int i;
      byte temp;
      switch (vr)
      {
        case 19:
        case 25:
        case 3:
        case 14:
          for (i = 0; i < buf.length; i+=2)
          {
            temp = buf[i];
            buf[i] = buf[i+1];
            buf[i+1] = temp;
          }
          break;
        case 17:
        case 23:
        case 9:
          for (i = 0; i < buf.length; i+=4)
          {
            temp = buf[i];
            buf[i] = buf[i+3];
            buf[i+3] = temp;
            temp = buf[i+1];
            buf[i+1] = buf[i+2];
            buf[i+2] = temp;
          }
          break;
        case 8:
          for (i = 0; i < buf.length; i+=8)
          {
            temp = buf[i];
            buf[i] = buf[i+7];
            buf[i+7] = temp;
            temp = buf[i+1];
            buf[i+1] = buf[i+6];
            buf[i+6] = temp;
            temp = buf[i+2];
            buf[i+2] = buf[i+5];
            buf[i+5] = temp;
            temp = buf[i+3];
            buf[i+3] = buf[i+4];
            buf[i+4] = temp;
          }
          break;
        default:
          // no need to do anything for char types
          break;
      }
    }

    public static long str2Long(String s, long def)
    {
        try
        {
            // A null string throws in trim, and that exception is caught like any parse failure,
            // so null and bad input both return def.
            return Long.parseLong(s.trim());
        }
        catch (Exception err)
        {
            return def;
        }
    }
    
    public static double str2Double(String s, double def)
    {
        try
        {
            // Double.valueOf also accepts forms such as "NaN", "Infinity" and "1e3", so these
            // parse rather than fall back to def.
            return Double.valueOf(s.trim()).doubleValue();
        }
        catch (Exception err)
        {
            return def;
        }
    }

    public static String[] str2StringArray(String s, String delim)
    {
        int n;
        String[] array;
        StringTokenizer st;
        
        if ((s == null) || (s.length() == 0))
            return new String[0];
        // Each character in delim is a separate delimiter, and runs of delimiters produce no empty
        // tokens: "1,,2" with "," gives {"1", "2"}.
        st = new StringTokenizer(s, delim);
        n = st.countTokens();
        array = new String[n];
        for (int i = 0; i < n; i++)
            array[i] = st.nextToken();
        return array;      
    }
}
