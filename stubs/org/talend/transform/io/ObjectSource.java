// Stand-in for the host runtime: a Source that holds an object.
package org.talend.transform.io;

import javax.xml.transform.Source;

/**
 * Input handed over as an object, e.g. a Reader, an InputStream, a byte[] or a ByteBuffer.
 */
public class ObjectSource implements Source {

    private final Object _object;

    private String _systemId;

    public ObjectSource(Object object) {
        _object = object;
    }

    public Object getObject() {
        return _object;
    }

    @Override
    public void setSystemId(String systemId) {
        _systemId = systemId;
    }

    @Override
    public String getSystemId() {
        return _systemId;
    }
}
