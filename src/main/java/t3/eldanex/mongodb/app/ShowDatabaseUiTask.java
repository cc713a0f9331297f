/*
 * Adds a database to the connection tree on the UI thread after a background step. A failure is
 * reported through the window's add-database error handler.
 */
package t3.eldanex.mongodb.app;

import t3.utils.conntree.ConnectionNode;
import t3.utils.jobs.tasks.UiTask;

class ShowDatabaseUiTask extends UiTask {
	final AppController owner;
	final ConnectionNode databaseNode;
	final String databaseName;

	ShowDatabaseUiTask(final AppController owner, final ConnectionNode databaseNode, final String databaseName) {
		this.owner = owner;
		this.databaseNode = databaseNode;
		this.databaseName = databaseName;
	}

	@Override
	public void run() {
		// The node is added only when the background step had no error.
		if (!hasError()) {
			this.owner.appWindow.addDatabase(this.databaseNode, this.databaseName);
		} else {
			this.owner.appWindow.onAddDatabaseError(getError());
		}
	}
}
