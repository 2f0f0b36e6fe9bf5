// Stand-in for the maker's Avro utilities: reads the conventions that the flat schemas follow.
package org.talend.transform.avro;

import org.apache.avro.JsonProperties;
import org.apache.avro.Schema;

/**
 * Names, optional unions, type wrappers and array occurrences of an Avro schema.
 */
public class AvroSchemaUtils {

    /**
     * The "originalName" property, else the Avro name.
     */
    public static String getOriginalName(Schema schema) {
        return originalName(schema, schema.getName());
    }

    public static String getOriginalName(Schema.Field field) {
        return originalName(field, field.name());
    }

    private static String originalName(JsonProperties props, String name) {
        String originalName = props.getProp("originalName");
        return originalName == null ? name : originalName;
    }

    /**
     * A record marked "typeWrapper": true, holding its type in its single field.
     */
    public static boolean isTypeWrapper(Schema schema) {
        return schema.getType() == Schema.Type.RECORD && Boolean.TRUE.equals(schema.getObjectProp("typeWrapper"));
    }

    public static Schema unwrapSchema(Schema schema) {
        return schema.getFields().get(0).schema();
    }

    /**
     * A union of null and one other type.
     */
    public static boolean isOptional(Schema schema) {
        return schema.getType() == Schema.Type.UNION && schema.getTypes().size() == 2
                && schema.getTypes().stream().anyMatch(s -> s.getType() == Schema.Type.NULL);
    }

    public static Schema getMandatorySchema(Schema schema) {
        return schema.getTypes().stream().filter(s -> s.getType() != Schema.Type.NULL).findFirst().get();
    }

    /**
     * The "minOccurs" of an array, 0 when absent.
     */
    public static int getMinOccurs(Schema schema) {
        Object minOccurs = schema.getObjectProp("minOccurs");
        return minOccurs instanceof Integer ? (Integer) minOccurs : 0;
    }

    /**
     * The "maxOccurs" of an array, -1 (unbounded) when absent.
     */
    public static int getMaxOccurs(Schema schema) {
        Object maxOccurs = schema.getObjectProp("maxOccurs");
        return maxOccurs instanceof Integer ? (Integer) maxOccurs : -1;
    }
}
