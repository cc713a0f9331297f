/*
 * Pairs a value with the column it belongs to. of builds a TypedValue from the raw value and the
 * column's SqlType, while ofTyped takes a value that is already typed.
 */
package t3.utils.sqlexport.schema;

import t3.sqlnosql.tosql.TypedValue;

/**
 * A value for one column of a row.
 */
public class SqlValue {

	private final TypedValue typedValue;
	private final SqlColumn column;

	private SqlValue(TypedValue typedValue, SqlColumn column) {
		this.typedValue = typedValue;
		this.column = column;
	}

	/** The value converted to the column's type. */
	public static SqlValue of(Object value, SqlColumn column) {
		// The column must not be null, because its type is read here.
		return new SqlValue(new TypedValue(column.getSqlType(), value), column);
	}

	public static SqlValue ofTyped(TypedValue value, SqlColumn column) {
		return new SqlValue(value, column);
	}

	public TypedValue getTypedValue() {
		return typedValue;
	}

	public SqlColumn getColumn() {
		return column;
	}

	/** The value as JDBC takes it. */
	public Object getValue() {
		// Returns the TypedValue's value, not the raw object given to of.
		return typedValue.getValue();
	}

	@Override
	public String toString() {
		return column.getName() + "=" + typedValue.getValue();
	}
}
