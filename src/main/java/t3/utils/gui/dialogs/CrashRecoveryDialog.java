/*
 * A fixed warning MessageDialog with a single OK button as the default. The text names the product
 * through Product.getName and warns that unsaved work may be lost.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import t3.utils.Product;

/** Told at start when the last run ended in a crash. */
public class CrashRecoveryDialog extends MessageDialog {

	public CrashRecoveryDialog(Shell parentShell) {
		super(parentShell, "Recovered from a crash", null,
				Product.getName() + " closed unexpectedly the last time it ran.\n\n"
						+ "The tabs and connections saved before then have been restored. "
						+ "Work that was not saved may be lost.",
				MessageDialog.WARNING, 0, IDialogConstants.OK_LABEL);
	}
}
