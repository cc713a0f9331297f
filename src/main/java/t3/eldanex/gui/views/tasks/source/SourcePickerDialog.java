/*
 * Lets the user pick an open connection, one of its databases and one collection or view, then
 * builds the matching ExportSource on OK. Choosing a connection refills the database combo, which
 * refills the collection combo, which calls contentChanged so the dialog can check isValid.
 * Collections are listed first and views after them; the views list remembers which names are
 * views so OK can build an ExportView or an ExportCollection.
 */
package t3.eldanex.gui.views.tasks.source;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ViewInfo;
import t3.utils.export.sources.ExportCollection;
import t3.utils.export.source.ExportSource;
import t3.utils.export.sources.ExportView;
import t3.utils.gui.dialogs.BaseDialog;

/**
 * Picks the collection or view a script job starts with: an open connection, one of its
 * databases and one of the database's collections or views.
 */
public class SourcePickerDialog extends BaseDialog {
	private final Connection preselected;
	/**
	 * A copy of the open connections taken when the area is built; its indexes match the items of
	 * connectionCombo.
	 */
	private final List<Connection> connections = new ArrayList<>();
	/**
	 * Names in collectionCombo that belong to views; rebuilt on every fillCollections.
	 */
	private final List<String> views = new ArrayList<>();
	private Combo connectionCombo;
	private Combo databaseCombo;
	private Combo collectionCombo;
	private Label error;
	private ExportSource selected;

	public SourcePickerDialog(Shell parentShell, Connection preselected) {
		super(parentShell);
		this.preselected = preselected;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Choose a Collection");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		connectionCombo = combo(area, "Connection:");
		databaseCombo = combo(area, "Database:");
		collectionCombo = combo(area, "Collection or view:");
		error = new Label(area, SWT.WRAP);
		error.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Later changes to the set of open connections are not seen by the dialog.
		connections.addAll(ConnectionManager.getInstance().getConnections());
		for (Connection connection : connections) {
			connectionCombo.add(connection.getDisplayName());
		}
		connectionCombo.addListener(SWT.Selection, e -> fillDatabases());
		databaseCombo.addListener(SWT.Selection, e -> fillCollections());
		collectionCombo.addListener(SWT.Selection, e -> contentChanged());
		if (!connections.isEmpty()) {
			// indexOf gives -1 when preselected is null or not open, and max turns that into the
			// first connection.
			connectionCombo.select(Math.max(0, connections.indexOf(preselected)));
			fillDatabases();
		} else {
			error.setText("Please connect to a server first.");
		}
		return area;
	}

	private static Combo combo(Composite parent, String label) {
		new Label(parent, SWT.NONE).setText(label);
		Combo combo = new Combo(parent, SWT.READ_ONLY);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 280;
		combo.setLayoutData(data);
		return combo;
	}

	private Connection connection() {
		int index = connectionCombo.getSelectionIndex();
		// -1 means nothing is selected, which gives null.
		return index < 0 ? null : connections.get(index);
	}

	/**
	 * Only called once a connection is selected (after select above, or a user choice), so
	 * connection() is not null here.
	 */
	private void fillDatabases() {
		databaseCombo.removeAll();
		try {
			// On success an earlier error text is cleared; on failure the combo stays empty.
			connection().getDatabaseNames().forEach(databaseCombo::add);
			error.setText("");
		} catch (RuntimeException e) {
			error.setText("Could not read the databases: " + e.getMessage());
		}
		if (databaseCombo.getItemCount() > 0) {
			// The first database is chosen so the collection combo is never left for an unselected
			// database.
			databaseCombo.select(0);
		}
		fillCollections();
	}

	private void fillCollections() {
		collectionCombo.removeAll();
		views.clear();
		String database = databaseCombo.getText();
		// With no database the text is empty and the collection list stays empty.
		if (!database.isEmpty()) {
			try {
				connection().getCollectionNames(database).forEach(collectionCombo::add);
				// Views are added after the plain collections and also noted in views.
				for (ViewInfo view : connection().getViews(database)) {
					views.add(view.name);
					collectionCombo.add(view.name);
				}
			} catch (RuntimeException e) {
				error.setText("Could not read the collections: " + e.getMessage());
			}
		}
		if (collectionCombo.getItemCount() > 0) {
			collectionCombo.select(0);
		}
		contentChanged();
	}

	/**
	 * Runs contentChanged once more after the whole contents, button bar included, exist, because
	 * the earlier calls ran while the dialog area was being built.
	 */
	@Override
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		contentChanged();
		return contents;
	}

	@Override
	protected boolean isValid() {
		// connectionCombo is null until createDialogArea has run; a selected collection is
		// required for OK.
		return connectionCombo != null && connection() != null && collectionCombo.getSelectionIndex() >= 0;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// The source is built before super.buttonPressed, which closes the dialog on OK, so
			// getSelectedSource has a value afterwards.
			String name = collectionCombo.getText();
			// A name found in views becomes an ExportView; every other name an ExportCollection.
			selected = views.contains(name) ? new ExportView(connection(), databaseCombo.getText(), name)
					: new ExportCollection(connection(), databaseCombo.getText(), name);
		}
		super.buttonPressed(buttonId);
	}

	/** The chosen collection or view (after OK). */
	public ExportSource getSelectedSource() {
		// Null when the dialog was cancelled or never confirmed.
		return selected;
	}
}
