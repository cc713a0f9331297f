/*
 * Chooses the registration wizard's first page from a constructor flag: the activation page when
 * `useActivationPage` is set, the welcome page otherwise.
 */
package t3.eldanex.mongodb.app;

import org.eclipse.jface.wizard.IWizardPage;

import t3.eldanex.gui.registration.WizardBase;

/**
 * The wizard for in-app registration
 */
class RegistrationWizard extends WizardBase {
	final boolean useActivationPage;

	RegistrationWizard(boolean inAppRegistration, boolean  useActivationPage) {
		super(inAppRegistration);

		this.useActivationPage = useActivationPage;
	}

	@Override
	public IWizardPage getStartingPage() {
		// `AppLauncher` sets this flag only on its activation branch.
		return useActivationPage ? getActivationPage() : getWelcomePage();
	}
}
