/*
 * Small builder for WizardDialog. It holds the shell and the selected field, takes an optional
 * mode (ADD_CHILD unless set), and creates the dialog unopened in build.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.listeners;

import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.FieldNode;

/** Builds the dialog asking for a new field (its name and the values it takes). */
public class NewFieldDialog {

	private final Shell shell;
	private final FieldNode field;
	private DialogMode mode = DialogMode.ADD_CHILD;

	public NewFieldDialog(Shell shell, FieldNode field) {
		this.shell = shell;
		this.field = field;
	}

	/**
	 * Returns this so the call can be chained before build.
	 */
	public NewFieldDialog setMode(DialogMode mode) {
		this.mode = mode;
		return this;
	}

	public WizardDialog build() {
		return new WizardDialog(shell, field, mode);
	}
}
