// Stand-in for the host runtime: where a writing error happened.
package org.talend.transform.io;

/**
 * The writer that a SaxWriterException comes from.
 */
public interface SaxWriterContext {
}
