/*
 * Writes one header row of column names for flat output by walking an Avro schema depth first. The
 * public writeHeader creates a FlatLocationBuilder, and the private recursion pushes and pops
 * record fields and union alternatives on it so each leaf knows its path. Each leaf type emits one
 * name through the shared FlatSaxWriter, with a delimiter before it unless it is the first, which
 * _headerStarted tracks. The row ends with a newline.
 */
package org.talend.transform.io.flat;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;

/**
 * Write flat header from an Avro schema.
 * 
 * This class mainly keeps state so that we don't pass around variables between write calls.
 * 
 */
public class FlatSaxWriterHeader {

    final private FlatSaxWriter _flatSaxWriter;
    /**
     * Set once the first column name is written so that every later name gets a delimiter before
     * it.
     */
    private boolean _headerStarted = false;

    public FlatSaxWriterHeader(FlatSaxWriter flatSaxWriter) {
        _flatSaxWriter = flatSaxWriter;
    }
    
    public void writeHeader(Schema schema) {
        // Reset so that a second call on this instance does not start its row with a delimiter.
        _headerStarted = false;
        FlatLocationBuilder locationBuilder = new FlatLocationBuilder(); // keeps track of the name for multi-level records
        locationBuilder.startRoot(schema);
        writeHeader(schema, locationBuilder);
        locationBuilder.endRoot();
        _flatSaxWriter.writeNewLine();
    }

    /**
     * Dispatches on the schema type. Maps and nulls write no column, records, arrays and unions
     * recurse, and every other type writes exactly one column.
     */
    private void writeHeader(Schema schema, FlatLocationBuilder locationBuilder) {
        switch (schema.getType()) {
        case RECORD:
            writeRecordHeader(schema, locationBuilder);
            break;

        case ARRAY:
            writeArrayHeader(schema, locationBuilder);
            break;

        case MAP:
            break;

        case NULL:
            break;

        case UNION:
            writeUnionHeader(schema, locationBuilder);
            break;

        default:
            writeHeaderField(schema, locationBuilder);
            break;
        }
    }

    private void writeRecordHeader(Schema schema, FlatLocationBuilder locationBuilder) {
        // A wrapper record is not expanded into fields. The schema it wraps is written at the same
        // location instead.
        if (AvroSchemaUtils.isTypeWrapper(schema)) {
            writeHeader(AvroSchemaUtils.unwrapSchema(schema), locationBuilder);
            return;
        }
        
        for (Schema.Field field : schema.getFields()) {
            // Each field is pushed onto the location before recursing and popped afterwards, so
            // nested names follow the field path.
            locationBuilder.startField(schema, field);
            writeHeader(field.schema(), locationBuilder);
            locationBuilder.endField();
        }
    }

    private void writeUnionHeader(Schema schema, FlatLocationBuilder locationBuilder) {
        // When AvroSchemaUtils reports the union as optional, only the schema from
        // getMandatorySchema is written, and no alternative level is added to the location.
        if (AvroSchemaUtils.isOptional(schema)) {
            writeHeader(AvroSchemaUtils.getMandatorySchema(schema), locationBuilder);
            return;
        }
        for (Schema altSchema : schema.getTypes()) {
            locationBuilder.startAlternative(altSchema);
            writeHeader(altSchema, locationBuilder);
            locationBuilder.endAlternative();
        }
    }

    private void writeArrayHeader(Schema schema, FlatLocationBuilder locationBuilder) {
        int maxOccurs = AvroSchemaUtils.getMaxOccurs(schema);
        if (maxOccurs == -1) {
            // Header of unbounded arrays are not supported!
            _flatSaxWriter.signalError(818, Messages.getMessage("FlatSaxWriter.UnboundedArrayHeader", locationBuilder)); //$NON-NLS-1$
        }

        int minOccurs = AvroSchemaUtils.getMinOccurs(schema);
        // Treating 0 as 1 lets an array with minOccurs 0 and maxOccurs 1 pass the fixed-size check
        // below, while min 2 and max 4 still signals an error.
        minOccurs = (minOccurs == 0 ? 1 : minOccurs); // minOccurs for header output purposes is 1
        if (minOccurs != maxOccurs) {
            // Header of variable-length arrays are not supported!
            _flatSaxWriter.signalError(818,
                    Messages.getMessage("FlatSaxWriter.VariableSizeArrayHeader", locationBuilder)); //$NON-NLS-1$
        }

        // Writes one group of columns per possible occurrence. With a maxOccurs of -1 the loop
        // runs no iterations.
        for (int i = 0; i < maxOccurs; i++) {
            // record-name_X, record-name_(X+1), and so on
            String name = locationBuilder.peek();
            String indexedName = name + "_" + (i + 1);
            // The last location component is renamed in place. For maxOccurs 3, "item" becomes
            // "item_1", "item_2" and "item_3", and it is restored after each element so the next
            // index starts from the plain name.
            locationBuilder.set(locationBuilder.size() - 1, indexedName);
            writeHeader(schema.getElementType(), locationBuilder);
            locationBuilder.set(locationBuilder.size() - 1, name);
        }
    }

    private void writeHeaderField(Schema schema, FlatLocationBuilder locationBuilder) {
        if (_headerStarted) {
            _flatSaxWriter.writeDelimiter();
        }
        else {
            _headerStarted = true;
        }
        String fieldName = null;
        
        // For a location text such as "/root/a/b", the search from index 1 finds the slash after
        // the root name, which leaves "a/b", and that becomes "a_b". Without path names only the
        // innermost name is written.
        if (_flatSaxWriter.getConfig().isOutputDelimitedHeaderUsePathNames()) {
            fieldName = locationBuilder.toString();
            // Remove the first path component
            int i = fieldName.indexOf("/", 1);
            if (i > -1) fieldName = fieldName.substring(i+1);
            // Substitute `_` for `/`
            fieldName = fieldName.replace("/", "_");
        } else {
            fieldName = locationBuilder.peek();
        }
        _flatSaxWriter.writeString(fieldName);
    }

}
