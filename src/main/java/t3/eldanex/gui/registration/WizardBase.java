/*
 * Adds a welcome page and an activation page; the activation page holds the welcome page so it can
 * read the e-mail typed there. The wizard can finish on whichever page is current once that page
 * is complete. Finishing delegates to the page's own finish, and a false result keeps the dialog
 * open.
 */
package t3.eldanex.gui.registration;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

import t3.eldanex.gui.registration.pages.ActivationPage;
import t3.eldanex.gui.registration.pages.RegistrationPage;
import t3.eldanex.gui.registration.pages.WelcomePage;

/**
 * The registration wizard's pages: a welcome page (licence key or trial request) and the
 * activation page. Finishing asks the licence server through the current page.
 */
public abstract class WizardBase extends Wizard {
	protected final boolean inAppRegistration;
	private final WelcomePage welcomePage = new WelcomePage();
	private final ActivationPage activationPage = new ActivationPage(welcomePage);

	protected WizardBase(boolean inAppRegistration) {
		this.inAppRegistration = inAppRegistration;
		setWindowTitle("Registration");
		setNeedsProgressMonitor(false);
	}

	@Override
	public void addPages() {
		addPage(welcomePage);
		addPage(activationPage);
	}

	public IWizardPage getWelcomePage() {
		return welcomePage;
	}

	public IWizardPage getActivationPage() {
		return activationPage;
	}

	@Override
	public boolean canFinish() {
		// Before the wizard sits in a container there is no current page, so finishing is
		// disabled.
		IWizardPage page = getContainer() == null ? null : getContainer().getCurrentPage();
		return page != null && page.isPageComplete();
	}

	@Override
	public boolean performFinish() {
		IWizardPage page = getContainer().getCurrentPage();
		return page instanceof RegistrationPage && ((RegistrationPage) page).finish();
	}
}
