// Stand-in for the host runtime: the flat settings, one Properties key per getter.
package org.talend.transform.io.config;

import java.util.Properties;

/**
 * Reads each setting from the key named after its getter, e.g. "positional" or "outputDelimiter".
 */
public class FlatRepConfig {

    private final Properties _props;

    public FlatRepConfig(Properties props) {
        _props = props;
    }

    private boolean flag(String key) {
        return Boolean.parseBoolean(_props.getProperty(key));
    }

    public String getEncoding() {
        return _props.getProperty("encoding");
    }

    public boolean getBinaryEncodeDecimals() {
        return flag("binaryEncodeDecimals");
    }

    public boolean getBinaryPhysicalEncoding() {
        return flag("binaryPhysicalEncoding");
    }

    public boolean getIgnoreAmbiguousInitTerms() {
        return flag("ignoreAmbiguousInitTerms");
    }

    public int getNumRowsSkip() {
        return Integer.parseInt(_props.getProperty("numRowsSkip", "0"));
    }

    public boolean getTruncatable() {
        return flag("truncatable");
    }

    public String getNewLineType() {
        return _props.getProperty("newLineType", "SYSTEM");
    }

    public String getUserSpecifiedNewLine() {
        return _props.getProperty("userSpecifiedNewLine");
    }

    public boolean getPositional() {
        return flag("positional");
    }

    public boolean getPadOccurs() {
        return flag("padOccurs");
    }

    public boolean isTrimInput() {
        return flag("trimInput");
    }

    public boolean getOutputDelimitedHeaderUsePathNames() {
        return flag("outputDelimitedHeaderUsePathNames");
    }

    public boolean getOutputDelimitedHeader() {
        return flag("outputDelimitedHeader");
    }

    public boolean getPadOutputAsDelimited() {
        return flag("padOutputAsDelimited");
    }

    public String getOutputDelimiter() {
        return _props.getProperty("outputDelimiter", ",");
    }

    public boolean getOutputAsDelimited() {
        return flag("outputAsDelimited");
    }

    public String getByteOrder() {
        return _props.getProperty("byteOrder", "BIG_ENDIAN");
    }
}
