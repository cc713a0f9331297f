/*
 * Finishes a GridFS bucket creation on the UI thread. On success the bucket is added to the
 * connection tree, and on failure the error is shown. Either way, the database's collection list
 * is then reloaded.
 */
package t3.eldanex.mongodb.app;

import t3.utils.conntree.DatabaseNode;
import t3.utils.connman.Connection;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.jobs.tasks.UiTask;

class AddGridFsBucketUiTask extends UiTask {
	final AppController owner;
	final DatabaseNode database;
	final String bucketName;
	final Connection connection;

	AddGridFsBucketUiTask(final AppController owner, final DatabaseNode database, final String bucketName, final Connection connection) {
		this.owner = owner;
		this.database = database;
		this.bucketName = bucketName;
		this.connection = connection;
	}

	@Override
	public void run() {
		if (!hasError()) {
			// The bucket was created under bucketName; the tree gets its entry.
			this.owner.appWindow.addGridFs(this.database, bucketName);
		} else {
			MessageDialogs.showError(this.owner.appWindow.getShell(), "Add GridFS Bucket", getError());
		}

		// This runs after both branches, so the tree is resynced with the server even when
		// creation failed partway.
		this.owner.appWindow.refreshCollections(this.connection, this.database.getName());
	}
}
