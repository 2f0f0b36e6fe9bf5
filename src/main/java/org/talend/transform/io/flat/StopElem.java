/*
 * Holds one stop condition of a StopList: an optional delimiter element, a comparison stop string
 * with its original form for display, occurrence limits and a type code. Equality has three
 * levels. stopContentEqualsNoCounts compares the type and the stop string. stopContentEquals adds
 * the counts, plus the delimiter element when counts are set. equals always compares the delimiter
 * element as well. toString builds a readable description from localized messages.
 */
package org.talend.transform.io.flat;

import java.util.Objects;

/**
 *
 * Defines an element to stop processing the file when found.
 */
public class StopElem {
    
    /**
     * Values for _type. SE_ELEM_SPECIFIED has no case in toString, so it adds no type label there.
     */
    public static final int SE_EXPR = 1;
    public static final int SE_EOF = 2;
    public static final int SE_ELEM_SPECIFIED = 3;
    public static final int SE_PARENT_DELEGATE = 4;
    public static final int SE_ANY = 5;

    FlatElemNode _delimElem; // can be null
    
    // This is the comparison string for stopStrings, it was truncated
    // to the minimum needed for incremental compare with other
    // stop strings in this stop list.
    // For expressions we don't attempt to
    // do partial string compares
    String _stopString;
    /**
     * Kept only for display. toString prints it escaped, while comparisons use _stopString.
     */
    String _origStopString;
    int _stopStringCompareLength;
    
    /**
     * Owning stop list. toString reads its _delimElem minimum and maximum sizes, so both must be
     * non-null when printing.
     */
    StopList _stopList;
    
    
    // elem must not be repeated on an input file less than minCount or more than maxCount
    // times before we stop processing the file.
    // if specified as -1 then counts are not checked.
    int _minCount;
    int _maxCount;
    /**
     * One of the SE_ constants above.
     */
    int _type;
    
    public StopElem(StopList stopList, FlatElemNode delimElem, String stopString, String origStopString, int type) {
        _delimElem = delimElem;
        _stopString = stopString;
        _origStopString = origStopString;
        _type = type;
        _stopList = stopList;
    }


    /**
     * Builds an equivalent element that belongs to another stop list and shares the same delimiter
     * element and strings.
     */
    public StopElem copyTo(StopList stopList) {
        StopElem se = new StopElem(stopList, _delimElem, _stopString, _origStopString, _type);
        se._minCount = this._minCount;
        se._maxCount = this._maxCount;
        return se;
    }
    
    public boolean stopContentEqualsNoCounts(Object other) {
    
        // This check also makes the casts in stopContentEquals and equals safe, because they run
        // only after this method has returned true.
        if (!(other instanceof StopElem)) {
            return false;
        }
        
        StopElem oStopElem = (StopElem)other;
        
        if (oStopElem._type != this._type) {
            return false;
        }
        
        // A null stop string matches only another null.
        return stringEquals(oStopElem._stopString, this._stopString);
    }
    

    public boolean stopContentEquals(Object other) {
    
        if (!stopContentEqualsNoCounts(other)) {
            return false;
        }
        
        StopElem oStopElem = (StopElem)other;
        
        if (oStopElem._minCount != this._minCount) {
            return false;
        }
        if (oStopElem._maxCount != this._maxCount) {
            return false;
        }
        
        // counts could have different delimiters
        if ((hasCounts())
           && (!Objects.equals(this._delimElem, oStopElem._delimElem))) {
            return false;
        }
        
        return true;
    }
    
    public boolean hasCounts() {
        // Counts are off only when both are negative. Min -1 with max 3 still counts. A freshly
        // constructed element has both at 0, so this returns true until they are set negative.
        if ((this._minCount < 0) && (this._maxCount < 0)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses only the stop string. This matches equals, which requires equal stop strings.
        return (this._stopString != null) ? this._stopString.hashCode() : 0;
    }
    
    @Override
    public boolean equals(Object other) {
        if (!stopContentEquals(other)) {
            return false;
        }
        
        StopElem oStopElem = (StopElem)other;
        
        // Unlike stopContentEquals, this compares delimiter elements even when there are no
        // counts.
        return Objects.equals(oStopElem._delimElem, this._delimElem);
    }

    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        
        if (_origStopString != null) {
            sb.append("'" + StopListPrintUtils.escapeForPrint(_origStopString) + "'");
            sb.append(" (" + this._stopStringCompareLength + ")");
        }
        
        if (this._minCount >= 0) {
            // A length above 1 means something already follows "{", so a comma separator is added
            // first.
            sb.append(((sb.length() > 1) ? ", " : "") + Messages.getMessage("StopElem_MinCount", _minCount));
        }
        if (this._maxCount >= 0) {
            sb.append(((sb.length() > 1) ? ", " : "") + Messages.getMessage("StopElem_MaxCount", _maxCount));
        }
        // delimElem could have min/max characters defined:
        if (this._stopList._delimElem._minSize >= 0) {
            sb.append(((sb.length() > 1) ? ", " : "") + Messages.getMessage("StopElem_MinSize", _stopList._delimElem._minSize));
        }
        if (this._stopList._delimElem._maxSize >= 0) {
            sb.append(((sb.length() > 1) ? ", " : "") + Messages.getMessage("StopElem_MaxSize", _stopList._delimElem._maxSize));
        }

        switch (_type) {
        case SE_EXPR:
            sb.append(((sb.length() > 1) ? ", " : "") + Messages.getMessage("StopElem_0"));
            // SE_EXPR requires a non-null _delimElem, because it is dereferenced here.
            if (_delimElem._isPresentExprAsText != null) {
                sb.append(" (");
                sb.append(_delimElem._isPresentExprAsText);
                sb.append(")");
            }
            break;
        case SE_EOF:
            sb.append(((sb.length() > 1) ? ", " : "") + Messages.getMessage("StopElem_EndOfFile"));
            break;
        case SE_PARENT_DELEGATE:
            sb.append(((sb.length() > 1) ? ", " : "") + Messages.getMessage("StopElem_ParentDelegate"));
            break;
        case SE_ANY:
            sb.append(((sb.length() > 1) ? ", " : "") + Messages.getMessage("StopElem_Any"));
            break;
        }

        if (_delimElem != null) {
            sb.append(" --> " + _delimElem.toString());
        }
        
        sb.append("}");
        return sb.toString();
    }


    
    /**
     * Null-safe string comparison. Two nulls are equal, and null never equals a non-null string.
     */
    public static boolean stringEquals(String str1, String str2) {
        return (str1 == null) ? str2 == null : str1.equals(str2);
    }


}
