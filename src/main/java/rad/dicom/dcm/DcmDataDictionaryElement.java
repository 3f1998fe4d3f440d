/*
 * Holds one data dictionary entry pairing a group and element number with a VR code, a type number
 * and a name, with identity resting on group and element alone.
 */
package rad.dicom.dcm;

import java.io.Serializable;

/**
 * A single entry of the dicom data dictionary: group, element,
 * value representation, name and type.
 *
 */
public class DcmDataDictionaryElement implements Cloneable, Serializable {

    int group, element, type, vrCodeDef;
    String name;

    protected DcmDataDictionaryElement (int g, int e, int v, String n, int t) {
        group=g; element=e; vrCodeDef=v; name=n; type=t;
    }

    public DcmDataDictionaryElement(DcmDataDictionaryElement el) {
        group = el.group;
        element = el.element;
        vrCodeDef = el.vrCodeDef;
        // A null name in the source entry makes this throw a NullPointerException.
        name = new String(el.name);
        type = el.type;
    }
    
    public Object clone() {
        return new DcmDataDictionaryElement(this);
    }

    public boolean equals (Object o) {
        if(!(o instanceof DcmDataDictionaryElement))
            return false;
        DcmDataDictionaryElement e = (DcmDataDictionaryElement)o;
        // VR code, type and name are ignored, so two entries for the same tag with different names
        // compare equal.
        return (( e.group == group ) && ( e.element == element ) );
    }

    public int hashCode () {
        // Uses only the fields that equals compares; group 16, element 16 gives 31*16+16 = 512.
        return 31 * group + element;
    }

    public boolean equalsGroupElem (int egroup, int eelement) {
        return (( egroup == group ) && ( eelement == element ) );
    }

    public String toString () {
        // Numbers are written in decimal, so group 16, element 16 prints as "(16,16)".
        return new StringBuffer().append("(").append(group).append(",").append(element)
                       .append(")  ").append(type).append("/").append(vrCodeDef).append("  ").append(name).toString();
    }
}
