/*
 * Runs collStats for the tab's collection and shows the answer in a FieldTree. The FieldTree is
 * made in createContent and filled in show, so show relies on createContent having run. collStats
 * is static, and AllStatsTab also calls it for each collection.
 */
package t3.eldanex.gui.stats;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import eldanex.gui.ConnectionTreeActions;
import t3.utils.connman.Connection;
import t3.utils.swt.tabs.TabDocument;

/** The statistics of one collection (collStats). */
public class CollectionStatsTab extends StatsTab {
	private FieldTree fields;

	private CollectionStatsTab(Composite parent, ConnectionTreeActions appWindow, Connection connection) {
		super(parent, appWindow, connection);
	}

	public static StatsTab create(TabDocument parent, ConnectionTreeActions appWindow, Connection connection) {
		return new CollectionStatsTab(parent, appWindow, connection);
	}

	/** {collStats: collection} on the collection's database. */
	public static Document collStats(Connection connection, String database, String collection) {
		// The command runs on the collection's database, with the collection name as its argument.
		return connection.getDatabase(database).runCommand(new Document("collStats", collection));
	}

	@Override
	protected Control createContent(Composite parent) {
		fields = new FieldTree(parent, SWT.NONE);
		return fields;
	}

	@Override
	protected Document load() {
		return collStats(getConnection(), getDatabaseName(), getCollectionName());
	}

	@Override
	protected void show(Document result) {
		fields.setDocument(result);
	}

	@Override
	protected String getTitle() {
		return "Statistics of collection " + getDatabaseName() + "." + getCollectionName();
	}
}
