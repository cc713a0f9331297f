/*
 * JFace dialog that fills a database combo from the open connection of the current choice, and
 * refills the collection combo whenever another database is selected. The current choice's names
 * are preselected. When editing is allowed, a name not found on the server stays in place as typed
 * text. OK requires both names and stores a new SourceConfig with the same connection id, which
 * getResult returns afterwards; it stays null when the dialog is cancelled. Listing failures are
 * logged and leave the lists empty.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.listeners;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingJob;
import t3.utils.connman.Connection;

/**
 * Picks a database and a collection on the connection of the current choice. Not editable, only
 * existing ones can be picked; editable, new names can be typed.
 */
public class SourceDialog extends Dialog {

	private final SourceKind kind;
	private final SourceConfig current;
	/**
	 * Read only when the dialog area is built, so setEditable has to be called before open.
	 */
	private boolean editable = true;
	private Combo databaseCombo;
	private Combo collectionCombo;
	private Label errorLabel;
	private SourceConfig result;

	public SourceDialog(Shell shell, SourceKind kind, SourceConfig current) {
		super(shell);
		this.kind = kind;
		this.current = current;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Data Masking: " + kind.getLabel() + " Collection");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		// Read-only combos accept only listed items; the style bit also decides, in select,
		// whether an unknown name can be set as text.
		int style = SWT.BORDER | SWT.DROP_DOWN | (editable ? 0 : SWT.READ_ONLY);
		new Label(area, SWT.NONE).setText("Database:");
		databaseCombo = new Combo(area, style);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 300;
		databaseCombo.setLayoutData(data);
		new Label(area, SWT.NONE).setText("Collection:");
		collectionCombo = new Combo(area, style);
		collectionCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		errorLabel = new Label(area, SWT.NONE);
		errorLabel.setForeground(area.getDisplay().getSystemColor(SWT.COLOR_RED));
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		databaseCombo.setItems(databaseNames().toArray(new String[0]));
		// The listener is added after this select, and select fires no event, so the collections
		// are loaded explicitly below with the current collection preselected; later database
		// picks reload with nothing preselected.
		select(databaseCombo, current == null ? null : current.getSchema());
		databaseCombo.addListener(SWT.Selection, e -> loadCollections(null));
		loadCollections(current == null ? null : current.getSourceName());
		return area;
	}

	private Connection connection() {
		// With no current choice there is no connection, so both lists stay empty and only typed
		// names can be entered (when editable).
		return current == null ? null : DataMaskingJob.findOpenConnection(current.getConnectionId());
	}

	private List<String> databaseNames() {
		Connection connection = connection();
		List<String> names = new ArrayList<>();
		if (connection != null) {
			try {
				// Driver errors are caught as RuntimeException so the dialog still opens, with an
				// empty list.
				connection.getClient().listDatabaseNames().into(names);
			} catch (RuntimeException e) {
				Logger.warn(e, "Could not list the databases");
			}
		}
		return names;
	}

	private void loadCollections(String selected) {
		Connection connection = connection();
		List<String> names = new ArrayList<>();
		// A blank database text, with nothing listed or typed, skips the server call.
		if (connection != null && !databaseCombo.getText().isBlank()) {
			try {
				connection.getDatabase(databaseCombo.getText()).listCollectionNames().into(names);
				// Collections are sorted by name; databases keep the order the server returned.
				names.sort(String::compareTo);
			} catch (RuntimeException e) {
				Logger.warn(e, "Could not list the collections of {}", databaseCombo.getText());
			}
		}
		collectionCombo.setItems(names.toArray(new String[0]));
		select(collectionCombo, selected);
	}

	private static void select(Combo combo, String name) {
		// Tries an exact item match first, then typed text on an editable combo, then the first
		// item. A null name on a list of three selects the first; so does an unknown name on a
		// read-only combo. An empty list with nothing to type leaves the combo blank.
		int index = name == null ? -1 : combo.indexOf(name);
		if (index >= 0) {
			combo.select(index);
		} else if (name != null && (combo.getStyle() & SWT.READ_ONLY) == 0) {
			combo.setText(name);
		} else if (combo.getItemCount() > 0) {
			combo.select(0);
		}
	}

	@Override
	protected void okPressed() {
		String database = databaseCombo.getText().trim();
		String collection = collectionCombo.getText().trim();
		// Returning without super.okPressed keeps the dialog open with the error shown.
		if (database.isEmpty() || collection.isEmpty()) {
			errorLabel.setText("Please choose a database and a collection.");
			return;
		}
		// Both names are trimmed; the connection id comes from the current choice, and is null
		// when there is none.
		result = SourceConfig.of(current == null ? null : current.getConnectionId(), database, collection);
		super.okPressed();
	}

	public SourceConfig getResult() {
		return result;
	}
}
