/*
 * Builds a form tab that turns SQL table rows or query results into MongoDB import units, collects
 * them in an ImportJob and runs or saves that job. The form fields feed formUnit, which both
 * addUnit and prepareRun use. The units list widget is rebuilt from the job by refreshUnits after
 * every change, so its row indices match the job's item order, and removeUnits relies on that. A
 * tab opened from a saved task has no MongoDB connection, so it can run and save the job's units
 * but cannot add new ones from the form.
 */
package t3.utils.export.imports.sql;

import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

import t3.sqlnosql.connections.SqlConnection;
import t3.sqlnosql.session.SqlSession;
import t3.sqlnosql.ui.JobTab;
import t3.sqlnosql.ui.SqlConnectionChooser;
import t3.sqlnosql.ui.TaskNames;
import t3.task.SqlImportTask;
import t3.utils.connman.Connection;
import t3.utils.export.ImportJob;
import t3.utils.export.units.AppImportContext;
import t3.utils.export.units.ImportUnitEntry;
import t3.utils.export.units.SqlImportUnit;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabDocument;

/**
 * SQL import: rows of SQL tables (or of a query) become documents of MongoDB collections. The
 * form describes a unit; "Add unit" puts it into the job; Run runs the job's units (or the form's
 * unit when the job is empty).
 */
public class SqlImportPanel extends JobTab {

	/**
	 * The units shown in the list and run by Run; prepareRun and saveAsTask hand out copies, so
	 * later edits in the tab do not change a job already started or saved.
	 */
	private final ImportJob job;
	/**
	 * The MongoDB connection whose uuid becomes every new unit's target; it is null for a tab made
	 * from a saved task.
	 */
	private Connection connection;
	private final SqlConnectionChooser source;
	private final Combo table;
	private final Text query;
	private final Text database;
	private Text collection;
	private final Button drop;
	private final List units;

	SqlImportPanel(TabDocument parent, Connection connection, String database, String collection, ImportJob job, String name) {
		super(parent, name);
		this.connection = connection;
		this.job = job;
		source = new SqlConnectionChooser(form, "SQL source:");
		source.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		source.setOnChange(c -> loadTables());
		new Label(form, SWT.NONE).setText("Table:");
		table = new Combo(form, SWT.DROP_DOWN);
		table.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Fills a blank target collection from the chosen table with dots turned into underscores,
		// so choosing "public.users" suggests "public_users"; a collection name already typed is
		// kept.
		table.addListener(SWT.Selection, e -> {
			if (this.collection.getText().isBlank()) {
				this.collection.setText(table.getText().replace('.', '_'));
			}
		});
		query = textField("or query:", "");
		query.setMessage("SELECT ... (instead of a table)");
		this.database = textField("Target database:", database);
		this.collection = textField("Target collection:", collection);
		drop = new Button(form, SWT.CHECK);
		drop.setText("Drop the target collection first");
		drop.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		Label label = new Label(form, SWT.NONE);
		label.setText("Units:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
		units = new List(form, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 80;
		units.setLayoutData(data);
		button("Add unit", this::addUnit);
		button("Remove unit", this::removeUnits);
		button("Load tables", this::loadTables);
		refreshUnits();
		// For a saved job, the source chooser and target database start out as those of the first
		// unit, so an added unit matches it by default.
		if (!job.getItems().isEmpty()) {
			SqlImportUnit first = job.getItems().get(0).getUnit();
			source.select(first.getConnectionId());
			this.database.setText(first.getDatabase() == null ? "" : first.getDatabase());
		}
	}

	/** A tab for the import into a database/collection chosen in the tree. */
	public static SqlImportPanel create(TabDocument document, ClosableTab tab, Connection conn, String database,
			String collection) {
		return new SqlImportPanel(document, conn, database, collection, new ImportJob(), "SQL Import");
	}

	/** A tab for a saved import task. */
	public static SqlImportPanel create(TabDocument document, ClosableTab tab, ImportJob job, String name) {
		return new SqlImportPanel(document, null, "", "", job, name);
	}

	public ImportJob getJob() {
		return job;
	}

	private void refreshUnits() {
		units.removeAll();
		for (ImportUnitEntry entry : job.getItems()) {
			units.add(entry.getUnit().getSummary());
		}
	}

	/** The unit the form describes, or null (after print) when it is incomplete. */
	private SqlImportUnit formUnit() {
		SqlConnection sql = source.getSelected();
		String from = table.getText().trim();
		String select = query.getText().trim();
		if (sql == null || (from.isEmpty() && select.isEmpty()) || database.getText().isBlank() || collection.getText().isBlank()) {
			print("Choose the SQL source, a table or query, and the target database and collection.");
			return null;
		}
		if (connection == null) {
			print("Open this tab from a MongoDB connection to choose the target.");
			return null;
		}
		// An empty table or query is passed as null, so a unit carries whichever of the two was
		// entered, or both when both are filled.
		return new SqlImportUnit(sql.getId(), sql.getUrl(), from.isEmpty() ? null : from, select.isEmpty() ? null : select,
				connection.getUuid(), database.getText().trim(), collection.getText().trim(), drop.getSelection());
	}

	private void addUnit() {
		SqlImportUnit unit = formUnit();
		if (unit != null) {
			job.add(unit);
			refreshUnits();
			// Clearing the collection lets the next table selection suggest its own collection
			// name.
			collection.setText("");
		}
	}

	private void removeUnits() {
		int[] selected = units.getSelectionIndices();
		// Removes from the highest index down, so each removal leaves the lower indices pointing
		// at the same items; with rows 1 and 3 selected, item 3 goes first and then item 1.
		for (int i = selected.length - 1; i >= 0; i--) {
			job.getItems().remove(selected[i]);
		}
		refreshUnits();
	}

	/** Lists the tables of the SQL source. */
	public void loadTables() {
		SqlConnection sql = source.getSelected();
		if (sql == null) {
			return;
		}
		// The session is closed after listing; any failure, including one while opening the
		// session, only prints a message and leaves the table choices as they were.
		try (SqlSession session = sql.openSession()) {
			table.setItems(session.listTables().toArray(new String[0]));
		} catch (Exception e) {
			print("Could not list tables: " + e.getMessage());
		}
	}

	@Override
	protected Callable<java.util.List<String>> prepareRun() {
		// Runs a copy, so units added or removed while the job runs do not affect it; an empty job
		// runs just the form's unit, and null is returned when the form is incomplete.
		ImportJob run = job.copy();
		if (run.getItems().isEmpty()) {
			SqlImportUnit unit = formUnit();
			if (unit == null) {
				return null;
			}
			run.add(unit);
		}
		return () -> run.run(new AppImportContext(), this::isCancelled);
	}

	@Override
	protected void saveAsTask() {
		// An empty job first takes the form's unit; the check is repeated because addUnit adds
		// nothing when the form is incomplete, and then nothing is saved.
		if (job.getItems().isEmpty()) {
			addUnit();
		}
		if (job.getItems().isEmpty()) {
			return;
		}
		String name = TaskNames.ask(getShell(), getName());
		// The tab takes the new name only when the user gave one and saving succeeded.
		if (name != null && TaskNames.save(getShell(), new SqlImportTask(name, job.copy()))) {
			setName(name);
			print("Saved as task " + name + ".");
		}
	}
}
