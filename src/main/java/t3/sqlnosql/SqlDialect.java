/*
 * Chooses per-database SQL details from a JDBC URL prefix and applies them. It quotes identifiers
 * with the dialect's quote character and maps SqlType values to column types; only the text,
 * timestamp and binary types differ between dialects.
 */
package t3.sqlnosql;

import java.util.Locale;

import t3.sqlnosql.tosql.SqlType;

/**
 * What differs between the SQL databases the program talks to: identifier quotes and column types.
 */
public enum SqlDialect {
	POSTGRESQL("\"", "TEXT", "TIMESTAMP", "BYTEA"),
	MARIADB("`", "TEXT", "DATETIME(3)", "LONGBLOB"),
	H2("\"", "VARCHAR", "TIMESTAMP", "VARBINARY"),
	OTHER("\"", "VARCHAR(4000)", "TIMESTAMP", "BLOB");

	private final String quote;
	private final String text;
	private final String timestamp;
	private final String binary;

	SqlDialect(String quote, String text, String timestamp, String binary) {
		this.quote = quote;
		this.text = text;
		this.timestamp = timestamp;
		this.binary = binary;
	}

	/** The dialect of a JDBC address. */
	public static SqlDialect of(String jdbcUrl) {
		// A null URL becomes empty and falls through to OTHER; lowercasing lets "JDBC:H2:" match
		// as well.
		String url = jdbcUrl == null ? "" : jdbcUrl.toLowerCase(Locale.ROOT);
		if (url.startsWith("jdbc:postgresql:")) {
			return POSTGRESQL;
		}
		if (url.startsWith("jdbc:mariadb:") || url.startsWith("jdbc:mysql:")) {
			return MARIADB;
		}
		if (url.startsWith("jdbc:h2:")) {
			return H2;
		}
		return OTHER;
	}

	/** The identifier in this dialect's quotes. */
	public String quote(String identifier) {
		// Quote characters inside the identifier are doubled: in POSTGRESQL, a"b becomes "a""b".
		return quote + identifier.replace(quote, quote + quote) + quote;
	}

	/** The column type for an SQL type. */
	public String typeName(SqlType type, int length) {
		switch (type) {
		case INT32:
			return "INTEGER";
		case INT64:
			return "BIGINT";
		case DOUBLE:
			return "DOUBLE PRECISION";
		case DECIMAL:
			return "DECIMAL(38,10)";
		case BOOLEAN:
			return "BOOLEAN";
		case TIMESTAMP:
			return timestamp;
		case BINARY:
			return binary;
		case STRING:
		default:
			// Lengths 1 to 255 give VARCHAR(n); 0, negative or larger lengths use the dialect's
			// text type, so 300 on MARIADB gives TEXT.
			return length > 0 && length <= 255 ? "VARCHAR(" + length + ")" : text;
		}
	}
}
