/*
 * Starts the real application twice on the JUnit thread and checks it from a helper thread that
 * reaches the widgets through Display.syncExec. setUp points the app home at a temp folder, starts
 * a local licence server and a local MongoServer, seeds the shop database and saves one
 * connection. In the first run, drive closes the Features dialog, checks the window's parts,
 * toggles the toolbar, connects through the Connect dialog and opens two collection tabs. The
 * helper thread then closes every shell, so AppLauncher.run returns. The second run checks what
 * was restored. The helper threads report back through the shared seen and restored lists and the
 * failure reference.
 */
package t3.eldanex.mongodb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import eldanex.gui.CollectionTab;
import eldanex.gui.ConnectionTreeActions;
import eldanex.gui.GlobalToolBar;
import stubs.licence.LicenceServerStandIn;
import stubs.mongo.MongoStandIn;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.conntree.CollectionNode;
import t3.utils.conntree.ConnectionNode;
import t3.utils.conntree.DatabaseNode;
import t3.utils.settings.AppSettings;
import t3.utils.swt.tabs.TabConnections;
import t3.utils.swt.tabs.TabDocument;

/**
 * The start opens the main window (menu bar, toolbar, connection tree, tab area); closing it
 * ends the event loop with the window state saved, and the next start restores it (the connection
 * open at exit is open again). The View menu hides and shows the global toolbar. The
 * toolbar's Connect button opens the connect dialog; the saved connection picked there shows the
 * server's database and collection in the tree; restored tabs get that connection back by its id,
 * and the tree shows it once.
 */
class MainWindowTest {

	/**
	 * Static and shared by the whole class; eldanex.home points here, so the saved connections and
	 * the state folder walked after the first run live in this folder.
	 */
	@TempDir
	static Path home;
	static MongoServer mongo;
	static HttpServer licence;

	@BeforeAll
	static void setUp() throws Exception {
		System.setProperty("eldanex.home", home.toString());
		// Port 0 lets the OS pick a free port; the real port is read back from getAddress for the
		// URL.
		licence = LicenceServerStandIn.start(0);
		AppSettings.getInstance().setLicenceServerUrl("http://127.0.0.1:" + licence.getAddress().getPort());
		AppSettings.getInstance().setFeedUrl("http://127.0.0.1:1");
		AppSettings.getInstance().setCheckForUpdates(false);
		AppSettings.getInstance().save();
		mongo = MongoStandIn.start(0);
		int port = mongo.getLocalAddress().getPort();
		// This client is used only for seeding and is closed before the app connects; orders is
		// looked for in the tree, and customers is the collection the rename step targets.
		try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:" + port)) {
			client.getDatabase("shop").getCollection("orders").insertOne(new Document("item", "pen"));
			client.getDatabase("shop").getCollection("customers").insertOne(new Document("name", "Ann"));
		}
		// Singletons may hold other tests' values: this test's saved connections and toolbar.
		ConnectionManager.setInstance(new ConnectionManager(home.resolve("connections.json")));
		ConnectionManager.getInstance().add(new ConnectionInfo("stand-in", "127.0.0.1", port, ""));
		AppSettings.getInstance().setShowLabels(true);
		AppSettings.getInstance().setIconSize(24);
		AppSettings.getInstance().save();
	}

	@AfterAll
	static void tearDown() {
		// setUp may fail before either server is assigned, and tearDown still runs, so each is
		// checked for null.
		if (mongo != null) {
			mongo.shutdownNow();
		}
		if (licence != null) {
			licence.stop(0);
		}
	}

	@Test
	void startConnectAndClose() throws Exception {
		// Skips the test, rather than failing it, on a non-Windows machine with no DISPLAY
		// variable.
		assumeTrue(System.getenv("DISPLAY") != null || System.getProperty("os.name").startsWith("Windows"), "needs a display");
		// SWT allows one display: one left by an earlier test on this thread is closed first.
		Display left = Display.getCurrent();
		if (left != null && !left.isDisposed()) {
			left.dispose();
		}
		// This thread becomes the UI thread, because AppLauncher.run below runs the event loop on
		// it; the helper threads find its display with Display.findDisplay(ui).
		Thread ui = Thread.currentThread();
		List<String> seen = new ArrayList<>();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		Thread driver = new Thread(() -> {
			try {
				drive(ui, seen);
			} catch (Throwable t) {
				failure.set(t);
			} finally {
				Display display = Display.findDisplay(ui);
				if (display != null && !display.isDisposed()) {
					display.asyncExec(() -> {
						for (Shell shell : display.getShells()) {
							shell.close();
						}
					});
				}
			}
		}, "test-driver");
		// A daemon thread, so a driver still waiting does not keep the JVM alive after the test
		// ends.
		driver.setDaemon(true);
		driver.start();

		// Blocks here, running the UI, until the helper thread closes the shells.
		AppLauncher.run();
		driver.join(10_000);

		if (failure.get() != null) {
			// The message includes seen, which shows how far the drive got before it failed.
			throw new AssertionError("driving the window failed: " + seen, failure.get());
		}
		assertTrue(seen.contains("menu bar"), seen.toString());
		assertTrue(seen.contains("toolbar"), seen.toString());
		assertTrue(seen.contains("tree"), seen.toString());
		assertTrue(seen.contains("toolbar hidden") && seen.contains("toolbar shown"), seen.toString());
		assertTrue(seen.contains("shop"), seen.toString());
		assertTrue(seen.contains("orders"), seen.toString());
		// Closing the window saved its state in the state folder.
		try (Stream<Path> files = Files.walk(home.resolve("state"))) {
			// A file that cannot be read yields "" from read, so it simply fails to match instead
			// of ending the walk.
			assertTrue(files.filter(Files::isRegularFile).anyMatch(f -> read(f).contains("window.openConnectionsTree.weights")),
					"window state saved");
		}

		// The next start restores it: the connection open at exit is open again in the tree.
		List<String> restored = new ArrayList<>();
		// Kept so the second helper waits for a new main window, not the one left over from the
		// first run.
		ConnectionTreeActions first = AppLauncher.getMainWindow();
		Thread second = new Thread(() -> {
			try {
				Display display = waitFor(() -> Display.findDisplay(ui));
				ConnectionTreeActions window = waitFor(() -> AppLauncher.getMainWindow() != null && AppLauncher.getMainWindow() != first && AppLauncher.getMainWindow().getApp() != null ? AppLauncher.getMainWindow() : null);
				waitFor(() -> syncCall(display, () -> {
					for (TreeItem item : window.getTabState().getTree().getItems()) {
						if (item.getText().contains("stand-in")) {
							restored.add(item.getText());
							// The first-run features dialog showed once only.
							if (shellTitled(display, "Features") != null) {
								restored.add("features dialog again");
							}
							return Boolean.TRUE;
						}
					}
					return null;
				}));
				// The two restored collection tabs get the connection that the tree reopened: it shows once.
				waitFor(() -> syncCall(display, () -> Arrays.stream(window.getTabFolder().getTabs()).filter(tab -> tab.getControl() instanceof CollectionTab
						&& ((CollectionTab) tab.getControl()).getConnection() != null).count() == 2 ? Boolean.TRUE : null));
				assertEquals(1L, (long) syncCall(display, () -> Arrays.stream(window.getTabState().getTree().getItems()).filter(item -> item.getText().contains("stand-in")).count()));
				// A restored tab gets its saved connection back by its id.
				AtomicReference<Object> back = new AtomicReference<>();
				syncCall(display, () -> {
					// The callback may run later; it stores "none" for a null connection so that
					// waitFor still ends and the instanceof check below fails with that value in
					// its message.
					TabConnections.resolve(ConnectionManager.getInstance().getAll().get(0).getId(), c -> back.set(c == null ? "none" : c));
					return null;
				});
				assertTrue(waitFor(back::get) instanceof Connection, "connection of a restored tab: " + back.get());
				// A restored tab follows a rename of its collection.
				assertEquals("clients", syncCall(display, () -> {
					CollectionTab customers = (CollectionTab) Arrays.stream(window.getTabFolder().getTabs()).map(tab -> tab.getControl())
							.filter(c -> c instanceof CollectionTab && "customers".equals(((CollectionTab) c).getCollectionName())).findFirst().orElseThrow();
					// The node chain is built by hand on the tab's own connection, so the rename
					// task gets the same connection the restored tab holds.
					DatabaseNode shop = new DatabaseNode("shop", new ConnectionNode(customers.getConnection()));
					new RenameCollectionUiTask(window.getApp(), new CollectionNode("customers", shop.getCollectionsNode()), "clients",
							customers.getConnection(), shop).run();
					// Read after run returns: the tab must already report the new name, "clients".
					return customers.getCollectionName();
				}));
			} catch (Throwable t) {
				failure.set(t);
			} finally {
				Display display = Display.findDisplay(ui);
				if (display != null && !display.isDisposed()) {
					display.asyncExec(() -> {
						for (Shell shell : display.getShells()) {
							shell.close();
						}
					});
				}
			}
		}, "test-driver-2");
		second.setDaemon(true);
		second.start();
		// As in a new process: the first start's resolver is gone.
		TabConnections.setResolver(null);
		AppLauncher.run();
		second.join(10_000);
		if (failure.get() != null) {
			throw new AssertionError("the second start failed", failure.get());
		}
		// Exactly one entry means the connection was found and the "features dialog again" marker
		// was not added.
		assertEquals(1, restored.size(), restored.toString());
	}

	/**
	 * Reads a whole file as text and returns "" on any failure.
	 */
	private static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (Exception e) {
			return "";
		}
	}

	/** Runs on the driver thread: waits for the window, connects through the dialog, checks the tree. */
	private static void drive(Thread ui, List<String> seen) throws Exception {
		// Polls until the UI thread has created its display, then until the main window exists
		// with its app set.
		Display display = waitFor(() -> Display.findDisplay(ui));
		ConnectionTreeActions window = waitFor(() -> AppLauncher.getMainWindow() != null && AppLauncher.getMainWindow().getApp() != null ? AppLauncher.getMainWindow() : null);
		// The first-run features dialog: close it.
		Shell features = waitFor(() -> syncCall(display, () -> shellTitled(display, "Features")));
		syncCall(display, () -> {
			features.close();
			return null;
		});
		syncCall(display, () -> {
			Shell shell = window.getShell();
			if (shell.getMenuBar() != null && shell.getMenuBar().getItemCount() > 0) {
				seen.add("menu bar");
			}
			for (Control c : shell.getChildren()) {
				// Matched by simple class name, so the toolbar's container type is not needed
				// here.
				if (c.getClass().getSimpleName().equals("ToolBarContainer")) {
					seen.add("toolbar");
				}
			}
			if (window.getTabState().getTree() != null) {
				seen.add("tree");
			}
			return null;
		});
		// View > Show/Hide Global Toolbar hides the toolbar and shows it again.
		syncCall(display, () -> {
			MenuItem toggle = menuItem(window.getShell().getMenuBar(), "Show/Hide Global Toolbar");
			// notifyListeners fires the item's selection listeners directly; the same call twice
			// must hide the toolbar and then show it again.
			toggle.notifyListeners(SWT.Selection, new Event());
			if (!GlobalToolBar.isToolBarVisible()) {
				seen.add("toolbar hidden");
			}
			toggle.notifyListeners(SWT.Selection, new Event());
			if (GlobalToolBar.isToolBarVisible()) {
				seen.add("toolbar shown");
			}
			return null;
		});
		// The toolbar's Connect button opens the connect dialog (modal: pressed later, driven from here).
		ToolItem connectButton = syncCall(display, () -> connectItem(window.getShell()));
		// syncExec would not return while the modal dialog's open call blocks the UI thread, so
		// the press is queued with asyncExec and the dialog is driven from this thread.
		display.asyncExec(() -> connectButton.notifyListeners(SWT.Selection, new Event()));
		Shell connect = waitFor(() -> syncCall(display, () -> shellTitled(display, "Connect")));
		syncCall(display, () -> {
			for (Control control : all(connect)) {
				if (control instanceof Table) {
					Table table = (Table) control;
					for (TableItem row : table.getItems()) {
						if ("stand-in".equals(row.getText(0))) {
							table.setSelection(row);
						}
					}
				}
			}
			connect.getDefaultButton().notifyListeners(SWT.Selection, new Event());
			return null;
		});
		// The tree shows the connection, its database and, expanded, its collection.
		waitFor(() -> syncCall(display, () -> {
			Tree tree = window.getTabState().getTree();
			for (TreeItem connection : tree.getItems()) {
				connection.setExpanded(true);
				window.getTabState().getViewer().setExpandedState(connection.getData(), true);
				for (TreeItem db : connection.getItems()) {
					if ("shop".equals(db.getText())) {
						seen.add("shop");
						window.getTabState().getViewer().expandToLevel(db.getData(), 3);
						if (containsText(db, "orders")) {
							seen.add("orders");
							// Two collection tabs on the connection (behind the licence gate), for the next start to restore.
							Connection open = window.getApp().findConnection(ConnectionManager.getInstance().getAll().get(0).getId());
							for (String name : List.of("orders", "customers")) {
								TabDocument document = window.getTabFolder().getSelectedDocument();
								CollectionTab.create(document, window, open, window.getTabFolder().addTab(document), "shop", name);
							}
							return Boolean.TRUE;
						}
					}
				}
			}
			return null;
		}));
	}

	/**
	 * Searches depth first through submenus. The "&" mnemonic markers are stripped and the text is
	 * matched as a prefix, so "Show/Hide Global Toolbar" also matches a label with an accelerator
	 * after it. Returns null if nothing matches.
	 */
	private static MenuItem menuItem(Menu menu, String text) {
		for (MenuItem item : menu.getItems()) {
			if (item.getText().replace("&", "").startsWith(text)) {
				return item;
			}
			if (item.getMenu() != null) {
				MenuItem found = menuItem(item.getMenu(), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The global toolbar's Connect button (GlobalToolBar marks it with a data key). */
	private static ToolItem connectItem(Composite parent) {
		for (Control control : all(parent)) {
			if (control instanceof ToolBar) {
				for (ToolItem item : ((ToolBar) control).getItems()) {
					if (item.getData("SWTBOT_ID_KEY_TOOLBAR_CONNECT_BUTTON") != null) {
						return item;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Flattens the widget tree in pre-order: each control comes before its descendants.
	 */
	private static List<Control> all(Composite parent) {
		List<Control> result = new ArrayList<>();
		for (Control control : parent.getChildren()) {
			result.add(control);
			if (control instanceof Composite) {
				result.addAll(all((Composite) control));
			}
		}
		return result;
	}

	/**
	 * True if any descendant at any depth has exactly this text; the item's own text is not
	 * checked.
	 */
	private static boolean containsText(TreeItem item, String text) {
		for (TreeItem child : item.getItems()) {
			if (text.equals(child.getText()) || containsText(child, text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first visible, undisposed shell whose title ends with title, or null; null lets
	 * waitFor keep polling.
	 */
	private static Shell shellTitled(Display display, String title) {
		for (Shell shell : display.getShells()) {
			if (!shell.isDisposed() && shell.getText() != null && shell.getText().endsWith(title) && shell.isVisible()) {
				return shell;
			}
		}
		return null;
	}

	/**
	 * Runs call on the UI thread and blocks the calling thread until it returns. Exceptions thrown
	 * inside are caught there and rethrown here, so they fail the helper thread's try block
	 * instead of reaching the event loop.
	 */
	private static <T> T syncCall(Display display, Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		display.syncExec(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	/**
	 * Calls probe every 200 ms until it returns non-null, for at most 60 seconds. An exception
	 * from probe ends the wait at once. For example, a probe that succeeds on its third call
	 * returns after about 400 ms.
	 */
	private static <T> T waitFor(Callable<T> probe) throws Exception {
		long end = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < end) {
			T value = probe.call();
			if (value != null) {
				return value;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("timed out");
	}
}
