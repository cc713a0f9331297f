/*
 * Builds an information message with the running product's name and version and the data folder
 * path; it closes with its single OK button.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import t3.utils.AppPaths;
import t3.utils.Product;

/** The one-time notice: which version runs, and where it keeps the user's data. */
public class NoticeDialog extends MessageDialog {

	public NoticeDialog(Shell parentShell) {
		// INFORMATION picks the standard information icon, and index 0 makes OK, the only button,
		// the default.
		super(parentShell, "Notice", null,
				Product.getName() + " " + Product.getVersion() + "\n\n"
						+ "Your connections, saved queries, tasks and settings are kept in\n"
						+ AppPaths.getDataDir() + "\n\nBack up this folder to keep them.",
				MessageDialog.INFORMATION, 0, IDialogConstants.OK_LABEL);
	}
}
