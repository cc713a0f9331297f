/*
 * Edits a MigrationToSqlConfig through a job tab: the MongoDB connection and database, a checked
 * list of collections, the SQL target and a drop option. load lists the database's collections
 * into the table and updateConfig copies the form back into the config. showMapping prints the SQL
 * tables and columns the config derives for each checked collection. Run and save use a copy of
 * the config taken after updateConfig. The run opens a JDBC connection to the target and uses the
 * tab's MongoDB connection, or opens one from the stored id.
 */
package t3.eldanex.gui.migrationtosql;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import com.mongodb.client.MongoDatabase;

import t3.sqlnosql.connections.SqlConnection;
import t3.sqlnosql.ui.JobTab;
import t3.sqlnosql.ui.MongoConnections;
import t3.sqlnosql.ui.SqlConnectionChooser;
import t3.sqlnosql.ui.TaskNames;
import t3.task.MigrationToSqlItem;
import t3.utils.sqlexport.MigrationToSqlConfig;
import t3.utils.sqlexport.mongomappings.ObjectMapping;
import t3.utils.sqlexport.schema.SqlColumn;
import t3.utils.sqlexport.schema.SqlTable;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabDocument;

/**
 * Migration to SQL: the chosen collections of a database are written to tables of an SQL
 * database, embedded objects and arrays to their own tables (with a counter column and the
 * parent's key).
 */
public class MigrationToSqlTab extends JobTab {

	private final MigrationToSqlConfig config;
	/**
	 * Null when no open connection was given or found; load then does nothing, and db() throws.
	 */
	private t3.utils.connman.Connection connection;
	private final Text database;
	private final Table collections;
	private final SqlConnectionChooser target;
	private final Button drop;

	MigrationToSqlTab(TabDocument parent, t3.utils.connman.Connection connection, MigrationToSqlConfig config, String name) {
		super(parent, name);
		this.config = config;
		this.connection = connection;
		new Label(form, SWT.NONE).setText("MongoDB connection:");
		new Label(form, SWT.NONE).setText(connection != null ? connection.toString()
				: config.getMongoConnectionId() == null ? "(none)" : "(connects when run)");
		database = textField("Database:", config.getDatabase());
		Label label = new Label(form, SWT.NONE);
		label.setText("Collections:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
		collections = new Table(form, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 120;
		collections.setLayoutData(data);
		target = new SqlConnectionChooser(form, "SQL target:");
		target.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		if (config.getSqlConnectionId() != null) {
			target.select(config.getSqlConnectionId());
		}
		drop = new Button(form, SWT.CHECK);
		drop.setText("Drop tables of the same names first");
		drop.setSelection(config.isDropExisting());
		drop.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		button("Load collections", this::load);
		button("Show mapping", this::showMapping);
		// Pressing Enter in the database field reloads the collection list.
		database.addListener(SWT.DefaultSelection, e -> load());
	}

	/** A tab for the (database, collection) pairs chosen in the connection tree. */
	public static MigrationToSqlTab create(TabDocument document, ClosableTab tab, t3.utils.connman.Connection connection,
			List nodes) {
		MigrationToSqlConfig config = new MigrationToSqlConfig();
		if (connection != null) {
			config.setMongoConnectionId(connection.getUuid());
		}
		// Each node is a Pair of database and collection. Every pair sets the database, so the
		// last one wins; a pair with a null collection sets only the database, e.g. (shop, orders)
		// and (shop, null) give database shop with collection orders.
		for (Object node : nodes == null ? List.of() : nodes) {
			Pair<?, ?> pair = (Pair<?, ?>) node;
			config.setDatabase((String) pair.getFirst());
			if (pair.getSecond() != null) {
				config.getCollections().add((String) pair.getSecond());
			}
		}
		MigrationToSqlTab result = new MigrationToSqlTab(document, connection, config, "Migration To SQL");
		// Loaded at once, so the configured collections show up checked.
		result.load();
		return result;
	}

	/** A tab for a saved migration task. */
	public static MigrationToSqlTab create(TabDocument document, ClosableTab tab, MigrationToSqlConfig config, String name) {
		t3.utils.connman.Connection connection = config.getMongoConnectionId() == null ? null
				: MongoConnections.findOpen(config.getMongoConnectionId());
		MigrationToSqlTab result = new MigrationToSqlTab(document, connection, config, name);
		result.load();
		return result;
	}

	public MigrationToSqlConfig getConfig() {
		updateConfig();
		return config;
	}

	private MongoDatabase db() {
		if (connection == null) {
			// showMapping catches this and prints "Mapping failed: No MongoDB connection."
			throw new IllegalStateException("No MongoDB connection.");
		}
		return connection.getDatabase(database.getText().trim());
	}

	/** Lists the database's collections; the configured ones are checked. */
	public void load() {
		// Without a connection or a database name the current list is left as it is.
		if (isDisposed() || connection == null || database.getText().isBlank()) {
			return;
		}
		List<String> checked = new ArrayList<>(config.getCollections());
		collections.removeAll();
		try {
			for (String name : db().listCollectionNames()) {
				// Collections whose names start with system. are not offered.
				if (!name.startsWith("system.")) {
					TableItem item = new TableItem(collections, SWT.NONE);
					item.setText(name);
					item.setChecked(checked.contains(name));
				}
			}
		} catch (RuntimeException e) {
			// A failure partway through leaves the names listed so far in the table.
			print("Could not list collections: " + e.getMessage());
		}
	}

	private void updateConfig() {
		config.setDatabase(database.getText().trim());
		// Collections are rewritten only when the table has rows, so a config whose collections
		// could not be listed keeps its saved collections.
		if (collections.getItemCount() > 0) {
			config.getCollections().clear();
			for (TableItem item : collections.getItems()) {
				if (item.getChecked()) {
					config.getCollections().add(item.getText());
				}
			}
		}
		SqlConnection sql = target.getSelected();
		config.setSqlConnectionId(sql == null ? null : sql.getId());
		config.setDropExisting(drop.getSelection());
		// Without a connection the stored id stays, for the run to open.
		if (connection != null) {
			config.setMongoConnectionId(connection.getUuid());
		}
	}

	/** Prints the tables and columns the checked collections map to. */
	private void showMapping() {
		updateConfig();
		try {
			for (String collection : config.getCollections()) {
				// mappingFor is given the database; a RuntimeException from any collection ends
				// the whole listing with one "Mapping failed" line.
				ObjectMapping mapping = config.mappingFor(db(), collection);
				for (SqlTable table : mapping.bindAll()) {
					List<String> columns = new ArrayList<>();
					for (SqlColumn column : table.getColumns()) {
						columns.add(column.getName() + " " + column.getSqlType());
					}
					// One line per table: the collection, an arrow, the table name, then each
					// column's name and SQL type.
					print(collection + " -> " + table.getName() + " (" + String.join(", ", columns) + ")");
				}
			}
		} catch (RuntimeException e) {
			print("Mapping failed: " + e.getMessage());
		}
	}

	@Override
	protected Callable<List<String>> prepareRun() {
		updateConfig();
		SqlConnection sql = target.getSelected();
		// A missing MongoDB id, SQL target or collection list stops the run with a message.
		if (config.getMongoConnectionId() == null || sql == null || config.getCollections().isEmpty()) {
			print("Choose the collections and the SQL target first.");
			return null;
		}
		MigrationToSqlConfig run = config.copy();
		t3.utils.connman.Connection known = connection;
		return () -> {
			// Opened inside the callable, so opening by id happens only when the job runs; the
			// JDBC connection below is closed when the run returns or throws.
			t3.utils.connman.Connection mongo = known != null ? known : MongoConnections.open(run.getMongoConnectionId());
			try (Connection jdbc = sql.openJdbc()) {
				return run.run(mongo.getDatabase(run.getDatabase()), jdbc, this::isCancelled);
			}
		};
	}

	@Override
	protected void saveAsTask() {
		updateConfig();
		String name = TaskNames.ask(getShell(), getName());
		if (name != null && TaskNames.save(getShell(), new MigrationToSqlItem(name, config.copy()))) {
			setName(name);
			print("Saved as task " + name + ".");
		}
	}
}
