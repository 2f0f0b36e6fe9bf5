package org.talend.transform.io.flat.antlr;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads chars from a Reader as they are looked at, keeping those not yet consumed. The end of input
 * is the char '\uffff'.
 */
public class CharBuffer {

    private final Reader _input;

    /**
     * The chars read ahead and not yet consumed.
     */
    private final StringBuilder _queue = new StringBuilder();

    public CharBuffer(Reader input) {
        _input = input;
    }

    /**
     * The i-th char ahead, 1-based.
     */
    public char LA(int i) throws CharStreamException {
        try {
            while (_queue.length() < i) {
                int c = _input.read();
                _queue.append(c < 0 ? CharScanner.EOF_CHAR : (char) c);
            }
        } catch (IOException e) {
            throw new CharStreamException(e);
        }
        return _queue.charAt(i - 1);
    }

    /**
     * Takes the next char off the input.
     */
    public char consume() throws CharStreamException {
        char c = LA(1);
        _queue.deleteCharAt(0);
        return c;
    }
}
