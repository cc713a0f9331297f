/*
 * Reports the outcome of toggling an index's hidden flag on the UI thread. An error is turned into
 * a server-version message, and success refreshes the affected tree node.
 */
package t3.eldanex.mongodb.app;

import java.util.List;

import t3.utils.conntree.IndexNode;
import t3.utils.connman.Connection;
import t3.utils.jobs.tasks.UiTask;

class HiddenIndexTask extends UiTask {
	final AppController owner;
	final Connection connection;
	final List indexes;

	HiddenIndexTask(final AppController owner, final Connection connection, final List indexes) {
		this.owner = owner;
		this.connection = connection;
		this.indexes = indexes;
	}

	@Override
	public void run() {
		if (hasError()) {
			// Every error here is reported as a version problem, with the connection's effective
			// server version appended.
			owner.appWindow.onCollectionError(new Exception("Hidden indexes require a MongoDB server of version 4.4 or higher, but the connected server effective version is " + this.connection.getEffectiveServerVersion()));
		} else {
			// Requires `indexes` to be non-empty with an `IndexNode` first. Only that first node
			// is updated.
			owner.appWindow.updateNode((IndexNode) this.indexes.get(0));
		}
	}
}
