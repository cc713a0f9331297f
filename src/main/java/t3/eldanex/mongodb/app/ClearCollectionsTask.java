/*
 * Empties each given collection by deleting all its documents one by one in list order. A failure
 * is logged, wrapped with the collection's name and added to the shared exceptions list, and the
 * loop goes on with the next collection. ClearCollectionsUiTask reads the list later to report.
 */
package t3.eldanex.mongodb.app;

import java.util.List;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import t3.utils.conntree.CollectionNode;
import t3.utils.jobs.tasks.BackgroundTask;

/**
 * Removes all documents of each collection (deleteMany with an empty filter); the indexes stay.
 * A failure is kept in the shared list and the other collections are still cleared.
 */
class ClearCollectionsTask extends BackgroundTask {
	final AppController owner;
	/**
	 * Elements are CollectionNode objects; the list is raw and cast per element.
	 */
	final List collections;
	final List<Throwable> exceptions;

	ClearCollectionsTask(final AppController owner, final List collections, final List<Throwable> exceptions) {
		this.owner = owner;
		this.collections = collections;
		this.exceptions = exceptions;
	}

	@Override
	public void doInBackground() {
		for (Object o : collections) {
			CollectionNode node = (CollectionNode) o;
			try {
				node.getConnection().getDatabase(node.getDatabaseName()).getCollection(node.getName()).deleteMany(new Document());
			} catch (RuntimeException e) {
				Logger.warn(e, "Clearing {}.{} failed", node.getDatabaseName(), node.getName());
				// The list is shared with the UI task, so additions are guarded by its own lock.
				synchronized (exceptions) {
					// The message starts with the database and collection, e.g. "shop.orders:
					// <driver message>".
					exceptions.add(new Exception(node.getDatabaseName() + "." + node.getName() + ": " + e.getMessage(), e));
				}
			}
		}
	}
}
