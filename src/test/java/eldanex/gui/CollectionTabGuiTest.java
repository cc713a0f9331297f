package eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import de.bwaldvogel.mongo.MongoServer;
import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.aggregation.editor.AggregationEditor;
import t3.eldanex.gui.aggregation.model.AggregationPipeline;
import t3.eldanex.mongodb.app.AppController;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.conntree.CollectionNode;
import t3.utils.conntree.ConnectionNode;
import t3.utils.conntree.DatabaseNode;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabDocument;
import t3.utils.widgets.tabs.TabArea;
import t3.utils.settings.AppSettings;

/**
 * The collection tab's jobs as a user meets them, in the main window against the MongoDB stand-in (needs a
 * display: run under xvfb-run; skipped without one). The tabs are created as CTA creates them
 * once the licence gate lets them through.
 */
class CollectionTabGuiTest {
	/**
	 * JUnit creates this static directory once for the class and deletes it afterwards.
	 */
	@TempDir
	static Path home;
	static MongoServer server;
	static Display display;
	static ConnectionTreeActions window;
	static Connection connection;
	static MongoCollection<Document> items;

	@BeforeAll
	static void start() throws Exception {
		// Set first, before AppSettings.getInstance below, so anything reading eldanex.home sees
		// the temporary directory.
		System.setProperty("eldanex.home", home.toString());
		// No feed is asked on this machine: its update check would open a dialog.
		AppSettings.getInstance().setFeedUrl("http://127.0.0.1:1");
		try {
			display = Display.getDefault();
		} catch (SWTError | UnsatisfiedLinkError e) {
			display = null;
		}
		assumeTrue(display != null, "needs a display");
		server = MongoStandIn.start(0);
		int port = server.getLocalAddress().getPort();
		connection = new Connection(new ConnectionInfo("stand-in", "127.0.0.1", port, null),
				MongoClients.create("mongodb://127.0.0.1:" + port)).open();
		items = connection.getDatabase("shop").getCollection("items");
		List<Document> docs = new ArrayList<>();
		for (int i = 1; i <= 12; i++) {
			docs.add(new Document("_id", i).append("qty", i).append("kind", i % 2 == 0 ? "even" : "odd"));
		}
		items.insertMany(docs);
		// A second collection whose only document has _id "x", used by the target switch and the
		// copy tests.
		connection.getDatabase("shop").getCollection("other").insertOne(new Document("_id", "x"));
		Shell shell = new Shell(display);
		shell.setSize(1200, 800);
		window = ConnectionTreeActions.getOrCreate(shell);
		new AppController(window).initServices();
		shell.open();
	}

	@AfterAll
	static void stop() {
		// Null when the class was skipped before the server started.
		if (server != null) {
			server.shutdownNow();
		}
	}

	private static void waitUntil(BooleanSupplier condition) {
		// Dispatches events until the condition holds, sleeping when the queue is empty.
		// Background results reach the UI only through this loop. After 15 s the final assert
		// fails with "timed out".
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		assertTrue(condition.getAsBoolean(), "timed out");
	}

	private static void pump() {
		// Unlike waitUntil, runs for a fixed span of 50 rounds of 10 ms. This gives queued work
		// that has no condition to wait on a chance to start.
		for (int i = 0; i < 50; i++) {
			while (display.readAndDispatch()) {
				// run what is queued
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that the interrupted sleep cleared.
				Thread.currentThread().interrupt();
			}
		}
	}

	private static CollectionTab openTab(String collection) {
		TabArea area = window.getTabFolder();
		TabDocument document = area.getSelectedDocument();
		ClosableTab item = area.addTab(document);
		CollectionTab tab = CollectionTab.create(document, window, connection, item, "shop", collection);
		area.showTab(item);
		// The tab starts its first load as soon as it is built, so the test waits for it before
		// acting.
		waitUntil(() -> !tab.isRunning());
		return tab;
	}

	private static List<Object> shownIds(ActivePrototype tab) {
		return tab.getShownDocuments().stream().map(d -> d.get("_id")).collect(Collectors.toList());
	}

	private static void run(ActivePrototype tab) {
		tab.runQuery();
		waitUntil(() -> !tab.isRunning());
	}

	/** A typed filter, sorted and paged; a malformed filter shows its parse error. */
	@Test
	void queryFilterSortAndPages() {
		CollectionTab tab = openTab("items");
		tab.setQuery("{ kind: 'even' }");
		tab.setSort("{ qty: -1 }");
		tab.setPageSize(4);
		run(tab);
		// Even kinds sorted by qty descending are 12, 10, 8, 6, 4, 2. A page size of 4 shows the
		// first four of the 6.
		assertEquals(List.of(12, 10, 8, 6), shownIds(tab));
		assertEquals("Documents 1 to 4 of 6", tab.getStatusText());
		tab.loadPage(4, 1);
		waitUntil(() -> !tab.isRunning());
		// The next page holds the remaining two.
		assertEquals(List.of(4, 2), shownIds(tab));
		tab.setQuery("{ kind: ");
		tab.runQuery();
		// The error text is checked right after runQuery with no wait, so the parse error is set
		// before any background work.
		assertTrue(tab.getErrorText().startsWith("Filter: "), tab.getErrorText());
	}

	/** An inserted and an edited document show after refresh. */
	@Test
	void insertAndUpdateDocument() {
		CollectionTab tab = openTab("items");
		tab.openInsertEditor();
		tab.getEditorPane().setText("{ _id: 100, qty: 100, kind: 'new' }");
		tab.getEditorPane().save();
		// save writes in the background, so the test polls the server directly.
		waitUntil(() -> items.find(Filters.eq("_id", 100)).first() != null);
		tab.setQuery("{ kind: 'new' }");
		run(tab);
		assertEquals(List.of(100), shownIds(tab));
		tab.openEditEditor(tab.getShownDocuments().get(0));
		tab.getEditorPane().setText("{ _id: 100, qty: 101, kind: 'new' }");
		tab.getEditorPane().save();
		waitUntil(() -> items.find(Filters.eq("_id", 100)).first().getInteger("qty") == 101);
		// Gives the tab's refresh after the save time to be queued and started. Otherwise the next
		// wait could pass before it begins.
		pump();
		waitUntil(() -> !tab.isRunning());
		assertEquals(101, tab.getShownDocuments().get(0).getInteger("qty"));
	}

	/** The breadcrumbs show the target and switching the collection re-targets the tab. */
	@Test
	void infoBarSwitchesTheTarget() {
		CollectionTab tab = openTab("items");
		DatabaseInfoBar bar = tab.getInfoBar();
		assertEquals("shop", bar.getDatabaseName());
		assertEquals("items", bar.getCollectionName());
		// Re-targets the tab to shop.other, whose single document has _id "x".
		tab.setQueryTarget("shop", "other");
		waitUntil(() -> !tab.isRunning());
		assertEquals("other", bar.getCollectionName());
		assertEquals(List.of("x"), shownIds(tab));
		DatabaseInfoBarState state = bar.createState();
		// The bar's state keeps the connection by its id as a string.
		assertEquals(connection.getId().toString(), state.getValue("connectionId"));
	}

	/** A pipeline's result shows. */
	@Test
	void aggregationPipelineRuns() {
		TabArea area = window.getTabFolder();
		TabDocument document = area.getSelectedDocument();
		ClosableTab item = area.addTab(document);
		AggregationEditor editor = AggregationEditor.create(document, connection, "shop", "items", window, item);
		area.showTab(item);
		// qty ≤ 4 grouped by kind: even is 2+4 = 6 and odd is 1+3 = 4. The sort on _id puts even
		// first.
		editor.setPipeline(new AggregationPipeline(List.of("{ $match: { qty: { $lte: 4 } } }",
				"{ $group: { _id: '$kind', total: { $sum: '$qty' } } }", "{ $sort: { _id: 1 } }")));
		editor.run();
		// Waits for either a result or an error. A failing pipeline therefore ends the wait early,
		// and its text appears in the size assertion's message.
		waitUntil(() -> !editor.getResults().getTree().getDocuments().isEmpty() || !editor.getErrorText().isEmpty());
		List<Document> result = editor.getResults().getTree().getDocuments();
		assertNotNull(result);
		assertEquals(2, result.size(), editor.getErrorText());
		assertEquals(6, ((Number) result.get(0).get("total")).intValue());
	}

	/**
	 * From the tree: Paste Collections into a database whose contents are loaded, Paste
	 * Databases of a database never expanded onto another server, and a new capped collection's
	 * label. Dialogs are noted and closed.
	 */
	@Test
	void pasteCollectionsAndDatabasesAndAddCappedCollection() throws Exception {
		List<String> dialogs = new ArrayList<>();
		// Re-arms itself every 500 ms, recording and closing every visible shell other than the
		// main window, so dialogs cannot block the test.
		Runnable closer = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell != window.getShell() && shell.isVisible()) {
						dialogs.add(shell.getText());
						shell.close();
					}
				}
				display.timerExec(500, this);
			}
		};
		display.timerExec(500, closer);
		ConnectionNode server = new ConnectionNode(connection);
		DatabaseNode target = new DatabaseNode("target", server);
		// Gives target a collection and loads its contents, so the paste goes into a database
		// whose contents are already loaded.
		connection.getDatabase("target").getCollection("x").insertOne(new Document());
		connection.getContents("target");
		window.copyCollections(List.of(new CollectionNode("other", new DatabaseNode("shop", server).getCollectionsNode())), null, target);
		// shop.other holds one document, so the copy is done when the count reaches 1.
		waitUntil(() -> connection.getDatabase("target").getCollection("other").countDocuments() == 1);

		MongoServer second = MongoStandIn.start(0);
		try {
			int port = second.getLocalAddress().getPort();
			Connection other = new Connection(new ConnectionInfo("second", "127.0.0.1", port, null),
					MongoClients.create("mongodb://127.0.0.1:" + port)).open();
			// The source DatabaseNode is new and never loaded, covering a database that was never
			// expanded in the tree.
			window.copyDatabases(new ConnectionNode(other), List.of(new DatabaseNode("shop", new ConnectionNode(connection))));
			waitUntil(() -> other.getDatabase("shop").getCollection("other").countDocuments() == 1
					&& other.getDatabase("shop").getCollection("items").countDocuments() >= 12);
		} finally {
			second.shutdownNow();
		}

		target.load(null);
		window.getApp().addCollection(target, "logs", true, 4096, 0, null, null, Optional.empty(), false, 0, null);
		waitUntil(() -> target.findCollection("logs") != null);
		assertEquals("logs (capped)", target.findCollection("logs").getStyledLabel().getString());
		// A negative delay cancels the pending timer, stopping the closer before the recorded
		// dialogs are checked.
		display.timerExec(-1, closer);
		// No licence: the new collection opens in IntelliShell, which the gate refuses.
		assertEquals(List.of("Licence required"), dialogs);
	}
}
