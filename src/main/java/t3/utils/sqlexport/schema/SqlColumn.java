/*
 * A column of a SqlTable, holding its name, its SQL type and its type details. The constructor is
 * package-private, so columns are made through SqlTable.createColumn and always know their table.
 */
package t3.utils.sqlexport.schema;

import t3.sqlnosql.SqlDialect;
import t3.sqlnosql.tosql.ColumnTypeInfo;
import t3.sqlnosql.tosql.SqlType;

/**
 * A column of a table that documents are migrated into.
 */
public class SqlColumn {

	private final SqlTable table;
	private final String name;
	private final SqlType sqlType;
	private final ColumnTypeInfo typeInfo;

	SqlColumn(SqlTable table, String name, SqlType sqlType, ColumnTypeInfo typeInfo) {
		this.table = table;
		this.name = name;
		this.sqlType = sqlType;
		// A null type info is replaced by one built from the type alone, so toDdl always has type
		// details to render.
		this.typeInfo = typeInfo == null ? new ColumnTypeInfo(sqlType) : typeInfo;
	}

	public SqlTable getTable() {
		return table;
	}

	public String getName() {
		return name;
	}

	public SqlType getSqlType() {
		return sqlType;
	}

	public ColumnTypeInfo getTypeInfo() {
		return typeInfo;
	}

	/** The column as it stands in CREATE TABLE. */
	public String toDdl(SqlDialect dialect) {
		// The dialect quotes the name, and the type details supply the rest of the column
		// definition.
		return dialect.quote(name) + " " + typeInfo.toDdl(dialect);
	}

	@Override
	public String toString() {
		// Example: column price of table orders prints as orders.price.
		return table.getName() + "." + name;
	}
}
