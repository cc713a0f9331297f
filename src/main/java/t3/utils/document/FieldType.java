/*
 * Enumerates field value types, each with a display name that toString returns. fromString parses
 * a type name given as text. of() classifies a Java value as the MongoDB driver decodes it.
 * isComposite and isNumber group constants that are handled alike. of() never produces OBJECT or
 * ALL_TEXT_FIELDS.
 */
package t3.utils.document;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bson.BsonTimestamp;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWithScope;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

import com.mongodb.DBRef;

/** The type of a document field (the BSON types, plus the index editor's "all text fields"). */
public enum FieldType {
	DOCUMENT("Document"), OBJECT("Object"), ARRAY("Array"), STRING("String"), NUMBER("Double"), NUMBER_INT("Int32"),
	NUMBER_LONG("Int64"), NUMBER_DECIMAL("Decimal128"), BOOLEAN("Boolean"), OBJECT_ID("ObjectId"), DATE("Date"),
	NULL("Null"), REGEX("Regular Expression"), BINARY("Binary"), UUID("UUID"), TIMESTAMP("Timestamp"),
	CODE("JavaScript"), CODE_WITH_SCOPE("JavaScript with scope"), SYMBOL("Symbol"), DBREF("DBRef"),
	MIN_KEY("MinKey"), MAX_KEY("MaxKey"), UNDEFINED("Undefined"), ALL_TEXT_FIELDS("$** (all text fields)");

	private final String description;

	FieldType(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	/** The type with this description (or constant name); STRING for an unknown one. */
	public static FieldType fromString(String text) {
		// Matches either the display name or the constant name, ignoring case: "int32" and
		// "number_int" both give NUMBER_INT; null or unrecognised text gives STRING.
		for (FieldType type : values()) {
			if (type.description.equalsIgnoreCase(text) || type.name().equalsIgnoreCase(text)) {
				return type;
			}
		}
		return STRING;
	}

	/** The type of a value as the MongoDB driver gives it (Document, List, String, Integer ...). */
	public static FieldType of(Object value) {
		if (value == null) {
			return NULL;
		} else if (value instanceof Map) {
			return DOCUMENT;
		} else if (value instanceof List || value instanceof Object[]) {
			return ARRAY;
		} else if (value instanceof String) {
			return STRING;
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return NUMBER_INT;
		} else if (value instanceof Long) {
			return NUMBER_LONG;
		} else if (value instanceof Double || value instanceof Float) {
			return NUMBER;
		} else if (value instanceof Decimal128 || value instanceof java.math.BigDecimal) {
			return NUMBER_DECIMAL;
		} else if (value instanceof Boolean) {
			return BOOLEAN;
		} else if (value instanceof ObjectId) {
			return OBJECT_ID;
		} else if (value instanceof Date) {
			return DATE;
		} else if (value instanceof Pattern || value instanceof org.bson.BsonRegularExpression) {
			return REGEX;
		} else if (value instanceof UUID) {
			// The instanceof above names the imported java.util.UUID type, while the UUID returned
			// here is this enum's constant.
			return UUID;
		} else if (value instanceof Binary || value instanceof byte[]) {
			return BINARY;
		} else if (value instanceof BsonTimestamp) {
			return TIMESTAMP;
		} else if (value instanceof CodeWithScope) {
			// Tested before Code because CodeWithScope extends Code; in the other order it would
			// come out as CODE.
			return CODE_WITH_SCOPE;
		} else if (value instanceof Code) {
			return CODE;
		} else if (value instanceof Symbol) {
			return SYMBOL;
		} else if (value instanceof DBRef) {
			return DBREF;
		} else if (value instanceof MinKey) {
			return MIN_KEY;
		} else if (value instanceof MaxKey) {
			return MAX_KEY;
		}
		// Anything not matched above, e.g. a BSON undefined value or an unknown class, ends as
		// UNDEFINED.
		return UNDEFINED;
	}

	/** Documents, objects and arrays hold fields. */
	public boolean isComposite() {
		return this == DOCUMENT || this == OBJECT || this == ARRAY;
	}

	public boolean isNumber() {
		return this == NUMBER || this == NUMBER_INT || this == NUMBER_LONG || this == NUMBER_DECIMAL;
	}

	@Override
	public String toString() {
		return description;
	}
}
