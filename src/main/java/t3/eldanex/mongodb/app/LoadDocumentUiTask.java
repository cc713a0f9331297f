/*
 * Runs on the UI thread after LoadDocumentTask and reads the document that task stored in the same
 * command object.
 */
package t3.eldanex.mongodb.app;

import java.util.function.Function;

import t3.eldanex.gui.validation.ValidationRules;
import t3.utils.jobs.tasks.UiTask;

/** After LoadDocumentTask: hands the new document to the editor, or shows the error. */
class LoadDocumentUiTask extends UiTask {
	final AppController owner;
	final ValidationRules command;
	final Function afterDocCreate;

	LoadDocumentUiTask(final AppController owner, final ValidationRules command, final Function afterDocCreate) {
		this.owner = owner;
		this.command = command;
		this.afterDocCreate = afterDocCreate;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void run() {
		// On success the callback receives {_id: new ObjectId}. A null callback means nothing
		// happens; the raw Function is why unchecked warnings are suppressed.
		if (hasError()) {
			owner.appWindow.showError(getError());
		} else if (afterDocCreate != null) {
			afterDocCreate.apply(command.validator);
		}
	}
}
