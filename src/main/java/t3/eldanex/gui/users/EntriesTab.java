/*
 * Builds the common SWT layout for tabs that list server entries and edit one at a time, and
 * leaves the data work to subclasses. The constructor wires the four buttons to newEntry, save,
 * delete and refresh, and table selection to showSelected. Subclasses then fill the form with
 * field and note and report progress through setStatus. The tab answers ConnectionTabContent with
 * its connection and database.
 */
package t3.eldanex.gui.users;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import eldanex.gui.ConnectionTreeActions;
import t3.utils.connman.Connection;
import t3.utils.widgets.tabs.ConnectionTabContent;

/**
 * The layout shared by the Users, Roles and Stored Functions tabs: New/Save/Delete/Refresh buttons and a status
 * line, the list on the left and the selected entry's form on the right.
 */
public abstract class EntriesTab extends Composite implements ConnectionTabContent {
	protected final ConnectionTreeActions appWindow;
	protected final Connection connection;
	protected final String databaseName;
	protected final Table table;
	protected final Composite form;
	private final Label status;

	protected EntriesTab(Composite parent, ConnectionTreeActions appWindow, Connection connection, String databaseName, String... columns) {
		super(parent, SWT.NONE);
		this.appWindow = appWindow;
		this.connection = connection;
		this.databaseName = databaseName;
		// Five columns hold the four buttons and the status label in one row; the sash below spans
		// all five.
		setLayout(new GridLayout(5, false));
		button("New", this::newEntry);
		button("Save", this::save);
		button("Delete", this::delete);
		button("Refresh", this::refresh);
		status = new Label(this, SWT.NONE);
		status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		SashForm sash = new SashForm(this, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
		// MULTI lets delete act on several selected rows, while the subclasses' forms show only
		// the first.
		table = new Table(sash, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		for (String title : columns) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(title);
			column.setWidth(180);
		}
		table.addListener(SWT.Selection, e -> showSelected());
		form = new Composite(sash, SWT.NONE);
		form.setLayout(new GridLayout(2, false));
		// The list takes two fifths of the width and the form three fifths.
		sash.setWeights(2, 3);
	}

	private void button(String label, Runnable action) {
		Button button = new Button(this, SWT.PUSH);
		button.setText(label);
		button.addListener(SWT.Selection, e -> action.run());
	}

	/**
	 * Adds a label and text pair to the two-column form. A MULTI style puts the label at the top
	 * and lets the text grow in height, while single-line fields stay centred; for example,
	 * SWT.MULTI | SWT.V_SCROLL gives a box that fills the remaining vertical space.
	 */
	protected Text field(String label, int style) {
		Label l = new Label(form, SWT.NONE);
		l.setText(label);
		l.setLayoutData(new GridData(SWT.LEFT, (style & SWT.MULTI) != 0 ? SWT.TOP : SWT.CENTER, false, false));
		Text text = new Text(form, SWT.BORDER | style);
		GridData data = new GridData(SWT.FILL, (style & SWT.MULTI) != 0 ? SWT.FILL : SWT.CENTER, true, (style & SWT.MULTI) != 0);
		data.widthHint = 260;
		text.setLayoutData(data);
		return text;
	}

	/**
	 * A wrapping hint that spans both form columns, placed after the field it explains.
	 */
	protected void note(String text) {
		Label label = new Label(form, SWT.WRAP);
		label.setText(text);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		data.widthHint = 300;
		label.setLayoutData(data);
	}

	/** Reads the list again from the server. */
	public abstract void refresh();

	/** Clears the form for a new entry. */
	protected abstract void newEntry();

	/** Creates or updates the entry of the form. */
	protected abstract void save();

	/** Removes the selected entries (after asking). */
	protected abstract void delete();

	/** Shows the selected entry in the form. */
	protected abstract void showSelected();

	protected void setStatus(String text) {
		// Does nothing once the label is disposed, so a call arriving after the tab was closed has
		// no effect.
		if (!status.isDisposed()) {
			status.setText(text);
			// Lays out the button row again so the label widens to fit the new text.
			status.getParent().layout();
		}
	}

	public String getStatusText() {
		return status.getText();
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	@Override
	public String getDatabaseName() {
		return databaseName;
	}

	/**
	 * These tabs belong to a database, not a collection.
	 */
	@Override
	public String getCollectionName() {
		return null;
	}
}
