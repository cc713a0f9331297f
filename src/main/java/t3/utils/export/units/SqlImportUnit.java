/*
 * Holds the settings of one SQL-to-MongoDB copy: the source connection and its JDBC address, a
 * table or a query, and the target connection, database, collection and drop flag. run gets an
 * already open JDBC connection and a target database, so opening and closing both is left to the
 * caller. The settings round-trip through toMap and fromMap, and copy uses that round trip to make
 * a separate instance. The JDBC address is only examined as text, to check for drivers and to test
 * for Oracle and Sybase.
 */
package t3.utils.export.units;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bson.Document;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import t3.sqlnosql.fromsql.SqlToMongo;

/**
 * Imports one SQL table (or the rows of a query) into one MongoDB collection.
 */
public class SqlImportUnit {

	private UUID connectionId;
	private String sqlUrl;
	private String table;
	private String query;
	private UUID secondaryConnectionId;
	private String database;
	private String collection;
	private boolean dropTarget;

	public SqlImportUnit() {
	}

	/**
	 * @param connectionId the SQL connection
	 * @param sqlUrl its JDBC address (for the licence checks of Oracle/Sybase sources)
	 * @param table the table, or null when query is given
	 * @param query a SELECT, or null to read the whole table
	 * @param secondaryConnectionId the MongoDB connection of the target
	 */
	public SqlImportUnit(UUID connectionId, String sqlUrl, String table, String query, UUID secondaryConnectionId,
			String database, String collection, boolean dropTarget) {
		this.connectionId = connectionId;
		this.sqlUrl = sqlUrl;
		this.table = table;
		this.query = query;
		this.secondaryConnectionId = secondaryConnectionId;
		this.database = database;
		this.collection = collection;
		this.dropTarget = dropTarget;
	}

	public UUID getConnectionId() {
		return connectionId;
	}

	public UUID getSecondaryConnectionId() {
		return secondaryConnectionId;
	}

	public String getSqlUrl() {
		return sqlUrl;
	}

	public String getTable() {
		return table;
	}

	public String getQuery() {
		return query;
	}

	public String getDatabase() {
		return database;
	}

	public String getCollection() {
		return collection;
	}

	public boolean isDropTarget() {
		return dropTarget;
	}

	private String url() {
		// A null address becomes empty, so the prefix tests return false instead of throwing.
		// Lowercasing in the ROOT locale lets JDBC:Oracle: match as well.
		return sqlUrl == null ? "" : sqlUrl.toLowerCase(Locale.ROOT);
	}

	public boolean requiresOracle() {
		return url().startsWith("jdbc:oracle:");
	}

	public boolean requiresSybase() {
		// Accepts both the native Sybase address form and the jTDS Sybase form.
		return url().startsWith("jdbc:sybase:") || url().startsWith("jdbc:jtds:sybase:");
	}

	/** True when no JDBC driver on hand takes the source's address. */
	public boolean isUnsupported() {
		try {
			// DriverManager throws SQLException when no registered driver accepts the address, and
			// that exception is read as unsupported.
			DriverManager.getDriver(sqlUrl);
			return false;
		} catch (SQLException e) {
			return true;
		}
	}

	public String getSourceDescription() {
		// A non-blank query takes precedence; a null or blank query falls back to the table name.
		return query != null && !query.isBlank() ? query : table;
	}

	public String getSummary() {
		return "SQL " + getSourceDescription() + " -> " + database + "." + collection;
	}

	/** Imports the rows; returns the number of documents inserted. */
	public long run(Connection jdbc, MongoDatabase target, BooleanSupplier cancelled) throws SQLException {
		// Uses the same precedence as getSourceDescription. Without a query, SqlToMongo builds a
		// statement that selects the whole table.
		String select = query != null && !query.isBlank() ? query : SqlToMongo.selectAll(jdbc, table);
		MongoCollection<Document> coll = target.getCollection(collection);
		// The drop happens before the copy, so the old documents are gone even if the copy then
		// fails.
		if (dropTarget) {
			coll.drop();
		}
		// The count comes from SqlToMongo.copy, which also receives the cancel check.
		return SqlToMongo.copy(jdbc, select, coll, cancelled);
	}

	public SqlImportUnit copy() {
		// Round-trips through the map, so the copy is a separate object with the same values.
		return fromMap(toMap());
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		// UUIDs are stored as strings and dropTarget as a Boolean. The LinkedHashMap keeps the
		// keys in this order.
		map.put("connectionId", connectionId == null ? null : connectionId.toString());
		map.put("sqlUrl", sqlUrl);
		map.put("table", table);
		map.put("query", query);
		map.put("secondaryConnectionId", secondaryConnectionId == null ? null : secondaryConnectionId.toString());
		map.put("database", database);
		map.put("collection", collection);
		map.put("dropTarget", dropTarget);
		return map;
	}

	public static SqlImportUnit fromMap(Map map) {
		// Missing keys become null. dropTarget is true only for Boolean.TRUE, so a stored string
		// "true" reads as false.
		return new SqlImportUnit(uuid(map.get("connectionId")), str(map.get("sqlUrl")), str(map.get("table")),
				str(map.get("query")), uuid(map.get("secondaryConnectionId")), str(map.get("database")),
				str(map.get("collection")), Boolean.TRUE.equals(map.get("dropTarget")));
	}

	private static UUID uuid(Object o) {
		// Accepts any object whose string form is a UUID; a malformed value makes UUID.fromString
		// throw IllegalArgumentException.
		return o == null ? null : UUID.fromString(o.toString());
	}

	private static String str(Object o) {
		return o == null ? null : o.toString();
	}

	@Override
	public String toString() {
		return getSummary();
	}
}
