package t3.eldanex.mongodb.app;

import com.mongodb.client.gridfs.GridFSBuckets;

import t3.utils.conntree.DatabaseNode;
import t3.utils.connman.Connection;
import t3.utils.jobs.tasks.BackgroundTask;

class CreateGridFsBucketTask extends BackgroundTask {
	final AppController owner;
	final Connection connection;
	final DatabaseNode database;

	CreateGridFsBucketTask(final AppController owner, final Connection connection, final DatabaseNode database) {
		this.owner = owner;
		this.connection = connection;
		this.database = database;
	}

	@Override
	public void doInBackground() {
		// GridFSBuckets.create only builds a bucket object with the default name. Its collections
		// appear on the server once files are written.
		GridFSBuckets.create(this.connection.getDatabase(this.database.getName()));
	}
}
