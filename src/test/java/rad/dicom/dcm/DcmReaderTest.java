/*
 * Checks that DcmReader and DcmDataObject agree with what the DicomFiles helper writes. Each test
 * builds an MR slice with DicomFiles, writes it as a Part 10 file in the temporary folder or as a
 * plain byte stream, reads it back, and compares the result with the object it came from. The read
 * helper always closes its stream, even when the reader throws. Other tests cover sequences of
 * undefined length, refused input, hashing and equality, group length upkeep, empty strings and
 * Java serialisation.
 */
package rad.dicom.dcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DcmReaderTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Opens f, parses it with a fresh DcmReader and closes the stream in the finally block, so a
   * reader exception still reaches the caller.
   */
  private static DcmDataObject read(File f) throws IOException
  {
    InputStream is = new FileInputStream(f);
    try
    {
      return new DcmReader(is).read();
    }
    finally
    {
      is.close();
    }
  }

  /** The header lines, without group lengths and file meta elements. */
  private static String values(DcmDataObject ddo)
  {
    StringBuilder sb = new StringBuilder();
    for (String line : ddo.toString().split("\n"))
    {
      // Meta elements exist only in the file that was read, not in the slice, so they are dropped;
      // group length lines, whose element is 0x0000, are dropped as well, leaving only the values
      // both sides should share.
      if (!line.contains("[0x0002, ") && !line.matches(".*\\[0x...., 0x0000, .*"))
      {
        sb.append(line).append('\n');
      }
    }
    return sb.toString();
  }

  @Test
  public void everyEncodingAndAPlainStreamReadToTheSameValues() throws Exception
  {
    DcmDataObject slice = DicomFiles.slice(2, "101530.250000 ");
    // The three arrays run in parallel: index i gives a transfer syntax, the byte order the reader
    // must report for it, and the VR structure it must report.
    String[] ts = {DicomFiles.EXPLICIT_LE, DicomFiles.IMPLICIT_LE, DicomFiles.EXPLICIT_BE};
    int[] encoding = {DcmDataObject.LITTLE_ENDIAN, DcmDataObject.LITTLE_ENDIAN,
        DcmDataObject.BIG_ENDIAN};
    int[] structure = {DcmDataObject.EXPLICITE_VR, DcmDataObject.IMPLICITE_VR,
        DcmDataObject.EXPLICITE_VR};
    for (int i = 0; i < ts.length; i++)
    {
      DcmDataObject ddo = read(DicomFiles.write(folder.newFile(), slice, ts[i]));
      assertEquals(ts[i], values(slice), values(ddo));
      // Pixel data is compared byte for byte; for the big endian case dataSet swapped it by VR, so
      // this also proves the reader swapped it back.
      assertArrayEquals(ts[i], slice.getData(1388), ddo.getData(1388));
      // The writer pads the UID with a trailing NUL, and the reader must return it without that
      // pad.
      assertEquals(ts[i], ddo.getString(4));
      assertEquals(encoding[i], ddo.getEncoding());
      assertEquals(structure[i], ddo.getStructure());
      assertEquals(DcmDataObject.META_STORAGE, ddo.getStorage());
    }

    // No preamble and no meta group, implicit VR little endian; the reader must detect this as
    // plain storage.
    byte[] plain = DicomFiles.dataSet(slice, false, false);
    DcmDataObject ddo = new DcmReader(new ByteArrayInputStream(plain)).read();
    assertEquals(values(slice), values(ddo));
    assertEquals(DcmDataObject.PLAIN_STORAGE, ddo.getStorage());
    assertEquals(DcmDataObject.IMPLICITE_VR, ddo.getStructure());
  }

  @Test
  public void aSequenceOfUndefinedLengthIsKeptAsOneValue() throws Exception
  {
    // The same layout is checked once with explicit and once with implicit VR, since the reader
    // finds the sequence's end differently for each.
    for (boolean explicit : new boolean[] {true, false})
    {
      // one item of undefined length, holding an element and a nested empty sequence
      DcmDataObject inner = new DcmDataObject();
      inner.setString(8, "1.2.3.9\0");
      // An empty value with VR 18 is written by dataSet with undefined length and its own
      // delimiter, so the outer reader must skip a delimiter that is nested inside the item.
      DcmValue nested = new DcmValue(0x0008, 0x1140, new byte[0]);
      nested.setVR(18);
      inner.push(nested);
      ByteArrayOutputStream item = new ByteArrayOutputStream();
      item.write(new byte[] {(byte) 0xfe, (byte) 0xff, 0x00, (byte) 0xe0, -1, -1, -1, -1});
      item.write(DicomFiles.dataSet(inner, explicit, false));
      item.write(new byte[] {(byte) 0xfe, (byte) 0xff, 0x0d, (byte) 0xe0, 0, 0, 0, 0});

      DcmDataObject outer = DicomFiles.slice(1, "101530.250000 ");
      DcmValue sq = new DcmValue(0x0008, 0x1140, item.toByteArray());
      sq.setVR(18);
      outer.push(sq);
      DcmDataObject ddo = read(DicomFiles.write(folder.newFile(), outer,
          explicit ? DicomFiles.EXPLICIT_LE : DicomFiles.IMPLICIT_LE));

      // The whole item, nested delimiters included, must come back unchanged as the sequence's
      // data; the closing sequence delimiter that dataSet adds is not part of it.
      assertArrayEquals(item.toByteArray(), ddo.getData(0x0008, 0x1140));
      assertEquals(18, ddo.getDcmValue(0x0008, 0x1140).getVR());
      // This value follows the sequence in group order, so reading it shows the reader resumes
      // correctly after the delimiter.
      assertEquals("Mustermann^M", ddo.getString(104));
    }
  }

  @Test
  public void compressedAndNonDicomStreamsAreRefused() throws Exception
  {
    File jpeg = DicomFiles.write(folder.newFile(), DicomFiles.slice(1, "101530.250000 "),
        "1.2.840.10008.1.2.4.50");
    File text = folder.newFile();
    FileOutputStream fos = new FileOutputStream(text);
    fos.write("just some text, no DICOM".getBytes("ISO-8859-1"));
    fos.close();
    try
    {
      read(jpeg);
      fail();
    }
    catch (IOException e)
    {
      // The file is a proper Part 10 file; only its transfer syntax is one the reader must refuse
      // as compressed.
      assertTrue(e.getMessage(), e.getMessage().contains("compressed"));
    }
    try
    {
      read(text);
      fail();
    }
    catch (IOException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("not a DICOM stream"));
    }
  }

  @Test
  public void equalValuesAndDictionaryEntriesHashAlikeAndEqualNoOtherObject()
  {
    DcmValue v = new DcmValue(104, "Mustermann^M".getBytes());
    // A clone must hash like the original. Comparison with null or a String must return false and
    // not throw.
    assertEquals(v.hashCode(), v.clone().hashCode());
    assertFalse(v.equals(null));
    assertFalse(v.equals("Mustermann^M"));
    DcmDataDictionaryElement d = new DcmDataDictionaryElement(0x0010, 0x0010, 0, "Name", 104);
    // Entries with the same group and element hash alike even when their other constructor
    // arguments differ.
    assertEquals(d.hashCode(), new DcmDataDictionaryElement(0x0010, 0x0010, 1, "Other", 5).hashCode());
    assertFalse(d.equals(null));
    assertFalse(d.equals(v));
  }

  @Test
  public void removeObjectLowersTheGroupLengthAndKeepsTheLaterGroups()
  {
    DcmDataObject ddo = DicomFiles.slice(1, "101530.250000 ");
    // This is the group length value of group 0x0010, read as an unsigned 32-bit number before any
    // removal.
    long length = DcmValue.bufToUL(ddo.getData(0x0010, 0), 0);
    ddo.removeObject(0x0009, 0x0010); // no such group
    ddo.removeObject(108); // "F ": 2 bytes, 10 in the group length
    ddo.removeObject(444); // the only element of group 0x0020
    // Only the removal of 108 falls in group 0x0010, so its length drops by exactly that element's
    // share.
    assertEquals(length - 10, DcmValue.bufToUL(ddo.getData(0x0010, 0), 0));
    String header = ddo.toString();
    // Removing the whole of group 0x0020 must leave the pixel data group after it in place.
    assertTrue(header, header.contains("[0x7fe0, 0x0010, "));
  }

  @Test
  public void anEmptyStringHasNoValues()
  {
    DcmDataObject ddo = new DcmDataObject();
    ddo.setString(104, "");
    // An empty string stores no values, so the multiplicity is 0 and not 1.
    assertEquals(0, ddo.getMultiplicity(104));
  }

  @Test
  public void aDeserializedObjectPopsItsFirstGroupLength() throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(bytes);
    oos.writeObject(DicomFiles.slice(1, "101530.250000 "));
    oos.close();
    DcmDataObject ddo = (DcmDataObject) new ObjectInputStream(
        new ByteArrayInputStream(bytes.toByteArray())).readObject();
    // After a serialisation round trip the elements must still be in order, with group lengths
    // included. The lowest group of the slice is 0x0008, so its group length comes first.
    DcmValue first = ddo.pop();
    assertEquals(0x0008, first.getGroup());
    assertEquals(0, first.getElement());
  }
}
