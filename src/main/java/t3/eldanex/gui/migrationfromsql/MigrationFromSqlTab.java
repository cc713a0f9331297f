/*
 * Edits a MigrationFromSqlConfig through a job tab: the SQL source connection, a checked list
 * mapping each table to a collection name, the target database and a drop option. updateConfig
 * copies the form into the config and runs before each use of it in getConfig, prepareRun and
 * saveAsTask. The run opens a JDBC connection to the source and uses the MongoDB connection found
 * open when the tab was built, or opens one from the stored id. The config's run method then does
 * the copying.
 */
package t3.eldanex.gui.migrationfromsql;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import t3.sqlnosql.connections.SqlConnection;
import t3.sqlnosql.session.SqlSession;
import t3.sqlnosql.ui.JobTab;
import t3.sqlnosql.ui.MongoConnections;
import t3.sqlnosql.ui.SqlConnectionChooser;
import t3.sqlnosql.ui.TaskNames;
import t3.task.MigrationFromSqlItem;
import t3.utils.connman.Connection;
import t3.utils.sqlexport.MigrationFromSqlConfig;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabDocument;

/**
 * Migration from SQL: the chosen tables of an SQL database become collections (one document per
 * row) of a MongoDB database.
 */
public class MigrationFromSqlTab extends JobTab {

	private final MigrationFromSqlConfig config;
	private final Connection connection;
	private final SqlConnectionChooser source;
	private final Table tables;
	private final Text database;
	private final Button drop;

	MigrationFromSqlTab(TabDocument parent, MigrationFromSqlConfig config, String name) {
		super(parent, name);
		this.config = config;
		// Looked up once when the tab is built; if no connection with the id is open then, one is
		// opened at run time instead.
		this.connection = config.getMongoConnectionId() == null ? null
				: MongoConnections.findOpen(config.getMongoConnectionId());
		source = new SqlConnectionChooser(form, "SQL source:");
		source.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		if (config.getSqlConnectionId() != null) {
			source.select(config.getSqlConnectionId());
		}
		// Choosing another SQL source reloads the table list.
		source.setOnChange(c -> loadTables());
		Label label = new Label(form, SWT.NONE);
		label.setText("Tables:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
		tables = new Table(form, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION);
		tables.setHeaderVisible(true);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 120;
		tables.setLayoutData(data);
		for (String title : new String[] { "Table", "Collection" }) {
			TableColumn column = new TableColumn(tables, SWT.LEFT);
			column.setText(title);
			column.setWidth(220);
		}
		// Saved tables start checked, each with its saved collection name.
		for (var entry : config.getTables().entrySet()) {
			TableItem item = new TableItem(tables, SWT.NONE);
			item.setText(new String[] { entry.getKey(), entry.getValue() });
			item.setChecked(true);
		}
		new Label(form, SWT.NONE).setText("MongoDB connection:");
		new Label(form, SWT.NONE).setText(connection != null ? connection.toString()
				: config.getMongoConnectionId() == null ? "(none)" : "(connects when run)");
		database = textField("Target database:", config.getDatabase());
		drop = new Button(form, SWT.CHECK);
		drop.setText("Drop collections of the same names first");
		drop.setSelection(config.isDropExisting());
		drop.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		button("Load tables", this::loadTables);
	}

	/** A tab for the MongoDB connection (and database) chosen in the tree. */
	public static MigrationFromSqlTab create(TabDocument document, ClosableTab tab, UUID connectionId, String database) {
		MigrationFromSqlConfig config = new MigrationFromSqlConfig();
		config.setMongoConnectionId(connectionId);
		config.setDatabase(database);
		return new MigrationFromSqlTab(document, config, "Migration From SQL");
	}

	/** A tab for a saved migration task. */
	public static MigrationFromSqlTab create(TabDocument document, ClosableTab tab, MigrationFromSqlConfig config, String name) {
		return new MigrationFromSqlTab(document, config, name);
	}

	public MigrationFromSqlConfig getConfig() {
		updateConfig();
		return config;
	}

	/** Lists the tables of the SQL source; checked ones stay checked. */
	public void loadTables() {
		SqlConnection sql = source.getSelected();
		if (sql == null) {
			return;
		}
		try (SqlSession session = sql.openSession()) {
			List<String> names = session.listTables();
			// The checked set comes from the config's tables, which hold what updateConfig last
			// stored, not from the widget's current checks.
			java.util.Set<String> checked = new java.util.HashSet<>(config.getTables().keySet());
			tables.removeAll();
			for (String name : names) {
				TableItem item = new TableItem(tables, SWT.NONE);
				// A table not in the config gets its name with dots replaced by underscores, e.g.
				// sales.orders becomes collection sales_orders.
				item.setText(new String[] { name, config.getTables().getOrDefault(name, name.replace('.', '_')) });
				item.setChecked(checked.contains(name));
			}
		} catch (Exception e) {
			// Failures to open the session or to list tables go to the tab's output; a listing
			// failure leaves the table as it was, since removeAll runs only after listTables
			// returns.
			print("Could not list tables: " + e.getMessage());
		}
	}

	private void updateConfig() {
		SqlConnection sql = source.getSelected();
		if (sql != null) {
			config.setSqlConnection(sql.getId(), sql.getUrl());
		}
		// The map is rebuilt from the checked rows, so unchecked rows drop out.
		config.getTables().clear();
		for (TableItem item : tables.getItems()) {
			if (item.getChecked()) {
				config.addTable(item.getText(0), item.getText(1));
			}
		}
		config.setDatabase(database.getText().trim());
		config.setDropExisting(drop.getSelection());
	}

	@Override
	protected Callable<List<String>> prepareRun() {
		updateConfig();
		SqlConnection sql = source.getSelected();
		// The source, the MongoDB id, at least one table and a database name are all required
		// before anything runs.
		if (sql == null || config.getMongoConnectionId() == null || config.getTables().isEmpty() || config.getDatabase().isEmpty()) {
			print("Choose the SQL source, its tables and the target database first.");
			return null;
		}
		// The callable uses this copy, the chosen source and the connection known now.
		MigrationFromSqlConfig run = config.copy();
		Connection known = connection;
		return () -> {
			// The open-by-id happens inside the callable, so it runs only when the job itself
			// runs.
			Connection mongo = known != null ? known : MongoConnections.open(run.getMongoConnectionId());
			// try-with-resources closes the JDBC connection when the run returns or throws.
			try (java.sql.Connection jdbc = sql.openJdbc()) {
				return run.run(jdbc, mongo.getDatabase(run.getDatabase()), this::isCancelled);
			}
		};
	}

	@Override
	protected void saveAsTask() {
		updateConfig();
		String name = TaskNames.ask(getShell(), getName());
		if (name != null && TaskNames.save(getShell(), new MigrationFromSqlItem(name, config.copy()))) {
			setName(name);
			print("Saved as task " + name + ".");
		}
	}
}
