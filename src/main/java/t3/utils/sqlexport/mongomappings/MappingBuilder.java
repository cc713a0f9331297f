/*
 * Builds a default mapping by first merging every sample document into one Shape tree, where each
 * field path keeps its widened scalar type, its subfields and its array elements. It then walks
 * the shapes, so every field seen in any document becomes a child, in the order it was first seen.
 * Objects and arrays become embedded ObjectMappings, each with its own table named after the
 * parent table and the field. Each embedded mapping gets a counter column before its other
 * children.
 */
package t3.utils.sqlexport.mongomappings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

import t3.sqlnosql.tosql.SqlType;

/**
 * Builds the default mapping of a collection from sample documents: scalar fields become
 * columns, embedded objects and arrays get their own tables with a counter column (AutomaticMapping)
 * and the parent's key.
 */
public final class MappingBuilder {

	/** Name of the counter column of embedded tables. */
	public static final String COUNTER_COLUMN = "id";

	private MappingBuilder() {
	}

	public static ObjectMapping build(String tableName, Iterable<Document> sample) {
		ObjectMapping root = ObjectMapping.root(tableName);
		Shape shape = new Shape();
		for (Document document : sample) {
			shape.add(document);
		}
		fill(root, tableName, shape);
		return root;
	}

	private static void fill(ObjectMapping mapping, String tableName, Shape shape) {
		if (mapping.isEmbedded()) {
			// Only embedded mappings get a counter. The root is keyed on its _id field instead
			// (see ObjectMapping.getKeyColumns).
			AutomaticMapping counter = new AutomaticMapping(1);
			counter.setName(COUNTER_COLUMN);
			mapping.addChild(counter);
		}
		if (shape.scalar != null) {
			// Scalars at this level, such as numbers inside an array, are written through a
			// mapping named "", which stands for the value itself, into a column called value.
			mapping.addChild(new ValueMapping("", "value", shape.scalar, 0));
		}
		for (Map.Entry<String, Shape> field : shape.fields.entrySet()) {
			String name = field.getKey();
			Shape sub = field.getValue();
			if (sub.isObject() || sub.array) {
				// Example: table orders with an array field items gives the table orders_items.
				// For an array, the table is filled from the merged shape of its elements rather
				// than from the array itself.
				ObjectMapping child = new ObjectMapping(name, tableName + "_" + name, true, sub.array);
				mapping.addChild(child);
				fill(child, tableName + "_" + name, sub.array ? sub.elements : sub);
			} else {
				// A field only ever seen as null has no scalar type and becomes STRING.
				SqlType type = sub.scalar == null ? SqlType.STRING : sub.scalar;
				// Only a string _id gets the length 255; every other column gets 0.
				int length = "_id".equals(name) && type == SqlType.STRING ? 255 : 0;
				mapping.addChild(new ValueMapping(name, name, type, length));
			}
		}
	}

	/** What the sample shows of a value: its scalar type, its fields, its array elements. */
	private static final class Shape {
		SqlType scalar;
		final Map<String, Shape> fields = new LinkedHashMap<>();
		boolean array;
		Shape elements;

		boolean isObject() {
			return !fields.isEmpty() && !array;
		}

		void add(Object value) {
			if (value == null) {
				return;
			}
			if (value instanceof Map) {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
					// Keys are turned into strings. The same key in different documents merges
					// into one Shape, so its subfields and types accumulate.
					fields.computeIfAbsent(String.valueOf(e.getKey()), k -> new Shape()).add(e.getValue());
				}
			} else if (value instanceof List) {
				// A field counts as an array once any sample holds a list there. An empty list
				// still yields an element shape with no fields.
				array = true;
				if (elements == null) {
					elements = new Shape();
				}
				for (Object element : new ArrayList<>((List<?>) value)) {
					elements.add(element);
				}
			} else {
				SqlType type = SqlType.of(value);
				// Each new type is merged with widen, so the final type reflects every sample
				// value of that field, not just the first one.
				scalar = scalar == null ? type : scalar.widen(type);
			}
		}
	}
}
