/*
 * Runs dbStats for the tab's database and shows the answer in a FieldTree that createContent makes
 * and show fills. dbStats is static, so AllStatsTab reuses it for its total row.
 */
package t3.eldanex.gui.stats;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import eldanex.gui.ConnectionTreeActions;
import t3.utils.connman.Connection;
import t3.utils.swt.tabs.TabDocument;

/** The statistics of one database (dbStats). */
public class DatabaseStatsTab extends StatsTab {
	private FieldTree fields;

	private DatabaseStatsTab(Composite parent, ConnectionTreeActions appWindow, Connection connection) {
		super(parent, appWindow, connection);
	}

	public static StatsTab create(TabDocument parent, ConnectionTreeActions appWindow, Connection connection) {
		return new DatabaseStatsTab(parent, appWindow, connection);
	}

	/** {dbStats: 1} on the database. */
	public static Document dbStats(Connection connection, String database) {
		// The command name carries the request; runCommand returns the server's answer as a
		// Document.
		return connection.getDatabase(database).runCommand(new Document("dbStats", 1));
	}

	@Override
	protected Control createContent(Composite parent) {
		fields = new FieldTree(parent, SWT.NONE);
		return fields;
	}

	@Override
	protected Document load() {
		return dbStats(getConnection(), getDatabaseName());
	}

	@Override
	protected void show(Document result) {
		fields.setDocument(result);
	}

	@Override
	protected String getTitle() {
		return "Statistics of database " + getDatabaseName();
	}
}
