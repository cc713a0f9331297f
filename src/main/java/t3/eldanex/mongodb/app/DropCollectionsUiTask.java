/*
 * Runs on the UI thread once the drop task has finished, and shares its collections and exceptions
 * lists.
 */
package t3.eldanex.mongodb.app;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import t3.utils.conntree.DataSource;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.jobs.tasks.UiTask;

/**
 * After DropCollectionsTask: removes the dropped items from the tree (their tabs close) and lists
 * the ones that could not be dropped.
 */
class DropCollectionsUiTask extends UiTask {
	final AppController owner;
	final List<Throwable> exceptions;
	final List collections;

	DropCollectionsUiTask(final AppController owner, final List<Throwable> exceptions, final List collections) {
		this.owner = owner;
		this.exceptions = exceptions;
		this.collections = collections;
	}

	@Override
	public void run() {
		// A closed window has no tree or shell left to update, so nothing is done.
		if (owner.appWindow.getShell().isDisposed()) {
			return;
		}
		// A task-level error is one that ended the background task, not a per-item DropFailure; it
		// is reported and the tree is left as it is.
		if (hasError()) {
			owner.appWindow.onCollectionError(getError());
			return;
		}
		List<DataSource> dropped = new ArrayList<>();
		for (Object o : collections) {
			// A node counts as dropped when no DropFailure refers to that same object. With [A, B]
			// and B failed, only A is removed and the dialog lists "db.B: reason".
			if (exceptions.stream().noneMatch(e -> e instanceof DropCollectionsTask.DropFailure && ((DropCollectionsTask.DropFailure) e).node == o)) {
				dropped.add((DataSource) o);
			}
		}
		if (!dropped.isEmpty()) {
			owner.appWindow.removeNodes(dropped);
		}
		if (!exceptions.isEmpty()) {
			MessageDialogs.showError(owner.appWindow.getShell(), "Drop", "Could not drop:\n"
					+ exceptions.stream().map(Throwable::getMessage).collect(Collectors.joining("\n")));
		}
	}
}
