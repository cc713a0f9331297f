/*
 * Builds and applies the JSON of options and indexes that goes with a collection's dumped data. of
 * reads listCollections and listIndexes into relaxed extended JSON. apply parses such text back
 * and replays it with the create and createIndexes commands.
 */
package t3.utils.export.jobs;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import com.mongodb.client.MongoDatabase;

/** A collection's options and indexes as the JSON text mongodump keeps next to its data. */
public final class Metadata {

	private Metadata() {
	}

	/** {"options": ..., "indexes": [...], "collectionName": ..., "type": "collection"}; a view's data is written as a collection. */
	public static String of(MongoDatabase db, String collection) {
		Document info = db.listCollections().filter(new Document("name", collection)).first();
		// A view's data is written as a plain collection, so it gets empty options and no indexes;
		// a collection that is not found also gets empty options.
		boolean view = info != null && "view".equals(info.getString("type"));
		Document options = info == null || view ? new Document() : info.get("options", new Document());
		List<Document> indexes = view ? new ArrayList<>() : db.getCollection(collection).listIndexes().into(new ArrayList<>());
		return new Document("options", options).append("indexes", indexes).append("collectionName", collection)
				.append("type", "collection").toJson(JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build());
	}

	/** Creates the collection with its options (when missing) and its indexes (other than _id). */
	public static void apply(MongoDatabase db, String collection, String metadata) {
		if (JobConfig.isBlank(metadata)) {
			return;
		}
		Document meta = Document.parse(metadata);
		Document options = meta.get("options", new Document());
		// An explicit create is only needed to carry options; otherwise the collection is left to
		// be created by the first insert.
		boolean exists = db.listCollectionNames().into(new ArrayList<>()).contains(collection);
		if (!exists && !options.isEmpty()) {
			Document create = new Document("create", collection);
			create.putAll(options);
			db.runCommand(create);
		}
		List<Document> indexes = new ArrayList<>();
		for (Object o : meta.getList("indexes", Object.class, new ArrayList<>())) {
			Document index = new Document((Document) o);
			// The _id index is skipped because every collection already has it; the "v" and "ns"
			// keys are removed so createIndexes gets only the key, the name and the index options.
			if ("_id_".equals(index.getString("name"))) {
				continue;
			}
			index.remove("v");
			index.remove("ns");
			indexes.add(index);
		}
		if (!indexes.isEmpty()) {
			db.runCommand(new Document("createIndexes", collection).append("indexes", indexes));
		}
	}
}
