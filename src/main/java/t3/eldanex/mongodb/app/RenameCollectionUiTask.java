/*
 * Applies a finished collection rename to the UI thread's views: tabs, node and tree on success,
 * an error report on failure. Either way it then reloads the database's collections.
 */
package t3.eldanex.mongodb.app;

import t3.utils.conntree.CollectionNode;
import t3.utils.conntree.DatabaseNode;
import t3.utils.connman.Connection;
import t3.utils.jobs.tasks.UiTask;

class RenameCollectionUiTask extends UiTask {
	final AppController owner;
	final CollectionNode collection;
	final String newName;
	final Connection connection;
	final DatabaseNode database;

	RenameCollectionUiTask(final AppController owner, final CollectionNode collection, final String newName, final Connection connection, final DatabaseNode database) {
		this.owner = owner;
		this.collection = collection;
		this.newName = newName;
		this.connection = connection;
		this.database = database;
	}

	@Override
	public void run() {
		if (!hasError()) {
			// The tabs are told first, as they find themselves by the node's old name; the node is
			// renamed before the tree's refresh.
			this.owner.appWindow.updateRenamedCollection(this.connection, this.database, this.collection, this.newName);
			this.collection.rename(this.newName);
			this.owner.appWindow.refreshRenamedCollection(this.collection, this.newName);
		} else {
			// On error the node keeps its old name, and the reload below resyncs the list.
			this.owner.appWindow.onCollectionError(getError());
		}

		// Runs on both paths, so the listing matches the server whatever the outcome.
		this.owner.appWindow.refreshCollections(this.connection, this.database.getName());
	}
}
