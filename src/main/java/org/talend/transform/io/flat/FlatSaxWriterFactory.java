package org.talend.transform.io.flat;

import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterFactory;

/**
 * Makes FlatSaxWriters; the configuration is mapped as for the reader.
 */
public class FlatSaxWriterFactory extends FlatSaxReaderFactory implements SaxWriterFactory {

    /**
     * The writer writes to the OutputStream of the StreamResult, else to its Writer.
     */
    @Override
    public SaxWriter getWriter(RepConfiguration config, Schema schema, Result result,
            Map<String, Object> executionProperties) {
        StreamResult streamResult = (StreamResult) result;
        FlatSaxWriterOutput output = streamResult.getOutputStream() != null
                ? new FlatSaxWriterOutput(streamResult.getOutputStream())
                : new FlatSaxWriterOutput(streamResult.getWriter());
        return new FlatSaxWriter(schema, (FlatConfiguration) config, output);
    }
}
