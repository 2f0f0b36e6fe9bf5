// Stand-in for the host runtime: the cache of a parse tree built for one schema.
package org.talend.transform.io.cache;

import java.util.function.Function;

import org.apache.avro.Schema;

/**
 * Keeps the tree built for its schema, so readers and writers of one configuration build it once.
 */
public class ParseTreeCache {

    private final Schema _schema;

    private Object _tree;

    public ParseTreeCache(Schema schema) {
        _schema = schema;
    }

    /**
     * The cached tree, built by builder on the first call.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T get(Function<Schema, T> builder) {
        if (_tree == null)
            _tree = builder.apply(_schema);
        return (T) _tree;
    }
}
