/*
 * Offers an e-mail field and two radio choices, activate or trial, and every edit or choice asks
 * the container to recompute its buttons. With activation chosen the page is complete and Next
 * leads to the key page, but finish refuses and points the user there. With trial chosen Next is
 * off, the page is complete only once an e-mail is typed, and finish calls
 * LicenseService.startTrial with that address.
 */
package t3.eldanex.gui.registration.pages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.common.license.account.LicenseService;
import t3.utils.FeatureGate;

/**
 * First page: the user either goes on to enter a licence key or asks the licence server for a
 * trial. Without either the program keeps running with the features of no licence.
 */
public class WelcomePage extends RegistrationPage {
	private Text email;
	private Button activate;

	public WelcomePage() {
		super("welcome", "Welcome to " + FeatureGate.getName(),
				"Activate a licence key, or request a trial from the licence server.");
	}

	@Override
	public void createControl(Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		new Label(c, SWT.NONE).setText("E-mail:");
		email = new Text(c, SWT.BORDER);
		email.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		activate = new Button(c, SWT.RADIO);
		activate.setText("I have a licence key");
		activate.setSelection(true);
		activate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		Button trial = new Button(c, SWT.RADIO);
		trial.setText("Request a trial");
		trial.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		email.addModifyListener(e -> getContainer().updateButtons());
		activate.addListener(SWT.Selection, e -> getContainer().updateButtons());
		trial.addListener(SWT.Selection, e -> getContainer().updateButtons());
		setControl(c);
	}

	public String getEmail() {
		return email == null ? "" : email.getText().trim();
	}

	/** Whether the user chose to enter a licence key (the next page). */
	public boolean wantsActivation() {
		// Before createControl the button is null and activation counts as chosen, so the page
		// starts out complete.
		return activate == null || activate.getSelection();
	}

	@Override
	public boolean canFlipToNextPage() {
		// Trial mode has no next page to go to, so Next is disabled.
		return wantsActivation() && getNextPage() != null;
	}

	@Override
	public boolean isPageComplete() {
		// Example: with trial chosen and an empty or whitespace-only e-mail this gives false, so
		// Finish stays off.
		return wantsActivation() || !getEmail().isEmpty();
	}

	@Override
	public boolean finish() {
		if (wantsActivation()) {
			setErrorMessage("Enter your licence key on the next page.");
			return false;
		}
		// The result of startTrial decides; on refusal the service's last message explains why.
		if (LicenseService.getInstance().startTrial(getEmail())) {
			return true;
		}
		setErrorMessage("The trial was refused: " + LicenseService.getInstance().getLastMessage());
		return false;
	}
}
