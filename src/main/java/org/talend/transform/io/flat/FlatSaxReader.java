package org.talend.transform.io.flat;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.flat.antlr.CharScanner;
import org.talend.transform.io.flat.antlr.MismatchedCharException;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Reads a flat file into SAX events shaped by the element tree of an Avro schema: one element for
 * each visible element occurrence, and each leaf value as characters. It is the Locator of its
 * events and errors.
 */
public class FlatSaxReader implements SaxReader, SaxMultiLevelEvents, Locator {

    private static final Logger _log = LoggerFactory.getLogger(FlatSaxReader.class);

    private static final AttributesImpl NO_ATTRIBUTES = new AttributesImpl();

    private final FlatConfiguration _config;

    private final FlatElemNode _root;

    private final SaxMultiLevelDelegate _delegate = new SaxMultiLevelDelegate(this);

    /**
     * Builds what follows an element that has no initiator, to tell whether it is present.
     */
    private final StopListBuilder _stopListBuilder;

    private final Map<FlatElemNode, StopList> _following = new HashMap<>();

    private ContentHandler _handler;

    private FlatExprInterpreter _interpreter;

    private String _xmlNamespace;

    private String _xmlNamespacePrefix;

    /**
     * The input of the current parse.
     */
    private FlatSaxScanner _scanner;

    /**
     * The tree is taken from the configuration's ParseTreeCache, built for the schema.
     */
    public FlatSaxReader(Schema schema, FlatConfiguration config) {
        _config = config;
        _root = config.getParseTreeCache().get(s -> new FlatElemBuilder(config, new ArrayList<>(), s).build());
        _stopListBuilder = new StopListBuilder(config, new ArrayList<>());
    }

    public FlatSaxReader setXmlNamespace(String xmlNamespace) {
        _xmlNamespace = xmlNamespace;
        return this;
    }

    public FlatSaxReader setXmlNamespacePrefix(String xmlNamespacePrefix) {
        _xmlNamespacePrefix = xmlNamespacePrefix;
        return this;
    }

    /**
     * The host's interpreter of element expressions; null leaves expressions unused.
     */
    public FlatSaxReader setExprInterpreter(FlatExprInterpreter interpreter) {
        _interpreter = interpreter;
        return this;
    }

    @Override
    public void setContentHandler(ContentHandler handler) {
        _handler = handler;
    }

    @Override
    public void parse(Source input) throws IOException, SAXException {
        _scanner = new FlatSaxScanner(input, _config);
        _handler.setDocumentLocator(this);
        _handler.startDocument();
        _handler.startPrefixMapping(_xmlNamespacePrefix, _xmlNamespace);
        for (int i = 0; i < _config.getNumRowsSkip() && !_scanner.checkEof(); i++) {
            while (!_scanner.checkEof() && !_scanner.lookAheadMatch("\n", null, StopElem.SE_ELEM_SPECIFIED, 0))
                _scanner.get().discard();
            if (!_scanner.checkEof())
                match(_root, "\n");
        }
        readOccurrences(_root);
        if (!_scanner.checkEof())
            throw new FlatSaxReaderException("FlatSaxReader.DataAfterRoot", this, _root._identifyingPath, 805);
        _handler.endPrefixMapping(_xmlNamespacePrefix);
        _handler.endDocument();
    }

    /**
     * Reads the occurrences of the node: as many as its loop count expression gives, else the
     * mandatory ones and then those that are present, up to its maximum.
     */
    private void readOccurrences(FlatElemNode node) throws IOException, SAXException {
        FlatElemNodeExecutionTime exec = new FlatElemNodeExecutionTime();
        if (_interpreter != null && node.hasLoopCountExpr())
            exec._overrideLoopCount = _interpreter.evalLoopCount(node);
        for (; exec._overrideLoopCount < 0 ? mayOccur(node, exec._currentLoopCount)
                : exec._currentLoopCount < exec._overrideLoopCount; exec._currentLoopCount++)
            readOccurrence(node);
    }

    /**
     * Whether another occurrence is read: a mandatory one unless the input ended, then those present.
     */
    private boolean mayOccur(FlatElemNode node, int count) throws IOException, SAXException {
        if (node._occurMaxTimes >= 0 && count >= node._occurMaxTimes)
            return false;
        if (count >= node._occurMinTimes)
            return isPresent(node);
        if (_scanner.checkEof() && !_config.isTruncatable())
            throw new FlatSaxReaderException("FlatSaxReader.TooFewOccurrences", this, node._identifyingPath, 803,
                    String.valueOf(count), String.valueOf(node._occurMinTimes));
        return true;
    }

    /**
     * An element is present when one of its initiator stops matches, or, when it has none, while
     * none of the stops that follow it match.
     */
    private boolean isPresent(FlatElemNode node) throws IOException, SAXException {
        if (_scanner.checkEof())
            return false;
        if (!node._stopListInitiator.hasAny())
            return matches(node._stopListInitiator, null);
        return !matches(_following.computeIfAbsent(node, _stopListBuilder::following), null);
    }

    /**
     * Whether a stop of the list matches at the input, asking the interpreter for expression stops.
     */
    private boolean matches(StopList list, String release) throws IOException, SAXException {
        for (StopElem se : list._stopElems) {
            if (se._type == StopElem.SE_EXPR) {
                if (_interpreter != null && _interpreter.evalIsPresent(se._delimElem))
                    return true;
            } else if (se._type != StopElem.SE_ANY && (release != null || _scanner.shouldLookForStop(se._stopString))
                    && _scanner.lookAheadMatch(se._stopString, release, se._type, 2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads one occurrence: a leaf's value, or a group's initiator, children and terminator.
     */
    private void readOccurrence(FlatElemNode node) throws IOException, SAXException {
        if (_log.isDebugEnabled())
            _log.debug("read " + node + " at offset " + getLongOffset());
        if (node._isVisible)
            _delegate.startAndPush(node);
        if (node._groupType == FlatElemNode.GROUP_NONE) {
            readValue(node);
        } else {
            if (node._initiator != null)
                match(node, node._initiator);
            for (int i = 0; i < node.getChildCount(); i++) {
                FlatElemNode child = node.getChildAt(i);
                if (node._groupType == FlatElemNode.GROUP_SEQUENCE || isPresent(child)) {
                    readOccurrences(child);
                    if (node._groupType == FlatElemNode.GROUP_CHOICE)
                        break;
                } else if (i == node.getChildCount() - 1) {
                    throw new FlatSaxReaderException("FlatSaxReader.TooFewOccurrences", this, node._identifyingPath,
                            803, "0", "1");
                }
            }
            if (node._terminator != null)
                match(node, node._terminator);
        }
        if (_interpreter != null && node._utilExprAsText != null)
            _interpreter.evalUtilExpression(node);
        if (node._isVisible)
            _delegate.endAndPop(node);
    }

    /**
     * Reads a leaf value: from its column, until its maximum size or a stop, with its initiator and
     * terminator.
     */
    private void readValue(FlatElemNode node) throws IOException, SAXException {
        _scanner.get().getTokenBuffer().setLength(0);
        if (node._initiator != null)
            match(node, node._initiator);
        String initiator = node._includeInitiator ? _scanner.getText() : "";
        int column = _interpreter != null && node._offsetExprAsText != null ? _interpreter.evalOffset(node) : node._column;
        if (column > 0)
            _scanner.consumeUntilColumn(column);
        int maxSize = _interpreter != null && node._lengthExprAsText != null ? _interpreter.evalLength(node) : node._maxSize;
        boolean binary = _config.isBinaryNumber(node);
        boolean sized = (_config.isPositional() || binary) && maxSize >= 0;
        boolean stops = !sized || _config.isTruncatable() && !binary;
        _scanner.get().getTokenBuffer().setLength(0);
        try {
            while ((maxSize < 0 || _scanner.getLength() < maxSize) && !_scanner.checkEof()
                    && !(stops && matches(node._stopListTerminator, node._release)))
                _scanner.matchNotEof(node);
        } catch (MismatchedCharException e) {
            throw new FlatSaxReaderException("FlatSaxReader.EndOfInput", this, e, node._identifyingPath, 802);
        }
        String text = _scanner.getText();
        if (sized && !_config.isTruncatable() && text.length() < maxSize)
            throw new FlatSaxReaderException("FlatSaxReader.EndOfInput", this, node._identifyingPath, 802);
        if (text.length() < node._minSize)
            throw new FlatSaxReaderException("FlatSaxReader.TooShort", this, node._identifyingPath, 804, text,
                    String.valueOf(node._minSize));
        if (node._terminator != null)
            match(node, node._terminator);
        String value = initiator + (node._includeTerminator ? _scanner.getText() : text);
        if (binary)
            value = decodeBinaryNumber(text, node);
        if (_config.isTrimInput())
            value = value.trim();
        if (_interpreter != null)
            _interpreter.recordValue(node, node._id, value);
        if (node._isVisible)
            _handler.characters(value.toCharArray(), 0, value.length());
    }

    /**
     * A two's complement integer, one byte a char in the configured byte order, scaled by the
     * element's decimal positions.
     */
    private String decodeBinaryNumber(String text, FlatElemNode node) {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++) {
            int at = _config.getByteOrder() == ByteOrder.BIG_ENDIAN ? i : bytes.length - 1 - i;
            bytes[i] = (byte) text.charAt(at);
        }
        return new BigDecimal(new BigInteger(bytes), node._decimalPositions).toPlainString();
    }

    /**
     * Consumes s; a mismatch is an error, and so is the end of input.
     */
    private void match(FlatElemNode node, String s) throws IOException, SAXException {
        try {
            _scanner.match(node, s);
        } catch (MismatchedCharException e) {
            if (e._found == CharScanner.EOF_CHAR)
                throw new FlatSaxReaderException("FlatSaxReader.EndOfInput", this, e, node._identifyingPath, 802);
            throw new FlatSaxReaderException("FlatSaxReader.Mismatch", this, e, node._identifyingPath, 801,
                    StopListPrintUtils.escapeForPrint(s), StopListPrintUtils.escapeForPrint(String.valueOf(e._found)));
        }
    }

    @Override
    public void doStartElem(FlatElemNode currentElem) throws SAXException {
        _handler.startElement(_xmlNamespace, currentElem._elemLocalName,
                _xmlNamespacePrefix + ":" + currentElem._elemLocalName, NO_ATTRIBUTES);
    }

    @Override
    public void doEndElem(FlatElemNode currentElem) throws SAXException {
        _handler.endElement(_xmlNamespace, currentElem._elemLocalName,
                _xmlNamespacePrefix + ":" + currentElem._elemLocalName);
    }

    /**
     * The offset in chars of the input read so far.
     */
    public long getLongOffset() {
        return _scanner == null ? 0 : _scanner.getOffset();
    }

    @Override
    public String getPublicId() {
        return _scanner == null ? null : _scanner.getPublicId();
    }

    @Override
    public String getSystemId() {
        return _scanner == null ? null : _scanner.getSystemId();
    }

    @Override
    public int getLineNumber() {
        return _scanner == null ? -1 : _scanner.getLineNumber();
    }

    @Override
    public int getColumnNumber() {
        return _scanner == null ? -1 : _scanner.getColumnNumber();
    }
}
