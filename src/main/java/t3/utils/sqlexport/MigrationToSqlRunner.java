/*
 * Copies one collection into the SQL tables that an ObjectMapping describes. run picks the SQL
 * dialect from the JDBC URL and creates each bound table, dropping it first if asked. It then
 * streams the matching documents into a SqlRecordSession and writes the pending rows with batched
 * prepared inserts whenever BATCH rows are waiting. All inserts share one transaction that commits
 * at the end or rolls back on error, and the connection's auto-commit setting is restored
 * afterwards.
 */
package t3.utils.sqlexport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import t3.sqlnosql.SqlDialect;
import t3.utils.sqlexport.mongomappings.MappingBuilder;
import t3.utils.sqlexport.mongomappings.ObjectMapping;
import t3.utils.sqlexport.mongomappings.SqlRecordSession;
import t3.utils.sqlexport.schema.SqlColumn;
import t3.utils.sqlexport.schema.SqlTable;
import t3.utils.sqlexport.schema.SqlValue;
import t3.utils.sqlexport.schema.SqlValues;

/**
 * Migrates the documents of a collection into SQL tables through a mapping: creates the tables,
 * then inserts the rows in batches, in one transaction.
 */
public final class MigrationToSqlRunner {

	/**
	 * Pending-row threshold that triggers a flush; it also sets how often cancellation is checked.
	 */
	private static final int BATCH = 500;

	private MigrationToSqlRunner() {
	}

	/** The default mapping of a collection, from a sample of its documents. */
	public static ObjectMapping defaultMapping(MongoCollection<Document> source, String tableName, int sampleSize) {
		// Takes the first sampleSize documents the server returns, with no filter or sort.
		List<Document> sample = source.find().limit(sampleSize).into(new ArrayList<>());
		return MappingBuilder.build(tableName, sample);
	}

	/**
	 * Runs the migration. Returns the rows written per table. dropExisting drops tables of the same
	 * names first; cancelled is asked between batches.
	 */
	public static Map<String, Integer> run(MongoCollection<Document> source, Bson filter, ObjectMapping mapping,
			Connection jdbc, boolean dropExisting, BooleanSupplier cancelled) throws SQLException {
		SqlDialect dialect = SqlDialect.of(jdbc.getMetaData().getURL());
		List<SqlTable> tables = mapping.bindAll();
		Map<String, Integer> counts = new LinkedHashMap<>();
		// Saved so that the finally block can put the connection back as it was.
		boolean autoCommit = jdbc.getAutoCommit();
		// Tables are created before auto-commit is switched off, so on an auto-commit connection
		// they remain even when the inserts are rolled back.
		try (Statement ddl = jdbc.createStatement()) {
			for (SqlTable table : tables) {
				if (dropExisting) {
					ddl.execute(table.dropSql(dialect));
				}
				Logger.debug("Creating table: {}", table.createSql(dialect));
				ddl.execute(table.createSql(dialect));
				// Every table starts at 0, so tables that receive no rows still appear in the
				// result.
				counts.put(table.getName(), 0);
			}
		}
		jdbc.setAutoCommit(false);
		try {
			SqlRecordSession session = new SqlRecordSession();
			try (MongoCursor<Document> cursor = source.find(filter == null ? new Document() : filter).iterator()) {
				while (cursor.hasNext()) {
					mapping.writeDocument(session, cursor.next());
					// Flushes once 500 or more rows are pending. Cancellation is seen only right
					// after a flush; after a break, the rows read so far are still flushed and
					// committed below.
					if (session.getPendingRowCount() >= BATCH) {
						flush(jdbc, dialect, tables, session, counts);
						if (cancelled != null && cancelled.getAsBoolean()) {
							break;
						}
					}
				}
			}
			flush(jdbc, dialect, tables, session, counts);
			jdbc.commit();
		} catch (SQLException | RuntimeException e) {
			// Any failure undoes all rows inserted in this run and is then rethrown.
			jdbc.rollback();
			throw e;
		} finally {
			jdbc.setAutoCommit(autoCommit);
		}
		return counts;
	}

	private static void flush(Connection jdbc, SqlDialect dialect, List<SqlTable> tables, SqlRecordSession session,
			Map<String, Integer> counts) throws SQLException {
		for (SqlTable table : tables) {
			// Tables are written in the order bindAll returned them.
			List<SqlValues> rows = session.getRows().get(table);
			if (rows == null || rows.isEmpty()) {
				continue;
			}
			List<SqlColumn> columns = table.getColumns();
			try (PreparedStatement insert = jdbc.prepareStatement(table.insertSql(dialect))) {
				for (SqlValues row : rows) {
					// JDBC parameters start at 1, hence i + 1; values are bound in getColumns
					// order, which insertSql's placeholders must follow.
					for (int i = 0; i < columns.size(); i++) {
						SqlValue value = row.get(columns.get(i));
						Object v = value == null ? null : value.getValue();
						// A column missing from the row, or holding null, is bound with setNull
						// and the column's JDBC type.
						if (v == null) {
							insert.setNull(i + 1, jdbcType(columns.get(i)));
						} else {
							insert.setObject(i + 1, v);
						}
					}
					insert.addBatch();
				}
				insert.executeBatch();
			}
			counts.merge(table.getName(), rows.size(), Integer::sum);
		}
		// Rows are cleared only after every table's batch has run; if a batch throws, the session
		// keeps them, but run rolls back anyway.
		session.clearRows();
	}

	private static int jdbcType(SqlColumn column) {
		switch (column.getSqlType()) {
		case INT32:
			return Types.INTEGER;
		case INT64:
			return Types.BIGINT;
		case DOUBLE:
			return Types.DOUBLE;
		case DECIMAL:
			return Types.DECIMAL;
		case BOOLEAN:
			return Types.BOOLEAN;
		case TIMESTAMP:
			return Types.TIMESTAMP;
		case BINARY:
			return Types.BINARY;
		default:
			// Any other column type is bound as VARCHAR when its value is null.
			return Types.VARCHAR;
		}
	}
}
