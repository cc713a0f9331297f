/*
 * Modal dialog showing the licence in force and its features, with fields to activate a key. The
 * Activate button calls LicenseService, which on success installs the new licence in FeatureGate.
 * The dialog then re-reads FeatureGate, so the status line shows the change without closing. The
 * startup flag only changes the closing button's label.
 */
package t3.common.licensing.dialogs.manager;

import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.common.license.LicenseStatus;
import t3.common.license.account.LicenseService;
import t3.utils.Feature;
import t3.utils.FeatureGate;

/**
 * Shows the licence in force and activates a licence key through the licence server.
 */
public class LicenseManagerDialog extends Dialog {

	private final boolean startup;
	private Label statusLabel;
	private Text email;
	private Text key;
	private Label message;

	public LicenseManagerDialog(Shell parent, boolean startup) {
		super(parent);
		this.startup = startup;
	}

	/** Opens the dialog and returns its result (OK or CANCEL). */
	public static int open(Shell parent, boolean startup) {
		return new LicenseManagerDialog(parent, startup).open();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Manage licence");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		statusLabel = new Label(area, SWT.WRAP);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		new Label(area, SWT.NONE).setText("E-mail:");
		email = new Text(area, SWT.BORDER);
		email.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(area, SWT.NONE).setText("Licence key:");
		key = new Text(area, SWT.BORDER);
		key.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		message = new Label(area, SWT.WRAP);
		GridData messageData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		messageData.widthHint = 420;
		message.setLayoutData(messageData);
		// Runs last because showStatus writes to statusLabel, which must exist first.
		showStatus();
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Jface's Dialog acts only on the OK and Cancel ids, so pressing this button runs just the
		// listener and keeps the dialog open. Being the default button, it also answers the Enter
		// key.
		Button activate = createButton(parent, IDialogConstants.CLIENT_ID, "Activate", true);
		activate.addListener(SWT.Selection, e -> activate());
		// Only this button closes the dialog with OK. Closing the window instead gives CANCEL.
		createButton(parent, IDialogConstants.OK_ID, startup ? "Continue" : IDialogConstants.CLOSE_LABEL, false);
	}

	private void activate() {
		// Blank fields never reach the server. Both values are trimmed before sending, so
		// surrounding spaces in a pasted key do not matter.
		if (email.getText().isBlank() || key.getText().isBlank()) {
			message.setText("Enter the e-mail address and the licence key.");
		} else if (LicenseService.getInstance().activate(email.getText().trim(), key.getText().trim())) {
			message.setText("The licence is activated.");
		} else {
			message.setText("Activation failed: " + LicenseService.getInstance().getLastMessage());
		}
		showStatus();
		// Relayout so a longer message wraps within the 420-pixel width hint.
		message.getParent().layout(true);
	}

	private void showStatus() {
		LicenseStatus status = FeatureGate.currentStatus();
		// Features are listed only while the licence is valid, matching grants, so an expired
		// licence shows none even though it still holds a feature set.
		String features = status.isValid() && !status.getFeatures().isEmpty()
				? status.getFeatures().stream().map(Feature::getDisplayName).collect(Collectors.joining(", "))
				: "none";
		statusLabel.setText("Licence in force: " + FeatureGate.describe(status) + "\nLicensed features: " + features);
	}
}
