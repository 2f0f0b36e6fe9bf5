// Stand-in for the host runtime: makes parse tree caches.
package org.talend.transform.io.cache;

import org.apache.avro.Schema;

/**
 * One cache a schema.
 */
public class ParseTreeCacheFactory {

    public ParseTreeCache createCache(Schema schema) {
        return new ParseTreeCache(schema);
    }
}
