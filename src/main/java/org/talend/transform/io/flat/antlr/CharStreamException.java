package org.talend.transform.io.flat.antlr;

import java.io.IOException;

/**
 * The input could not be read.
 */
public class CharStreamException extends IOException {

    private static final long serialVersionUID = 1L;

    public CharStreamException(IOException cause) {
        super(cause);
    }
}
