// Stand-in for the host runtime: a writer is fed SAX events.
package org.talend.transform.io;

import org.xml.sax.ContentHandler;

/**
 * A ContentHandler that writes its events to a Result.
 */
public interface SaxWriter extends ContentHandler {
}
