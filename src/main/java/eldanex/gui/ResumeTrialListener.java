/*
 * Handles the free-licence toolbar icon, which has two roles. It first checks whether the shared
 * TrialState can resume a trial. If so, it logs a resume-trial click and asks for the resume,
 * reporting a refusal with the state's last message. If not, it logs a "want more" click and opens
 * the registration flow. In both cases the toolbar is refreshed afterwards.
 */
package eldanex.gui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolBar;

import t3.common.license.TrialState;
import t3.eldanex.mongodb.app.AppLauncher;
import t3.utils.ToolBarAction;
import t3.utils.usage.UsageLogger;

/**
 * Global toolbar (free licence): asks the licence server to resume a paused trial, or, when there
 * is none to resume, opens the registration wizard. Only the server's answer changes the licence.
 */
class ResumeTrialListener extends SelectionAdapter {
	final TrialState trialState;
	/**
	 * Used only as the parent shell for the dialogs this listener opens.
	 */
	final ToolBar toolBar;

	ResumeTrialListener(TrialState trialState, ToolBar toolBar) {
		this.trialState = trialState;
		this.toolBar = toolBar;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The outcome of canResume decides both the action and which toolbar id the click is
		// logged under.
		if (trialState.canResume()) {
			UsageLogger.INSTANCE.logClickOnToolbarIcon(ToolBarAction.RESUME_TRIAL.getId());
			if (!trialState.resume()) {
				MessageDialog.openError(toolBar.getShell(), "Resume Trial", "The trial could not be resumed: " + trialState.getLastMessage());
			}
		} else {
			UsageLogger.INSTANCE.logClickOnToolbarIcon(ToolBarAction.WANT_MORE.getId());
			AppLauncher.maybeShowRegistration(toolBar.getShell(), true, false);
		}
		// Runs on every path, including a failed resume, so the icon follows whatever state the
		// licence is in afterwards.
		GlobalToolBar.refreshIfNeeded();
	}
}
