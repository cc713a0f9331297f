/*
 * Runs off the UI thread and drops each database in the list by name through its node's
 * connection. Failures go into the shared exceptions list as DropFailure entries for
 * DropDatabasesUiTask to read.
 */
package t3.eldanex.mongodb.app;

import java.util.List;

import org.pmw.tinylog.Logger;

import t3.utils.conntree.DatabaseNode;
import t3.utils.jobs.tasks.BackgroundTask;

/**
 * Drops each database on the server (dropDatabase). A failure is kept in the shared list and the
 * other databases are still dropped.
 */
class DropDatabasesTask extends BackgroundTask {
	final AppController owner;
	final List dbNodes;
	final List<Throwable> exceptions;

	DropDatabasesTask(final AppController owner, final List dbNodes, final List<Throwable> exceptions) {
		this.owner = owner;
		this.dbNodes = dbNodes;
		this.exceptions = exceptions;
	}

	@Override
	public void doInBackground() {
		for (Object o : dbNodes) {
			// The cast is outside the try, so an element that is not a DatabaseNode ends the whole
			// task instead of being recorded.
			DatabaseNode node = (DatabaseNode) o;
			try {
				node.getConnection().getDatabase(node.getName()).drop();
			} catch (RuntimeException e) {
				Logger.warn(e, "Dropping database {} failed", node.getName());
				// Adds are made under the list's own lock, because the same list is read later by
				// the UI task.
				synchronized (exceptions) {
					exceptions.add(new DropFailure(node, e));
				}
			}
		}
	}

	/** A failed drop, naming its database. */
	static final class DropFailure extends Exception {
		/**
		 * Kept so the UI task can match the failure to its node by identity; transient keeps it
		 * out of the serialized exception.
		 */
		final transient DatabaseNode node;

		DropFailure(DatabaseNode node, Throwable cause) {
			super(node.getName() + ": " + cause.getMessage(), cause);
			this.node = node;
		}
	}
}
