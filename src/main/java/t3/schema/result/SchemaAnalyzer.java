/*
 * Builds FieldStats from documents passed one at a time to add. Each document is walked
 * recursively into sub-documents and into documents held in arrays, collecting the set of type
 * names seen for each path. Only after the walk are the shared tallies bumped, so a path or type
 * met several times in one document counts once for that document. typeOf maps decoded driver
 * values to BSON type names, and queryAlias turns those names into $type aliases.
 */
package t3.schema.result;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bson.BsonTimestamp;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;

/**
 * Counts the fields of documents: per dotted path, the documents holding it and the documents
 * where it has each type. Sub-documents (also inside arrays) give paths like "address.city".
 */
public class SchemaAnalyzer {

	/**
	 * Keyed by dotted path in first-seen order; getFields hands out a new list, so callers cannot
	 * change this map through it.
	 */
	private final Map<String, FieldStats> fields = new LinkedHashMap<>();
	private long documentCount;

	public void add(Map<String, Object> document) {
		documentCount++;
		// Scratch data for one document whose sets remove duplicates: an array of three
		// sub-documents that each hold "city" adds 1 to "items.city", not 3.
		Map<String, Set<String>> seen = new LinkedHashMap<>();
		walk("", document, seen);
		seen.forEach((path, types) -> {
			FieldStats stats = fields.computeIfAbsent(path, FieldStats::new);
			stats.setCount(stats.getCount() + 1);
			types.forEach(type -> stats.addType(type, 1));
		});
	}

	@SuppressWarnings("unchecked")
	private void walk(String prefix, Map<String, Object> document, Map<String, Set<String>> seen) {
		for (Map.Entry<String, Object> e : document.entrySet()) {
			String path = prefix + e.getKey();
			Object value = e.getValue();
			// The value's type is recorded before descending, so "address" gets "Document" while
			// its children are counted under their own paths.
			seen.computeIfAbsent(path, p -> new LinkedHashSet<>()).add(typeOf(value));
			if (value instanceof Map) {
				walk(path + ".", (Map<String, Object>) value, seen);
			} else if (value instanceof List) {
				// Only Map elements are walked; scalar elements of an array add no paths, and the
				// element types are not recorded.
				for (Object element : (List<?>) value) {
					if (element instanceof Map) {
						walk(path + ".", (Map<String, Object>) element, seen);
					}
				}
			}
		}
	}

	public long getDocumentCount() {
		return documentCount;
	}

	public List<FieldStats> getFields() {
		return new ArrayList<>(fields.values());
	}

	/** The BSON type name of a value as the driver decodes it. */
	public static String typeOf(Object value) {
		if (value == null) {
			return "Null";
		}
		if (value instanceof String) {
			return "String";
		}
		if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return "Int32";
		}
		if (value instanceof Long) {
			return "Int64";
		}
		if (value instanceof Double || value instanceof Float) {
			return "Double";
		}
		if (value instanceof Decimal128) {
			return "Decimal128";
		}
		if (value instanceof Boolean) {
			return "Boolean";
		}
		if (value instanceof Date) {
			return "Date";
		}
		if (value instanceof ObjectId) {
			return "ObjectId";
		}
		if (value instanceof Map) {
			return "Document";
		}
		if (value instanceof List) {
			return "Array";
		}
		if (value instanceof Binary || value instanceof byte[] || value instanceof UUID) {
			return "Binary";
		}
		if (value instanceof BsonTimestamp) {
			return "Timestamp";
		}
		if (value instanceof Code) {
			return "JavaScript";
		}
		if (value instanceof MinKey) {
			return "MinKey";
		}
		if (value instanceof MaxKey) {
			return "MaxKey";
		}
		if (value instanceof java.util.regex.Pattern || value instanceof org.bson.BsonRegularExpression) {
			return "Regex";
		}
		// Classes not matched above fall back to the Java simple class name.
		return value.getClass().getSimpleName();
	}

	/** The $type alias of a type name, for a query on the field ("String" -> "string"). */
	public static String queryAlias(String typeName) {
		switch (typeName) {
		case "Int32":
			return "int";
		case "Int64":
			return "long";
		case "Decimal128":
			return "decimal";
		case "Boolean":
			return "bool";
		case "ObjectId":
			return "objectId";
		case "Document":
			return "object";
		case "Binary":
			return "binData";
		case "JavaScript":
			return "javascript";
		case "MinKey":
			return "minKey";
		case "MaxKey":
			return "maxKey";
		default:
			// Other names are lowercased: "String" gives "string", "Array" gives "array", "Null"
			// gives "null".
			return typeName.toLowerCase();
		}
	}
}
