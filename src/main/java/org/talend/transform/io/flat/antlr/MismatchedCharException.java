package org.talend.transform.io.flat.antlr;

import org.talend.transform.io.flat.FlatElemNode;

/**
 * The input did not hold what an element expected at this point.
 */
public class MismatchedCharException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The char found instead, '\uffff' at the end of input.
     */
    public final char _found;

    public MismatchedCharException(FlatElemNode delimElem, String expected, char found) {
        super(delimElem + ": expected '" + expected + "', found '" + found + "'");
        _found = found;
    }
}
