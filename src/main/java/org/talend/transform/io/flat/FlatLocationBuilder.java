/*
 * Builds slash-separated location strings for Avro schemas and fields by keeping one stack entry
 * per nesting level. Each start call pushes the original name and each matching end call pops it,
 * so starts and ends must be strictly paired. get joins the entries from the bottom of the stack
 * to the top.
 */
package org.talend.transform.io.flat;

import java.util.Stack;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;

public class FlatLocationBuilder extends Stack<String> {

	private static final long serialVersionUID = 1L;

	public FlatLocationBuilder startRoot(Schema schema) {
		push(AvroSchemaUtils.getOriginalName(schema));
		return this;
	}

	public FlatLocationBuilder endRoot() {
		pop();
		return this;
	}

	public FlatLocationBuilder startAlternative(Schema schema) {
		push(AvroSchemaUtils.getOriginalName(schema));
		return this;
	}

	public FlatLocationBuilder endAlternative() {
		pop();
		return this;
	}

	public FlatLocationBuilder startField(Schema parentSchema, Schema.Field field) {
		String name = AvroSchemaUtils.getOriginalName(field);
		// The suffix counts earlier sibling fields with the same original name. For example, with
		// fields a, b, a, the field at position 2 finds one earlier a and is pushed as "a[2]",
		// while the first a gets no suffix.
		int suffix = 0;
		for (int i = 0; i < field.pos(); i++) {
			String otherName = AvroSchemaUtils.getOriginalName(parentSchema.getFields().get(i));
			if (name.equals(otherName))
				suffix++;
		}
		name = suffix == 0 ? name : name + "[" + (suffix + 1) + "]";
		push(name);
		return this;
	}

	public FlatLocationBuilder endField() {
		pop();
		return this;
	}

	/**
	 * The stack iterates from the bottom, so the stack [Root, a[2]] yields "/Root/a[2]". An empty
	 * stack yields an empty string.
	 */
	public String get() {
		StringBuilder sb = new StringBuilder();
		for (String step : this)
			sb.append("/").append(step);
		return sb.toString();
	}

	@Override
	public String toString() {
		return get();
	}
}
