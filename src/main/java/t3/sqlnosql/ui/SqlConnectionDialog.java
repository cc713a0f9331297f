/*
 * Shows an SWT form for one SQL connection and writes the fields back only when Save is pressed.
 * createDialogArea builds a two-column grid of label and text pairs, then adds a Test button and a
 * wrapping status label. Test and Save both read the fields into a copy of the connection through
 * fromFields, so testing never changes the connection being edited. Save rejects an empty JDBC
 * address, then copies the values onto the held connection, which getConnection returns to the
 * caller after the dialog closes.
 */
package t3.sqlnosql.ui;

import java.sql.Connection;
import java.sql.SQLException;

import org.eclipse.jface.dialogs.Dialog;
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

import t3.sqlnosql.connections.SqlConnection;

/**
 * Enter or edit an SQL connection: name, JDBC address, user and password. "Test" opens a JDBC
 * connection and shows the driver's answer (e.g. why a wrong address fails).
 */
public class SqlConnectionDialog extends Dialog {

	/**
	 * The object okPressed edits in place; it is never null because the constructor substitutes a
	 * new one.
	 */
	private final SqlConnection connection;
	private Text name;
	private Text url;
	private Text user;
	private Text password;
	private Label status;

	/** Edits the given connection (a new one when null). */
	public SqlConnectionDialog(Shell parent, SqlConnection connection) {
		super(parent);
		this.connection = connection == null ? new SqlConnection() : connection;
	}

	public SqlConnection getConnection() {
		return connection;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("SQL Connection");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// Two columns: each field call puts its label on the left and its text box on the right.
		area.setLayout(new GridLayout(2, false));
		name = field(area, "Name:", connection.getName(), SWT.BORDER);
		url = field(area, "JDBC address:", connection.getUrl(), SWT.BORDER);
		// Hint text shown only while the address box is empty; it never becomes the value.
		url.setMessage("jdbc:postgresql://localhost:5432/db or jdbc:mariadb://localhost:3306/db");
		user = field(area, "User:", connection.getUser(), SWT.BORDER);
		password = field(area, "Password:", connection.getPassword(), SWT.BORDER | SWT.PASSWORD);
		Button test = new Button(area, SWT.PUSH);
		test.setText("Test");
		test.addListener(SWT.Selection, e -> test());
		// Placed in the right column next to Test; the width hint makes long driver messages wrap
		// instead of widening the dialog.
		status = new Label(area, SWT.WRAP);
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
		data.widthHint = 380;
		status.setLayoutData(data);
		return area;
	}

	/**
	 * Adds a label and a text box filled with the value, showing a null value as empty, and
	 * returns the box so it can be read later.
	 */
	private static Text field(Composite parent, String label, String value, int style) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, style);
		text.setText(value == null ? "" : value);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 380;
		text.setLayoutData(data);
		return text;
	}

	/**
	 * Takes a snapshot of the form on a copy of the held connection; name, address and user are
	 * trimmed, while the password keeps any surrounding spaces as typed.
	 */
	private SqlConnection fromFields() {
		SqlConnection c = connection.copy();
		c.setName(name.getText().trim());
		c.setUrl(url.getText().trim());
		c.setUser(user.getText().trim());
		c.setPassword(password.getText());
		return c;
	}

	/** Opens and closes a connection; shows the outcome. Returns null when it worked, else the error. */
	public static String test(SqlConnection c) {
		// try-with-resources closes the connection at once; reaching the return means the open
		// succeeded.
		try (Connection jdbc = c.openJdbc()) {
			return null;
		} catch (SQLException | RuntimeException e) {
			// Some exceptions carry no message, so toString (which includes the class name) is
			// used instead of showing null.
			return e.getMessage() == null ? e.toString() : e.getMessage();
		}
	}

	private void test() {
		status.setText("Connecting ...");
		// Tests the values as typed, not the ones last saved.
		String error = test(fromFields());
		status.setText(error == null ? "Connected." : "Failed: " + error);
		// Lays out and packs again so the dialog grows to fit a longer status text.
		getShell().layout(true, true);
		getShell().pack();
	}

	@Override
	protected void okPressed() {
		SqlConnection c = fromFields();
		// Keeps the dialog open with a hint rather than saving a connection without an address;
		// nothing is written to the held connection in that case.
		if (c.getUrl().isEmpty()) {
			status.setText("Enter the JDBC address.");
			return;
		}
		connection.setName(c.getName().isEmpty() ? c.getUrl() : c.getName());
		connection.setUrl(c.getUrl());
		connection.setUser(c.getUser());
		connection.setPassword(c.getPassword());
		// Closes the dialog with the OK return code only after the fields are written.
		super.okPressed();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Save takes the OK id, so okPressed handles it, and it is the default button.
		createButton(parent, IDialogConstants.OK_ID, "Save", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
}
