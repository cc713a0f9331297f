/*
 * Shows the saved SQL connections in a read-only combo whose item indices match the connections
 * list, and reports selections to an onChange callback. reload refills both from the store and
 * restores the selection by id. "New..." opens the connection dialog, stores the new connection,
 * reloads and selects it.
 */
package t3.sqlnosql.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.sqlnosql.connections.SqlConnection;
import t3.utils.connman.SqlConnectionStore;

/**
 * Picks a saved SQL connection; "New..." adds one through the connection dialog.
 */
public class SqlConnectionChooser extends Composite {

	private final Combo combo;
	private final List<SqlConnection> connections = new ArrayList<>();
	/**
	 * Starts as a no-op, so selection events that come before setOnChange need no null check.
	 */
	private Consumer<SqlConnection> onChange = c -> {
	};

	public SqlConnectionChooser(Composite parent, String label) {
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		setLayout(layout);
		new Label(this, SWT.NONE).setText(label);
		combo = new Combo(this, SWT.READ_ONLY);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		combo.addListener(SWT.Selection, e -> onChange.accept(getSelected()));
		Button add = new Button(this, SWT.PUSH);
		add.setText("New...");
		add.addListener(SWT.Selection, e -> addConnection());
		reload();
	}

	public void setOnChange(Consumer<SqlConnection> onChange) {
		this.onChange = onChange;
	}

	/** Reads the saved connections again, keeping the selection. */
	public void reload() {
		// Read before the combo is cleared, since clearing the combo drops the selection.
		SqlConnection selected = getSelected();
		connections.clear();
		for (Object c : SqlConnectionStore.getInstance().getAll()) {
			connections.add((SqlConnection) c);
		}
		combo.removeAll();
		connections.forEach(c -> combo.add(c.toString()));
		if (selected != null) {
			// Matched by id rather than position, so the connection stays selected after a rename
			// or reorder; if it is gone, nothing is selected.
			select(selected.getId());
		}
	}

	public SqlConnection getSelected() {
		int index = combo == null ? -1 : combo.getSelectionIndex();
		// Out-of-range indices give null instead of throwing, and -1 means no selection.
		return index < 0 || index >= connections.size() ? null : connections.get(index);
	}

	public void select(UUID id) {
		for (int i = 0; i < connections.size(); i++) {
			if (connections.get(i).getId().equals(id)) {
				combo.select(i);
				return;
			}
		}
	}

	private void addConnection() {
		SqlConnectionDialog dialog = new SqlConnectionDialog(getShell(), null);
		if (dialog.open() == Window.OK) {
			SqlConnectionStore.getInstance().add(dialog.getConnection());
			reload();
			select(dialog.getConnection().getId());
			// Selecting from code does not fire the combo's Selection event in SWT, so the
			// callback is called directly here.
			onChange.accept(getSelected());
		}
	}
}
