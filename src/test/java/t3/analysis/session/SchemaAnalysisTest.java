package t3.analysis.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import eldanex.gui.ConnectionTreeActions;
import stubs.mongo.MongoStandIn;
import t3.e.analysistab.AnalysisTab;
import t3.e.analysistab.SampleMode;
import t3.schema.MainWindow;
import t3.schema.result.AnalysisResult;
import t3.schema.result.FieldStats;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.widgets.tabs.TabArea;
import t3.utils.swt.tabs.TabDocument;

/** Behind the schema explorer gate: per-field types and counts; a saved result reopens. */
class SchemaAnalysisTest {

	/**
	 * One temporary directory for the whole class serves as eldanex.home, and JUnit deletes it
	 * after the class.
	 */
	@TempDir
	static Path home;
	static MongoServer server;
	static Connection connection;
	/**
	 * Shared by every test, so saved and reopened results go through the same session that
	 * produced them.
	 */
	static final AnalysisSession session = new AnalysisSession(null);

	@BeforeAll
	static void start() throws Exception {
		// Set before the server and connection are created, so the home directory is in place
		// before any of that code runs.
		System.setProperty("eldanex.home", home.toString());
		server = MongoStandIn.start(0);
		int port = server.getLocalAddress().getPort();
		connection = new Connection(new ConnectionInfo("local", "127.0.0.1", port, ""),
				MongoClients.create("mongodb://127.0.0.1:" + port)).open();
		List<Document> docs = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			// Yields "c0" to "c6" as seven strings and 7, 8, 9 as three ints, the 7 and 3 asserted
			// below.
			Document doc = new Document("_id", i).append("code", i < 7 ? (Object) ("c" + i) : (Object) i);
			// Even _ids 0, 2, 4, 6 and 8 get an address, so 5 of 10 documents have address.city.
			if (i % 2 == 0) {
				doc.append("address", new Document("city", "Town " + i));
			}
			docs.add(doc);
		}
		connection.getDatabase("shop").getCollection("items").insertMany(docs);
	}

	@AfterAll
	static void stop() {
		connection.close();
		server.shutdownNow();
	}

	private static AnalysisResult analyse(String collection, SampleMode mode, boolean random) {
		MainWindow target = new MainWindow(connection, "shop", collection, false, "", "");
		// The progress callback ignores its updates and the cancel supplier always answers false,
		// so each analysis runs to the end.
		return session.analyse(connection, target, "shop", collection, mode, random, false, (done, total) -> { }, () -> false);
	}

	@Test
	void typesAndCountsPerField() {
		AnalysisResult result = analyse("items", SampleMode.all(), false);
		assertEquals(10, result.getDocumentCount());
		FieldStats code = result.getField("code");
		assertEquals(10, code.getCount());
		assertEquals(7, code.getTypeCount("String"));
		assertEquals(3, code.getTypeCount("Int32"));
		assertEquals(5, result.getField("address.city").getCount());
		// 5 documents with an address out of 10 gives a share of 0.5.
		assertEquals(0.5, result.getField("address").getShare(result.getDocumentCount()));
		// A count sample of 4 with random on analyses exactly 4 of the 10 documents.
		assertEquals(4, analyse("items", SampleMode.count(4), true).getDocumentCount());
	}

	@Test
	void missingCollectionNameIsRefused() {
		// A blank name of one space is refused with the user-facing message, not treated as a
		// collection.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> analyse(" ", SampleMode.all(), false));
		assertEquals("Please enter a collection name.", e.getMessage());
	}

	@Test
	void savedResultOpensAgain(@TempDir Path dir) throws Exception {
		AnalysisResult result = analyse("items", SampleMode.all(), false);
		session.saveResults(result, dir.toString(), "shop_items.3tse", null);
		assertEquals("shop_items.3tse", result.getFileName());
		CompletableFuture<AnalysisResult> opened = new CompletableFuture<>();
		// The future lets the test wait for the callback: it completes with the result, or fails
		// with the reported error, and get gives up after 10 seconds.
		session.openResults(dir.toString(), "shop_items.3tse", (r, error) -> {
			if (r != null) {
				opened.complete(r);
			} else {
				opened.completeExceptionally(error);
			}
		});
		AnalysisResult reopened = opened.get(10, TimeUnit.SECONDS);
		assertEquals("items", reopened.getCollectionName());
		assertEquals(connection.getId(), reopened.getConnectionId());
		assertEquals(7, reopened.getField("code").getTypeCount("String"));
		assertEquals(3, reopened.getField("code").getTypeCount("Int32"));
		Path html = dir.resolve("items.html");
		session.generateDocumentation(reopened, html.toFile());
		// The documentation lists the code field's types with their counts, strings first.
		assertTrue(Files.readString(html).contains("String (7), Int32 (3)"));
	}

	/** The tab's pages fill the tab below its info bar and toolbar, not a small centred box. */
	@Test
	void tabPagesFillTheTab() {
		Display display;
		try {
			// Display.getDefault throws SWTError or UnsatisfiedLinkError where no display or
			// native library is available; display stays null then, and assumeTrue skips the test.
			display = Display.getDefault();
		} catch (SWTError | UnsatisfiedLinkError e) {
			display = null;
		}
		assumeTrue(display != null, "needs a display");
		Shell shell = new Shell(display);
		shell.setSize(1200, 800);
		ConnectionTreeActions window = ConnectionTreeActions.getOrCreate(shell);
		shell.open();
		TabArea area = window.getTabFolder();
		TabDocument document = area.getSelectedDocument();
		ClosableTab item = area.addTab(document);
		AnalysisTab tab = AnalysisTab.create(document, session, new MainWindow(connection, "shop", "items", false, "", ""));
		item.setControl(tab);
		area.showTab(item);
		// Laying out the whole shell gives every control its real size before it is measured.
		shell.layout(true, true);
		Control[] parts = tab.getChildren();
		// The tab's last child is taken as its pages. They must be within 20 pixels of the tab's
		// width and within 150 of its height, for example wider than 1160 and taller than 610 in a
		// 1180 by 760 tab.
		Point pages = parts[parts.length - 1].getSize();
		Point room = tab.getSize();
		assertTrue(pages.x > room.x - 20 && pages.y > room.y - 150, pages + " in " + room);
		shell.dispose();
	}

	/** A tab on a target with no connection saves its state, without a connection id. */
	@Test
	void tabWithoutAConnectionSavesItsState() {
		Shell shell = new Shell(Display.getDefault());
		// This MainWindow has no connection, which is why the saved state below must lack a
		// connectionId entry.
		AnalysisTab tab = AnalysisTab.create(shell, session, new MainWindow("shop", "items", false));
		Map<String, ?> state = tab.saveState();
		assertEquals("items", state.get("collectionOrView"));
		assertFalse(state.containsKey("connectionId"));
		shell.dispose();
	}
}
