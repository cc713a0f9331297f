/*
 * Reads an index definition on a background thread and leaves it in slot 0 of the shared `result`
 * array, which `IndexInfoCallbackTask` reads afterwards on the UI thread.
 */
package t3.eldanex.mongodb.app;

import t3.eldanex.gui.index.model.IndexDefinition;
import t3.utils.IndexDefinitionReader;
import t3.utils.connman.Connection;
import t3.utils.jobs.tasks.BackgroundTask;

class ObtainIndexInfoTask extends BackgroundTask {
	final AppController owner;
	final IndexDefinition[] result;
	final Connection connection;
	final String databaseName;
	final String collectionName;
	final String indexName;

	ObtainIndexInfoTask(final AppController owner, final IndexDefinition[] result, final Connection connection, final String databaseName, final String collectionName, final String indexName) {
		this.owner = owner;
		this.result = result;
		this.connection = connection;
		this.databaseName = databaseName;
		this.collectionName = collectionName;
		this.indexName = indexName;
	}

	@Override
	public void doInBackground() {
		// Slot 0 is written only if the read returns. If it throws, the slot keeps whatever it
		// held before.
		result[0] = IndexDefinitionReader.read(connection.getClient(), this.databaseName, this.collectionName, indexName);
	}
}
