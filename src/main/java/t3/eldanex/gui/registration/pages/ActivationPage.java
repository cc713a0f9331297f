/*
 * Builds an e-mail field and a multi-line key field, and marks the page complete only while both
 * hold non-blank text. On finish it sends the trimmed values to LicenseService.activate. A failure
 * leaves the page open and shows the service's last message as the error. When the page is shown,
 * an empty e-mail field takes the address from the welcome page.
 */
package t3.eldanex.gui.registration.pages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.common.license.account.LicenseService;

/**
 * Activation: the licence server checks the e-mail and key; only its grant licenses the program.
 */
public class ActivationPage extends RegistrationPage {
	private Text email;
	private Text key;
	private final WelcomePage welcome;

	public ActivationPage(WelcomePage welcome) {
		super("activation", "Product activation", "Enter the e-mail address and licence key you received.");
		this.welcome = welcome;
	}

	@Override
	public void createControl(Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		new Label(c, SWT.NONE).setText("E-mail:");
		email = new Text(c, SWT.BORDER);
		email.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(c, SWT.NONE).setText("Licence key:");
		key = new Text(c, SWT.BORDER | SWT.MULTI | SWT.WRAP);
		GridData keyData = new GridData(SWT.FILL, SWT.FILL, true, true);
		keyData.heightHint = 80;
		key.setLayoutData(keyData);
		email.addModifyListener(e -> setPageComplete(isFilled()));
		key.addModifyListener(e -> setPageComplete(isFilled()));
		setControl(c);
		// Starts incomplete; only the modify listeners above change this, so Finish stays off
		// until both fields hold text.
		setPageComplete(false);
	}

	@Override
	public void setVisible(boolean visible) {
		// The address typed on the welcome page is carried over.
		if (visible && welcome != null && email.getText().isEmpty()) {
			email.setText(welcome.getEmail());
		}
		super.setVisible(visible);
	}

	private boolean isFilled() {
		return !email.getText().trim().isEmpty() && !key.getText().trim().isEmpty();
	}

	@Override
	public boolean finish() {
		// Whitespace-only input counts as empty, the same as in the page-complete check.
		if (!isFilled()) {
			setErrorMessage("Enter the e-mail address and the licence key.");
			return false;
		}
		if (LicenseService.getInstance().activate(email.getText().trim(), key.getText().trim())) {
			return true;
		}
		setErrorMessage("Activation failed: " + LicenseService.getInstance().getLastMessage());
		return false;
	}
}
