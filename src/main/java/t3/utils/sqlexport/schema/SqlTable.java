/*
 * Keeps a table's columns in the order they were added, along with its primary key, and renders
 * CREATE, DROP and INSERT statements for a dialect. A column is first created with a name unique
 * within the table and then added. insertSql lists the columns in that same order, so statement
 * parameters go by column position.
 */
package t3.utils.sqlexport.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import t3.sqlnosql.SqlDialect;
import t3.sqlnosql.tosql.ColumnTypeInfo;
import t3.sqlnosql.tosql.SqlType;

/**
 * A table that documents (or their embedded objects and arrays) are migrated into.
 */
public class SqlTable {

	private final String name;
	private final List<SqlColumn> columns = new ArrayList<>();
	private final List<SqlColumn> primaryKey = new ArrayList<>();

	public SqlTable(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** A new column of this table (not yet added); a name already taken gets a number. */
	public SqlColumn createColumn(String name, SqlType type, ColumnTypeInfo info) {
		String unique = name;
		// The check ignores case. Example: if id and ID_2 exist, creating id tries id, then id_2,
		// and settles on id_3.
		for (int n = 2; findColumn(unique) != null; n++) {
			unique = name + "_" + n;
		}
		return new SqlColumn(this, unique, type, info);
	}

	public void addColumn(SqlColumn column) {
		// A column made by another table is refused, so every column's getTable points back to the
		// table holding it.
		if (column.getTable() != this) {
			throw new IllegalArgumentException("Column " + column + " belongs to another table");
		}
		// Adding the same column twice keeps only its first place.
		if (!columns.contains(column)) {
			columns.add(column);
		}
	}

	public List<SqlColumn> getColumns() {
		return Collections.unmodifiableList(columns);
	}

	public SqlColumn findColumn(String columnName) {
		return columns.stream().filter(c -> c.getName().equalsIgnoreCase(columnName)).findFirst().orElse(null);
	}

	public void setPrimaryKey(List<SqlColumn> key) {
		primaryKey.clear();
		primaryKey.addAll(key);
	}

	public String createSql(SqlDialect dialect) {
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(dialect.quote(name)).append(" (");
		// Primary key columns get NOT NULL after their type.
		sql.append(columns.stream().map(c -> c.toDdl(dialect) + (primaryKey.contains(c) ? " NOT NULL" : ""))
				.collect(Collectors.joining(", ")));
		// With an empty key, such as on every embedded table, no PRIMARY KEY clause is written.
		if (!primaryKey.isEmpty()) {
			sql.append(", PRIMARY KEY (")
					.append(primaryKey.stream().map(c -> dialect.quote(c.getName())).collect(Collectors.joining(", ")))
					.append(")");
		}
		return sql.append(")").toString();
	}

	public String dropSql(SqlDialect dialect) {
		return "DROP TABLE IF EXISTS " + dialect.quote(name);
	}

	/** INSERT with one parameter per column, in column order. */
	public String insertSql(SqlDialect dialect) {
		// Has one ? per column, in the same order as getColumns.
		return "INSERT INTO " + dialect.quote(name) + " ("
				+ columns.stream().map(c -> dialect.quote(c.getName())).collect(Collectors.joining(", ")) + ") VALUES ("
				+ columns.stream().map(c -> "?").collect(Collectors.joining(", ")) + ")";
	}

	@Override
	public String toString() {
		return name;
	}
}
