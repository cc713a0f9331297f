/*
 * Subclasses build their widgets in createContents and override getValidationError. JFace's
 * isPageComplete runs the check silently through isPageValid, while checkPage and canAdvance also
 * set or clear the page's error message.
 */
package t3.utils.gui.wizard;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A wizard page that checks its content: {@link #getValidationError()} names what is wrong (null
 * when nothing is). The page is complete while valid; {@link #checkPage()} also shows the error.
 */
public abstract class ValidatingWizardPage extends WizardPage {

	protected ValidatingWizardPage(String pageName) {
		super(pageName);
	}

	/** Builds the page's widgets in the parent (one grid column). */
	protected abstract void createContents(Composite parent);

	@Override
	public void createControl(Composite parent) {
		Composite root = new Composite(parent, SWT.NONE);
		root.setLayout(new GridLayout(1, false));
		createContents(root);
		setControl(root);
	}

	/** What is wrong with the content; null when it is valid. */
	public String getValidationError() throws ValidationException {
		// The base page reports nothing wrong, so the page is always complete unless this is
		// overridden.
		return null;
	}

	public boolean isPageValid() {
		try {
			return getValidationError() == null;
		} catch (ValidationException e) {
			return false;
		}
	}

	/** Checks the content and shows the error, if any, at the top of the page. */
	public boolean checkPage() {
		String error;
		try {
			error = getValidationError();
		} catch (ValidationException e) {
			// The exception's message becomes the error that is shown.
			error = e.getMessage();
		}
		// Setting null clears any earlier error from the page header.
		setErrorMessage(error);
		return error == null;
	}

	/** True when the wizard may go on from this page (its Next or Finish). */
	public boolean canAdvance() {
		// Same as checkPage, so asking also updates the error that is shown.
		return checkPage();
	}

	@Override
	public boolean isPageComplete() {
		return isPageValid();
	}
}
