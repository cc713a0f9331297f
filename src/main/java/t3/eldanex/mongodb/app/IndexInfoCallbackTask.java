/*
 * Delivers the index definition read by `ObtainIndexInfoTask` on the UI thread. It shows an error
 * dialog on failure; otherwise it calls the callback.
 */
package t3.eldanex.mongodb.app;

import java.util.function.Function;

import t3.eldanex.gui.index.model.IndexDefinition;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.jobs.tasks.UiTask;

class IndexInfoCallbackTask extends UiTask {
	final AppController owner;
	final IndexDefinition[] result;
	final Function callback;

	IndexInfoCallbackTask(final AppController owner, final IndexDefinition[] result, final Function callback) {
		this.owner = owner;
		this.result = result;
		this.callback = callback;
	}

	@Override
	public void run() {
		var definition = this.result[0];

		// An absent result becomes an empty definition, so the callback is never given null.
		if (definition == null) {
			definition = new IndexDefinition();
		}
		if (hasError()) {
			// On error the callback is not called at all.
			MessageDialogs.showError(this.owner.appWindow.getShell(), "Obtain Index Information", "Could not obtain index information", getError());
		} else {
			this.callback.apply(definition);
		}
	}
}
