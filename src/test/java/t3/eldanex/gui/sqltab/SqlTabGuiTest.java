/*
 * Tests the SQL tab in a real window against an in-process MongoDB server. The server holds five
 * items in shop.items, each with a name, a price and a category. Tabs are opened as the main
 * window opens them. Statements are run by setting the editor text and caret, and waitUntil pumps
 * the SWT event loop until the results view fills. Dialogs are answered by timers scheduled before
 * the call that opens them. The tests cover results and generated code, closing with unsaved
 * edits, database-level tabs, GROUP BY, syntax errors, history and .sql files, saved state and
 * explain.
 */
package t3.eldanex.gui.sqltab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bson.Document;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import eldanex.gui.ConnectionTreeActions;
import stubs.mongo.MongoStandIn;
import t3.utils.ScriptFiles;
import t3.utils.connman.Connection;
import t3.utils.state.RestoreContext;
import t3.utils.connman.ConnectionInfo;
import t3.utils.docsview.DocumentsPane;
import t3.utils.docsview.ResultPanel;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabDocument;
import t3.utils.widgets.tabs.TabArea;
import t3.utils.settings.AppSettings;

/**
 * The SQL tab against the MongoDB stand-in (needs a display: xvfb-run; skipped
 * without one). The tab is created as CTA creates it once the licence gate lets it through.
 */
class SqlTabGuiTest {
	@TempDir
	static Path home;
	static MongoServer server;
	static Display display;
	static ConnectionTreeActions window;
	static Connection connection;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("eldanex.home", home.toString());
		// No feed is asked on this machine: its update check would open a dialog.
		AppSettings.getInstance().setFeedUrl("http://127.0.0.1:1");
		try {
			display = Display.getDefault();
		} catch (SWTError | UnsatisfiedLinkError e) {
			display = null;
		}
		// Failing here skips the whole class before the server starts, which is why stop checks
		// server for null.
		assumeTrue(display != null, "needs a display");
		server = MongoStandIn.start(0);
		int port = server.getLocalAddress().getPort();
		connection = new Connection(new ConnectionInfo("stand-in", "127.0.0.1", port, null),
				MongoClients.create("mongodb://127.0.0.1:" + port)).open();
		// Prices are 5, 30, 80, 150 and 12; home has three items and office two. Every expected
		// result below follows from these values.
		connection.getDatabase("shop").getCollection("items").insertMany(List.of(
				new Document("name", "pen").append("price", 5).append("cat", "office"),
				new Document("name", "lamp").append("price", 30).append("cat", "home"),
				new Document("name", "chair").append("price", 80).append("cat", "home"),
				new Document("name", "desk").append("price", 150).append("cat", "office"),
				new Document("name", "mug").append("price", 12).append("cat", "home")));
		Shell shell = new Shell(display);
		shell.setSize(1200, 800);
		window = ConnectionTreeActions.getOrCreate(shell);
		shell.open();
	}

	@AfterAll
	static void stop() {
		if (server != null) {
			server.shutdownNow();
		}
	}

	private static void waitUntil(BooleanSupplier condition) {
		// The deadline is fifteen seconds. Each pass runs one pending UI event, or sleeps until
		// one arrives, then rechecks the condition.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		assertTrue(condition.getAsBoolean(), "timed out");
	}

	private static SqlTabPanel openTab() {
		return openTab("items");
	}

	/**
	 * collection may be null, which opens a tab on the database alone.
	 */
	private static SqlTabPanel openTab(String collection) {
		TabArea area = window.getTabFolder();
		TabDocument document = area.getSelectedDocument();
		ClosableTab item = area.addTab(document);
		SqlTabPanel tab = SqlTabPanel.create(document, SWT.NONE, connection, "shop", collection, window, item);
		area.showTab(item);
		return tab;
	}

	/** Runs the statement at the caret and waits for the documents shown. */
	private static List<Document> run(SqlTabPanel tab, String text, int caret) {
		// Which statement runs depends on the caret offset, so both the text and the caret are set
		// before runStatement.
		tab.editorText.setText(text);
		tab.editorText.setCaretOffset(caret);
		tab.runStatement();
		// Waits for a DocumentsPane with at least one document. A statement that returns nothing
		// would end in "timed out" here.
		waitUntil(() -> {
			ResultPanel view = tab.getActiveResultView();
			return view instanceof DocumentsPane && ((DocumentsPane) view).getResults() != null
					&& !((DocumentsPane) view).getResults().isEmpty();
		});
		return new ArrayList<>(((DocumentsPane) tab.getActiveResultView()).getResults());
	}

	/** A SELECT with WHERE, ORDER BY and LIMIT shows the two right documents. */
	@Test
	void selectShowsTheRightDocuments() {
		SqlTabPanel tab = openTab();
		// A new tab opens with a default query against its collection.
		assertEquals("select *\nfrom items;\n", tab.editorText.getText());
		// price > 10 keeps lamp 30, chair 80, desk 150 and mug 12. Sorting descending and keeping
		// two gives desk then chair, holding only name and price.
		List<Document> shown = run(tab, "SELECT name, price FROM items WHERE price > 10 ORDER BY price DESC LIMIT 2", 0);
		assertEquals(List.of(new Document("name", "desk").append("price", 150), new Document("name", "chair").append("price", 80)), shown);
		// The code panel shows the query translated into a shell-style find on the collection.
		assertTrue(tab.queryCodePanel.getCode().startsWith("db.getCollection(\"items\").find("), tab.queryCodePanel.getCode());
		// The editor and the results fill the tab, not a small box.
		assertTrue(tab.editorText.getSize().y > 150 && tab.editorText.getSize().x > 600, tab.editorText.getSize().toString());
		assertTrue(((DocumentsPane) tab.getActiveResultView()).getSize().y > 150, ((DocumentsPane) tab.getActiveResultView()).getSize().toString());
	}

	/** Closing a modified editor asks Yes/No/Cancel; Cancel keeps it open with its text. */
	@Test
	void cancelKeepsTheModifiedTab() {
		SqlTabPanel tab = openTab();
		tab.editorText.setText("select cat from items");
		// The timer fires while close's Yes/No/Cancel dialog runs its own event loop. It finds the
		// dialog through its default button and presses the sibling whose text is the Cancel
		// label.
		display.timerExec(500, () -> {
			for (Shell shell : display.getShells()) {
				Button yes = shell.getDefaultButton();
				for (Control button : yes == null ? new Control[0] : yes.getParent().getChildren()) {
					if (IDialogConstants.CANCEL_LABEL.equals(((Button) button).getText())) {
						button.notifyListeners(SWT.Selection, new Event());
					}
				}
			}
		});
		// close returns false when the user cancels, and the tab stays undisposed with its edited
		// text.
		assertFalse(tab.close(false));
		assertFalse(tab.isDisposed());
		assertEquals("select cat from items", tab.editorText.getText());
	}

	/** A tab on the database alone (no collection chosen) runs a query on the collection it names. */
	@Test
	void databaseTabRunsAQuery() {
		SqlTabPanel tab = openTab(null);
		// Only desk costs more than 100. The collection comes from the FROM clause, since the tab
		// has none of its own.
		assertEquals(List.of(new Document("name", "desk")), run(tab, "select name from items where price > 100", 0));
	}

	/** GROUP BY with COUNT (the statement at the caret) shows the counts. */
	@Test
	void groupByShowsCounts() {
		SqlTabPanel tab = openTab();
		String text = "select * from items;\nselect cat, count(*) as n from items group by cat order by cat;";
		assertEquals(List.of(new Document("cat", "home").append("n", 3), new Document("cat", "office").append("n", 2)),
				run(tab, text, text.length() - 3));
	}

	/** A syntax error is shown, and the caret goes to its place. */
	@Test
	void syntaxErrorShowsItsPlace() {
		SqlTabPanel tab = openTab();
		String text = "select name fro items where price > 1";
		tab.editorText.setText(text);
		tab.editorText.setCaretOffset(0);
		List<String> dialogs = new ArrayList<>();
		// The timer closes every visible secondary shell and records its title. The check right
		// after runStatement shows that the error dialog has already been opened and closed by the
		// time runStatement returns.
		display.timerExec(500, () -> {
			for (Shell shell : display.getShells()) {
				if (shell != window.getShell() && shell.isVisible()) {
					dialogs.add(shell.getText());
					shell.close();
				}
			}
		});
		tab.runStatement();
		assertEquals(List.of("Unable to run SQL query"), dialogs);
		// indexOf gives 16, where items starts after "select name fro "; the caret is moved there
		// to mark the error.
		assertEquals(text.indexOf("items where"), tab.editorText.getCaretOffset());
	}

	/** A statement run goes into the history; the editor saves to and opens from an .sql file. */
	@Test
	void historyAndSqlFiles() throws Exception {
		SqlTabPanel tab = openTab();
		run(tab, "select name from items where price < 10", 0);
		// The statement just run is the first history item.
		assertEquals("select name from items where price < 10", QueryItemsManager.getInstance().getHistoryItems().get(0).toString());
		String file = home.resolve("q.sql").toString();
		assertTrue(tab.saveScript(file, "select cat from items"));
		// openScript takes the path and loadScript's result; afterwards the tab reports the file's
		// text and remembers the path.
		assertTrue(tab.openScript(file, ScriptFiles.loadScript(file)));
		assertEquals("select cat from items", tab.getContent());
		assertEquals(file, tab.getScriptPath());
	}

	/** The tab saves its state and is rebuilt from it (as at the next start). */
	@Test
	void restoresFromItsSavedState() {
		SqlTabPanel tab = openTab();
		PanelState state = tab.saveState();
		TabArea area = window.getTabFolder();
		TabDocument document = area.getSelectedDocument();
		ClosableTab item = area.addTab(document);
		// RestoreContext takes key/value pairs: the parent document, the app window and the new
		// tab item for the rebuilt panel.
		Object restored = state.rebuild(new RestoreContext("parent", document, "appWindow", window, "tabItem", item));
		assertTrue(restored instanceof SqlTabPanel);
		assertEquals("shop", ((SqlTabPanel) restored).getDatabaseName());
		assertEquals("items", ((SqlTabPanel) restored).getCollectionName());
	}

	/** Explain shows the plan of the statement. */
	@Test
	void explainShowsThePlan() {
		SqlTabPanel tab = openTab();
		tab.editorText.setText("select name from items where price > 10");
		tab.explainStatement();
		waitUntil(() -> tab.explainPanel.getResult() != null);
		// The items collection has no index on price, and the summary of the plan starts with
		// COLLSCAN.
		assertTrue(tab.explainPanel.getSummary().startsWith("Plan: COLLSCAN"), tab.explainPanel.getSummary());
	}
}
