// Stand-in for the host runtime: the reader side of a representation plug-in.
package org.talend.transform.io;

import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.io.config.ElementIOConfig;

/**
 * Makes the configuration, then readers from it.
 */
public interface SaxReaderFactory {

    RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema);

    SaxReader getReader(RepConfiguration config, Schema schema, Map<String, Object> executionProperties);
}
