/*
 * A resizable JFace dialog with a read-only, wrapping text box that holds the info string. It has
 * two buttons: Copy puts the whole string on the clipboard and leaves the dialog open, and Close
 * ends the dialog as OK.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Shows a block of information (e.g. version and licence) that can be copied. */
public class InfoDialog extends Dialog {
	/**
	 * CLIENT_ID + 1 keeps the Copy button clear of the standard JFace button ids.
	 */
	private static final int COPY_ID = IDialogConstants.CLIENT_ID + 1;
	private final String info;

	public InfoDialog(Shell parentShell, String info) {
		super(parentShell);
		// Null becomes an empty string because SWT's Text does not accept null.
		this.info = info == null ? "" : info;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Information");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Text text = new Text(area, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
		text.setText(info);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 480;
		data.heightHint = 260;
		text.setLayoutData(data);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, COPY_ID, "&Copy", false);
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == COPY_ID) {
			Clipboard clipboard = new Clipboard(getShell().getDisplay());
			// The string is offered as plain text, and the dialog stays open because
			// super.buttonPressed is not called for Copy.
			clipboard.setContents(new Object[] { info }, new Transfer[] { TextTransfer.getInstance() });
			// The clipboard holds a system resource, so it is disposed right after use.
			clipboard.dispose();
		} else {
			super.buttonPressed(buttonId);
		}
	}
}
