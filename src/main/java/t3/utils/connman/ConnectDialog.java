/*
 * Lists the saved connections in a table and lets the user create, edit, delete and pick one,
 * keeping the chosen connection in selected. The manager owns the list: every change goes to it,
 * and refresh rebuilds the table from manager.getAll and reselects the remembered connection by
 * id. updateButtons enables Edit, Delete and Connect only while a row is selected.
 */
package t3.utils.connman;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * The connect dialog: the saved connections (name and server), with New, Edit and Delete; Connect
 * (or a double click) picks the selected one.
 */
public class ConnectDialog extends Dialog {
	private final ConnectionManager manager;
	/**
	 * Kept across refreshes and returned by getSelected; new, edit and delete change it too, so
	 * after Cancel it may differ from the one passed in.
	 */
	private ConnectionInfo selected;
	private Table table;
	private Button editButton;
	private Button deleteButton;

	public ConnectDialog(Shell parent, ConnectionManager manager, ConnectionInfo selected) {
		super(parent);
		this.manager = manager;
		this.selected = selected;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Connect");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(area);
		new Label(area, SWT.NONE).setText("Saved connections:");
		// An empty label fills the second column, so the table starts in the first column with the
		// button column beside it.
		new Label(area, SWT.NONE);
		table = new Table(area, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		for (String title : new String[] { "Name", "Server", "Database" }) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(title);
			column.setWidth(title.equals("Name") ? 200 : 160);
		}
		GridDataFactory.fillDefaults().grab(true, true).hint(540, 260).applyTo(table);
		Composite buttons = new Composite(area, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(buttons);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(buttons);
		button(buttons, "New...", this::newConnection);
		editButton = button(buttons, "Edit...", this::editConnection);
		deleteButton = button(buttons, "Delete", this::deleteConnection);
		table.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateButtons();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// A double click or Enter connects, but only when a row is selected.
				if (current() != null) {
					okPressed();
				}
			}
		});
		refresh();
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Connect", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		// JFace builds the button bar after the dialog area, so the updateButtons call in refresh
		// ran before Connect existed; this call gives Connect its first enabled state.
		updateButtons();
	}

	private Button button(Composite parent, String text, Runnable action) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(button);
		button.addListener(SWT.Selection, e -> action.run());
		return button;
	}

	private void refresh() {
		table.removeAll();
		List<ConnectionInfo> all = manager.getAll();
		for (ConnectionInfo info : all) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(new String[] { info.getName(), info.getServerText(), info.getDatabase() });
			item.setData(info);
			// Matched by id rather than by object, because the remembered connection may be a
			// different instance, such as the edited copy.
			if (selected != null && selected.getId().equals(info.getId())) {
				table.setSelection(item);
			}
		}
		// When nothing matches, as after a delete, the first row is chosen, so Connect stays
		// usable whenever the list is not empty.
		if (table.getSelectionCount() == 0 && table.getItemCount() > 0) {
			table.setSelection(0);
		}
		updateButtons();
	}

	private ConnectionInfo current() {
		TableItem[] items = table.getSelection();
		return items.length == 0 ? null : (ConnectionInfo) items[0].getData();
	}

	private void updateButtons() {
		boolean any = current() != null;
		editButton.setEnabled(any);
		deleteButton.setEnabled(any);
		Button ok = getButton(IDialogConstants.OK_ID);
		// getButton returns null until the button bar exists.
		if (ok != null) {
			ok.setEnabled(any);
		}
	}

	private void newConnection() {
		ConnectionEditDialog dialog = new ConnectionEditDialog(getShell(), new ConnectionInfo());
		if (dialog.open() == Window.OK) {
			manager.add(dialog.getConnectionInfo());
			selected = dialog.getConnectionInfo();
			refresh();
		}
	}

	private void editConnection() {
		ConnectionInfo info = current();
		if (info == null) {
			return;
		}
		// The dialog edits a copy, so Cancel leaves the listed connection unchanged; only on OK is
		// the copy handed to the manager.
		ConnectionEditDialog dialog = new ConnectionEditDialog(getShell(), info.copy());
		if (dialog.open() == Window.OK) {
			manager.add(dialog.getConnectionInfo());
			selected = dialog.getConnectionInfo();
			refresh();
		}
	}

	private void deleteConnection() {
		ConnectionInfo info = current();
		if (info != null && MessageDialog.openConfirm(getShell(), "Delete Connection", "Delete the connection '" + info.getName() + "'?")) {
			manager.remove(info);
			// Clearing selected lets refresh fall back to the first row.
			selected = null;
			refresh();
		}
	}

	@Override
	protected void okPressed() {
		// Read before super.okPressed closes the dialog and disposes the table.
		selected = current();
		super.okPressed();
	}

	/** The connection picked with Connect. */
	public ConnectionInfo getSelected() {
		return selected;
	}
}
