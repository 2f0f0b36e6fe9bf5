package org.talend.transform.io.flat.antlr;

import org.talend.transform.io.flat.FlatElemNode;

/**
 * Matches and consumes the chars of a CharBuffer, counting lines by the newline string and keeping
 * the consumed chars in a token buffer. Lines and columns are 1-based.
 */
public class CharScanner {

    /**
     * The char that stands for the end of input.
     */
    public static final char EOF_CHAR = '\uffff';

    private final CharBuffer _input;

    private final StringBuilder _text = new StringBuilder();

    private String _newLine = "\n";

    private int _line = 1;

    private int _column = 1;

    private long _offset;

    /**
     * The chars of a newline still to be consumed; the line ends when they are.
     */
    private int _newLineLeft;

    public CharScanner(CharBuffer input) {
        _input = input;
    }

    public void setNewLineString(String newLine) {
        _newLine = newLine;
    }

    public char LARaw(int i) throws CharStreamException {
        return _input.LA(i);
    }

    /**
     * Consumes one char without keeping it.
     */
    public void discard() throws CharStreamException {
        consume(false);
    }

    private void consume(boolean keep) throws CharStreamException {
        if (_newLineLeft == 0 && checkMatch(_newLine, (char) 0, false))
            _newLineLeft = _newLine.length();
        char c = _input.consume();
        if (keep)
            _text.append(c);
        _offset++;
        _column++;
        if (_newLineLeft > 0 && --_newLineLeft == 0) {
            _line++;
            _column = 1;
        }
    }

    /**
     * Looks ahead only: true when the input starts with s, or when c is not 0 and is the next char.
     * With newLine true a '\n' in s matches the newline string.
     */
    public boolean checkMatch(String s, char c, boolean newLine) throws CharStreamException {
        if (s != null) {
            String expected = newLine ? s.replace("\n", _newLine) : s;
            for (int i = 0; i < expected.length(); i++) {
                if (LARaw(i + 1) != expected.charAt(i))
                    return c != 0 && checkMatch(c);
            }
            return true;
        }
        return c != 0 && checkMatch(c);
    }

    public boolean checkMatch(char c) throws CharStreamException {
        return LARaw(1) == c;
    }

    /**
     * Consumes chars until the column, a newline or the end of input is reached.
     */
    public void consumeUntilColumn(int column) throws CharStreamException {
        while (_column < column && !checkMatch(EOF_CHAR) && !checkMatch(_newLine, (char) 0, false))
            consume(true);
    }

    /**
     * Consumes the next char unless it is c.
     */
    public void matchNot(FlatElemNode delimElem, char c) throws MismatchedCharException, CharStreamException {
        if (checkMatch(c))
            throw new MismatchedCharException(delimElem, "~" + c, c);
        consume(true);
    }

    /**
     * Consumes s, in which a '\n' matches the newline string.
     */
    public void match(FlatElemNode delimElem, String s) throws MismatchedCharException, CharStreamException {
        if (!checkMatch(s, (char) 0, true))
            throw new MismatchedCharException(delimElem, s, LARaw(1));
        for (int i = s.replace("\n", _newLine).length(); i > 0; i--)
            consume(true);
    }

    public StringBuilder getTokenBuffer() {
        return _text;
    }

    public String getText() {
        return _text.toString();
    }

    public char[] getBuffer() {
        return getText().toCharArray();
    }

    public int getLine() {
        return _line;
    }

    public int getColumn() {
        return _column;
    }

    public long getOffset() {
        return _offset;
    }
}
