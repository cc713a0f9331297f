/*
 * Opens each server tool tab on its own TabDocument within one hidden shell, then checks what the
 * tab shows once the server answers. The server is an in-process MongoDB with two shop collections
 * whose documents mention Oslo. The tabs fetch their data in the background. Each test therefore
 * calls refresh or search, then pumps the SWT event loop with waitUntil until the tab's status
 * text or data reflects the answer. The class is skipped when no display can be opened.
 */
package t3.eldanex.gui.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.currentops.CurrentOpsTab;
import t3.eldanex.gui.functions.StoredFunctionsEditor;
import t3.eldanex.gui.search.SearchTab;
import t3.eldanex.gui.users.UsersTab;
import t3.eldanex.gui.views.ServerStatusView;
import t3.utils.access.model.UserDefinition;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.swt.tabs.TabDocument;

/**
 * As a user sees it: each server tool tab, opened on a database with two collections,
 * shows the server's answer (needs a display; skipped without one).
 */
class ServerToolTabsGuiTest {
	static MongoServer server;
	static Connection connection;
	static Display display;
	static Shell shell;

	@BeforeAll
	static void start() throws Exception {
		try {
			display = Display.getDefault();
		} catch (SWTError | UnsatisfiedLinkError e) {
			display = null;
		}
		// A failed assumption here skips every test and leaves shell, connection and server unset,
		// so stop tests display before cleaning up.
		assumeTrue(display != null, "needs a display");
		server = MongoStandIn.start(0);
		int port = server.getLocalAddress().getPort();
		connection = new Connection(new ConnectionInfo("local", "127.0.0.1", port, ""),
			MongoClients.create("mongodb://127.0.0.1:" + port)).open();
		connection.getDatabase("shop").getCollection("customers").insertOne(new Document("name", "Ann").append("city", "Oslo"));
		connection.getDatabase("shop").getCollection("orders").insertOne(new Document("note", "to Oslo").append("total", 3));
		shell = new Shell(display);
	}

	@AfterAll
	static void stop() {
		if (display != null) {
			shell.dispose();
			connection.close();
			server.shutdownNow();
		}
	}

	static void waitUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10_000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				// An empty timer wakes sleep within 20 ms, so the condition is rechecked even when
				// background work finishes without posting a UI event.
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
		assertTrue(done.getAsBoolean(), "timed out");
	}

	static TabDocument document() {
		// Each call makes a fresh document on the shared shell; all of them are disposed with the
		// shell in stop.
		return new TabDocument(shell, SWT.NONE);
	}

	@Test
	void statsTabs() {
		StatsTab database = DatabaseStatsTab.create(document(), null, connection);
		database.setDatabaseName("shop");
		database.refresh();
		AllStatsTab all = (AllStatsTab) AllStatsTab.create(document(), null, connection);
		all.setDatabaseName("shop");
		all.refresh();
		// The database tab is done once its status text begins with Statistics. The all-stats tab
		// is done at three rows, read as string arrays, for a database of two collections.
		waitUntil(() -> database.getStatusText().startsWith("Statistics") && all.getRows().size() == 3);
		assertEquals("customers", all.getRows().get(0)[0]);
		assertEquals("2", all.getRows().get(2)[1]);
	}

	@Test
	void statusAndCurrentOps() {
		ServerStatusView status = ServerStatusView.create(document(), null, connection);
		status.refresh();
		CurrentOpsTab ops = CurrentOpsTab.create(document(), null, connection, null, null);
		ops.refresh();
		// Waits until status has opcounters and the operations tab reports operations in progress;
		// at least one operation is listed.
		waitUntil(() -> status.getFields().getText("opcounters") != null && ops.getStatusText().contains("in progress"));
		assertTrue(ops.getOperations().getDocuments().size() >= 1);
	}

	@Test
	void usersAndFunctions() {
		UserDefinition ann = new UserDefinition("ann", "shop");
		ann.setRoles(UsersTab.parseRoles("read", "shop"));
		// true creates the user; ServerToolsTest shows that a second create of the same user
		// fails.
		UsersTab.saveUser(connection, "shop", ann, "pw", true);
		UsersTab users = UsersTab.create(document(), null, connection, "shop", "ann");
		users.refresh();
		// A null old name saves add as a new function.
		StoredFunctionsEditor.saveFunction(connection, "shop", null, "add", "function (a, b) { return a + b; }");
		StoredFunctionsEditor functions = StoredFunctionsEditor.create(document(), null, connection, "shop");
		waitUntil(() -> users.getUsers().size() == 1 && functions.getFunctions().size() == 1);
		assertEquals("ann", users.getUsers().get(0).getName());
		assertNotNull(functions.getFunctions().get("add"));
	}

	@Test
	void valueSearchFindsTwoCollections() {
		SearchTab search = SearchTab.create(document(), null, connection, "shop", null, null);
		search.setValue("oslo");
		search.search();
		// The status text containing "hold" marks the end of the search, before the matches are
		// read.
		waitUntil(() -> search.getStatusText().contains("hold"));
		// The lowercase value matches the capitalised Oslo in customers as well as orders, so this
		// search ignores case.
		assertEquals(List.of("customers", "orders"), search.getMatches().stream().map(m -> m.collection).distinct().collect(java.util.stream.Collectors.toList()));
	}
}
