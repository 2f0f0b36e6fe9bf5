// Stand-in for the host runtime: a writing error.
package org.talend.transform.io;

/**
 * Unchecked, so a ContentHandler can throw it.
 */
public class SaxWriterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SaxWriterException(String message, SaxWriterContext context, Exception cause) {
        super(message, cause);
    }
}
