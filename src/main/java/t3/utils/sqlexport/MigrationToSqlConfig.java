/*
 * Holds the settings of one MongoDB-to-SQL migration and runs it one collection at a time. Each
 * collection uses its saved mapping when one is stored. Otherwise it uses a default mapping built
 * from up to SAMPLE_SIZE sampled documents, written to the table tableName gives.
 * MigrationToSqlRunner does the writing. The config converts to and from a plain map for storage,
 * and copy goes through that conversion.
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

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import t3.utils.sqlexport.mongomappings.ObjectMapping;

/**
 * A migration of collections to SQL: the source database and collections, the SQL connection, and
 * per collection a saved mapping (else the default mapping is built from a sample).
 */
public class MigrationToSqlConfig {

	/**
	 * How many documents are read to build a default mapping.
	 */
	public static final int SAMPLE_SIZE = 1000;

	private UUID mongoConnectionId;
	private String database;
	private final List<String> collections = new ArrayList<>();
	private UUID sqlConnectionId;
	private boolean dropExisting = true;
	/**
	 * Saved mappings in map form, keyed by collection name; a collection with no entry uses the
	 * default mapping.
	 */
	private final Map<String, Map> mappings = new LinkedHashMap<>();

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

	public List<String> getCollections() {
		// The live list; adding to it adds collections to the migration.
		return collections;
	}

	public UUID getSqlConnectionId() {
		return sqlConnectionId;
	}

	public void setSqlConnectionId(UUID id) {
		this.sqlConnectionId = id;
	}

	public boolean isDropExisting() {
		return dropExisting;
	}

	public void setDropExisting(boolean dropExisting) {
		this.dropExisting = dropExisting;
	}

	/** The saved mapping of a collection, or null for the default one. */
	public ObjectMapping getMapping(String collection) {
		Map saved = mappings.get(collection);
		// A new ObjectMapping is built from the saved map on every call.
		return saved == null ? null : ObjectMapping.fromMap(null, saved);
	}

	/** The mapping a run uses: the saved one, else the default one from a sample. */
	public ObjectMapping mappingFor(MongoDatabase db, String collection) {
		ObjectMapping saved = getMapping(collection);
		// The default mapping reads its sample when called, so it follows the collection's current
		// documents.
		return saved != null ? saved
				: MigrationToSqlRunner.defaultMapping(db.getCollection(collection), tableName(collection), SAMPLE_SIZE);
	}

	/** A collection's table name: its name with characters other than letters, digits and _ as _. */
	public static String tableName(String collection) {
		// Example: my-coll.v2 gives the table my_coll_v2.
		return collection.replaceAll("[^A-Za-z0-9_]", "_");
	}

	/** Migrates each collection; one line per collection (rows per table, or the error). */
	public List<String> run(MongoDatabase db, Connection jdbc, BooleanSupplier cancelled) {
		List<String> results = new ArrayList<>();
		for (String collection : collections) {
			// Checked before each collection; the runner also receives the supplier and checks it
			// between batches.
			if (cancelled != null && cancelled.getAsBoolean()) {
				break;
			}
			try {
				MongoCollection<Document> source = db.getCollection(collection);
				// No filter is passed, so every document of the collection is migrated. The result
				// line shows the row count per table, e.g. orders: {orders=120}.
				Map<String, Integer> rows = MigrationToSqlRunner.run(source, null, mappingFor(db, collection), jdbc,
						dropExisting, cancelled);
				results.add(collection + ": " + rows);
			} catch (SQLException | RuntimeException e) {
				Logger.warn("Migration of {} to SQL failed: {}", collection, e.getMessage());
				results.add(collection + ": failed: " + e.getMessage());
			}
		}
		return results;
	}

	public String getSummary() {
		return database + " " + collections + " -> SQL";
	}

	public MigrationToSqlConfig copy() {
		return fromMap(toMap());
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("mongoConnectionId", mongoConnectionId == null ? null : mongoConnectionId.toString());
		map.put("database", database);
		map.put("collections", new ArrayList<>(collections));
		map.put("sqlConnectionId", sqlConnectionId == null ? null : sqlConnectionId.toString());
		map.put("dropExisting", dropExisting);
		// Only the outer map is copied, so a copy shares the inner mapping maps with this config.
		map.put("mappings", new LinkedHashMap<>(mappings));
		return map;
	}

	@SuppressWarnings("unchecked")
	public static MigrationToSqlConfig fromMap(Map map) {
		MigrationToSqlConfig config = new MigrationToSqlConfig();
		Object mongo = map.get("mongoConnectionId");
		config.mongoConnectionId = mongo == null ? null : UUID.fromString(mongo.toString());
		Object sql = map.get("sqlConnectionId");
		config.sqlConnectionId = sql == null ? null : UUID.fromString(sql.toString());
		config.database = map.get("database") == null ? null : map.get("database").toString();
		// A missing or non-list value leaves the list empty; each entry is turned into a string.
		if (map.get("collections") instanceof List) {
			for (Object c : (List<?>) map.get("collections")) {
				config.collections.add(String.valueOf(c));
			}
		}
		// Only a Boolean false turns dropping off; a missing key keeps the default true.
		config.dropExisting = !Boolean.FALSE.equals(map.get("dropExisting"));
		if (map.get("mappings") instanceof Map) {
			// Entries are taken unchecked; getMapping later expects each key to be a collection
			// name and each value a mapping map.
			config.mappings.putAll((Map<String, Map>) map.get("mappings"));
		}
		return config;
	}
}
