/*
 * Holds a connection id, database and collection as public fields that jobs read and set directly,
 * and turns them into a MongoDatabase or MongoCollection through an ImportContext. A null
 * collection means a database-level target: validate accepts it and describe leaves it out, while
 * a blank collection is an error. toMap stores the id as text, and fromMap reads it back with
 * JobConfig.uuid. Inserter buffers documents for insertMany, and filter parses the export query.
 */
package t3.utils.export.jobs;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.Document;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import t3.utils.export.units.ImportContext;

/** Where documents go (or come from): a saved connection's database and collection. */
public class MongoTarget {

	public UUID connectionId;
	public String database;
	public String collection;
	/** Drop the collection before writing to it. */
	public boolean drop;

	public MongoTarget() {
	}

	public MongoTarget(UUID connectionId, String database, String collection, boolean drop) {
		this.connectionId = connectionId;
		this.database = database;
		this.collection = collection;
		this.drop = drop;
	}

	/** Takes the other target's values. */
	public void copyFrom(MongoTarget other) {
		connectionId = other.connectionId;
		database = other.database;
		collection = other.collection;
		drop = other.drop;
	}

	public MongoTarget copy() {
		return new MongoTarget(connectionId, database, collection, drop);
	}

	public MongoDatabase database(ImportContext context) {
		MongoDatabase db = context.mongoDatabase(connectionId, database);
		if (db == null) {
			// Failing here gives a readable message naming the database and connection, rather
			// than a null database later.
			throw new IllegalStateException("No database " + database + " on connection " + JobConfig.connectionName(connectionId));
		}
		return db;
	}

	/** The collection, dropped first when asked (and not yet done in this run). */
	public MongoCollection<Document> open(ImportContext context) {
		MongoCollection<Document> c = database(context).getCollection(collection);
		// The drop happens on every call, so a run calls open once, before any insert.
		if (drop) {
			c.drop();
		}
		return c;
	}

	/** Null when complete, else what is missing. */
	public String validate(String what) {
		// Checks the connection, the database and then the collection, and reports only the first
		// gap.
		if (connectionId == null) {
			return "Choose the " + what + " connection.";
		}
		if (JobConfig.isBlank(database)) {
			return "Enter the " + what + " database.";
		}
		if (collection != null && collection.isBlank()) {
			return "Enter the " + what + " collection.";
		}
		return null;
	}

	public String describe() {
		return database + (collection == null ? "" : "." + collection) + " @ " + JobConfig.connectionName(connectionId);
	}

	public List<UUID> ids() {
		return connectionId == null ? List.of() : List.of(connectionId);
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("connectionId", connectionId == null ? null : connectionId.toString());
		map.put("database", database);
		map.put("collection", collection);
		map.put("drop", drop);
		return map;
	}

	public static MongoTarget fromMap(Map map) {
		if (map == null) {
			return new MongoTarget();
		}
		return new MongoTarget(JobConfig.uuid(map.get("connectionId")), (String) map.get("database"),
				(String) map.get("collection"), JobConfig.flag(map, "drop"));
	}

	/** Inserts documents in batches of 1000; close() writes the rest. */
	public static class Inserter<T> implements AutoCloseable {
		private final MongoCollection<T> collection;
		private final java.util.List<T> batch = new java.util.ArrayList<>();
		private long count;

		public Inserter(MongoCollection<T> collection) {
			this.collection = collection;
		}

		public void add(T document) {
			batch.add(document);
			// Example: with 2500 documents, insertMany runs here with 1000 and then 1000, and the
			// last 500 go when flush or close is called.
			if (batch.size() >= 1000) {
				flush();
			}
		}

		public void flush() {
			if (!batch.isEmpty()) {
				// The batch is copied because it is cleared right after. count only rises once
				// insertMany returns, so a batch that fails is not counted.
				collection.insertMany(new java.util.ArrayList<>(batch));
				count += batch.size();
				batch.clear();
			}
		}

		/** The documents written so far. */
		public long getCount() {
			return count;
		}

		@Override
		public void close() {
			flush();
		}
	}

	static Document filter(String json) {
		// Blank text means no filter: an empty document, which matches every document.
		return JobConfig.isBlank(json) ? new Document() : Document.parse(json);
	}
}
