/*
 * Converts a value to the Java type JDBC takes for its column's SqlType at construction, and keeps
 * both the type and the converted value. A null value stays null. Text that cannot be parsed for
 * the type makes the constructor throw.
 */
package t3.sqlnosql.tosql;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import org.bson.types.Binary;
import org.bson.types.Decimal128;

/**
 * A value converted to the SQL type of its column.
 */
public class TypedValue {

	private final SqlType type;
	private final Object value;

	public TypedValue(SqlType type, Object value) {
		this.type = type;
		this.value = convert(type, value);
	}

	public SqlType getType() {
		return type;
	}

	/** The value as JDBC takes it, or null. */
	public Object getValue() {
		return value;
	}

	private static Object convert(SqlType type, Object v) {
		if (v == null) {
			return null;
		}
		switch (type) {
		case INT32:
			// Numbers are truncated to int, booleans become 1 or 0, and anything else is parsed
			// from trimmed text, so " 42 " gives 42.
			return v instanceof Number ? ((Number) v).intValue() : v instanceof Boolean ? ((Boolean) v ? 1 : 0) : Integer.valueOf(v.toString().trim());
		case INT64:
			// Dates become their epoch milliseconds.
			return v instanceof Number ? ((Number) v).longValue() : v instanceof Date ? ((Date) v).getTime() : Long.valueOf(v.toString().trim());
		case DOUBLE:
			return v instanceof Decimal128 ? ((Decimal128) v).doubleValue() : v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(v.toString().trim());
		case DECIMAL:
			return v instanceof Decimal128 ? ((Decimal128) v).bigDecimalValue() : v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
		case BOOLEAN:
			// Any nonzero number counts as true; text other than "true" in any case gives false.
			return v instanceof Boolean ? v : v instanceof Number ? ((Number) v).doubleValue() != 0 : Boolean.valueOf(v.toString().trim());
		case TIMESTAMP:
			// Text must follow the Timestamp.valueOf form yyyy-mm-dd hh:mm:ss; numbers are read as
			// epoch milliseconds.
			return v instanceof Date ? new Timestamp(((Date) v).getTime()) : v instanceof Number ? new Timestamp(((Number) v).longValue()) : Timestamp.valueOf(v.toString().trim());
		case BINARY:
			return v instanceof Binary ? ((Binary) v).getData() : v instanceof byte[] ? v : v.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
		case STRING:
		default:
			// Documents become JSON text; every other value uses its string form.
			return v instanceof org.bson.Document ? ((org.bson.Document) v).toJson() : String.valueOf(v);
		}
	}

	@Override
	public String toString() {
		return type + ":" + value;
	}
}
