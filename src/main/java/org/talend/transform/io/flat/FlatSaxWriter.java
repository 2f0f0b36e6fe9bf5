package org.talend.transform.io.flat;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterContext;
import org.talend.transform.io.SaxWriterException;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Writes the SAX events of a reader's shape as a flat file. It follows the element tree by the local
 * names of the elements it is given and writes their initiators, values and terminators, or, with
 * outputAsDelimited, one line a row of delimited leaf values.
 */
public class FlatSaxWriter extends DefaultHandler implements SaxWriter, SaxWriterContext {

    private static final Logger _log = LoggerFactory.getLogger(FlatSaxWriter.class);

    private final Schema _schema;

    private final FlatConfiguration _config;

    private final FlatSaxWriterOutput _output;

    private final FlatElemNode _root;

    private final String _newLine;

    /**
     * The element whose occurrences are the rows of delimited output: the outermost repeating one,
     * else the root.
     */
    private final FlatElemNode _rowElem;

    /**
     * The open elements, innermost last, with the invisible ones between them.
     */
    private final Deque<FlatElemNode> _open = new ArrayDeque<>();

    /**
     * The value of the open leaf.
     */
    private final StringBuilder _value = new StringBuilder();

    /**
     * Occurrences written of each element since its parent opened.
     */
    private final Map<FlatElemNode, Integer> _occurs = new HashMap<>();

    /**
     * The 1-based column the next char is written at.
     */
    private int _column = 1;

    private int _rows;

    /**
     * A value of the current row was written, so the next one follows a delimiter.
     */
    private boolean _rowStarted;

    public FlatSaxWriter(Schema schema, FlatConfiguration config, FlatSaxWriterOutput output) {
        _schema = schema;
        _config = config;
        _output = output;
        _root = config.getParseTreeCache().get(s -> new FlatElemBuilder(config, new ArrayList<>(), s).build());
        _newLine = config.getNewLineOrDefault();
        FlatElemNode rowElem = findRepeating(_root);
        _rowElem = rowElem == null ? _root : rowElem;
    }

    /**
     * The outermost repeating element, pre-order.
     */
    private static FlatElemNode findRepeating(FlatElemNode node) {
        if (node._occurMaxTimes != 1)
            return node;
        for (int i = 0; i < node.getChildCount(); i++) {
            FlatElemNode found = findRepeating(node.getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * The items of the outermost array, as findRepeating finds the row element.
     */
    private static Schema findRepeating(Schema schema) {
        List<Schema> inner = new ArrayList<>();
        switch (schema.getType()) {
        case ARRAY:
            return schema.getElementType();
        case UNION:
            inner.addAll(schema.getTypes());
            break;
        case RECORD:
            schema.getFields().forEach(field -> inner.add(field.schema()));
            break;
        default:
        }
        for (Schema innerSchema : inner) {
            Schema found = findRepeating(innerSchema);
            if (found != null)
                return found;
        }
        return null;
    }

    public FlatConfiguration getConfig() {
        return _config;
    }

    @Override
    /**
     * Opens the element of that name below the open one, and the invisible ones between.
     */
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        if (_open.isEmpty()) {
            open(_root);
            return;
        }
        List<FlatElemNode> path = find(_open.peekLast(), localName);
        // An invisible element ends where none of its children follows, or where one that does not
        // repeat comes again.
        while (!_open.peekLast()._isVisible
                && (path == null || path.get(0)._occurMaxTimes == 1 && _occurs.containsKey(path.get(0)))) {
            close(_open.peekLast());
            path = find(_open.peekLast(), localName);
        }
        if (path == null)
            signalError(819, Messages.getMessage("FlatSaxWriter.UnknownElement", localName, _open.peekLast()));
        path.forEach(this::open);
    }

    /**
     * The path to the visible element of that name below parent, through invisible ones.
     */
    private List<FlatElemNode> find(FlatElemNode parent, String localName) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            FlatElemNode child = parent.getChildAt(i);
            List<FlatElemNode> path = child._isVisible ? child._elemLocalName.equals(localName) ? new ArrayList<>() : null
                    : find(child, localName);
            if (path != null) {
                path.add(0, child);
                return path;
            }
        }
        return null;
    }

    /**
     * Writes the initiator, and the header and start of a delimited row.
     */
    private void open(FlatElemNode node) {
        if (_log.isDebugEnabled())
            _log.debug("write " + node);
        FlatElemNode parent = node.getParent();
        if (parent != null)
            padOccurs(parent, parent.getIndex(node));
        _occurs.merge(node, 1, Integer::sum);
        for (int i = 0; i < node.getChildCount(); i++)
            _occurs.remove(node.getChildAt(i));
        if (node == _rowElem && _config.isOutputAsDelimited()) {
            if (_rows++ == 0 && _config.isOutputDelimitedHeader()) {
                Schema rowSchema = findRepeating(_schema);
                new FlatSaxWriterHeader(this).writeHeader(rowSchema == null ? _schema : rowSchema);
            }
            _rowStarted = false;
        }
        if (node._initiator != null && !node._includeInitiator && !_config.isOutputAsDelimited())
            writeString(node._initiator.replace("\n", _newLine));
        _open.addLast(node);
        _value.setLength(0);
    }

    /**
     * Writes a leaf's value, pads a group's repeats, then writes the terminator and the end of a row.
     */
    private void close(FlatElemNode node) {
        if (node._groupType == FlatElemNode.GROUP_NONE)
            writeValue(node, _value.toString());
        else
            padOccurs(node, node.getChildCount());
        if (node._terminator != null && !node._includeTerminator && !_config.isOutputAsDelimited())
            writeString(node._terminator.replace("\n", _newLine));
        _open.removeLast();
        if (node == _rowElem && _config.isOutputAsDelimited())
            writeNewLine();
    }

    /**
     * With padOccurs, writes the fixed-size repeats among the first count children out to their
     * maximum with empty values.
     */
    private void padOccurs(FlatElemNode parent, int count) {
        for (int i = 0; i < count && _config.isPadOccurs(); i++) {
            FlatElemNode child = parent.getChildAt(i);
            while (child._occurMaxTimes > 1 && _occurs.getOrDefault(child, 0) < child._occurMaxTimes)
                writeEmpty(child);
        }
    }

    /**
     * Writes an occurrence with empty values.
     */
    private void writeEmpty(FlatElemNode node) {
        open(node);
        for (int i = 0; i < node.getChildCount() && (i == 0 || node._groupType == FlatElemNode.GROUP_SEQUENCE); i++) {
            if (node.getChildAt(i)._occurMaxTimes == 1)
                writeEmpty(node.getChildAt(i));
        }
        close(node);
    }

    /**
     * Writes a leaf value: delimited, or at its column, padded when positional, or as a binary number.
     */
    private void writeValue(FlatElemNode node, String value) {
        if (_config.isOutputAsDelimited()) {
            if (_rowStarted)
                writeDelimiter();
            _rowStarted = true;
            writeString(_config.isPadOutputAsDelimited() ? pad(value, node._maxSize) : value);
            return;
        }
        if (node._column > _column)
            writeString(" ".repeat(node._column - _column));
        if (_config.isBinaryNumber(node))
            writeBinaryNumber(node, value);
        else
            writeString(_config.isPositional() ? pad(release(node, value), node._maxSize) : release(node, value));
    }

    /**
     * Puts the release char before each char of the value that starts one of its stops.
     */
    private static String release(FlatElemNode node, String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (node._release != null && node._stopListTerminator._stopElems.stream()
                    .anyMatch(se -> se._stopString != null && se._stopString.charAt(0) == c))
                sb.append(node._release);
            sb.append(c);
        }
        return sb.toString();
    }

    private static String pad(String value, int size) {
        return value.length() >= size ? value : value + " ".repeat(size - value.length());
    }

    /**
     * A two's complement integer of maxSize bytes in the configured byte order, scaled by the
     * element's decimal positions.
     */
    private void writeBinaryNumber(FlatElemNode node, String value) {
        BigInteger number = new BigDecimal(value.trim()).movePointRight(node._decimalPositions).toBigInteger();
        byte[] bytes = number.toByteArray();
        char[] chars = new char[node._maxSize < 0 ? bytes.length : node._maxSize];
        for (int i = 0; i < chars.length; i++) {
            int from = bytes.length - chars.length + i;
            int b = from >= 0 ? bytes[from] : number.signum() < 0 ? 0xFF : 0;
            chars[_config.getByteOrder() == ByteOrder.BIG_ENDIAN ? i : chars.length - 1 - i] = (char) (b & 0xFF);
        }
        _output.writeBinary(chars, 0, chars.length, _config, this);
        _column += chars.length;
    }

    @Override
    /**
     * Collects the value of the open leaf.
     */
    public void characters(char[] ch, int start, int length) {
        if (!_open.isEmpty() && _open.peekLast()._groupType == FlatElemNode.GROUP_NONE)
            _value.append(ch, start, length);
    }

    /**
     * Ends the innermost visible element and the invisible ones below it.
     */
    @Override
    public void endElement(String uri, String localName, String qName) {
        FlatElemNode node;
        do {
            node = _open.peekLast();
            close(node);
        } while (!node._isVisible);
    }

    @Override
    public void endDocument() {
        while (!_open.isEmpty())
            close(_open.peekLast());
        _output.close(this);
    }

    /**
     * Writes text, as bytes 0 to 255 with binary physical encoding.
     */
    public void writeString(String s) {
        if (_config.isBinaryPhysicalEncoding())
            _output.writeBinary(s.toCharArray(), 0, s.length(), _config, this);
        else
            _output.writeString(s, _config, this);
        int newLine = s.lastIndexOf(_newLine);
        _column = newLine < 0 ? _column + s.length() : s.length() - newLine - _newLine.length() + 1;
    }

    public void writeNewLine() {
        writeString(_newLine);
    }

    public void writeDelimiter() {
        writeString(_config.getOutputDelimiter());
    }

    /**
     * @throws SaxWriterException
     *             with the error number in its text.
     */
    public void signalError(int errorNum, String text) {
        throw new SaxWriterException(Messages.getMessage("FlatSaxWriter.Error", errorNum, text), this, null);
    }
}
