// Stand-in for the host runtime: the writer side of a representation plug-in.
package org.talend.transform.io;

import java.util.Map;

import javax.xml.transform.Result;

import org.apache.avro.Schema;
import org.talend.transform.io.config.ElementIOConfig;

/**
 * Makes the configuration, then writers from it.
 */
public interface SaxWriterFactory {

    RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema);

    SaxWriter getWriter(RepConfiguration config, Schema schema, Result result, Map<String, Object> executionProperties);
}
