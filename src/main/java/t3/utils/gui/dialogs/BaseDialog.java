/*
 * A JFace Dialog base that makes the shell resizable and ties the OK button's enabled state to
 * isValid. The check is rerun whenever a subclass reports a change.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

/**
 * A resizable dialog whose OK button follows {@link #isValid()}: subclasses call
 * {@link #contentChanged()} when their content changes.
 */
public class BaseDialog extends Dialog {

	public BaseDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	/** True when the content may be accepted; the OK button is enabled only then. */
	protected boolean isValid() {
		return true;
	}

	protected void contentChanged() {
		updateButtons();
	}

	/** Enables OK when the content is valid. */
	protected void updateButtons() {
		Button ok = getButton(IDialogConstants.OK_ID);
		// Before the button bar is built, or once the button is disposed, there is no usable OK
		// button, and the call does nothing.
		if (ok != null && !ok.isDisposed()) {
			ok.setEnabled(isValid());
		}
	}
}
