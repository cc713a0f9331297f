/*
 * Builds the name list that AutoSuggestSource matches against, from the manager's current
 * connection info. Server names are fetched once per database/collection pair and cached, while
 * keywords are added fresh on every call.
 */
package t3.eldanex.mongodb.completion.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoDatabase;

import t3.utils.query.sql.context.SqlConnectionInfo;
import t3.utils.query.sql.context.SqlConnectionManager;

/**
 * Names for SQL completion: SQL keywords and functions, the collections of the current database
 * and the fields of the current collection (from a sample of its documents). Names are fetched
 * again when the database or collection changes.
 */
public class SqlConnectionSource {

	public static final List<String> KEYWORDS = Arrays.asList("SELECT", "DISTINCT", "FROM", "WHERE", "AND", "OR",
			"NOT", "IN", "LIKE", "BETWEEN", "IS NULL", "IS NOT NULL", "GROUP BY", "HAVING", "ORDER BY", "ASC", "DESC",
			"LIMIT", "OFFSET", "AS", "COUNT(*)", "COUNT", "SUM", "AVG", "MIN", "MAX", "TRUE", "FALSE", "NULL");

	/**
	 * Only the first 50 documents of an unfiltered find are read for field names.
	 */
	private static final int SAMPLE = 50;

	private final SqlConnectionManager manager;
	private String cachedKey;
	/**
	 * Holds the names for the pair in cachedKey, and starts empty.
	 */
	private List<String> cachedNames = List.of();

	public SqlConnectionSource(SqlConnectionManager manager) {
		this.manager = manager;
	}

	/** Keywords, collection names and field names, in that order. */
	public synchronized List<String> getNames() {
		List<String> names = new ArrayList<>(KEYWORDS);
		SqlConnectionInfo info = manager.getInfo();
		// Without a connection or a database name, only the keywords are returned.
		if (info == null || info.getConnection() == null || info.getDatabaseName() == null) {
			return names;
		}
		// A null collection gives a key like "shop/null", so a database with no chosen collection
		// is cached on its own.
		String key = info.getDatabaseName() + "/" + info.getCollectionName();
		if (!key.equals(cachedKey)) {
			try {
				cachedNames = fetch(info.getConnection().getDatabase(info.getDatabaseName()), info.getCollectionName());
				// The key is stored only after a successful fetch. After a failure it still
				// differs, so the next call tries again.
				cachedKey = key;
			} catch (RuntimeException e) {
				Logger.debug(e, "No completion names for {}", key);
				cachedNames = List.of();
			}
		}
		names.addAll(cachedNames);
		return names;
	}

	/** Collection names of the database and the field paths of the collection's sample documents. */
	public static List<String> fetch(MongoDatabase db, String collection) {
		List<String> names = new ArrayList<>();
		db.listCollectionNames().forEach(names::add);
		// Without a collection name, only collection names are returned.
		if (collection != null && !collection.isEmpty()) {
			// The TreeSet sorts the field paths and keeps each one once across all sampled
			// documents.
			Set<String> fields = new TreeSet<>();
			for (Document d : db.getCollection(collection).find().limit(SAMPLE)) {
				addFields("", d, fields);
			}
			names.addAll(fields);
		}
		return names;
	}

	private static void addFields(String prefix, Document d, Set<String> fields) {
		for (String key : d.keySet()) {
			fields.add(prefix + key);
			// Only embedded documents are entered: {a: {b: 1}, c: [{d: 1}]} yields a, a.b and c.
			if (d.get(key) instanceof Document) {
				addFields(prefix + key + ".", (Document) d.get(key), fields);
			}
		}
	}
}
