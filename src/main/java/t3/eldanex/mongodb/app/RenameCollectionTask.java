/*
 * Renames a collection on a background thread, keeping it in the same database.
 * `RenameCollectionUiTask` then updates the UI with the result.
 */
package t3.eldanex.mongodb.app;

import com.mongodb.MongoNamespace;
import com.mongodb.client.model.RenameCollectionOptions;

import t3.utils.conntree.CollectionNode;
import t3.utils.conntree.DatabaseNode;
import t3.utils.connman.Connection;
import t3.utils.jobs.tasks.BackgroundTask;

class RenameCollectionTask extends BackgroundTask {
	final AppController owner;
	final Connection connection;
	final DatabaseNode database;
	final CollectionNode collection;
	final String newName;

	RenameCollectionTask(final AppController owner, final Connection connection, final DatabaseNode database, final CollectionNode collection, final String newName) {
		this.owner = owner;
		this.connection = connection;
		this.database = database;
		this.collection = collection;
		this.newName = newName;
	}

	@Override
	public void doInBackground() {
		// The namespace keeps the database name, so only the collection name changes. With
		// `dropTarget(false)`, an existing collection named `newName` is not replaced and the
		// rename fails instead.
		connection.getDatabase(this.database.getName()).getCollection(this.collection.getName()).renameCollection(new MongoNamespace(this.database.getName(), this.newName), new RenameCollectionOptions().dropTarget(false));
	}
}
