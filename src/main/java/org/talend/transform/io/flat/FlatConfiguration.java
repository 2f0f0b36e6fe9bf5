package org.talend.transform.io.flat;

import java.nio.ByteOrder;

import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.cache.ParseTreeCache;

/**
 * The flat settings of one reader or writer, mapped from a FlatRepConfig by FlatSaxReaderFactory.
 * Each setter returns this, so they chain.
 */
public class FlatConfiguration implements RepConfiguration {

    /**
     * The text charset; null means the platform default when reading and UTF-8 when writing.
     */
    private String _encoding;

    /**
     * Numbers with decimal positions are held as binary integers, scaled by ten to that power.
     */
    private boolean _binaryEncodeDecimals;

    /**
     * Bytes are read and written as chars 0 to 255.
     */
    private boolean _binaryPhysicalEncoding;

    /**
     * The builder does not report stops that one stop list can't tell apart.
     */
    private boolean _ignoreAmbiguousInitTerms;

    /**
     * Lines skipped before reading.
     */
    private int _numRowsSkip;

    /**
     * A value or record may end early at a stop.
     */
    private boolean _truncatable;

    /**
     * SYSTEM, CR, LF, CRLF or USER.
     */
    private String _newLineType;

    /**
     * The newline of the USER type.
     */
    private String _userSpecifiedNewLine;

    /**
     * Leaves are read by column and size alone.
     */
    private boolean _positional;

    /**
     * A fixed-size repeat is written out to its maximum with empty values.
     */
    private boolean _padOccurs;

    /**
     * Leaf values are trimmed when read.
     */
    private boolean _trimInput;

    /**
     * The delimited header names columns by their paths.
     */
    private boolean _outputDelimitedHeaderUsePathNames;

    /**
     * A delimited output starts with a header line.
     */
    private boolean _outputDelimitedHeader;

    /**
     * Delimited values are padded to their maximum size.
     */
    private boolean _padOutputAsDelimited;

    /**
     * What separates delimited values.
     */
    private String _outputDelimiter;

    /**
     * The writer writes one line a row, its leaf values separated by the delimiter.
     */
    private boolean _outputAsDelimited;

    /**
     * The byte order of binary numbers.
     */
    private ByteOrder _byteOrder;

    /**
     * Keeps the element tree built for the schema.
     */
    private ParseTreeCache _parseTreeCache;

    public FlatConfiguration setEncoding(String encoding) {
        _encoding = encoding;
        return this;
    }

    public FlatConfiguration setBinaryEncodeDecimals(boolean binaryEncodeDecimals) {
        _binaryEncodeDecimals = binaryEncodeDecimals;
        return this;
    }

    public FlatConfiguration setBinaryPhysicalEncoding(boolean binaryPhysicalEncoding) {
        _binaryPhysicalEncoding = binaryPhysicalEncoding;
        return this;
    }

    public FlatConfiguration setIgnoreAmbiguousInitTerms(boolean ignoreAmbiguousInitTerms) {
        _ignoreAmbiguousInitTerms = ignoreAmbiguousInitTerms;
        return this;
    }

    public FlatConfiguration setNumRowsSkip(int numRowsSkip) {
        _numRowsSkip = numRowsSkip;
        return this;
    }

    public FlatConfiguration setTruncatable(boolean truncatable) {
        _truncatable = truncatable;
        return this;
    }

    public FlatConfiguration setNewLineType(String newLineType) {
        _newLineType = newLineType;
        return this;
    }

    public FlatConfiguration setUserSpecifiedNewLine(String userSpecifiedNewLine) {
        _userSpecifiedNewLine = userSpecifiedNewLine;
        return this;
    }

    public FlatConfiguration setPositional(boolean positional) {
        _positional = positional;
        return this;
    }

    public FlatConfiguration setPadOccurs(boolean padOccurs) {
        _padOccurs = padOccurs;
        return this;
    }

    public FlatConfiguration setTrimInput(boolean trimInput) {
        _trimInput = trimInput;
        return this;
    }

    public FlatConfiguration setOutputDelimitedHeaderUsePathNames(boolean outputDelimitedHeaderUsePathNames) {
        _outputDelimitedHeaderUsePathNames = outputDelimitedHeaderUsePathNames;
        return this;
    }

    public FlatConfiguration setOutputDelimitedHeader(boolean outputDelimitedHeader) {
        _outputDelimitedHeader = outputDelimitedHeader;
        return this;
    }

    public FlatConfiguration setPadOutputAsDelimited(boolean padOutputAsDelimited) {
        _padOutputAsDelimited = padOutputAsDelimited;
        return this;
    }

    public FlatConfiguration setOutputDelimiter(String outputDelimiter) {
        _outputDelimiter = outputDelimiter;
        return this;
    }

    public FlatConfiguration setOutputAsDelimited(boolean outputAsDelimited) {
        _outputAsDelimited = outputAsDelimited;
        return this;
    }

    public FlatConfiguration setByteOrder(ByteOrder byteOrder) {
        _byteOrder = byteOrder;
        return this;
    }

    public FlatConfiguration setParseTreeCache(ParseTreeCache parseTreeCache) {
        _parseTreeCache = parseTreeCache;
        return this;
    }

    public String getEncoding() {
        return _encoding;
    }

    public String getEncodingOrDefault() {
        return _encoding == null ? "UTF-8" : _encoding;
    }

    /**
     * The newline that the type names; null for SYSTEM.
     */
    public String getNewLineToUse() {
        switch (String.valueOf(_newLineType)) {
        case "CR":
            return "\r";
        case "LF":
            return "\n";
        case "CRLF":
            return "\r\n";
        case "USER":
            return _userSpecifiedNewLine;
        default:
            return null;
        }
    }

    /**
     * The newline to use, the platform line.separator for SYSTEM.
     */
    public String getNewLineOrDefault() {
        String newLine = getNewLineToUse();
        return newLine == null ? System.getProperty("line.separator") : newLine;
    }

    public boolean isBinaryEncodeDecimals() {
        return _binaryEncodeDecimals;
    }

    public boolean isBinaryPhysicalEncoding() {
        return _binaryPhysicalEncoding;
    }

    public boolean isIgnoreAmbiguousInitTerms() {
        return _ignoreAmbiguousInitTerms;
    }

    public int getNumRowsSkip() {
        return _numRowsSkip;
    }

    public boolean isTruncatable() {
        return _truncatable;
    }

    public boolean isPositional() {
        return _positional;
    }

    public boolean isPadOccurs() {
        return _padOccurs;
    }

    public boolean isTrimInput() {
        return _trimInput;
    }

    public boolean isOutputDelimitedHeaderUsePathNames() {
        return _outputDelimitedHeaderUsePathNames;
    }

    public boolean isOutputDelimitedHeader() {
        return _outputDelimitedHeader;
    }

    public boolean isPadOutputAsDelimited() {
        return _padOutputAsDelimited;
    }

    public String getOutputDelimiter() {
        return _outputDelimiter;
    }

    public boolean isOutputAsDelimited() {
        return _outputAsDelimited;
    }

    public ByteOrder getByteOrder() {
        return _byteOrder;
    }

    public ParseTreeCache getParseTreeCache() {
        return _parseTreeCache;
    }

    /**
     * Whether the element's number is held as a binary integer: its data format is binary, or it has
     * decimal positions and binaryEncodeDecimals is set; only with binary physical encoding.
     */
    public boolean isBinaryNumber(FlatElemNode node) {
        return _binaryPhysicalEncoding && (node._dataFormat == FlatElemBuilder.DATA_FORMAT_BINARY
                || _binaryEncodeDecimals && node._decimalPositions > 0);
    }
}
