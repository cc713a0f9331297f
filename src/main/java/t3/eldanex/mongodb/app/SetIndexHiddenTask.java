/*
 * Runs off the UI thread and sends one collMod command per index to that index's database through
 * the given connection.
 */
package t3.eldanex.mongodb.app;

import java.util.List;

import org.bson.Document;

import t3.utils.connman.Connection;
import t3.utils.conntree.IndexNode;
import t3.utils.jobs.tasks.BackgroundTask;

/**
 * Hides or unhides indexes with collMod (MongoDB 4.4 and later). The first failure stops the
 * task; HiddenIndexTask then reports it.
 */
class SetIndexHiddenTask extends BackgroundTask {
	final AppController owner;
	final List indexNodes;
	final Connection connection;
	final boolean hide;

	SetIndexHiddenTask(final AppController owner, final List indexNodes, final Connection connection, final boolean hide) {
		this.owner = owner;
		this.indexNodes = indexNodes;
		this.connection = connection;
		this.hide = hide;
	}

	@Override
	public void doInBackground() {
		for (Object o : indexNodes) {
			IndexNode node = (IndexNode) o;
			// For index "a_1" on "orders" with hide = true, the command is {collMod: "orders",
			// index: {name: "a_1", hidden: true}}.
			Document cmd = new Document("collMod", node.getCollectionName())
				.append("index", new Document("name", node.getIndexName()).append("hidden", hide));
			// Nothing is caught here, so indexes before a failing one stay changed and the ones
			// after it are not touched.
			connection.getDatabase(node.getDatabaseName()).runCommand(cmd);
		}
	}
}
