/*
 * Holds a kind, a field path and a string argument whose meaning depends on the kind: a new name,
 * a JSON value or a type name. validate checks the argument before use, and apply edits a Document
 * in place through FieldPaths. toMap and fromMap turn the change into a plain map of its three
 * values and back. CONVERT maps the current value to the type through convert, which wraps every
 * failure in IllegalArgumentException.
 */
package t3.eldanex.gui.reschema;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bson.Document;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

import t3.utils.export.jobs.FieldPaths;

/**
 * One change a reschema unit makes to each document: rename a field, remove it, set it to a
 * value (JSON), or convert its value to another type. Field names may be dotted paths.
 */
public class FieldChange {

	public enum Kind {
		RENAME("Rename to"), REMOVE("Remove"), SET("Set to (JSON)"), CONVERT("Convert to");

		private final String label;

		Kind(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
	}

	/** The types CONVERT knows. */
	public static final String[] TYPES = { "string", "int", "long", "double", "decimal", "bool", "date", "objectId" };

	private final Kind kind;
	private final String field;
	private final String argument;

	public FieldChange(Kind kind, String field, String argument) {
		this.kind = kind;
		this.field = field;
		// A null argument becomes empty, so validate and parseValue never see null; REMOVE needs
		// no argument.
		this.argument = argument == null ? "" : argument;
	}

	public Kind getKind() {
		return kind;
	}

	public String getField() {
		return field;
	}

	/** Null when the change can be applied, else what is wrong. */
	public String validate() {
		if (field == null || field.isBlank()) {
			return "A change needs a field name.";
		}
		switch (kind) {
		case RENAME:
			// Only blankness is checked; the new name may itself be a dotted path.
			return argument.isBlank() ? "Renaming " + field + " needs the new name." : null;
		case SET:
			try {
				// Parsing once here surfaces JSON errors before apply runs, which parses the
				// argument again.
				parseValue(argument);
				return null;
			} catch (RuntimeException e) {
				return "The value for " + field + " is not valid JSON: " + e.getMessage();
			}
		case CONVERT:
			// An exact, case-sensitive match against TYPES, so 'Int' is rejected.
			for (String type : TYPES) {
				if (type.equals(argument)) {
					return null;
				}
			}
			return "Unknown type '" + argument + "' for " + field;
		default:
			return null;
		}
	}

	/** Applies the change to the document (a missing field is left alone by rename/remove/convert). */
	public void apply(Document document) {
		switch (kind) {
		case RENAME:
			if (FieldPaths.has(document, field)) {
				// The old path is removed first, and its value is then written under the new path.
				FieldPaths.put(document, argument, FieldPaths.remove(document, field));
			}
			break;
		case REMOVE:
			FieldPaths.remove(document, field);
			break;
		case SET:
			// SET writes even when the field is missing, creating it.
			FieldPaths.put(document, field, parseValue(argument));
			break;
		case CONVERT:
			if (FieldPaths.has(document, field)) {
				FieldPaths.put(document, field, convert(FieldPaths.get(document, field), argument));
			}
			break;
		default:
			break;
		}
	}

	private static Object parseValue(String json) {
		// Wrapping the argument under a "v" key lets any JSON value, scalar or array, be parsed as
		// a document; a blank argument sets null.
		return Document.parse("{\"v\": " + (json.isBlank() ? "null" : json) + "}").get("v");
	}

	/** The value as the type; throws IllegalArgumentException when it cannot be converted. */
	static Object convert(Object value, String type) {
		if (value == null) {
			return null;
		}
		// Dates become the text of an Instant, so a date converted to string can be parsed back by
		// the date case.
		String text = value instanceof Date ? ((Date) value).toInstant().toString() : value.toString();
		try {
			switch (type) {
			case "string":
				return value instanceof ObjectId ? ((ObjectId) value).toHexString() : text;
			case "int":
				// A Long goes through toIntExact, so values outside the int range fail instead of
				// wrapping; other numbers truncate, so 3.9 becomes 3.
				return value instanceof Long ? Math.toIntExact((Long) value)
						: value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(text.trim());
			case "long":
				return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(text.trim());
			case "double":
				return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(text.trim());
			case "decimal":
				return value instanceof Decimal128 ? value : Decimal128.parse(text.trim());
			case "bool":
				if (value instanceof Boolean) {
					return value;
				}
				if (value instanceof Number) {
					// Any nonzero number is true: 0.5 gives true and 0 gives false.
					return ((Number) value).doubleValue() != 0;
				}
				if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
					// Only true or false text, in any letter case, is accepted; text such as 'yes'
					// or '1' fails.
					return Boolean.valueOf(text);
				}
				throw new IllegalArgumentException("not a boolean");
			case "date":
				if (value instanceof Date) {
					return value;
				}
				if (value instanceof Number) {
					// Numbers are read as milliseconds since the epoch.
					return new Date(((Number) value).longValue());
				}
				return Date.from(java.time.Instant.parse(text.trim()));
			case "objectId":
				return value instanceof ObjectId ? value : new ObjectId(text.trim());
			default:
				throw new IllegalArgumentException("unknown type " + type);
			}
		} catch (RuntimeException e) {
			// Every failure, including NumberFormatException and ArithmeticException, is rethrown
			// as IllegalArgumentException carrying the text and the type.
			throw new IllegalArgumentException("cannot convert " + text + " to " + type + " (" + e.getMessage() + ")", e);
		}
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("kind", kind.name());
		map.put("field", field);
		map.put("argument", argument);
		return map;
	}

	public static FieldChange fromMap(Map map) {
		// A kind string that is not one of the enum names makes valueOf throw.
		return new FieldChange(Kind.valueOf((String) map.get("kind")), (String) map.get("field"), (String) map.get("argument"));
	}

	@Override
	public String toString() {
		return kind == Kind.REMOVE ? "Remove " + field : kind.getLabel() + ": " + field + " -> " + argument;
	}
}
