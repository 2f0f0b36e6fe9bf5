/*
 * Callback pair that is told when each nested element starts and ends.
 */
package org.talend.transform.io.flat;

import java.io.IOException;

import org.xml.sax.SAXException;

public interface SaxMultiLevelEvents {
    public void doStartElem(FlatElemNode currentElem) throws IOException, SAXException;
    public void doEndElem(FlatElemNode currentElem) throws IOException, SAXException;
}
