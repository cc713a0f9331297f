/*
 * Holds the settings of one SQL-to-MongoDB migration and runs it. Tables map to collection names
 * in the order they were added. toUnits turns each pair into a SqlImportUnit that carries the
 * shared connections, database and drop flag, and run executes those units in order on the given
 * JDBC connection and target database. toMap and fromMap convert to and from a plain map of
 * strings, a boolean and a nested table map; copy goes through both.
 */
package t3.utils.sqlexport;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoDatabase;

import t3.utils.export.units.SqlImportUnit;

/**
 * A migration of SQL tables to MongoDB: the SQL connection, the tables, and the target
 * connection and database; each table becomes a collection of the same name (or the name given).
 */
public class MigrationFromSqlConfig {

	private UUID sqlConnectionId;
	private String sqlUrl;
	private UUID mongoConnectionId;
	private String database;
	/**
	 * Maps each table name to its target collection. LinkedHashMap keeps the order in which tables
	 * were added, and that is the order toUnits and run use.
	 */
	private final Map<String, String> tables = new LinkedHashMap<>();
	private boolean dropExisting = true;

	public UUID getSqlConnectionId() {
		return sqlConnectionId;
	}

	public void setSqlConnection(UUID id, String url) {
		this.sqlConnectionId = id;
		this.sqlUrl = url;
	}

	public String getSqlUrl() {
		return sqlUrl;
	}

	public UUID getMongoConnectionId() {
		return mongoConnectionId;
	}

	public void setMongoConnectionId(UUID id) {
		this.mongoConnectionId = id;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	/** Table -> target collection, in order. */
	public Map<String, String> getTables() {
		// The live map, so changes made through it change this config.
		return tables;
	}

	public void addTable(String table, String collection) {
		// A null or blank collection name becomes the table name with dots turned into
		// underscores, e.g. dbo.Orders gives dbo_Orders. Adding a table again replaces its
		// collection but keeps its first position.
		tables.put(table, collection == null || collection.isBlank() ? table.replace('.', '_') : collection);
	}

	public boolean isDropExisting() {
		return dropExisting;
	}

	public void setDropExisting(boolean dropExisting) {
		this.dropExisting = dropExisting;
	}

	/** The import units of this migration, one per table. */
	public List<SqlImportUnit> toUnits() {
		List<SqlImportUnit> units = new ArrayList<>();
		// Units are built afresh on each call from the current fields, so later setter calls
		// affect the next call.
		tables.forEach((table, collection) -> units.add(new SqlImportUnit(sqlConnectionId, sqlUrl, table, null,
				mongoConnectionId, database, collection, dropExisting)));
		return units;
	}

	/** Migrates each table; one line per table (documents written, or the error). */
	public List<String> run(Connection jdbc, MongoDatabase target, BooleanSupplier cancelled) {
		List<String> results = new ArrayList<>();
		for (SqlImportUnit unit : toUnits()) {
			// Cancellation is checked before each table, and the unit also receives the supplier;
			// tables not started get no result line.
			if (cancelled != null && cancelled.getAsBoolean()) {
				break;
			}
			try {
				results.add(unit.getTable() + " -> " + unit.getCollection() + ": " + unit.run(jdbc, target, cancelled) + " documents");
			} catch (SQLException | RuntimeException e) {
				Logger.warn("Migration of table {} failed: {}", unit.getTable(), e.getMessage());
				results.add(unit.getTable() + ": failed: " + e.getMessage());
			}
		}
		return results;
	}

	public String getSummary() {
		// Example: tables a and b into database shop give SQL [a, b] -> shop.
		return "SQL " + tables.keySet() + " -> " + database;
	}

	public MigrationFromSqlConfig copy() {
		// The round trip through toMap and fromMap gives the copy its own tables map.
		return fromMap(toMap());
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("sqlConnectionId", sqlConnectionId == null ? null : sqlConnectionId.toString());
		map.put("sqlUrl", sqlUrl);
		map.put("mongoConnectionId", mongoConnectionId == null ? null : mongoConnectionId.toString());
		map.put("database", database);
		map.put("tables", new LinkedHashMap<>(tables));
		map.put("dropExisting", dropExisting);
		return map;
	}

	public static MigrationFromSqlConfig fromMap(Map map) {
		MigrationFromSqlConfig config = new MigrationFromSqlConfig();
		Object sql = map.get("sqlConnectionId");
		// UUIDs are read back from their string form; a malformed one throws
		// IllegalArgumentException from UUID.fromString.
		config.sqlConnectionId = sql == null ? null : UUID.fromString(sql.toString());
		config.sqlUrl = map.get("sqlUrl") == null ? null : map.get("sqlUrl").toString();
		Object mongo = map.get("mongoConnectionId");
		config.mongoConnectionId = mongo == null ? null : UUID.fromString(mongo.toString());
		config.database = map.get("database") == null ? null : map.get("database").toString();
		// Keys and values become text through String.valueOf, so a null collection value becomes
		// the text null.
		if (map.get("tables") instanceof Map) {
			((Map<?, ?>) map.get("tables")).forEach((k, v) -> config.tables.put(String.valueOf(k), String.valueOf(v)));
		}
		// Only a Boolean false turns dropping off; a missing key or any other value gives true,
		// the same as the field's default.
		config.dropExisting = !Boolean.FALSE.equals(map.get("dropExisting"));
		return config;
	}
}
