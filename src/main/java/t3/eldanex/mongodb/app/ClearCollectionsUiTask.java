/*
 * Reports the outcome of ClearCollectionsTask on the UI side. A task-level error goes to the
 * window's error handler; otherwise the per-collection failures are shown in one dialog, one line
 * each.
 */
package t3.eldanex.mongodb.app;

import java.util.List;
import java.util.stream.Collectors;

import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.jobs.tasks.UiTask;

/** After ClearCollectionsTask: lists the collections that could not be cleared. */
class ClearCollectionsUiTask extends UiTask {
	final AppController owner;
	final List<Throwable> exceptions;

	ClearCollectionsUiTask(final AppController owner, final List<Throwable> exceptions) {
		this.owner = owner;
		this.exceptions = exceptions;
	}

	@Override
	public void run() {
		// Nothing is shown once the window's shell is gone.
		if (owner.appWindow.getShell().isDisposed()) {
			return;
		}
		// The task's own error is reported first; the collected failures are shown only when there
		// is none.
		if (hasError()) {
			owner.appWindow.onCollectionError(getError());
		} else if (!exceptions.isEmpty()) {
			MessageDialogs.showError(owner.appWindow.getShell(), "Clear Collection", "Could not clear:\n"
					+ exceptions.stream().map(Throwable::getMessage).collect(Collectors.joining("\n")));
		}
	}
}
