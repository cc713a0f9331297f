/*
 * Hands a migration configuration the MongoDB database, the JDBC connection and a cancel check,
 * and returns whatever the configuration's run reports. It also keeps a tab context, a data
 * context and a supplier of the SWT shell, which it only stores and hands back to callers.
 */
package t3.utils.sqlexport;

import java.sql.Connection;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Shell;

import com.mongodb.client.MongoDatabase;

/**
 * The application's entry to migrations to SQL: runs a migration configuration against a
 * MongoDB database and an SQL connection.
 */
public class SqlExporter {

	private final Object tabContext;
	private final Object dataContext;
	/**
	 * Held as a supplier, so every getShell call asks for the shell again instead of keeping the
	 * first one.
	 */
	private final Supplier<Shell> shell;

	public SqlExporter(Object tabContext, Object dataContext, Supplier<Shell> shell) {
		this.tabContext = tabContext;
		this.dataContext = dataContext;
		this.shell = shell;
	}

	public Object getTabContext() {
		return tabContext;
	}

	public Object getDataContext() {
		return dataContext;
	}

	public Shell getShell() {
		return shell.get();
	}

	/** Migrates the configured collections; one result line per collection. */
	public List<String> export(MigrationToSqlConfig config, MongoDatabase db, Connection jdbc, BooleanSupplier cancelled) {
		// All the work is delegated, and the cancel check is passed through unchanged.
		return config.run(db, jdbc, cancelled);
	}
}
