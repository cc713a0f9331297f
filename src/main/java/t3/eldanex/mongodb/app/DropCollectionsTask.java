/*
 * Runs off the UI thread and drops every DataSource in the list through its connection, database
 * name and item name. Each failure is logged and recorded as a DropFailure in the exceptions list,
 * which DropCollectionsUiTask reads afterwards to tell dropped items from failed ones.
 */
package t3.eldanex.mongodb.app;

import java.util.List;

import org.pmw.tinylog.Logger;

import t3.utils.conntree.DataSource;
import t3.utils.jobs.tasks.BackgroundTask;

/**
 * Drops each collection or view on the server. A failure is kept in the shared list and the
 * other items are still dropped.
 */
class DropCollectionsTask extends BackgroundTask {
	final AppController owner;
	final List collections;
	final List<Throwable> exceptions;

	DropCollectionsTask(final AppController owner, final List collections, final List<Throwable> exceptions) {
		this.owner = owner;
		this.collections = collections;
		this.exceptions = exceptions;
	}

	@Override
	public void doInBackground() {
		for (Object o : collections) {
			// The cast is outside the try, so an element that is not a DataSource ends the whole
			// task instead of being recorded.
			DataSource node = (DataSource) o;
			try {
				node.getConnection().getDatabase(node.getDatabaseName()).getCollection(node.getName()).drop();
			} catch (RuntimeException e) {
				Logger.warn(e, "Dropping {}.{} failed", node.getDatabaseName(), node.getName());
				// Adds are made under the list's own lock, because the same list is read later by
				// the UI task.
				synchronized (exceptions) {
					exceptions.add(new DropFailure(node, e));
				}
			}
		}
	}

	/** A failed drop, naming its item. */
	static final class DropFailure extends Exception {
		/**
		 * Kept so the UI task can match this failure to its node by identity; transient keeps it
		 * out of the exception's serialized form.
		 */
		final transient DataSource node;

		DropFailure(DataSource node, Throwable cause) {
			// The message reads "database.name: reason", e.g. "shop.orders: not authorized".
			super(node.getDatabaseName() + "." + node.getName() + ": " + cause.getMessage(), cause);
			this.node = node;
		}
	}
}
