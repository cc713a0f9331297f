/*
 * Builds an index on a background thread. It can first drop an existing index of a given name,
 * then checks that an index with the expected new name exists afterwards. It shares the
 * single-slot `indexDropped` array with `IndexCreatedTask`, which reads whether a drop happened.
 */
package t3.eldanex.mongodb.app;

import com.mongodb.client.model.IndexOptions;

import org.bson.Document;

import t3.utils.connman.Connection;
import t3.utils.jobs.tasks.BackgroundTask;

class CreateIndexTask extends BackgroundTask {
	final AppController owner;
	final Connection connection;
	final String databaseName;
	final String collectionName;
	final boolean dropExisting;
	final String indexName;
	/**
	 * A one-element array, written here on the background thread and read later by
	 * `IndexCreatedTask`. Slot 0 turns true only when a matching index was dropped.
	 */
	final boolean[] indexDropped;
	final Document keys;
	final IndexOptions options;
	final String newIndexName;

	CreateIndexTask(final AppController owner, final Connection connection, final String databaseName, final String collectionName, final boolean dropExisting, final String indexName, final boolean[] indexDropped, final Document keys, final IndexOptions options, final String newIndexName) {
		this.owner = owner;
		this.connection = connection;
		this.databaseName = databaseName;
		this.collectionName = collectionName;
		this.dropExisting = dropExisting;
		this.indexName = indexName;
		this.indexDropped = indexDropped;
		this.keys = keys;
		this.options = options;
		this.newIndexName = newIndexName;
	}

	@Override
	public void doInBackground() {
		var collection = this.connection.getDatabase(this.databaseName).getCollection(this.collectionName);
		if (this.dropExisting) {
			// The index is dropped only if it is listed by name, so asking to drop an absent index
			// is not an error.
			for (Document indexInfo : collection.listIndexes()) {
				if (this.indexName.equals(indexInfo.getString("name"))) {
					collection.dropIndex(this.indexName);
					this.indexDropped[0] = true;
				}
			}
		}

		// Runs even when nothing was dropped. If creation fails after a drop, the old index stays
		// gone and `indexDropped[0]` records it.
		collection.createIndex(this.keys, this.options);

		var found = false;
		// Creation can return without error yet leave no index under `newIndexName`. For example,
		// if `newIndexName` is "a_1" and no listed index has that name, the exception below fails
		// the task.
		for (Document document : collection.listIndexes()) {
			if (this.newIndexName.equals(document.getString("name"))) {
				found = true;
				break;
			}
		}

		if (!found) {
			throw new IllegalArgumentException("The build returned no error, " +
				"but the new index was not created.\n" +
				"Probably, another index with the exact same key set already exists.");
		}
	}
}
