/*
 * Runs on the UI thread after the database drop, and shares the dbNodes and exceptions lists with
 * that task.
 */
package t3.eldanex.mongodb.app;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import t3.utils.conntree.DatabaseNode;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.jobs.tasks.UiTask;

/**
 * After DropDatabasesTask: removes the dropped databases from the tree (their tabs close) and
 * lists the ones that could not be dropped.
 */
class DropDatabasesUiTask extends UiTask {
	final AppController owner;
	final List<Throwable> exceptions;
	final List dbNodes;

	DropDatabasesUiTask(final AppController owner, final List<Throwable> exceptions, final List dbNodes) {
		this.owner = owner;
		this.exceptions = exceptions;
		this.dbNodes = dbNodes;
	}

	@Override
	public void run() {
		// Once the window is closed there is no tree or shell to update, so nothing is done.
		if (owner.appWindow.getShell().isDisposed()) {
			return;
		}
		// An error that ended the whole background task is shown, and no database is removed from
		// the tree.
		if (hasError()) {
			owner.appWindow.showError(getError());
			return;
		}
		List<DatabaseNode> dropped = new ArrayList<>();
		for (Object o : dbNodes) {
			// Failures are matched by object identity. With databases [x, y] and only y failing, x
			// is removed and the dialog shows "Could not drop:" followed by "y: reason".
			if (exceptions.stream().noneMatch(e -> e instanceof DropDatabasesTask.DropFailure && ((DropDatabasesTask.DropFailure) e).node == o)) {
				dropped.add((DatabaseNode) o);
			}
		}
		if (!dropped.isEmpty()) {
			owner.appWindow.removeDatabases(dropped);
		}
		if (!exceptions.isEmpty()) {
			MessageDialogs.showError(owner.appWindow.getShell(), "Drop Database", "Could not drop:\n"
					+ exceptions.stream().map(Throwable::getMessage).collect(Collectors.joining("\n")));
		}
	}
}
