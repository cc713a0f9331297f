/*
 * Runs on the UI thread after the index drop: it first refreshes the affected tree items, then
 * reports errors.
 */
package t3.eldanex.mongodb.app;

import java.util.List;

import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.jobs.tasks.UiTask;

/**
 * After DropIndexesTask: updates the dropped indexes' collections in the tree and lists the
 * indexes that could not be dropped.
 */
class DropIndexesUiTask extends UiTask {
	final AppController owner;
	final List<String> failures;
	final List indexNodes;

	DropIndexesUiTask(final AppController owner, final List<String> failures, final List indexNodes) {
		this.owner = owner;
		this.failures = failures;
		this.indexNodes = indexNodes;
	}

	@Override
	public void run() {
		// The items are updated before any dialog, even after a failure, since indexes dropped
		// earlier are already gone on the server.
		owner.appWindow.updateItems(indexNodes);
		// A task-level error takes precedence, and the per-index failures are then not shown.
		if (hasError()) {
			MessageDialogs.showError(owner.appWindow.getShell(), "Drop Index", getError());
		} else if (!failures.isEmpty()) {
			MessageDialogs.showError(owner.appWindow.getShell(), "Drop Index",
				"Could not drop:\n" + String.join("\n", failures));
		}
	}
}
