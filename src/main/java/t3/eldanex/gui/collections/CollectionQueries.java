/*
 * Static helpers that ask the server about a single collection. orDefault wraps such a call so
 * that a failure becomes a logged warning and a fallback value instead of an exception.
 */
package t3.eldanex.gui.collections;

import java.util.ArrayList;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import t3.utils.connman.Connection;

/** Small questions about collections that the copy and paste code asks the server. */
public final class CollectionQueries {

	private CollectionQueries() {
	}

	/** The query's answer, or the default when it fails (the failure is logged). */
	public static <T> T orDefault(Callable<T> query, T defaultValue) {
		// Catches any Exception, checked or not, but lets Errors through.
		try {
			return query.call();
		} catch (Exception e) {
			Logger.warn(e, "Collection query failed");
			return defaultValue;
		}
	}

	/** True when the database has a collection (or view) of that name. */
	public static boolean hasCollection(Connection connection, String database, String name) {
		// Fetches every collection name in the database and checks for an exact, case-sensitive
		// match.
		return connection.getDatabase(database).listCollectionNames().into(new ArrayList<>()).contains(name);
	}

	/** The collection's validator, if it has a non-empty one. */
	public static Optional<Document> findValidator(MongoDatabase database, String collection) {
		// The server filters the collection list by name, and only the first match is read.
		Document info = database.listCollections().filter(Filters.eq("name", collection)).first();
		Document options = info == null ? null : info.get("options", Document.class);
		Document validator = options == null ? null : options.get("validator", Document.class);
		// A missing collection, missing options, or a missing or empty validator all give an empty
		// Optional.
		return validator == null || validator.isEmpty() ? Optional.empty() : Optional.of(validator);
	}
}
