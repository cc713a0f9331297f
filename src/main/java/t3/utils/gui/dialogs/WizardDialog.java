/*
 * Builds the JFace wizard dialog's shell style from the flags, and maximises the shell while
 * configuring it, before it opens.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/** A JFace wizard dialog with the usual choices: modal or not, own window, maximised, resizable. */
public class WizardDialog extends org.eclipse.jface.wizard.WizardDialog {
	private final boolean maximized;

	public WizardDialog(Shell parent, IWizard wizard, boolean modal, boolean maximized) {
		// Short form: the wizard keeps its parent and is resizable.
		this(parent, wizard, modal, false, maximized, true);
	}

	/** With noParent the wizard is a window of its own (e.g. before the main window exists). */
	public WizardDialog(Shell parent, IWizard wizard, boolean modal, boolean noParent, boolean maximized,
			boolean resizable) {
		super(noParent ? null : parent, wizard);
		this.maximized = maximized;
		// Replaces the style set by the super constructor. For example, modal and resizable gives
		// DIALOG_TRIM | APPLICATION_MODAL | RESIZE | MAX, and non-resizable drops both RESIZE and
		// MAX.
		int style = SWT.DIALOG_TRIM | (modal ? SWT.APPLICATION_MODAL : SWT.MODELESS) | (resizable ? SWT.RESIZE | SWT.MAX : 0);
		setShellStyle(style);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setMaximized(maximized);
	}
}
