/*
 * Resolves a database by name on a background thread. It is one step in showing a database in the
 * tree.
 */
package t3.eldanex.mongodb.app;

import t3.utils.connman.Connection;
import t3.utils.jobs.tasks.BackgroundTask;

class UseDatabaseTask extends BackgroundTask {
	final AppController owner;
	final Connection connection;
	final String databaseName;

	UseDatabaseTask(final AppController owner, final Connection connection, final String databaseName) {
		this.owner = owner;
		this.connection = connection;
		this.databaseName = databaseName;
	}

	@Override
	public void doInBackground() {
		// The returned database is discarded. Only the call itself, and any exception it throws,
		// matter here.
		connection.getDatabase(this.databaseName);
	}
}
