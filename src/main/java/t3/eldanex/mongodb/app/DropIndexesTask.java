/*
 * Runs off the UI thread and drops each index by name from its collection. A failed drop becomes
 * an "index: reason" string in the failures list, which DropIndexesUiTask shows.
 */
package t3.eldanex.mongodb.app;

import java.util.List;

import org.pmw.tinylog.Logger;

import t3.utils.conntree.IndexNode;
import t3.utils.jobs.tasks.BackgroundTask;

/**
 * Drops the given indexes one by one. A failure is noted ("index: reason") and the rest are still
 * dropped.
 */
class DropIndexesTask extends BackgroundTask {
	final AppController owner;
	final List indexNodes;
	final List<String> failures;

	DropIndexesTask(final AppController owner, final List indexNodes, final List<String> failures) {
		this.owner = owner;
		this.indexNodes = indexNodes;
		this.failures = failures;
	}

	@Override
	public void doInBackground() {
		for (Object o : indexNodes) {
			// An element that is not an IndexNode throws outside the try and ends the task;
			// indexes before it stay dropped.
			IndexNode node = (IndexNode) o;
			try {
				node.getConnection().getDatabase(node.getDatabaseName())
					.getCollection(node.getCollectionName()).dropIndex(node.getIndexName());
			} catch (RuntimeException e) {
				Logger.warn("Dropping index {} failed: {}", node.getIndexName(), e.getMessage());
				failures.add(node.getIndexName() + ": " + e.getMessage());
			}
		}
	}
}
