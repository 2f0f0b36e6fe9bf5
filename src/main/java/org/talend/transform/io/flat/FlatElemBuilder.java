/*
 * Turns an Avro schema into a tree of FlatElemNodes and then builds its stop lists. build creates
 * the root and calls fill, which walks the schema by type: records and non-optional unions get one
 * child per field or branch through addChild, while arrays, optional unions and type wrappers
 * reshape the same node. copyProperties reads each flat property through get, and problems go into
 * the caller's error list instead of being thrown. _location must be started and ended in pairs
 * around each child, because every node takes its current value when it is created.
 */
package org.talend.transform.io.flat;

import java.util.List;

import org.apache.avro.JsonProperties;
import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;

/**
 * Builds the tree of FlatElemNodes from an Avro schema and its flat properties, then its stop lists.
 * Problems are added to the error list instead of thrown.
 */
public class FlatElemBuilder {

    /**
     * The _dataFormat of a number held as a binary integer.
     */
    public static final int DATA_FORMAT_BINARY = 1;

    private final FlatConfiguration _config;

    private final List<FlatElemBuilderError> _errors;

    private final Schema _schema;

    /**
     * Follows the recursion through the paired start and end calls; each node copies its current
     * value when constructed.
     */
    private final FlatLocationBuilder _location = new FlatLocationBuilder();

    /**
     * The id of the next node; ids follow creation order.
     */
    private int _nextId = 1;

    public FlatElemBuilder(FlatConfiguration config, List<FlatElemBuilderError> errors, Schema schema) {
        _config = config;
        _errors = errors;
        _schema = schema;
    }

    /**
     * @return the root node.
     */
    public FlatElemNode build() {
        // The root is started before the root node is created, so the root captures its own
        // location.
        _location.startRoot(_schema);
        FlatElemNode root = new FlatElemNode(_schema.getFullName(), AvroSchemaUtils.getOriginalName(_schema),
                _location.get());
        fill(root, _schema);
        _location.endRoot();
        // Stop lists are built only after the whole tree exists. Their errors go into the same
        // list.
        new StopListBuilder(_config, _errors).build(root);
        return root;
    }

    /**
     * Creates the child at the current location; the field's properties win over its schema's.
     */
    private void addChild(FlatElemNode parent, String name, JsonProperties props, Schema schema) {
        // Ids are handed out depth first, because fill recurses before the next sibling is
        // created. For example, a record with fields a(record with b) and c gives a=1, b=2, c=3.
        FlatElemNode node = new FlatElemNode(_nextId++, name, parent, _location.get());
        fill(node, schema);
        // Applied after fill, so a field's properties override those copied from its schema. Union
        // branches pass null and keep their schema's properties.
        if (props != null)
            copyProperties(node, props);
    }

    /**
     * Sets the node's group type, occurrences and children from its schema.
     */
    private void fill(FlatElemNode node, Schema schema) {
        // Runs on every nested call too. Because get falls back to the node's current value, an
        // inner schema overrides only the properties it sets itself.
        copyProperties(node, schema);
        switch (schema.getType()) {
        case UNION:
            // For example, a union of null and string fills this same node as a string with
            // minimum 0, not as a choice.
            if (AvroSchemaUtils.isOptional(schema)) {
                node._occurMinTimes = 0;
                fill(node, AvroSchemaUtils.getMandatorySchema(schema));
                break;
            }
            node._groupType = FlatElemNode.GROUP_CHOICE;
            node._groupContainer = true;
            for (Schema branch : schema.getTypes()) {
                _location.startAlternative(branch);
                addChild(node, AvroSchemaUtils.getOriginalName(branch), null, branch);
                _location.endAlternative();
            }
            break;
        case ARRAY:
            // The node itself repeats, rather than getting a child, and its element type fills it.
            node._occurMinTimes = AvroSchemaUtils.getMinOccurs(schema);
            node._occurMaxTimes = AvroSchemaUtils.getMaxOccurs(schema);
            fill(node, schema.getElementType());
            break;
        case RECORD:
            if (AvroSchemaUtils.isTypeWrapper(schema)) {
                fill(node, AvroSchemaUtils.unwrapSchema(schema));
                break;
            }
            node._groupType = FlatElemNode.GROUP_SEQUENCE;
            node._groupContainer = true;
            for (Schema.Field field : schema.getFields()) {
                _location.startField(schema, field);
                addChild(node, AvroSchemaUtils.getOriginalName(field), field, field.schema());
                _location.endField();
            }
            break;
        case MAP:
            // A map only adds an error. The node is left with no children and no data type set.
            _errors.add(new FlatElemBuilderError(Messages.getMessage("FlatElemBuilder.MapNotFlat", node)));
            break;
        default:
            // The data type is the ordinal of the Avro type.
            node._dataType = schema.getType().ordinal();
        }
    }

    /**
     * Copies the flat properties into the node fields of the same names.
     */
    private void copyProperties(FlatElemNode node, JsonProperties props) {
        // Copies are kept in the orig fields as well.
        node._initiator = node._origInitiator = get(node, props, "initiator", String.class, node._initiator);
        node._terminator = node._origTerminator = get(node, props, "terminator", String.class, node._terminator);
        node._release = get(node, props, "release", String.class, node._release);
        node._includeInitiator = get(node, props, "includeInitiator", Boolean.class, node._includeInitiator);
        node._includeTerminator = get(node, props, "includeTerminator", Boolean.class, node._includeTerminator);
        node._column = get(node, props, "column", Integer.class, node._column);
        node._minSize = get(node, props, "minSize", Integer.class, node._minSize);
        node._maxSize = get(node, props, "maxSize", Integer.class, node._maxSize);
        node._mayTerminateEarly = get(node, props, "mayTerminateEarly", Boolean.class, node._mayTerminateEarly);
        node._isVisible = get(node, props, "visible", Boolean.class, node._isVisible);
        node._decimalPositions = get(node, props, "decimalPositions", Integer.class, node._decimalPositions);
        node._isPresentExprAsText = get(node, props, "isPresentExpr", String.class, node._isPresentExprAsText);
        node._loopCountExprAsText = get(node, props, "loopCountExpr", String.class, node._loopCountExprAsText);
        node._offsetExprAsText = get(node, props, "offsetExpr", String.class, node._offsetExprAsText);
        node._lengthExprAsText = get(node, props, "lengthExpr", String.class, node._lengthExprAsText);
        node._utilExprAsText = get(node, props, "utilExpr", String.class, node._utilExprAsText);
        // Any other dataFormat value leaves _dataFormat unchanged.
        if ("binary".equals(get(node, props, "dataFormat", String.class, null)))
            node._dataFormat = DATA_FORMAT_BINARY;
    }

    /**
     * The property of that type, else value; a property of another type is an error.
     */
    private <T> T get(FlatElemNode node, JsonProperties props, String name, Class<T> type, T value) {
        Object prop = props.getObjectProp(name);
        if (prop == null)
            return value;
        // For example, a column property written as a JSON string fails this check, adds
        // WrongPropertyType naming Integer, and keeps the previous column.
        if (type.isInstance(prop))
            return type.cast(prop);
        _errors.add(new FlatElemBuilderError(
                Messages.getMessage("FlatElemBuilder.WrongPropertyType", node, name, type.getSimpleName())));
        return value;
    }
}
