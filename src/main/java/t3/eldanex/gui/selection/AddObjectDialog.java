/*
 * Builds a checkbox tree of the connection's databases and their sorted collections when the
 * dialog area is created; collection rows carry an ObjectSelection and database rows carry none.
 * On OK, okPressed gathers the ticked collection rows plus any typed database.collection lines
 * into the selected list. It refuses to close while that list is empty. Callers read the result
 * from getSelectedObjects after the dialog closes.
 */
package t3.eldanex.gui.selection;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;

/**
 * Picks collections of a connection: its databases with their collections, ticked ones are
 * chosen. Editable, other collections can be typed in as database.collection, one a line.
 */
public class AddObjectDialog extends Dialog {

	private final Connection connection;
	/**
	 * Read in createDialogArea, so it takes effect only when set before the dialog is opened.
	 */
	private boolean editable = true;
	private Tree tree;
	private Text otherText;
	private Label errorLabel;
	private final List<ObjectSelection> selected = new ArrayList<>();

	public AddObjectDialog(Shell shell, Connection connection) {
		super(shell);
		this.connection = connection;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Add Collections - " + connection.getDisplayName());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(1, false));
		new Label(area, SWT.NONE).setText("Tick the collections to add:");
		tree = new Tree(area, SWT.BORDER | SWT.CHECK | SWT.V_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 380;
		data.heightHint = 300;
		tree.setLayoutData(data);
		try {
			for (String database : connection.getClient().listDatabaseNames()) {
				TreeItem databaseItem = new TreeItem(tree, SWT.NONE);
				databaseItem.setText(database);
				List<String> names = connection.getDatabase(database).listCollectionNames().into(new ArrayList<>());
				names.sort(String::compareTo);
				for (String name : names) {
					TreeItem item = new TreeItem(databaseItem, SWT.NONE);
					item.setText(name);
					item.setData(new ObjectSelection(database, name));
				}
			}
		} catch (RuntimeException e) {
			// A listing failure is only logged; the tree keeps whatever databases and collections
			// were added before it, and the dialog still opens.
			Logger.warn(e, "Could not list the collections of {}", connection.getDisplayName());
		}
		// Ticking a database ticks its collections.
		tree.addListener(SWT.Selection, e -> {
			// Database rows are the ones without data; ticking or unticking one sets all its
			// collections, while ticking a collection never changes its database row.
			if (e.detail == SWT.CHECK && e.item instanceof TreeItem && ((TreeItem) e.item).getData() == null) {
				for (TreeItem child : ((TreeItem) e.item).getItems()) {
					child.setChecked(((TreeItem) e.item).getChecked());
				}
			}
		});
		if (editable) {
			new Label(area, SWT.NONE).setText("Other collections (database.collection, one a line):");
			otherText = new Text(area, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
			GridData other = new GridData(SWT.FILL, SWT.FILL, true, false);
			other.heightHint = 50;
			otherText.setLayoutData(other);
		}
		errorLabel = new Label(area, SWT.NONE);
		errorLabel.setForeground(area.getDisplay().getSystemColor(SWT.COLOR_RED));
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return area;
	}

	@Override
	protected void okPressed() {
		// Rebuilt on each OK press, so a refused press leaves no partial result behind for the
		// next one.
		selected.clear();
		for (TreeItem databaseItem : tree.getItems()) {
			for (TreeItem item : databaseItem.getItems()) {
				if (item.getChecked()) {
					// Only collection rows count; a ticked database row adds nothing by itself.
					selected.add((ObjectSelection) item.getData());
				}
			}
		}
		if (otherText != null) {
			for (String line : otherText.getText().split("\\R")) {
				String name = line.trim();
				int dot = name.indexOf('.');
				// The split is at the first dot, so "shop.orders.archive" gives database shop and
				// collection orders.archive; lines without a dot, or with nothing before or after
				// it, are skipped, and duplicates are kept.
				if (dot > 0 && dot < name.length() - 1) {
					selected.add(new ObjectSelection(name.substring(0, dot), name.substring(dot + 1)));
				}
			}
		}
		if (selected.isEmpty()) {
			errorLabel.setText("Please tick at least one collection.");
			// Returning without super.okPressed keeps the dialog open with the error shown.
			return;
		}
		super.okPressed();
	}

	public List<ObjectSelection> getSelectedObjects() {
		return selected;
	}
}
