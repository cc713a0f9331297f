/*
 * Runs off the UI thread to save the edited document held in the shared ValidationRules. That
 * document is either one prepared by LoadDocumentTask or an existing one.
 */
package t3.eldanex.mongodb.app;

import org.bson.Document;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.result.UpdateResult;

import t3.eldanex.gui.validation.ValidationRules;
import t3.utils.connman.Connection;
import t3.utils.jobs.tasks.BackgroundTask;

/**
 * Writes one document (command.validator): action "insert" inserts it, otherwise it replaces the
 * document with the same _id, and no such document is an error. The server's refusal (a
 * validator, a duplicate key ...) is the task's error.
 */
class UpdateDocumentTask extends BackgroundTask {
	final AppController owner;
	final Connection connection;
	final String databaseName;
	final String collectionName;
	final ValidationRules command;

	UpdateDocumentTask(final AppController owner, final Connection connection, final String databaseName, final String collectionName, final ValidationRules command) {
		this.owner = owner;
		this.connection = connection;
		this.databaseName = databaseName;
		this.collectionName = collectionName;
		this.command = command;
	}

	@Override
	public void doInBackground() throws Exception {
		Document document = command.validator;
		// A missing document is refused before the server is contacted.
		if (document == null) {
			throw new IllegalArgumentException("No document to write");
		}
		MongoCollection<Document> collection = connection.getDatabase(databaseName).getCollection(collectionName);
		// Only the exact action "insert" inserts; any other value, null included, takes the
		// replace path.
		if ("insert".equals(command.action)) {
			collection.insertOne(document);
		} else {
			// Replacing needs the _id to find the stored document.
			if (!document.containsKey("_id")) {
				throw new IllegalArgumentException("The document has no _id");
			}
			// The whole stored document is replaced: saving {_id: 5, a: 1} over {_id: 5, a: 0, b:
			// 2} leaves no field b. No upsert is requested, so an unknown _id matches nothing.
			UpdateResult result = collection.replaceOne(Filters.eq("_id", document.get("_id")), document);
			if (result.getMatchedCount() == 0) {
				throw new Exception("Document not found");
			}
		}
	}
}
