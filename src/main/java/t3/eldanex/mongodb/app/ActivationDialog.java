/*
 * Hosts the registration wizard and decides what closing it means, keyed to the flag stored in its
 * `inAppRegistration` field. In that mode a close is logged and goes through. Otherwise the user
 * must confirm, and confirming ends the process.
 */
package t3.eldanex.mongodb.app;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.registration.pages.RegistrationPage;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.WizardDialog;
import t3.utils.usage.UsageLogger;

class ActivationDialog extends WizardDialog {
	final boolean inAppRegistration;
	final Shell parentShell;

	/**
	 * The superclass receives the `inAppRegistration` argument, but this dialog's own field takes
	 * `forceLs`, and its confirmation shell takes `shellToLeaveCenter`. AppLauncher passes the
	 * same flag and the same shell to both pairs.
	 */
	ActivationDialog(
			Shell parentShell,
			IWizard wizard,
			boolean inAppRegistration,
			boolean noParent,
			boolean alwaysMax,
			boolean showSplitter,
			boolean forceLs,
			Shell shellToLeaveCenter
	) {
		super(parentShell, wizard, inAppRegistration, noParent, alwaysMax, showSplitter);

		this.inAppRegistration = forceLs;
		this.parentShell = shellToLeaveCenter;
	}

	@Override
	public boolean close() {
		if (inAppRegistration) {
			// The cast requires the current page to be a `RegistrationPage`; its page name is what
			// gets logged.
			UsageLogger.INSTANCE.logInAppRegistrationCancelPressed(((RegistrationPage) getCurrentPage()).getPageName());

			return super.close();
		} else {
			// Outside in-app registration, only an OK answer lets the dialog go, and it takes the
			// whole process with it.
			if (MessageDialogs.confirm(
					parentShell,
					"Leave product activation",
					"Closing this window will abort the product activation process and close the application. Do you want to leave anyway?",
					IDialogConstants.OK_LABEL
			)) {
				System.exit(0);
				return super.close();
			} else {
				// Returning false when the user declines keeps the wizard open.
				return false;
			}
		}
	}
}
