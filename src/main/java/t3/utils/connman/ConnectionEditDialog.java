/*
 * A JFace dialog that fills a two-column grid with labelled fields taken from a ConnectionInfo. It
 * checks the host, port and URI as they are edited, showing the error under the fields and
 * enabling OK only when there is none. On OK it checks again, then writes every field back into
 * that same object, which the caller reads from getConnectionInfo.
 */
package t3.utils.connman;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Edits one saved connection: name, host, port, database, login, or a full mongodb:// URI. */
public class ConnectionEditDialog extends Dialog {
	/**
	 * Edited in place: OK changes this object, while Cancel leaves it untouched.
	 */
	private final ConnectionInfo info;
	private Text name;
	private Text host;
	private Text port;
	private Text database;
	private Text user;
	private Text password;
	private Text authDatabase;
	private Text uri;
	private Button readOnly;
	private Combo quickConnect;
	private Label message;

	public ConnectionEditDialog(Shell parent, ConnectionInfo info) {
		super(parent);
		this.info = info;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Connection");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(area);
		name = field(area, "Name:", info.name);
		host = field(area, "Host:", info.getHost());
		port = field(area, "Port:", String.valueOf(info.getPort()));
		database = field(area, "Database:", info.getDatabase());
		user = field(area, "User:", info.getUserName());
		password = field(area, "Password:", info.getPassword(), SWT.PASSWORD);
		authDatabase = field(area, "Authentication database:", info.getAuthDatabase());
		uri = field(area, "Or URI (mongodb://...):", info.getUri());
		// An empty cell keeps the check box in the second column.
		new Label(area, SWT.NONE);
		readOnly = new Button(area, SWT.CHECK);
		readOnly.setText("Read-only");
		readOnly.setSelection(info.isReadOnly());
		new Label(area, SWT.NONE).setText("Quick connect key:");
		quickConnect = new Combo(area, SWT.READ_ONLY);
		quickConnect.add("None");
		// Item 0 is "None" and item n is the key of slot n, so the combo index equals the slot
		// number.
		for (int slot = 1; slot <= QuickConnectShortcuts.ALL.size(); slot++) {
			quickConnect.add(QuickConnectShortcuts.getShortcut(slot).format());
		}
		// Clamped so that a stored slot outside 0..ALL.size() still selects an item: e.g. -1
		// selects None, and a slot past the end selects the last key.
		quickConnect.select(Math.max(0, Math.min(info.getQuickConnectSlot(), QuickConnectShortcuts.ALL.size())));
		message = new Label(area, SWT.NONE);
		GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(message);
		// Only these three fields affect error(), so only they revalidate; nothing is checked
		// until one of them is edited.
		port.addListener(SWT.Modify, e -> validate());
		host.addListener(SWT.Modify, e -> validate());
		uri.addListener(SWT.Modify, e -> validate());
		return area;
	}

	private Text field(Composite parent, String label, String value) {
		return field(parent, label, value, SWT.NONE);
	}

	private Text field(Composite parent, String label, String value, int style) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, SWT.BORDER | style);
		text.setText(value == null ? "" : value);
		GridDataFactory.fillDefaults().grab(true, false).hint(280, SWT.DEFAULT).applyTo(text);
		return text;
	}

	/** The error of the current input, or null. */
	String error() {
		// A non-empty URI takes over, and host and port are then not checked at all.
		if (!uri.getText().trim().isEmpty()) {
			return uri.getText().trim().matches("mongodb(\\+srv)?://.+") ? null : "The URI must start with mongodb://";
		}
		if (host.getText().trim().isEmpty()) {
			return "Enter a host.";
		}
		try {
			int value = Integer.parseInt(port.getText().trim());
			// E.g. "27017" passes, "0" and "70000" fail the range, and "abc" or "" fall to the
			// catch.
			return value > 0 && value < 65536 ? null : "The port must be between 1 and 65535.";
		} catch (NumberFormatException e) {
			return "The port must be a number.";
		}
	}

	private void validate() {
		String error = error();
		message.setText(error == null ? "" : error);
		getButton(IDialogConstants.OK_ID).setEnabled(error == null);
	}

	@Override
	protected void okPressed() {
		// Checked again because validation never ran if nothing was edited, e.g. on a dialog
		// opened with an empty host.
		if (error() != null) {
			return;
		}
		// Every field is copied trimmed except the password, which is kept exactly as typed.
		info.setName(name.getText().trim());
		info.setHost(host.getText().trim());
		try {
			info.setPort(Integer.parseInt(port.getText().trim()));
		} catch (NumberFormatException e) {
			// The URI carries the port; keep the stored one.
		}
		info.setDatabase(database.getText().trim());
		info.setUserName(user.getText().trim());
		info.setPassword(password.getText());
		info.setAuthDatabase(authDatabase.getText().trim());
		info.setUri(uri.getText().trim());
		info.setReadOnly(readOnly.getSelection());
		// The combo index is the slot number, with 0 meaning no quick-connect key.
		info.setQuickConnectSlot(quickConnect.getSelectionIndex());
		super.okPressed();
	}

	public ConnectionInfo getConnectionInfo() {
		return info;
	}
}
