/*
 * Warning dialog whose text is built once, from the licence in force at construction.
 * basicFallback only adds the sentence saying licensed features stay off.
 */
package t3.common.licensing.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import t3.utils.FeatureGate;

/**
 * Tells that no valid licence is installed. open() returns 0 for "Manage licence…" and 1 for
 * "Quit"; closing the dialog returns -1.
 */
public class LicenseDialog extends MessageDialog {

	public LicenseDialog(Shell parent, boolean basicFallback) {
		// Default index 0 makes Manage licence… the default button. The button order fixes the
		// return codes open() gives back.
		super(parent, "Licence", null, text(basicFallback), MessageDialog.WARNING, 0, "Manage licence…", "Quit");
	}

	private static String text(boolean basicFallback) {
		String status = FeatureGate.describe(FeatureGate.currentStatus());
		return "No valid licence is installed (" + status + ")."
				+ (basicFallback ? "\n\nWithout a licence, every licensed feature stays off." : "")
				+ "\n\nActivate a licence to go on, or quit.";
	}
}
