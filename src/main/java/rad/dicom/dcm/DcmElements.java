package rad.dicom.dcm;

import java.util.Hashtable;

/**
 * The Class DcmElements holds the elements of one Dicom group,
 * keyed by element number, together with the encoded length
 * of the group.
 *
 */
public class DcmElements extends Hashtable {

    /**
     * Running sum of calcLength over the stored values, kept up to date by push() through
     * addLength and subLength. Plain put or remove leave it unchanged.
     */
    private int length=0;

    protected int getLength() {
        return length;
    }

    protected void addLength(DcmValue dv, int st) {
        length += calcLength(dv, st);
    }

    protected void subLength(DcmValue dv, int st) {
        length -= calcLength(dv, st);
    }

    /**
     * Encoded length of one element: data padded to even length plus
     * 8 header bytes, plus 4 more bytes for some VRs in explicit VR.
     */
    protected int calcLength(DcmValue dv, int st) {
        if (dv==null) {
            return 0;
        }
        int l = dv.getData().length;
	int vr = dv.getVR();
        if (l%2==1) {
            l++;
        }
	l += 8;
        // Only an exact EXPLICITE_VR adds 4. Example: 5 data bytes give 6 + 8 = 14, or 18 for VR
        // code 13, 14 or 18 under explicit VR.
        if ((st == DcmDataObject.EXPLICITE_VR) & (
	    (vr == 13) |
	    (vr == 14) |
            (vr == 18))) {
            l += 4;
        }
	return l;
    }
}
