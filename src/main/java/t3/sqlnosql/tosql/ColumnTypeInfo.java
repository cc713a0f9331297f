/*
 * Pairs an SqlType with a length and renders them as a column type through the dialect. With
 * length 0 a STRING column gets the dialect's text type; with a length from 1 to 255 it gets
 * VARCHAR(length).
 */
package t3.sqlnosql.tosql;

import t3.sqlnosql.SqlDialect;

/**
 * A column's type with its length (0 = the dialect's default).
 */
public class ColumnTypeInfo {

	private final SqlType type;
	private final int length;

	public ColumnTypeInfo(SqlType type) {
		this(type, 0);
	}

	public ColumnTypeInfo(SqlType type, int length) {
		this.type = type;
		this.length = length;
	}

	public SqlType getType() {
		return type;
	}

	public int getLength() {
		return length;
	}

	/** The type as it stands in CREATE TABLE. */
	public String toDdl(SqlDialect dialect) {
		return dialect.typeName(type, length);
	}
}
