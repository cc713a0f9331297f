package t3.sqlnosql.fromsql;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.Decimal128;

import com.mongodb.client.MongoCollection;

import t3.sqlnosql.SqlDialect;

/**
 * Reads the rows of an SQL table or query and inserts them as documents: one document per row,
 * one field per column, with the column's type (integers, decimals, booleans, dates, text,
 * binary; NULL stays null).
 */
public final class SqlToMongo {

	/**
	 * Serves both as the JDBC fetch size and as the number of documents per insertMany.
	 */
	private static final int BATCH = 1000;

	private SqlToMongo() {
	}

	/** The SELECT that reads a whole table (schema.table allowed). */
	public static String selectAll(Connection jdbc, String table) throws SQLException {
		// The dialect comes from the live connection's own URL, so the quotes match the database
		// actually connected.
		SqlDialect dialect = SqlDialect.of(jdbc.getMetaData().getURL());
		StringBuilder sql = new StringBuilder("SELECT * FROM ");
		// Splits on every dot and quotes each part: "shop.orders" on PostgreSQL gives SELECT *
		// FROM "shop"."orders".
		String[] parts = table.split("\\.");
		for (int i = 0; i < parts.length; i++) {
			sql.append(i == 0 ? "" : ".").append(dialect.quote(parts[i]));
		}
		return sql.toString();
	}

	/** Runs the query and inserts its rows into target; returns the number of documents inserted. */
	public static long copy(Connection jdbc, String query, MongoCollection<Document> target, BooleanSupplier cancelled)
			throws SQLException {
		long count = 0;
		try (Statement statement = jdbc.createStatement()) {
			statement.setFetchSize(BATCH);
			try (ResultSet rs = statement.executeQuery(query)) {
				ResultSetMetaData meta = rs.getMetaData();
				List<Document> batch = new ArrayList<>();
				while (rs.next()) {
					batch.add(toDocument(rs, meta));
					// Full batches are inserted as rows arrive, so at most 1000 documents are held
					// in memory at once.
					if (batch.size() >= BATCH) {
						target.insertMany(batch);
						count += batch.size();
						batch.clear();
						// Cancellation is checked only right after a full batch is stored, so a
						// cancelled copy leaves whole batches inserted and returns their exact
						// count; the remaining rows are never read.
						if (cancelled != null && cancelled.getAsBoolean()) {
							return count;
						}
					}
				}
				// The final partial batch is inserted here; an empty list never reaches
				// insertMany.
				if (!batch.isEmpty()) {
					target.insertMany(batch);
					count += batch.size();
				}
			}
		}
		return count;
	}

	/** The current row as a document. */
	public static Document toDocument(ResultSet rs, ResultSetMetaData meta) throws SQLException {
		Document document = new Document();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			String name = meta.getColumnLabel(i);
			// The label, such as an alias from AS, is preferred, with the column name used only
			// when the label is null or empty. Because append puts into the document's map, a
			// later column with the same name replaces an earlier one.
			document.append(name == null || name.isEmpty() ? meta.getColumnName(i) : name, value(rs, i, meta.getColumnType(i)));
		}
		return document;
	}

	private static Object value(ResultSet rs, int i, int type) throws SQLException {
		Object value;
		switch (type) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			// getInt returns 0 for SQL NULL; the wasNull check at the end turns that back into
			// null.
			value = rs.getInt(i);
			break;
		case Types.BIGINT:
			value = rs.getLong(i);
			break;
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			value = rs.getDouble(i);
			break;
		case Types.NUMERIC:
		case Types.DECIMAL:
			BigDecimal decimal = rs.getBigDecimal(i);
			value = decimal == null ? null : new Decimal128(decimal);
			break;
		case Types.BIT:
		case Types.BOOLEAN:
			value = rs.getBoolean(i);
			break;
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
		case Types.TIME_WITH_TIMEZONE:
			// Dates, times and timestamps are all read as a Timestamp and stored as a Date with
			// the same epoch milliseconds.
			java.sql.Timestamp ts = rs.getTimestamp(i);
			value = ts == null ? null : new Date(ts.getTime());
			break;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			byte[] bytes = rs.getBytes(i);
			value = bytes == null ? null : new Binary(bytes);
			break;
		case Types.BLOB:
			Blob blob = rs.getBlob(i);
			value = blob == null ? null : new Binary(blob.getBytes(1, (int) blob.length()));
			break;
		case Types.CLOB:
		case Types.NCLOB:
			Clob clob = rs.getClob(i);
			value = clob == null ? null : clob.getSubString(1, (int) clob.length());
			break;
		case Types.ARRAY:
			Array array = rs.getArray(i);
			// The driver's array elements are copied into an ArrayList, which the document holds
			// as an array.
			value = array == null ? null : new ArrayList<>(Arrays.asList((Object[]) array.getArray()));
			break;
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
			value = rs.getString(i);
			break;
		default:
			Object other = rs.getObject(i);
			// Column types not listed above keep numbers and booleans as they are and store
			// anything else as its string form.
			value = other == null ? null : other instanceof Number || other instanceof Boolean ? other : other.toString();
		}
		// wasNull refers to the last column read, which is column i, so a NULL in an INTEGER
		// column yields null rather than 0.
		return rs.wasNull() ? null : value;
	}
}
