// Stand-in for the host runtime: a reader that reports its input as SAX events.
package org.talend.transform.io;

import java.io.IOException;

import javax.xml.transform.Source;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Parses a Source into the events of its ContentHandler.
 */
public interface SaxReader {

    void setContentHandler(ContentHandler handler);

    void parse(Source input) throws IOException, SAXException;
}
