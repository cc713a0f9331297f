package t3.eldanex.mongodb.app;

import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;

import t3.utils.conntree.DatabaseNode;
import t3.utils.connman.Connection;
import t3.utils.jobs.tasks.BackgroundTask;

class CreateGridFsBucketTask extends BackgroundTask {
	final AppController owner;
	final Connection connection;
	final DatabaseNode database;
	final String bucketName;

	CreateGridFsBucketTask(final AppController owner, final Connection connection, final DatabaseNode database, final String bucketName) {
		this.owner = owner;
		this.connection = connection;
		this.database = database;
		this.bucketName = bucketName;
	}

	@Override
	public void doInBackground() {
		// A bucket is its two collections, "<name>.files" and "<name>.chunks", with the indexes
		// the GridFS drivers expect. Creating them makes the bucket exist before any file is written.
		MongoDatabase db = this.connection.getDatabase(this.database.getName());
		db.createCollection(this.bucketName + ".files");
		db.createCollection(this.bucketName + ".chunks");
		db.getCollection(this.bucketName + ".files").createIndex(Indexes.ascending("filename", "uploadDate"));
		db.getCollection(this.bucketName + ".chunks").createIndex(Indexes.ascending("files_id", "n"), new IndexOptions().unique(true));
	}
}
