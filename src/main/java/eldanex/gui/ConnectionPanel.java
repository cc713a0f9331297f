/*
 * A composite with a connection label and a push button in one row, and an export description
 * spanning the row below. The shown connection is not stored: it is read from the current supplier
 * each time showState runs. A choice made in the dialog is only handed to onChosen, so the caller
 * must call showState again for the label to change.
 */
package eldanex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.export.ExportTarget;
import t3.utils.gui.dialogs.DialogResult;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Shows the source or the target connection of a task tab, with a button to choose one of the
 * open connections.
 */
public class ConnectionPanel extends Composite {

	private final Supplier<Connection> current;
	private final Consumer<Connection> onChosen;
	private final Label label;
	private final Label exportLabel;
	private final Button button;
	/**
	 * Replaced straight away by the constructor's call to showState.
	 */
	private ConnectionPanelState state = ConnectionPanelState.SELECT_SOURCE;

	public ConnectionPanel(Composite parent, ConnectionPanelState state, Supplier<Connection> current, Consumer<Connection> onChosen) {
		super(parent, SWT.NONE);
		this.current = current;
		this.onChosen = onChosen;
		setLayout(new GridLayout(2, false));
		label = new Label(this, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button = new Button(this, SWT.PUSH);
		button.addListener(SWT.Selection, e -> choose());
		exportLabel = new Label(this, SWT.NONE);
		exportLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		showState(state);
	}

	public void showState(ConnectionPanelState newState) {
		state = newState;
		Connection connection = current.get();
		// A SELECT_ state shows "none selected" even when the supplier returns a connection, for
		// example "Source: none selected".
		label.setText(state.getSide() + ": " + (state.hasConnection() && connection != null ? connection.getDisplayName() : "none selected"));
		button.setText(state.getButtonText());
		// Lays out again, because the new label and button texts can change their widths.
		layout(true);
	}

	/** Shows where an export goes (none: nothing shown). */
	public void setExport(ExportTarget export) {
		exportLabel.setText(export == null ? "" : export.describe());
	}

	private void choose() {
		List<Connection> open = new ArrayList<>(ConnectionManager.getInstance().getConnections());
		// Only connections that are not closed are offered.
		open.removeIf(Connection::isClosed);
		if (open.isEmpty()) {
			MessageDialogs.showInfo(getShell(), "Select " + state.getSide(), "Connect to a server in the connection tree first.");
			return;
		}
		String[] names = open.stream().map(Connection::getDisplayName).toArray(String[]::new);
		// Preselects the current connection. When it is null or closed, indexOf gives -1, which is
		// clamped to the first entry.
		int selected = Math.max(0, open.indexOf(current.get()));
		DialogResult result = MessageDialogs.ask(getShell(), "Select " + state.getSide(),
				"Choose the " + state.getSide().toLowerCase() + " connection:", 0, new String[] { "OK", "Cancel" }, 0, "", names, selected);
		// Button 0 is OK. optionIndex indexes the same filtered list the names were built from.
		if (result.buttonIndex == 0) {
			onChosen.accept(open.get(result.optionIndex));
		}
	}
}
