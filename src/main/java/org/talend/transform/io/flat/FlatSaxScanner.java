/*
 * Wraps a CharScanner over the input Source and reports its position as a SAX Locator. The
 * constructor picks a character Reader from the Source type and the configuration's encoding,
 * binary flag and newline string. lookAheadMatch, shouldLookForStop and the match methods test or
 * consume input at the current position. A release character in front of an initiator is discarded
 * once, and its position is remembered so that the escaped initiator is not matched afterwards.
 */
package org.talend.transform.io.flat;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.flat.antlr.CharBuffer;
import org.talend.transform.io.flat.antlr.CharScanner;
import org.talend.transform.io.flat.antlr.CharStreamException;
import org.talend.transform.io.flat.antlr.MismatchedCharException;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * This provides support for getting the input Source to the underlying CharBuffer. Additionally, this
 * implements Locator.
 */
public class FlatSaxScanner implements Locator {

	private final static Logger _log = LoggerFactory.getLogger(FlatSaxScanner.class);
	private final CharScanner _charScanner;
	private String _systemId;
	private String _publicId;
	/**
	 * These hold the line and column where a release character was last discarded. -1 means none
	 * has been discarded yet.
	 */
	private int _ignoreLine = -1;
	private int _ignoreColumn = -1;

	public FlatSaxScanner(Source input, FlatConfiguration config) throws SAXException {
		_charScanner = createCharScanner(input, config.getEncoding(), config.getNewLineToUse(),
				config.isBinaryPhysicalEncoding());
	}
	
	/**
	 * Reports whether initTerm starts at the current input position. SE_ANY, or SE_ELEM_SPECIFIED
	 * without an initTerm, matches without reading input.
	 */
	public boolean lookAheadMatch(String initTerm, String release, int type, int flags) throws CharStreamException {
		// Only the first character of the release string is used.
		int releaseChar = -1;
		if (release != null)
        	releaseChar = release.charAt(0);

		// Because && binds tighter than ||, SE_ANY matches whatever initTerm is. SE_ELEM_SPECIFIED
		// matches only when initTerm is null.
		if (initTerm == null && type == StopElem.SE_ELEM_SPECIFIED
				|| type == StopElem.SE_ANY) {
			return true;
		}

		if ((initTerm != null) && (releaseChar != -1)) {
			// The scanner is still at the position right after a discarded release, so the
			// character there is escaped and cannot start initTerm.
			if ((getColumnNumber() == _ignoreColumn) && (getLineNumber() == _ignoreLine)) {

				// we discarded this previously.
				if (_log.isDebugEnabled()) {
					_log.debug("previously matched release at col: " + _ignoreColumn);
				}
				return false;
			}

			// For example, with release "?" and initTerm "+", the input "?+" discards the "?",
			// records that position and returns false. The next call at that position also returns
			// false, so the "+" is read as data.
			if ((_charScanner.LARaw(1) == releaseChar) && (_charScanner.LARaw(2) == initTerm.charAt(0))) {
				if (_log.isDebugEnabled()) {
					_log.debug("discard release: " + (char) releaseChar + " line: "
							+ getLineNumber() + " col: " + getColumnNumber());
				}
				_charScanner.discard();
				_ignoreColumn = getColumnNumber();
				_ignoreLine = getLineNumber();
				return false;
				}
		}

		char lastChar = 0;
		// For SE_EOF, the end-of-file character is passed to checkMatch as the last character.
		if (type == StopElem.SE_EOF) {
			lastChar = CharScanner.EOF_CHAR;
		}

		// flag bit 2 turns off the third checkMatch argument
		if (!_charScanner.checkMatch(initTerm, lastChar, (flags & 2) == 0)) {
			return false;
        }
        
		return true;
	}

	/**
	 * A null or empty stop term always calls for a full check. Otherwise only its first character
	 * is compared with the next raw character, as a quick filter.
	 */
	public boolean shouldLookForStop(String stopTerm) throws CharStreamException {
		if ((stopTerm == null) || (stopTerm.length() == 0))
			return true;
		char c = _charScanner.LARaw(1);
		if (stopTerm.charAt(0) != c)
			return false;
		return true;
	}

	/**
	 * Forces consumption of data up until the specified column.
	 *
	 */
	public void consumeUntilColumn(int column) throws CharStreamException {
		_charScanner.consumeUntilColumn(column);
	}
	
	public boolean checkEof() throws CharStreamException {
		return _charScanner.checkMatch(CharScanner.EOF_CHAR);
	}
	
	public void matchNotEof(FlatElemNode delimElem) throws MismatchedCharException, CharStreamException {
		_charScanner.matchNot(delimElem, CharScanner.EOF_CHAR);
	}
	
	public void match(FlatElemNode delimElem, String value) throws MismatchedCharException, CharStreamException {
		_charScanner.match(delimElem, value);
	}

	/**
	 * When the configuration gives no newline string, the platform's line.separator property is
	 * used.
	 */
	private CharScanner createCharScanner(Source input, String encoding, String newLine, boolean binary) throws SAXException {
		CharScanner charScanner = new CharScanner(new CharBuffer(getReader(input, encoding, binary)));
		charScanner.setNewLineString(newLine == null ? System.getProperty("line.separator") : newLine);
		return charScanner;
	}

	private Reader getReader(Source input, String encoding, boolean binary) throws SAXException {
		// The system id is recorded before dispatching on the type, so it is kept for every kind
		// of Source.
		_systemId = input.getSystemId();
		if (input instanceof StreamSource)
			return new BufferedReader(getReader((StreamSource) input, encoding, binary));
		if (input instanceof ObjectSource)
			return new BufferedReader(getReader((ObjectSource) input, encoding, binary));
		throw new SAXException(Messages.getMessage("FlatSaxReader.UnsupportedSource", input.getClass().getName()));
	}

	private Reader getReader(StreamSource input, String encoding, boolean binary) throws SAXException {
		this._publicId = input.getPublicId();
		// The Source's own Reader comes first, then its InputStream, and last a URL opened from
		// the system id. The Reader and InputStream forms ignore the system id.
		try {
			if (input.getReader() != null)
				return input.getReader();
			if (input.getInputStream() != null)
				return getReader(input.getInputStream(), encoding, binary);
			if (input.getSystemId() == null)
				throw new SAXException(Messages.getMessage("FlatSaxReader.UnsupportedStreamSource"));
			URL url = new URL(input.getSystemId());
			InputStream stream = url.openStream();
			// If the stream opened from the URL cannot be wrapped, it is closed here, because no
			// caller holds a reference to it.
			try {
				return getReader(stream, encoding, binary);
			} catch (SAXException e) {
				stream.close();
				throw e;
			}
		} catch (MalformedURLException e) {
			throw new SAXException(e);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	private Reader getReader(ObjectSource input, String encoding, boolean binary) throws SAXException {
		Object content = input.getObject();
		// A null object is rejected before the type checks, so the final getClass call never sees
		// null.
		if (content == null)
			throw new SAXException(Messages.getMessage("FlatSaxReader.UnsupportedObjectSource", content));
		if (content instanceof Reader)
			return (Reader) content;
		if (content instanceof InputStream)
			return getReader((InputStream) content, encoding, binary);
		// The bytes between the buffer's position and limit are decoded; the buffer itself is
		// left as it was.
		if (content instanceof ByteBuffer) {
			ByteBuffer byteBufferContent = ((ByteBuffer) content).duplicate();
			byte[] payload = new byte[byteBufferContent.remaining()];
			byteBufferContent.get(payload);
			return getReader(new ByteArrayInputStream(payload), encoding, binary);
		}
		if (content instanceof byte[]) {
			return getReader(new ByteArrayInputStream((byte[]) content), encoding, binary);
		}
		throw new SAXException(Messages.getMessage("FlatSaxReader.UnsupportedObjectSource", input.getObject().getClass().getName()));
	}

	private Reader getReader(InputStream stream, String encoding, boolean binary) throws SAXException {
		try {
			// Binary input ignores the encoding and goes through ByteInputStreamReader. For text
			// input, a null encoding uses InputStreamReader's default charset, and an unknown name
			// raises an IOException that is rethrown as SAXException.
			if (binary) {
				return new ByteInputStreamReader(stream);
			} else {
				return encoding == null ? new InputStreamReader(stream) : new InputStreamReader(stream, encoding);
			}
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * This is the length of the scanner's token buffer, that is, the text gathered so far for the
	 * current token.
	 */
	public int getLength() {
		return _charScanner.getTokenBuffer().length();
	}
	
	public String getText() {
		return _charScanner.getText();
	}

	public char[] getBuffer() {
		return _charScanner.getBuffer();		
	}

	@Override
	public String getPublicId() {
		return _publicId;
	}

	@Override
	public String getSystemId() {
		return _systemId;
	}

	@Override
	public int getLineNumber() {
		// The position getters return -1 while no scanner exists.
		return _charScanner == null ? -1 : _charScanner.getLine();
	}

	@Override
	public int getColumnNumber() {
		return _charScanner == null ? -1 : _charScanner.getColumn();
	}

	public long getOffset() {
		return _charScanner == null ? -1 : _charScanner.getOffset();
	}
	
	public CharScanner get() {
		return _charScanner;
	}
}
