/*
 * Handles the "end trial" icon shown while a trial needs attention. After the user confirms, it
 * calls goToFree on the shared TrialState. A refusal is reported with the state's last message.
 * The toolbar is then refreshed, whether or not the change succeeded.
 */
package eldanex.gui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

import t3.common.license.TrialState;
import t3.utils.ToolBarAction;
import t3.utils.usage.UsageLogger;

/**
 * Global toolbar (trial needing attention): after confirmation, asks the licence server to end the
 * trial for the free tier.
 */
class GoToFreeListener extends SelectionAdapter {
	final TrialState trialState;

	GoToFreeListener(TrialState trialState) {
		this.trialState = trialState;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		UsageLogger.INSTANCE.logClickOnToolbarIcon(ToolBarAction.GO_TO_FREE.getId());
		Shell shell = GlobalToolBar.appWindow.getShell();
		// Answering no returns before anything changes, so the toolbar is not refreshed in that
		// case.
		if (!MessageDialog.openQuestion(shell, "End Trial", "End the trial now and continue with the free features?")) {
			return;
		}
		if (!trialState.goToFree()) {
			MessageDialog.openError(shell, "End Trial", "The trial could not be ended: " + trialState.getLastMessage());
		}
		// Runs after both success and failure, so the toolbar always reflects whatever licence
		// state TrialState now reports.
		GlobalToolBar.refreshIfNeeded();
	}
}
