/*
 * Builds labelled rows in a two-column form for a saved connection, a database, an optional
 * collection and an optional drop check box, and converts between those rows and a MongoTarget.
 * The combo's items and the infos list are filled together from ConnectionManager at construction,
 * so combo item i is connection infos[i]. Connections saved later do not appear until new fields
 * are built.
 */
package t3.utils.export.imports;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.export.jobs.MongoTarget;

/** Form rows (two columns) choosing a saved connection, a database and, if asked, a collection. */
public class MongoTargetFields {

	/**
	 * Kept in the same order as the combo items; get and selectConnection rely on this index
	 * match.
	 */
	private final List<ConnectionInfo> infos = new ArrayList<>();
	private final Combo connection;
	private final Text database;
	private final Text collection;
	private final Button drop;

	public MongoTargetFields(Composite form, String what, boolean withCollection, boolean withDrop) {
		label(form, what + " connection:");
		connection = new Combo(form, SWT.READ_ONLY);
		connection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		for (ConnectionInfo info : ConnectionManager.getInstance().getAll()) {
			infos.add(info);
			connection.add(info.getDisplayName());
		}
		database = text(form, what + " database:");
		collection = withCollection ? text(form, what + " collection:") : null;
		if (withDrop) {
			drop = new Button(form, SWT.CHECK);
			drop.setText(withCollection ? "Drop the target collection first" : "Drop each target collection first");
			// Spans both columns so the check box sits on a row of its own.
			drop.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		} else {
			drop = null;
		}
	}

	private static void label(Composite form, String text) {
		new Label(form, SWT.NONE).setText(text);
	}

	private static Text text(Composite form, String label) {
		label(form, label);
		Text text = new Text(form, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return text;
	}

	/** Shows the target's values. */
	public void set(MongoTarget target) {
		// An unknown or null id leaves the current selection unchanged rather than clearing it.
		selectConnection(target.connectionId);
		database.setText(target.database == null ? "" : target.database);
		if (collection != null) {
			collection.setText(target.collection == null ? "" : target.collection);
		}
		if (drop != null) {
			drop.setSelection(target.drop);
		}
	}

	public void selectConnection(UUID id) {
		for (int i = 0; i < infos.size(); i++) {
			// equals is called on the stored id, so a null argument simply matches nothing.
			if (infos.get(i).getId().equals(id)) {
				connection.select(i);
				return;
			}
		}
	}

	/** The values shown (collection null when the fields have none). */
	public MongoTarget get() {
		int index = connection.getSelectionIndex();
		// With nothing selected the index is -1 and the id is null; database and collection text
		// are trimmed, and drop is false when the check box was not built.
		UUID id = index < 0 ? null : infos.get(index).getId();
		return new MongoTarget(id, database.getText().trim(), collection == null ? null : collection.getText().trim(),
				drop != null && drop.getSelection());
	}

	public Text getDatabaseField() {
		return database;
	}

	public Text getCollectionField() {
		return collection;
	}
}
