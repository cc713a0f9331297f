/*
 * Runs on the UI thread after UpdateDocumentTask.
 */
package t3.eldanex.mongodb.app;

import java.util.function.Consumer;

import t3.utils.jobs.tasks.UiTask;

/** After UpdateDocumentTask: tells the editor the outcome (null = written, else the error). */
class UpdateDocumentUiTask extends UiTask {
	final AppController owner;
	final Consumer afterDocUpdate;

	UpdateDocumentUiTask(final AppController owner, final Consumer afterDocUpdate) {
		this.owner = owner;
		this.afterDocUpdate = afterDocUpdate;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void run() {
		// With a callback, the editor handles both outcomes itself and no dialog appears; without
		// one, only an error is shown.
		if (afterDocUpdate != null) {
			afterDocUpdate.accept(getError());
		} else if (hasError()) {
			owner.appWindow.showError(getError());
		}
	}
}
