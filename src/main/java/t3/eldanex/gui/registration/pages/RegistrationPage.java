/*
 * Base for the wizard's pages: the constructor passes no image and sets the description, and
 * subclasses supply finish.
 */
package t3.eldanex.gui.registration.pages;

import org.eclipse.jface.wizard.WizardPage;

/**
 * A page of the registration wizard. finish() does the page's work when the wizard finishes on
 * it; it returns false to keep the wizard open (the page then shows why).
 */
public abstract class RegistrationPage extends WizardPage {

	protected RegistrationPage(String pageName, String title, String description) {
		super(pageName, title, null);
		setDescription(description);
	}

	/** The page's name, as the usage log records it. */
	public String getPageName() {
		// Returns the pageName given to the constructor.
		return getName();
	}

	public abstract boolean finish();
}
