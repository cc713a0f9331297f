/*
 * Names the column types that values are written as. of picks a type for a single value, and widen
 * merges two types so that one column can hold every value seen.
 */
package t3.sqlnosql.tosql;

import java.math.BigDecimal;
import java.util.Date;

import org.bson.types.Binary;
import org.bson.types.Decimal128;

/**
 * The column types values are written to SQL as.
 */
public enum SqlType {
	INT32, INT64, DOUBLE, DECIMAL, BOOLEAN, STRING, TIMESTAMP, BINARY;

	/** The type that holds a MongoDB value best. */
	public static SqlType of(Object value) {
		if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return INT32;
		}
		if (value instanceof Long) {
			return INT64;
		}
		if (value instanceof Double || value instanceof Float) {
			return DOUBLE;
		}
		if (value instanceof Decimal128 || value instanceof BigDecimal) {
			return DECIMAL;
		}
		if (value instanceof Boolean) {
			return BOOLEAN;
		}
		if (value instanceof Date) {
			return TIMESTAMP;
		}
		if (value instanceof Binary || value instanceof byte[]) {
			return BINARY;
		}
		// Anything else, such as a String, an ObjectId, a nested document or null, is treated as
		// STRING.
		return STRING;
	}

	/** The type that holds both types' values. */
	public SqlType widen(SqlType other) {
		if (other == null || other == this) {
			return this;
		}
		// Number types widen upward: INT32 with INT64 gives INT64, anything with DOUBLE gives
		// DOUBLE, and DECIMAL beats both.
		if (isNumber() && other.isNumber()) {
			if (this == DECIMAL || other == DECIMAL) {
				return DECIMAL;
			}
			if (this == DOUBLE || other == DOUBLE) {
				return DOUBLE;
			}
			return INT64;
		}
		// Any mix with a non-number, such as BOOLEAN with INT32 or TIMESTAMP with STRING, falls
		// back to STRING.
		return STRING;
	}

	public boolean isNumber() {
		return this == INT32 || this == INT64 || this == DOUBLE || this == DECIMAL;
	}
}
