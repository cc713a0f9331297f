/*
 * Dialog that asks how to paste a database whose name is taken on the target server. One radio per
 * CopyMode is shown; in CREATE_NEW_TARGET the trimmed name goes through the caller's validator. OK
 * stays enabled only while the validator returns no message. Skip closes with SKIP_ID, and OK
 * copies the name and the apply-to-all flag into fields that the getters return after closing.
 */
package t3.utils.export;

import java.util.Optional;
import java.util.function.Function;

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

import t3.utils.gui.dialogs.BaseDialog;

/**
 * Asked when a pasted database's name is already on the target server: copy it as a new
 * database (its name checked by the validator), replace the existing one, or append to it.
 * Skip (return code {@link #SKIP_ID}) leaves this database out; Cancel stops the whole paste.
 */
public class DatabaseCopyDialog extends BaseDialog {
	/** The return code of Skip. */
	public static final int SKIP_ID = 9;
	private final String message;
	private final String defaultName;
	/**
	 * Gets the trimmed name and returns a message for a bad name, or empty when the name is
	 * accepted.
	 */
	private final Function<String, Optional<String>> validator;
	private final String sourceDatabase;
	private final String sourceConnection;
	private final String targetConnection;
	private final boolean severalDatabases;
	/**
	 * The default selection; the radio listeners change it.
	 */
	private CopyMode copyMode = CopyMode.CREATE_NEW_TARGET;
	private Text name;
	private Button applyToAll;
	private Label error;
	private String value;
	private boolean all;

	public DatabaseCopyDialog(Shell parentShell, String message, String defaultName, Function<String, Optional<String>> validator,
			String sourceDatabase, String sourceConnection, String targetConnection, boolean severalDatabases) {
		super(parentShell);
		this.message = message;
		this.defaultName = defaultName;
		this.validator = validator;
		this.sourceDatabase = sourceDatabase;
		this.sourceConnection = sourceConnection;
		this.targetConnection = targetConnection;
		this.severalDatabases = severalDatabases;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Copy Database " + sourceDatabase);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		Label intro = new Label(area, SWT.WRAP);
		intro.setText("From " + sourceConnection + " to " + targetConnection + ":\n" + message);
		intro.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		for (CopyMode mode : CopyMode.values()) {
			Button radio = new Button(area, SWT.RADIO);
			radio.setText(mode == CopyMode.CREATE_NEW_TARGET ? "New database named:" : mode.toLongDescription());
			radio.setSelection(mode == copyMode);
			radio.addListener(SWT.Selection, e -> {
				if (radio.getSelection()) {
					copyMode = mode;
					contentChanged();
				}
			});
			// The new-name row puts the text field in the second column, while the other radios
			// span both columns.
			if (mode == CopyMode.CREATE_NEW_TARGET) {
				name = new Text(area, SWT.BORDER);
				name.setText(defaultName);
				name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				name.addModifyListener(e -> contentChanged());
			} else {
				radio.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			}
		}
		// The apply-to-all box is shown only when more databases are being pasted. Otherwise
		// applyToAll is null and isApplyToAll stays false.
		if (severalDatabases) {
			applyToAll = new Button(area, SWT.CHECK);
			applyToAll.setText("Do the same for the other databases already on the target");
			applyToAll.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		}
		error = new Label(area, SWT.WRAP);
		error.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Buttons appear as OK, Skip, Cancel, with OK as the default button.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, SKIP_ID, "Skip", false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		contentChanged();
		return contents;
	}

	@Override
	protected boolean isValid() {
		name.setEnabled(copyMode == CopyMode.CREATE_NEW_TARGET);
		// Replace and append need no name, so the validator runs only for a new database.
		Optional<String> problem = copyMode == CopyMode.CREATE_NEW_TARGET ? validator.apply(name.getText().trim()) : Optional.empty();
		error.setText(problem.orElse(""));
		// Relayout lets the wrapped error label grow or shrink with the message.
		error.getParent().layout();
		return problem.isEmpty();
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// Read before super.buttonPressed closes the dialog and disposes the text field. It is
			// taken even when replace or append was chosen.
			value = name.getText().trim();
			all = applyToAll != null && applyToAll.getSelection();
		}
		// The dialog's default handling covers only OK and Cancel, so Skip sets its own return
		// code and closes here. The return keeps super from handling it again.
		if (buttonId == SKIP_ID) {
			setReturnCode(SKIP_ID);
			close();
			return;
		}
		super.buttonPressed(buttonId);
	}

	public CopyMode getCopyMode() {
		return copyMode;
	}

	/** The new database's name (CREATE_NEW_TARGET). */
	public String getValue() {
		// Null unless the dialog was closed with OK.
		return value;
	}

	public boolean isApplyToAll() {
		return all;
	}
}
