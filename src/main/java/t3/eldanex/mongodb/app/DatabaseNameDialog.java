/*
 * An input dialog titled Add Database that starts with the given name, or empty for null, and does
 * no checks itself.
 */
package t3.eldanex.mongodb.app;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for the name of a new database. The name is checked by the caller (AppController.addDatabase),
 * which opens the dialog again with the refused name and says why.
 */
class DatabaseNameDialog extends InputDialog {

	DatabaseNameDialog(Shell parentShell, String initialValue) {
		// The validator is null, so any text can be confirmed.
		super(parentShell, "Add Database", "Database name:", initialValue == null ? "" : initialValue, null);
	}
}
