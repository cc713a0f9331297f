/*
 * Finds one index by name in a collection's index list and turns it into the editor's model.
 */
package t3.utils;

import org.bson.Document;

import com.mongodb.client.MongoClient;

import t3.eldanex.gui.index.model.IndexDefinition;
import t3.utils.json.DocumentConverter;

/**
 * Reads one index of a collection (listIndexes) into an index editor model.
 */
public final class IndexDefinitionReader {

	private IndexDefinitionReader() {
	}

	/**
	 * The definition of the named index, its keys normalized (a text index lists its fields); null
	 * if the collection has no such index. The server-kept fields "v" and "ns" are left out.
	 */
	public static IndexDefinition read(MongoClient client, String database, String collection, String indexName) {
		for (Document info : client.getDatabase(database).getCollection(collection).listIndexes()) {
			// Names are compared exactly, case included, and the first match ends the scan.
			if (indexName.equals(info.getString("name"))) {
				// A copy, so removing the server-kept fields leaves the driver's document as it
				// was returned.
				Document options = new Document(info);
				options.remove("v");
				options.remove("ns");
				IndexDefinition definition = new IndexDefinition();
				definition.normalizeKeys(DocumentConverter.toRootDocument(options));
				return definition;
			}
		}
		return null;
	}
}
