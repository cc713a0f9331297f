/*
 * Builds a table of per-collection statistics for one database, followed by a totals row. allStats
 * runs collStats on each listed collection and dbStats once, and returns the answers as one
 * document; show turns that document into rows, one per collection in name order, then the total.
 * KEYS fixes both the column order and which stats field feeds each column, and getRows reads the
 * shown text back.
 */
package t3.eldanex.gui.stats;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import eldanex.gui.ConnectionTreeActions;
import t3.utils.connman.Connection;
import t3.utils.swt.tabs.TabDocument;

/**
 * The statistics of all collections of a database side by side (collStats of each), with the
 * database's totals (dbStats) in the last row.
 */
public class AllStatsTab extends StatsTab {
	/**
	 * Column i+1 of the table shows KEYS[i], so reordering this array changes the headers and the
	 * row values together.
	 */
	static final String[] KEYS = { "count", "size", "avgObjSize", "storageSize", "nindexes", "totalIndexSize" };
	private Table table;

	private AllStatsTab(Composite parent, ConnectionTreeActions appWindow, Connection connection) {
		super(parent, appWindow, connection);
	}

	public static StatsTab create(TabDocument parent, ConnectionTreeActions appWindow, Connection connection) {
		return new AllStatsTab(parent, appWindow, connection);
	}

	/** {database: dbStats, collections: [collStats of each collection (not views, not system.*)]}. */
	public static Document allStats(Connection connection, String database) {
		List<Document> collections = new ArrayList<>();
		for (Document info : connection.getDatabase(database).listCollections()) {
			String name = info.getString("name");
			// Views and names starting with "system." are skipped, so only regular collections are
			// sent collStats.
			if (!"view".equals(info.getString("type")) && !name.startsWith("system.")) {
				collections.add(CollectionStatsTab.collStats(connection, database, name).append("name", name));
			}
		}
		// Sorted with String.compareTo, which is case-sensitive: "Zeta" sorts before "alpha".
		collections.sort((a, b) -> a.getString("name").compareTo(b.getString("name")));
		return new Document("database", DatabaseStatsTab.dbStats(connection, database)).append("collections", collections);
	}

	@Override
	protected Control createContent(Composite parent) {
		table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		column("Collection", 200, SWT.LEFT);
		for (String key : KEYS) {
			column(key, 110, SWT.RIGHT);
		}
		return table;
	}

	private void column(String title, int width, int align) {
		TableColumn column = new TableColumn(table, align);
		column.setText(title);
		column.setWidth(width);
	}

	@Override
	protected Document load() {
		return allStats(getConnection(), getDatabaseName());
	}

	@Override
	protected void show(Document result) {
		// Earlier rows are cleared so a reload replaces the table.
		table.removeAll();
		for (Document stats : result.getList("collections", Document.class)) {
			row(stats.getString("name"), stats);
		}
		Document database = result.get("database", Document.class);
		// dbStats names its fields differently, so they are renamed to the collStats keys: objects
		// becomes count, dataSize size, indexes nindexes and indexSize totalIndexSize. The total
		// row can then go through row like any collection.
		Document totals = new Document("count", database.get("objects")).append("size", database.get("dataSize"))
				.append("avgObjSize", database.get("avgObjSize")).append("storageSize", database.get("storageSize"))
				.append("nindexes", database.get("indexes")).append("totalIndexSize", database.get("indexSize"));
		row("Total (" + getDatabaseName() + ")", totals);
	}

	private void row(String name, Document stats) {
		TableItem item = new TableItem(table, SWT.NONE);
		item.setText(0, name);
		for (int i = 0; i < KEYS.length; i++) {
			Object value = stats.get(KEYS[i]);
			// A missing field shows as an empty cell.
			item.setText(i + 1, value == null ? "" : String.valueOf(value));
		}
	}

	/** The rows shown: collection (or total) name and the values, as text. */
	public List<String[]> getRows() {
		List<String[]> rows = new ArrayList<>();
		for (TableItem item : table.getItems()) {
			// Seven cells per row: the name in cell 0 and the six KEYS values after it.
			String[] row = new String[KEYS.length + 1];
			for (int i = 0; i < row.length; i++) {
				row[i] = item.getText(i);
			}
			rows.add(row);
		}
		return rows;
	}

	@Override
	protected String getTitle() {
		return "Statistics of all collections of " + getDatabaseName();
	}
}
