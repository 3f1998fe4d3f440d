/*
 * Test helper that builds DICOM input for the reader and image tests. slice() fills an in-memory
 * object and computes its pixels. write() frames it as a Part 10 file: a 128-byte zero preamble,
 * the "DICM" marker, then a two-element meta group in explicit little endian led by its group
 * length. After that comes the data set in the chosen syntax. dataSet() pops a copy of the object
 * in order and passes each value to element(), which writes tag, VR and length through number().
 */
package rad.dicom.dcm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test helper: writes a DcmDataObject as a DICOM Part 10 file (or as a plain implicit VR little
 * endian stream), and fills the DcmDataObject of a small MR slice.
 */
public class DicomFiles
{
  public static final String IMPLICIT_LE = "1.2.840.10008.1.2";
  public static final String EXPLICIT_LE = "1.2.840.10008.1.2.1";
  public static final String EXPLICIT_BE = "1.2.840.10008.1.2.2";

  /** A 16-bit MONOCHROME2 slice of 64 x 48 whose pixel (x, y) holds 100 * imageNumber + x. */
  public static DcmDataObject slice(int imageNumber, String time)
  {
    DcmDataObject ddo = new DcmDataObject();
    ddo.setString(7, "1.2.840.10008.5.1.4.1.1.4\0");
    ddo.setString(8, "1.2.3.4." + imageNumber + "\0");
    ddo.setString(9, "20240315");
    ddo.setString(10, "20240316");
    ddo.setString(11, time);
    ddo.setString(12, "Uniklinik Muster");
    ddo.setString(104, "Mustermann^M");
    ddo.setString(105, "PID-00004711");
    ddo.setString(107, "19600101");
    ddo.setString(108, "F ");
    ddo.setString(109, "064Y");
    ddo.setString(110, "72    ");
    ddo.setString(163, "3.500000000000");
    ddo.setString(164, "1.200000000000");
    ddo.setString(444, imageNumber + " ");
    ddo.setUS(477, 1);
    ddo.setString(478, "MONOCHROME2 ");
    ddo.setUS(482, 48);
    ddo.setUS(483, 64);
    ddo.setString(486, "1.562500000000\\1.56250000000");
    ddo.setUS(491, 16);
    ddo.setUS(492, 12);
    ddo.setUS(493, 11);
    ddo.setUS(494, 0);
    ddo.setString(506, "1000");
    ddo.setString(507, "2000");
    byte[] pixels = new byte[64 * 48 * 2];
    for (int p = 0; p < 64 * 48; p++)
    {
      // Rows are 64 pixels wide, so p % 64 is x; for image 3, pixel (5, 2) at index 2*64+5 holds
      // 305.
      DcmValue.usToBuf(100 * imageNumber + p % 64, pixels, 2 * p);
    }
    ddo.push(new DcmValue(1388, pixels));
    return ddo;
  }

  /** Writes ddo as a Part 10 file in the transfer syntax ts. */
  public static File write(File file, DcmDataObject ddo, String ts) throws IOException
  {
    ByteArrayOutputStream meta = new ByteArrayOutputStream();
    // Meta elements are always written explicit little endian, whatever ts says.
    element(meta, 0x0002, 0x0001, 13, new byte[] {0, 1}, true, false);
    element(meta, 0x0002, 0x0010, 22, (ts + "\0").getBytes("ISO-8859-1"), true, false);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(new byte[128]);
    out.write("DICM".getBytes("ISO-8859-1"));
    byte[] len = new byte[4];
    // The meta elements are buffered first because the group length in front of them needs their
    // total size.
    DcmValue.ulToBuf(meta.size(), len, 0);
    element(out, 0x0002, 0x0000, 23, len, true, false);
    meta.writeTo(out);
    // Only IMPLICIT_LE drops explicit VRs, and only EXPLICIT_BE switches to big endian.
    out.write(dataSet(ddo, !ts.equals(IMPLICIT_LE), ts.equals(EXPLICIT_BE)));
    FileOutputStream fos = new FileOutputStream(file);
    out.writeTo(fos);
    fos.close();
    return file;
  }

  /**
   * The elements of ddo in group and element order, group lengths included. A value of VR SQ is
   * written with undefined length and ends with a sequence delimiter.
   */
  public static byte[] dataSet(DcmDataObject ddo, boolean explicit, boolean big) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // pop consumes elements, so a copy is drained and ddo stays intact for later comparisons.
    DcmDataObject copy = ddo.getCopyOfMe();
    DcmValue v;
    while ((v = copy.pop()) != null)
    {
      byte[] data = v.getDataAsCopy();
      // Odd-length values get a trailing space so every value has even length; "1 " stays 2 bytes,
      // while a 7-byte value would become 8.
      if (data.length % 2 == 1)
      {
        byte[] padded = new byte[data.length + 1];
        System.arraycopy(data, 0, padded, 0, data.length);
        padded[data.length] = ' ';
        data = padded;
      }
      // Group length elements (element 0) are forced to VR code 23, the same code write() uses for
      // the meta group length.
      int vr = v.getElement() == 0 ? 23 : v.getVR();
      if (big)
      {
        // Swapping happens after padding, so it runs over the final even-length buffer.
        DcmValue.swapBuf(data, vr);
      }
      element(out, v.getGroup(), v.getElement(), vr, data, explicit, big);
      if (vr == 18)
      {
        // After each VR 18 value comes a closing delimiter with zero length, matching the
        // undefined length that element() wrote.
        out.write(new byte[] {(byte) 0xfe, (byte) 0xff, (byte) 0xdd, (byte) 0xe0, 0, 0, 0, 0});
      }
    }
    return out.toByteArray();
  }

  private static void element(ByteArrayOutputStream out, int group, int element, int vr,
      byte[] data, boolean explicit, boolean big) throws IOException
  {
    // VR 18 gets the undefined length 0xFFFFFFFF, while its bytes are still written in full right
    // after the header.
    long length = vr == 18 ? 0xFFFFFFFFL : data.length;
    out.write(number(group, 2, big));
    out.write(number(element, 2, big));
    if (explicit)
    {
      String name = DcmDDE.vrCodeToString(vr);
      out.write(name.getBytes("ISO-8859-1"));
      // In explicit VR, these VRs get two reserved bytes and a 4-byte length; all others get a
      // 2-byte length.
      if ("OB OW SQ UN UT".contains(name))
      {
        out.write(new byte[2]);
        out.write(number(length, 4, big));
      }
      else
      {
        out.write(number(length, 2, big));
      }
    }
    else
    {
      // Implicit VR writes no VR at all, and the length is always 4 bytes.
      out.write(number(length, 4, big));
    }
    out.write(data);
  }

  private static byte[] number(long n, int size, boolean big)
  {
    byte[] b = new byte[size];
    for (int i = 0; i < size; i++)
    {
      // The bytes of n are taken from least to most significant and, for big endian, stored in
      // reverse; for n = 0x0010 and size 2, little gives {0x10, 0x00} and big gives {0x00, 0x10}.
      b[big ? size - 1 - i : i] = (byte) (n >>> (8 * i));
    }
    return b;
  }
}
