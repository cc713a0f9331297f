/*
 * Finds documents holding a value, in one collection or in every non-system collection of a
 * database, taken in name order. The static search walks each document recursively, builds dotted
 * paths for embedded fields and array positions, tests every leaf with matches, and stops at a
 * limit. The tab collects the text and options and runs the search through Background.run. It then
 * fills the table with one row per match, keeps the matches for getMatches, and opens a row's
 * document through the app window on double-click.
 */
package t3.eldanex.gui.search;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.gui.documents.DocumentTree;
import t3.eldanex.gui.stats.Background;
import t3.utils.connman.Connection;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabDocument;
import t3.utils.widgets.tabs.ConnectionTabContent;

/**
 * Value search: looks a value up in every field (at any depth) of every document of a
 * database's collections, or of one collection. One row per field found; a double-click opens
 * the document in a collection tab.
 */
public class SearchTab extends Composite implements ConnectionTabContent {
	/**
	 * Cap on the matches for one search; reaching it adds a "+" to the count in the status line.
	 */
	static final int MAX_MATCHES = 1000;
	private final ConnectionTreeActions appWindow;
	private final Connection connection;
	private final String databaseName;
	private final String collectionName;
	private final Text value;
	private final Button matchCase;
	private final Button wholeValue;
	private final Label status;
	private final Table table;
	/**
	 * Results of the last finished search, in table row order.
	 */
	private final List<Match> matches = new ArrayList<>();

	/** A field whose value matched. */
	public static final class Match {
		public final String collection;
		public final Object id;
		public final String field;
		public final Object value;

		Match(String collection, Object id, String field, Object value) {
			this.collection = collection;
			this.id = id;
			this.field = field;
			this.value = value;
		}
	}

	private SearchTab(Composite parent, ConnectionTreeActions appWindow, Connection connection, String database, String collection) {
		super(parent, SWT.NONE);
		this.appWindow = appWindow;
		this.connection = connection;
		this.databaseName = database;
		this.collectionName = collection;
		// Five columns fit the label, text field, two checkboxes and button on one row; the status
		// label and the table span all five.
		setLayout(new GridLayout(5, false));
		new Label(this, SWT.NONE).setText("Value:");
		value = new Text(this, SWT.BORDER | SWT.SEARCH);
		value.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		value.addListener(SWT.DefaultSelection, e -> search());
		matchCase = new Button(this, SWT.CHECK);
		matchCase.setText("Match case");
		wholeValue = new Button(this, SWT.CHECK);
		wholeValue.setText("Whole value");
		Button search = new Button(this, SWT.PUSH);
		search.setText("Search");
		search.addListener(SWT.Selection, e -> search());
		status = new Label(this, SWT.NONE);
		status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1));
		status.setText("Searches " + (collection == null ? "all collections of " + database : database + "." + collection));
		table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
		for (String title : new String[] { "Collection", "_id", "Field", "Value" }) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(title);
			column.setWidth(title.equals("Value") ? 360 : 170);
		}
		table.addListener(SWT.DefaultSelection, e -> openSelected());
	}

	public static SearchTab create(TabDocument parent, ConnectionTreeActions appWindow, Connection connection, String database, String collection, ClosableTab tab) {
		return new SearchTab(parent, appWindow, connection, database, collection);
	}

	/**
	 * The fields holding the value in the collection (or, for null, all collections and views of
	 * the database but system.*), at most limit of them. Text matches as a part of a string value
	 * (whole value: all of it), ignoring case unless matchCase; a number also matches equal numbers,
	 * an ObjectId its hex text.
	 */
	public static List<Match> search(Connection connection, String database, String collection, String text, boolean matchCase, boolean wholeValue, int limit) {
		List<Match> found = new ArrayList<>();
		List<String> collections = new ArrayList<>();
		if (collection != null) {
			collections.add(collection);
		} else {
			for (String name : connection.getDatabase(database).listCollectionNames()) {
				if (!name.startsWith("system.")) {
					collections.add(name);
				}
			}
			// Sorted so the collection order, and with it which matches fit under the limit, is
			// the same on every run.
			collections.sort(String::compareTo);
		}
		for (String name : collections) {
			for (Document document : connection.getDatabase(database).getCollection(name).find()) {
				// Each document is walked from the root with an empty path, so top-level fields
				// get plain names such as "name".
				walk(name, document.get("_id"), "", document, text, matchCase, wholeValue, found, limit);
				// Checked after every document; walk itself stops adding at the limit, so the list
				// never grows beyond it.
				if (found.size() >= limit) {
					return found;
				}
			}
		}
		return found;
	}

	private static void walk(String collection, Object id, String path, Object value, String text, boolean matchCase, boolean wholeValue, List<Match> found, int limit) {
		if (found.size() >= limit) {
			return;
		}
		if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				// Keys join with dots, e.g. field city inside address gives "address.city".
				walk(collection, id, path.isEmpty() ? String.valueOf(entry.getKey()) : path + "." + entry.getKey(), entry.getValue(), text, matchCase, wholeValue, found, limit);
			}
		} else if (value instanceof List) {
			// Array elements take their index as a path part, e.g. the second entry of tags gives
			// "tags.1"; since walking starts at a document, an array always has a parent path.
			List<?> list = (List<?>) value;
			for (int i = 0; i < list.size(); i++) {
				walk(collection, id, path + "." + i, list.get(i), text, matchCase, wholeValue, found, limit);
			}
		} else if (matches(value, text, matchCase, wholeValue)) {
			// Only leaves are tested; an embedded document or array never matches as a whole.
			found.add(new Match(collection, id, path, value));
		}
	}

	static boolean matches(Object value, String text, boolean matchCase, boolean wholeValue) {
		if (value == null || text.isEmpty()) {
			return false;
		}
		// Numbers are compared by double value and ignore both options: "5" matches 5, 5L and 5.0,
		// and so does " 5 " after trimming, while non-numeric text never matches a number.
		if (value instanceof Number) {
			try {
				return Double.parseDouble(text.trim()) == ((Number) value).doubleValue();
			} catch (NumberFormatException e) {
				return false;
			}
		}
		// Other values are compared as text: an ObjectId as its hex string, a Date as its UTC
		// ISO-8601 instant text, and anything else through String.valueOf, so true matches the
		// text "true".
		String shown = value instanceof ObjectId ? ((ObjectId) value).toHexString() : value instanceof Date ? ((Date) value).toInstant().toString() : String.valueOf(value);
		// Without match case both sides are lower-cased, so "ABC" is found in "xabcx" unless whole
		// value demands equality.
		if (!matchCase) {
			shown = shown.toLowerCase();
			text = text.toLowerCase();
		}
		return wholeValue ? shown.equals(text) : shown.contains(text);
	}

	public void search() {
		String text = value.getText();
		if (text.isEmpty()) {
			status.setText("Please enter a value to search for.");
			return;
		}
		// The text and options are read into locals here, so the search call gets plain values and
		// not widgets.
		boolean exactCase = matchCase.getSelection();
		boolean whole = wholeValue.getSelection();
		status.setText("Searching...");
		// The first callback replaces the stored matches and the table rows with the result; on
		// failure only the status text changes and the old rows stay.
		Background.run(this, "valueSearch", () -> search(connection, databaseName, collectionName, text, exactCase, whole, MAX_MATCHES), found -> {
			matches.clear();
			matches.addAll(found);
			table.removeAll();
			for (Match match : found) {
				TableItem item = new TableItem(table, SWT.NONE);
				item.setText(new String[] { match.collection, DocumentTree.shortText(match.id), match.field, DocumentTree.shortText(match.value) });
				item.setData(match);
			}
			long collections = found.stream().map(m -> m.collection).distinct().count();
			// Example: 3 matches in two collections give "3 field(s) in 2 collection(s) hold 'x'".
			status.setText(found.size() + (found.size() >= MAX_MATCHES ? "+" : "") + " field(s) in " + collections + " collection(s) hold '" + text + "'");
		}, error -> status.setText("Failed: " + error.getMessage()));
	}

	private void openSelected() {
		TableItem[] selection = table.getSelection();
		// Does nothing when no row is selected or when the tab was created without an app window.
		if (selection.length > 0 && appWindow != null) {
			Match match = (Match) selection[0].getData();
			appWindow.openReferenceView(connection, match.id, databaseName, match.collection);
		}
	}

	/** Sets the value to look for (as typed). */
	public void setValue(String text) {
		value.setText(text);
	}

	public List<Match> getMatches() {
		return matches;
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

	@Override
	public String getCollectionName() {
		return collectionName;
	}
}
