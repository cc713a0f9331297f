/*
 * Drives the index tab through its widgets against an in-process MongoDB server. One application
 * window is built once in start and shared by all tests. Each test uses its own collection (i1, i2
 * or i3) holding one document, so one test's index and drops do not touch another's. Helpers find
 * sub-tabs by control class and buttons by label, and click them by sending Selection events.
 * Dialogs are answered by a polling timer. waitUntil pumps the SWT event loop until background
 * index work shows its result, and every test is skipped when no display can be opened.
 */
package t3.eldanex.gui.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import eldanex.gui.ConnectionTreeActions;
import stubs.mongo.MongoStandIn;
import t3.eldanex.mongodb.app.AppController;
import t3.eldanex.gui.index.types.IndexFieldType;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.conntree.CollectionNode;
import t3.utils.conntree.ConnectionNode;
import t3.utils.conntree.DatabaseNode;
import t3.utils.conntree.IndexInfo;
import t3.utils.conntree.IndexNode;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabDocument;
import t3.utils.widgets.tabs.TabArea;
import t3.utils.settings.AppSettings;

/**
 * The index jobs as a user meets them: the index tab opened as the tree's menu opens it, its widgets
 * clicked, against the MongoDB stand-in (needs a display: run under xvfb-run; skipped without one).
 */
class IndexTabGuiTest {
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
		// An assumption failing in @BeforeAll skips the whole class before the server is started,
		// which is why stop checks server for null.
		assumeTrue(display != null, "needs a display");
		server = MongoStandIn.start(0);
		int port = server.getLocalAddress().getPort();
		connection = new Connection(new ConnectionInfo("stand-in", "127.0.0.1", port, null),
			MongoClients.create("mongodb://127.0.0.1:" + port)).open();
		for (String name : List.of("i1", "i2", "i3")) {
			// Each collection gets one document with an email and a date. That lets an index be
			// built on email ascending and created descending, and the unique option cannot meet
			// duplicate keys.
			people(name).insertOne(new Document("email", "ann@example.org").append("created", new Date()));
		}
		Shell shell = new Shell(display);
		shell.setSize(1200, 800);
		window = ConnectionTreeActions.getOrCreate(shell);
		// Created on the window before the shell opens; the tests later reach loadIndex,
		// setIndexHidden and dropIndexes through window.getApp().
		new AppController(window);
		shell.open();
	}

	@AfterAll
	static void stop() {
		// server is null when the display check skipped the class before start reached the server.
		if (server != null) {
			server.shutdownNow();
		}
	}

	static MongoCollection<Document> people(String name) {
		return connection.getDatabase("shop").getCollection(name);
	}

	/**
	 * Scans listIndexes for the entry with this name and returns null when there is none; tests
	 * wait for null to see a drop finish.
	 */
	static Document index(String collection, String name) {
		for (Document d : people(collection).listIndexes()) {
			if (name.equals(d.getString("name"))) {
				return d;
			}
		}
		return null;
	}

	static void waitUntil(BooleanSupplier condition) {
		// The deadline is fifteen seconds. Each pass runs one pending UI event, or sleeps until
		// one arrives, so updates posted to the UI thread by background work can make the
		// condition true. The final assert fails with "timed out" if it never does.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		assertTrue(condition.getAsBoolean(), "timed out");
	}

	/** Opens the tab as CTA.openIndexTab does: add (name null) or modify (loads the index). */
	static IndexTab open(String collection, String indexName) {
		// Follows the tree menu's path: a new closable tab in the selected document, then
		// IndexTab.create, in add mode exactly when indexName is null.
		TabArea area = window.getTabFolder();
		TabDocument document = area.getSelectedDocument();
		ClosableTab item = area.addTab(document);
		IndexTab tab = IndexTab.create(document, window, indexName == null, connection, "shop", collection, indexName, item);
		area.showTab(item);
		if (indexName != null) {
			// In modify mode the definition arrives asynchronously and is handed to loadModel.
			// Waiting for rows in the fields table makes sure the tab is filled before the test
			// edits it.
			window.getApp().loadIndex(connection, "shop", collection, indexName, def -> {
				tab.loadModel((t3.eldanex.gui.index.model.IndexDefinition) def);
				return null;
			});
			waitUntil(() -> fields(tab).fieldsTable.getItemCount() > 0);
		}
		return tab;
	}

	/**
	 * Finds the sub-tab whose control is an instance of the given class. If none matches, it
	 * throws an AssertionError that carries the class name.
	 */
	static <T> T subTab(IndexTab tab, Class<T> type) {
		for (CTabItem item : tab.getTabFolder().getItems()) {
			if (type.isInstance(item.getControl())) {
				return type.cast(item.getControl());
			}
		}
		throw new AssertionError(type.getSimpleName());
	}

	static IndexFieldsTab fields(IndexTab tab) {
		return subTab(tab, IndexFieldsTab.class);
	}

	static Button button(Composite root, String text) {
		for (Control c : root.getChildren()) {
			// Mnemonic ampersands are removed before comparing, so "&Unique" matches "Unique". The
			// search is depth-first through nested composites and returns the first match, or
			// null.
			if (c instanceof Button && ((Button) c).getText().replace("&", "").equals(text)) {
				return (Button) c;
			}
			if (c instanceof Composite) {
				Button b = button((Composite) c, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	static void click(Button b) {
		// notifyListeners does not change a check or radio button's state, so the selection is
		// flipped first, as a real click would, before the listeners read it.
		if ((b.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
			b.setSelection(!b.getSelection());
		}
		b.notifyListeners(SWT.Selection, new Event());
	}

	/** Presses the named button of the next dialog that opens; the dialog's title goes into title[0]. */
	static void answerDialog(String buttonText, String[] title) {
		// The main shell is excluded; any other visible shell holding a button with this label
		// counts as the dialog.
		Shell main = window.getShell();
		Runnable[] poll = new Runnable[1];
		// The runnable reschedules itself every 100 ms until a matching button appears. It is
		// armed before the click that opens the dialog, because that click may not return until
		// the dialog is answered. Timers still fire inside the dialog's event loop.
		poll[0] = () -> {
			for (Shell s : display.getShells()) {
				Button b = s != main && s.isVisible() ? button(s, buttonText) : null;
				if (b != null) {
					title[0] = s.getText();
					b.notifyListeners(SWT.Selection, new Event());
					return;
				}
			}
			display.timerExec(100, poll[0]);
		};
		display.timerExec(100, poll[0]);
	}

	static void waitBuilt(IndexTab tab) {
		// Waits for either final status text, so a failed build fails here with its real text
		// rather than with a timeout.
		waitUntil(() -> "Index built successfully".equals(tab.statusLabel.getText()) || "Index build failed".equals(tab.statusLabel.getText()));
		assertEquals("Index built successfully", tab.statusLabel.getText());
	}

	/** Two fields, Unique and Expire After ticked, Create Index. */
	static IndexTab createTwoFieldIndex(String collection) {
		IndexTab tab = open(collection, null);
		IndexFieldsTab fields = fields(tab);
		fields.addField("email", IndexFieldType.ASCENDING);
		fields.addField("created", IndexFieldType.DESCENDING);
		click(button(fields, "Unique"));
		click(button(fields, "Expire After"));
		// 3600 here must come back as expireAfterSeconds in the built index.
		fields.expireSecondsText.setText("3600");
		click(button(tab, "Create Index"));
		waitBuilt(tab);
		return tab;
	}

	@Test
	void addIndexWithTwoFieldsUniqueAndTtl() {
		createTwoFieldIndex("i1");
		// The index name joins each field with its direction: email ascending gives 1 and created
		// descending gives -1.
		Document created = index("i1", "email_1_created_-1");
		assertEquals(new Document("email", 1).append("created", -1), created.get("key", Document.class));
		assertEquals(true, created.get("unique"));
		assertEquals(3600, ((Number) created.get("expireAfterSeconds")).intValue());
	}

	@Test
	void modifyRecreatesAndInvalidJsonIsRefused() {
		createTwoFieldIndex("i2");
		IndexTab tab = open("i2", "email_1_created_-1");
		IndexFieldsTab fields = fields(tab);
		// Flipping Unique on the loaded index needs a drop and re-create. The dialog for that,
		// answered below, is expected to have the title Modify Index.
		click(button(fields, "Unique"));
		String[] title = new String[1];
		answerDialog("Drop and Re-create Index", title);
		click(button(tab, "Re-create Index"));
		waitBuilt(tab);
		assertEquals("Modify Index", title[0]);
		// The re-created index has no unique key, so the change reached the server.
		assertNull(index("i2", "email_1_created_-1").get("unique"));

		// invalid JSON in the JSON view: its error shows and nothing is sent
		IndexJsonSubTab json = subTab(tab, IndexJsonSubTab.class);
		tab.getTabFolder().selectTab(json);
		// Both the folder's selection and the tab's activeTab field are pointed at the JSON view
		// before its value is loaded and edited.
		tab.activeTab = json;
		json.loadValue();
		// An unterminated object. The validation dialog that follows is answered with OK, and its
		// title is recorded in title[0].
		json.optionsEditor.setText("{ unique: true, ");
		answerDialog("OK", title);
		click(button(tab, "Re-create Index"));
		waitUntil(() -> "JSON Validation".equals(title[0]));
		// The index still has no unique key, so the invalid options were never sent.
		assertNull(index("i2", "email_1_created_-1").get("unique"));
	}

	@Test
	void hideUnhideAndDrop() {
		createTwoFieldIndex("i3");
		// Tree nodes are built by hand, as the connection tree would supply them, so the app's
		// hide, unhide and drop actions can be called directly.
		DatabaseNode shop = new DatabaseNode("shop", new ConnectionNode(connection));
		IndexNode node = new IndexNode(new IndexInfo("email_1_created_-1", false), new CollectionNode("i3", shop.getCollectionsNode()));
		window.getApp().setIndexHidden(List.of(node), true);
		waitUntil(() -> Boolean.TRUE.equals(index("i3", "email_1_created_-1").get("hidden")));
		window.getApp().setIndexHidden(List.of(node), false);
		// After unhiding, the hidden key is removed from the index entry rather than set to false.
		waitUntil(() -> index("i3", "email_1_created_-1").get("hidden") == null);
		String[] title = new String[1];
		answerDialog("Drop Index", title);
		window.getApp().dropIndexes(List.of(node));
		waitUntil(() -> index("i3", "email_1_created_-1") == null);
		assertEquals("Drop Index", title[0]);
	}
}
