/*
 * Keeps one database's listCollections entries in a name-sorted, synchronized map. load builds a
 * fresh instance from the server, and same-package code then keeps it current through add, remove
 * and rename, so no new listing is needed. The getters derive sorted name lists, view definitions
 * and GridFS bucket names from the same entries, each into a new list.
 */
package t3.utils.connman;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bson.Document;

import com.mongodb.client.MongoDatabase;

/**
 * What a database holds, as listCollections tells it: collections, system collections, views and
 * the GridFS buckets (a bucket X is a pair X.files and X.chunks). Names are kept sorted.
 */
public class DatabaseContents {
	/**
	 * TreeMap keeps names sorted, so every list below comes out in name order; keys are unique, so
	 * a second add under a name replaces the first.
	 */
	private final Map<String, CollectionInfo> entries = new TreeMap<>();

	public static DatabaseContents load(MongoDatabase database) {
		DatabaseContents contents = new DatabaseContents();
		// One entry per listCollections document, whatever its type; sorting into collections,
		// system collections and views happens in the getters.
		for (Document entry : database.listCollections()) {
			contents.add(CollectionInfo.of(entry));
		}
		return contents;
	}

	synchronized void add(CollectionInfo info) {
		entries.put(info.getName(), info);
	}

	synchronized void remove(String name) {
		entries.remove(name);
	}

	synchronized void rename(String oldName, String newName) {
		// An unknown old name changes nothing; a known one is re-keyed and its info renamed, so
		// name and key stay in step.
		CollectionInfo info = entries.remove(oldName);
		if (info != null) {
			entries.put(newName, info.renamed(newName));
		}
	}

	/** Null for a name it does not hold, or no name (a tab on the database alone). */
	public synchronized CollectionInfo getInfo(String name) {
		return name == null ? null : entries.get(name);
	}

	/** Collections and time-series collections, without system collections and views. */
	public synchronized List<String> getCollectionNames() {
		List<String> names = new ArrayList<>();
		entries.values().stream().filter(e -> !e.isView() && !e.isSystem()).forEach(e -> names.add(e.getName()));
		return names;
	}

	public synchronized List<String> getSystemCollectionNames() {
		List<String> names = new ArrayList<>();
		entries.values().stream().filter(CollectionInfo::isSystem).forEach(e -> names.add(e.getName()));
		return names;
	}

	@SuppressWarnings("unchecked")
	public synchronized List<ViewInfo> getViews() {
		List<ViewInfo> views = new ArrayList<>();
		for (CollectionInfo e : entries.values()) {
			if (e.isView()) {
				// A view without a pipeline option gets an empty pipeline; viewOn is read from the
				// same options document.
				List<Document> pipeline = (List<Document>) e.getOptions().getOrDefault("pipeline", new ArrayList<Document>());
				views.add(new ViewInfo(e.getName(), e.getOptions().getString("viewOn"), pipeline));
			}
		}
		return views;
	}

	public synchronized List<String> getBucketNames() {
		List<String> buckets = new ArrayList<>();
		for (String name : entries.keySet()) {
			// Example: "fs.files" plus "fs.chunks" gives bucket "fs"; "a.files" without "a.chunks"
			// gives nothing.
			if (name.endsWith(".files")) {
				String bucket = name.substring(0, name.length() - ".files".length());
				if (entries.containsKey(bucket + ".chunks")) {
					buckets.add(bucket);
				}
			}
		}
		return buckets;
	}
}
