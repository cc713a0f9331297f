/*
 * Wraps one open JDBC connection together with the saved settings it came from. It lists the
 * database's tables and views and reports its dialect and open state. Closing the session closes
 * the connection, and close errors are logged rather than thrown.
 */
package t3.sqlnosql.session;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import t3.sqlnosql.SqlDialect;
import t3.sqlnosql.connections.SqlConnection;

/**
 * An open JDBC connection to an SQL database and what the jobs ask of it.
 */
public class SqlSession implements AutoCloseable {

	private final SqlConnection connection;
	private final Connection jdbc;

	public SqlSession(SqlConnection connection, Connection jdbc) {
		this.connection = connection;
		this.jdbc = jdbc;
	}

	public SqlConnection getConnection() {
		return connection;
	}

	public SqlDialect getDialect() {
		try {
			return SqlDialect.of(jdbc.getMetaData().getURL());
		} catch (SQLException e) {
			// When the metadata cannot be read, the dialect falls back to the one derived from the
			// saved URL.
			return connection.getDialect();
		}
	}

	/** The tables and views of the database (schema-qualified where the schema is not the default). */
	public List<String> listTables() throws SQLException {
		List<String> tables = new ArrayList<>();
		DatabaseMetaData meta = jdbc.getMetaData();
		String current = jdbc.getSchema();
		// The search is limited to the connection's current catalog, and "BASE TABLE" is asked for
		// next to "TABLE" so tables reported under either type name are listed.
		try (ResultSet rs = meta.getTables(jdbc.getCatalog(), null, "%", new String[] { "TABLE", "VIEW", "BASE TABLE" })) {
			while (rs.next()) {
				String schema = rs.getString("TABLE_SCHEM");
				// System schemas are skipped, with the names compared ignoring case.
				if (schema != null && (schema.equalsIgnoreCase("INFORMATION_SCHEMA") || schema.equalsIgnoreCase("pg_catalog"))) {
					continue;
				}
				String name = rs.getString("TABLE_NAME");
				// Names in the current schema, or with no schema, stay bare; all others become
				// schema.table, the form that selectAll splits on the dot.
				tables.add(schema == null || schema.equalsIgnoreCase(current) ? name : schema + "." + name);
			}
		}
		return tables;
	}

	public boolean isOpen() {
		try {
			return !jdbc.isClosed();
		} catch (SQLException e) {
			// A failing check counts as closed.
			return false;
		}
	}

	@Override
	public void close() {
		try {
			jdbc.close();
		} catch (SQLException e) {
			org.pmw.tinylog.Logger.warn(e, "Closing SQL session");
		}
	}
}
