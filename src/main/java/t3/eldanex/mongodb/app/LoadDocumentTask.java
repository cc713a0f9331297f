/*
 * Runs off the UI thread before a new document is edited. It checks the connection, then fills the
 * shared ValidationRules with a document holding only a new ObjectId _id and sets the action
 * "insert".
 */
package t3.eldanex.mongodb.app;

import org.bson.Document;
import org.bson.types.ObjectId;

import t3.eldanex.gui.validation.ValidationRules;
import t3.utils.connman.Connection;
import t3.utils.jobs.tasks.BackgroundTask;

/**
 * Prepares a new document for a collection: a fresh _id, given to the editor through
 * command.validator. The collection is looked up first, so a closed connection fails here.
 */
class LoadDocumentTask extends BackgroundTask {
	final AppController owner;
	final Connection connection;
	final String databaseName;
	final String collectionName;
	final ValidationRules command;

	LoadDocumentTask(final AppController owner, final Connection connection, final String databaseName, final String collectionName, final ValidationRules command) {
		this.owner = owner;
		this.connection = connection;
		this.databaseName = databaseName;
		this.collectionName = collectionName;
		this.command = command;
	}

	@Override
	public void doInBackground() {
		// A missing or closed connection ends the task with an error, which LoadDocumentUiTask
		// then shows.
		if (connection == null || connection.isClosed()) {
			throw new IllegalStateException("Currently not connected");
		}
		connection.getDatabase(databaseName).getCollection(collectionName);
		command.validator = new Document("_id", new ObjectId());
		// UpdateDocumentTask reads this action later to insert rather than replace, so the same
		// command object has to be passed on.
		command.action = "insert";
	}
}
