/*
 * Converts in both directions between driver values and field trees, recursing through documents
 * and arrays. From fields to driver values, arrays become Lists in child order,
 * AccessEditingSupport fields become Documents, and other fields give their stored value. From
 * driver values to fields, FieldType.of picks the type, maps become EmbeddedDocuments, and Lists
 * and Object arrays become ARRAY fields.
 */
package t3.utils.mongo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.json.JsonWriterSettings;

import t3.utils.document.AccessEditingSupport;
import t3.utils.document.DocumentField;
import t3.utils.document.EmbeddedDocument;
import t3.utils.document.FieldType;
import t3.utils.document.RootDocument;
import t3.utils.settings.ValueFormat;

/**
 * Converts between the driver's values (org.bson.Document, List, String, ObjectId ...) and the
 * program's field tree (RootDocument and DocumentField).
 */
public final class BsonConverter {

	private BsonConverter() {
	}

	/** The fields of a document (or any composite field) as a driver document. */
	public static Document toDocument(DocumentField document) {
		Document result = new Document();
		if (document == null) {
			return result;
		}
		// Children are cast to DocumentField; only direct children become members, and their own
		// children nest through toValue.
		for (Object child : document.getChildren()) {
			DocumentField field = (DocumentField) child;
			result.put(field.getName(), toValue(field));
		}
		return result;
	}

	/** The driver value of a field: a Document, a List or the field's own value. */
	public static Object toValue(DocumentField field) {
		// The ARRAY check comes first because toField builds arrays as AccessEditingSupport
		// fields, which would otherwise become Documents.
		if (field.getType() == FieldType.ARRAY) {
			List<Object> list = new ArrayList<>();
			for (Object child : field.getChildren()) {
				list.add(toValue((DocumentField) child));
			}
			return list;
		}
		if (field instanceof AccessEditingSupport) {
			return toDocument(field);
		}
		return field.getValue();
	}

	/** A driver document as a field tree. */
	public static RootDocument toRootDocument(Map<String, ?> document) {
		RootDocument root = new RootDocument();
		if (document != null) {
			document.forEach((name, value) -> root.addChild(toField(root, name, value)));
		}
		return root;
	}

	/** One value as a field (documents and arrays with their fields). */
	public static DocumentField toField(DocumentField parent, String name, Object value) {
		FieldType type = FieldType.of(value);
		if (type == FieldType.DOCUMENT) {
			EmbeddedDocument document = new EmbeddedDocument(parent, name);
			((Map<?, ?>) value).forEach((key, child) -> document.addChild(toField(document, String.valueOf(key), child)));
			return document;
		}
		if (type == FieldType.ARRAY) {
			AccessEditingSupport array = new AccessEditingSupport(parent, name, FieldType.ARRAY);
			List<?> items = value instanceof Object[] ? List.of((Object[]) value) : (List<?>) value;
			// Array children are named by index: [7, {"b": 2}] gives "0" holding 7 and "1" holding
			// an embedded document with "b". toValue ignores these names and keeps list order.
			for (int i = 0; i < items.size(); i++) {
				array.addChild(toField(array, String.valueOf(i), items.get(i)));
			}
			return array;
		}
		return new DocumentField(parent, name, type, value);
	}

	/** JSON text of a document in the given format (shell, relaxed or canonical). */
	public static String toJson(Document document, ValueFormat format, boolean indent) {
		return document.toJson(JsonWriterSettings.builder().outputMode(format.toJsonMode()).indent(indent).build());
	}
}
