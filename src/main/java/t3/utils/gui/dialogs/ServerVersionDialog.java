/*
 * Offers a read-only combo that lists ServerVersion.known() as version strings, with the last one
 * preselected, and records the pick when OK is pressed. The caller opens the dialog and then reads
 * getSelectedVersion.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.connman.version.ServerVersion;

/**
 * Asks which MongoDB version the server runs when the server does not tell (e.g. no rights to
 * run buildInfo); the features offered follow the chosen version.
 */
public class ServerVersionDialog extends BaseDialog {
	private final String title;
	private Combo versions;
	/**
	 * Set only in buttonPressed on OK, so it stays null after Cancel or after the window is
	 * closed.
	 */
	private ServerVersion selectedVersion;

	public ServerVersionDialog(Shell parentShell, String title) {
		super(parentShell);
		this.title = title;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(1, false));
		new Label(area, SWT.WRAP).setText("The server's version is not known.\nPlease choose the MongoDB version the server runs:");
		versions = new Combo(area, SWT.READ_ONLY);
		versions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		ServerVersion[] known = ServerVersion.known();
		for (ServerVersion version : known) {
			versions.add(version.toVersionString());
		}
		// Preselects the last entry of known(), so pressing OK without a change returns that
		// version.
		versions.select(known.length - 1);
		return area;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// Read here, before super.buttonPressed closes the dialog and disposes the combo. The
			// index maps back into known() only if known() returns the versions in the same order
			// as when the combo was filled.
			selectedVersion = ServerVersion.known()[versions.getSelectionIndex()];
		}
		super.buttonPressed(buttonId);
	}

	/** The chosen version (null when cancelled). */
	public ServerVersion getSelectedVersion() {
		return selectedVersion;
	}
}
