package org.talend.transform.io.flat;

import org.xml.sax.SAXParseException;

/**
 * This is thrown on a reading error. It includes the offset of the error.
 * 
 */
public class FlatSaxReaderException extends SAXParseException {

	private static final long serialVersionUID = 1L;

	private final long _offset;

	private final String _identifyingPath;

	private final int _errorNum;

	/**
	 * Construct an exception from a SaxReader.
	 */
	public FlatSaxReaderException(String msgId, FlatSaxReader reader, String identifyingPath, int errorNum, String... args) {
		this(msgId, reader, null, identifyingPath, errorNum, args);
	}

	/**
	 * Construct an exception from a SaxReader.
	 */
	public FlatSaxReaderException(String msgId, FlatSaxReader reader, Exception e, String identifyingPath, int errorNum, String... args) {
		// The reader must be non-null. It serves as the Locator for line and column, and its
		// offset is read both for the message and for _offset.
		super(getMessage(msgId, reader, identifyingPath, args), reader, e);
		_offset = reader.getLongOffset();
		_identifyingPath = identifyingPath;
		_errorNum = errorNum;
	}

	/**
	 * Static because it runs before super. The message arguments are the formatted offset, then
	 * the path, then the caller's args.
	 */
	private static String getMessage(String msgId, FlatSaxReader reader, String identifyingPath, String... args) {
		Object[] msgArgs = new String[args.length + 2];
		msgArgs[0] = getFormattedLong(reader.getLongOffset());
		msgArgs[1] = identifyingPath;
		System.arraycopy(args, 0, msgArgs, 2, args.length);
		return Messages.getMessage(msgId, msgArgs);
	}

	/**
	 * E.g. 255 gives "255 (0xFF)".
	 */
	public static String getFormattedLong(long value) {
		return String.format("%d (0x%X)", value, value);
	}

	/**
	 * @return the error offset in the stream.
	 */
	public long getOffset() {
		return _offset;
	}

	/**
	 * @return the identifying path of the element that is the target of this error.
	 */
	public String getIdentifyingPath() {
		return _identifyingPath;
	}

	public int getErrorNum() {
		return _errorNum;
	}
}
