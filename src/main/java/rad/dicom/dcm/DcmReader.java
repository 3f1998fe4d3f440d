package rad.dicom.dcm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Vector;

/**
 * DcmReader reads a DICOM stream into a DcmDataObject.
 *
 * A DICOM Part 10 stream starts with a 128 byte preamble and "DICM",
 * followed by the file meta elements (group 0002) in explicit VR little
 * endian. The data set after them is read in the transfer syntax that
 * group 0002 names: implicit VR little endian, explicit VR little endian
 * or explicit VR big endian. A stream without preamble is read as a plain
 * ACR-NEMA stream in implicit VR little endian.
 *
 * The values are kept in little endian, as the rest of the library reads
 * them, so big endian values are swapped. Explicit VRs are kept on each
 * DcmValue. A sequence of undefined length is read to its delimiter and
 * kept as one value holding its items.
 *
 */
public class DcmReader {

    private static final String IMPLICIT_VR_LITTLE_ENDIAN = "1.2.840.10008.1.2";
    private static final String EXPLICIT_VR_LITTLE_ENDIAN = "1.2.840.10008.1.2.1";
    private static final String EXPLICIT_VR_BIG_ENDIAN = "1.2.840.10008.1.2.2";

    /**
     * The VRs whose explicit length has 4 bytes, after 2 reserved bytes.
     * All others have a 2 byte length.
     */
    private static final String LONG_LENGTH_VRS = "OB OW OF SQ UT UN OD OL OV UC UR SV UV";

    /**
     * Kept as a long because toUL returns unsigned values; as an int it would be -1.
     */
    private static final long UNDEFINED_LENGTH = 0xFFFFFFFFL;

    private PushbackInputStream in;
    private boolean bigEndian = false;
    private boolean expliciteVR = false;

    /**
     * The pushback buffer holds 132 bytes so the whole head can be put back when the stream has no
     * preamble.
     */
    public DcmReader(InputStream is) {
        in = new PushbackInputStream(is, 132);
    }

    /**
     * Reads the whole stream into a new DcmDataObject, whose encoding,
     * structure and storage tell how the stream was written.
     *
     * @exception IOException if the stream is not DICOM, ends inside an
     * element, or uses a compressed or unknown transfer syntax.
     */
    public DcmDataObject read() throws IOException {
        byte[] head = new byte[132];
        int n = readUpTo(head);
        Vector meta = new Vector();
        int storage;

        // Only a full 132 byte head with "DICM" at offset 128 counts as Part 10; anything shorter
        // or different is tried as ACR-NEMA.
        if ((n == 132) && (new String(head, 128, 4, "ISO-8859-1").equals("DICM"))) {
            // Part 10: the meta group is always explicit VR little endian
            storage = DcmDataObject.META_STORAGE;
            expliciteVR = true;
            DcmValue value;
            // Reading stops at the first tag outside group 0002, which readValue pushes back for
            // the data set loop.
            while ((value = readValue(0x0002)) != null) {
                meta.addElement(value);
            }
            String ts = "";
            for (int i=0; i<meta.size(); i++) {
                DcmValue v = (DcmValue)meta.elementAt(i);
                if ((v.getGroup() == 0x0002) && (v.getElement() == 0x0010)) {
                    // trim drops the trailing pad, NUL included, that makes a UID even length.
                    // With no 0002,0010 element, ts stays empty and the check below throws.
                    ts = new String(v.getData(), "ISO-8859-1").trim();
                }
            }
            if (ts.equals(IMPLICIT_VR_LITTLE_ENDIAN)) {
                expliciteVR = false;
            } else if (ts.equals(EXPLICIT_VR_BIG_ENDIAN)) {
                // Set only after the meta group is read, because that group is always little
                // endian.
                bigEndian = true;
            } else if (!ts.equals(EXPLICIT_VR_LITTLE_ENDIAN)) {
                throw new IOException("DcmReader: transfer syntax \"" + ts
                                      + "\" is compressed or unknown, not supported");
            }
        } else {
            // plain ACR-NEMA stream, its first group is at most 0008
            in.unread(head, 0, n);
            storage = DcmDataObject.PLAIN_STORAGE;
            int group = (n < 2) ? -1 : ((head[0] & 0xff) | ((head[1] & 0xff) << 8));
            // At least 8 bytes are needed for one tag and length; n < 2 gives group -1, which this
            // n check rejects.
            if ((n < 8) || (group > 0x0008) || (group % 2 != 0)) {
                throw new IOException("DcmReader: not a DICOM stream");
            }
        }

        DcmDataObject ddo = new DcmDataObject(
            bigEndian ? DcmDataObject.BIG_ENDIAN : DcmDataObject.LITTLE_ENDIAN,
            expliciteVR ? DcmDataObject.EXPLICITE_VR : DcmDataObject.IMPLICITE_VR,
            storage);
        for (int i=0; i<meta.size(); i++) {
            ddo.push((DcmValue)meta.elementAt(i));
        }
        DcmValue value;
        while ((value = readValue(-1)) != null) {
            ddo.push(value);
        }
        return ddo;
    }

    /**
     * Reads the next element. Returns null at the end of the stream, or if
     * 'onlyGroup' is not -1 and the next element belongs to another group;
     * that element is then left in the stream.
     */
    private DcmValue readValue(int onlyGroup) throws IOException {
        byte[] tag = new byte[4];
        int n = readUpTo(tag);
        // Zero bytes is the only normal end; a partial tag is an error.
        if (n == 0) {
            return null;
        }
        if (n < 4) {
            throw new IOException("DcmReader: stream ends inside an element");
        }
        int group = toUS(tag, 0);
        int element = toUS(tag, 2);
        if ((onlyGroup != -1) && (group != onlyGroup)) {
            in.unread(tag);
            return null;
        }

        int vr = 0;
        long length;
        // Item and delimiter tags in group FFFE carry no VR, even in explicit VR.
        if (expliciteVR && (group != 0xFFFE)) {
            String vrName = new String(readBytes(2), "ISO-8859-1");
            // An unknown VR name leaves vr at 0, and the value then gets no VR.
            for (int code=1; code<=26; code++) {
                if (DcmDDE.vrCodeToString(code).equals(vrName)) {
                    vr = code;
                }
            }
            if (LONG_LENGTH_VRS.indexOf(vrName) >= 0) {
                // Skip the 2 reserved bytes before the 4 byte length.
                readBytes(2);
                length = toUL(readBytes(4), 0);
            } else {
                length = toUS(readBytes(2), 0);
            }
        } else {
            length = toUL(readBytes(4), 0);
        }

        byte[] data;
        if (length == UNDEFINED_LENGTH) {
            // a sequence: its items up to the sequence delimiter
            ByteArrayOutputStream items = new ByteArrayOutputStream();
            readItems(items, false);
            data = items.toByteArray();
            // Set even when the VR was read above or the stream is implicit VR.
            vr = 18;
        } else {
            data = readBytes(length);
            // Only defined length values are swapped; sequence bytes are kept as read.
            if (bigEndian) {
                DcmValue.swapBuf(data, vr);
            }
        }

        DcmValue value = new DcmValue(group, element, data);
        if (vr != 0) {
            value.setVR(vr);
        }
        return value;
    }

    /**
     * Copies the items of a sequence of undefined length as they stand, up
     * to the sequence delimiter, which is copied only if 'withDelimiter'.
     */
    private void readItems(ByteArrayOutputStream out, boolean withDelimiter) throws IOException {
        while (true) {
            byte[] item = readBytes(8);
            // The delimiter is tested before its length is used; the delimiter header is tag plus
            // 4 length bytes, 8 in all.
            if ((toUS(item, 0) == 0xFFFE) && (toUS(item, 2) == 0xE0DD)) {
                if (withDelimiter) {
                    out.write(item);
                }
                return;
            }
            out.write(item);
            // An item length is always 4 bytes, explicit VR or not.
            long length = toUL(item, 4);
            if (length == UNDEFINED_LENGTH) {
                readItemElements(out);
            } else {
                out.write(readBytes(length));
            }
        }
    }

    /**
     * Copies the elements of an item of undefined length as they stand, its
     * item delimiter included.
     */
    private void readItemElements(ByteArrayOutputStream out) throws IOException {
        while (true) {
            byte[] tag = readBytes(4);
            out.write(tag);
            long length;
            if (expliciteVR && (toUS(tag, 0) != 0xFFFE)) {
                byte[] vrName = readBytes(2);
                out.write(vrName);
                if (LONG_LENGTH_VRS.indexOf(new String(vrName, "ISO-8859-1")) >= 0) {
                    // 2 reserved bytes plus a 4 byte length, so the length starts at offset 2.
                    byte[] l = readBytes(6);
                    out.write(l);
                    length = toUL(l, 2);
                } else {
                    byte[] l = readBytes(2);
                    out.write(l);
                    length = toUS(l, 0);
                }
            } else {
                byte[] l = readBytes(4);
                out.write(l);
                length = toUL(l, 0);
            }
            // Tested after the header is written, so the item delimiter is copied too.
            if ((toUS(tag, 0) == 0xFFFE) && (toUS(tag, 2) == 0xE00D)) {
                return;
            }
            if (length == UNDEFINED_LENGTH) {
                // A nested sequence keeps its delimiter so the copied bytes can still be parsed.
                readItems(out, true);
            } else {
                out.write(readBytes(length));
            }
        }
    }

    /**
     * Reads as many bytes as 'buf' holds, fewer only at the end of the
     * stream. Returns the number read.
     */
    private int readUpTo(byte[] buf) throws IOException {
        int n = 0;
        while (n < buf.length) {
            int r = in.read(buf, n, buf.length - n);
            if (r < 0) {
                break;
            }
            n += r;
        }
        return n;
    }

    /**
     * Reads exactly 'length' bytes. The buffer grows with the bytes read,
     * so a length that a broken stream claims is never allocated at once.
     */
    private byte[] readBytes(long length) throws IOException {
        // A claimed length of 0xFFFFFFF0 starts with a 64 KiB buffer and fails once the stream
        // ends. Length 0 returns an empty array.
        ByteArrayOutputStream out = new ByteArrayOutputStream((int)Math.min(length, 65536));
        byte[] chunk = new byte[(int)Math.min(length, 65536)];
        long left = length;
        while (left > 0) {
            int r = in.read(chunk, 0, (int)Math.min(left, chunk.length));
            if (r < 0) {
                throw new IOException("DcmReader: stream ends inside an element");
            }
            out.write(chunk, 0, r);
            left -= r;
        }
        return out.toByteArray();
    }

    private int toUS(byte[] buf, int offset) {
        if (bigEndian) {
            // Bytes 00 08 give 0x0008.
            return ((buf[offset] & 0xff) << 8) | (buf[offset+1] & 0xff);
        }
        return DcmValue.bufToUS(buf, offset);
    }

    private long toUL(byte[] buf, int offset) {
        if (bigEndian) {
            // The high half comes first: 00 00 00 0A gives 10.
            return ((long)toUS(buf, offset) << 16) | toUS(buf, offset+2);
        }
        return DcmValue.bufToUL(buf, offset);
    }
}
