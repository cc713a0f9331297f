/*
 * Shows the connection tree in a JFace TreeViewer whose content provider is set to show indexes,
 * functions and views, and checks each level in turn: a connection's databases, a database's fixed
 * folders, then collections, views and a collection's indexes. Collections and indexes load in the
 * background, so the test pumps the SWT event loop until they arrive. The server, connection and
 * shell are created inside the test and released in finally.
 */
package t3.utils.conntree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.bwaldvogel.mongo.MongoServer;
import stubs.mongo.MongoStandIn;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;

/** The connection tree in the viewer: server -> databases -> folders -> collections/views -> indexes, loaded lazily. */
class ConnectionTreeContentProviderTest {
	@TempDir
	Path dir;

	private static void pumpUntil(Display display, BooleanSupplier condition) {
		// pumpUntil gives up after 10 seconds and then fails through the final assertion.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// When no event is waiting, an empty 20 ms timer makes sure sleep() wakes up again, so
			// the condition is rechecked even if background work posts nothing to the display.
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> {
				});
				display.sleep();
			}
		}
		assertTrue(condition.getAsBoolean(), "timed out");
	}

	private static List<String> names(Object[] nodes) {
		return Arrays.stream(nodes).map(Object::toString).collect(Collectors.toList());
	}

	@Test
	void showsDatabasesFoldersCollectionsViewsAndIndexes() throws Exception {
		MongoServer server = MongoStandIn.start(0);
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			ConnectionManager.setInstance(new ConnectionManager(dir.resolve("connections.json")));
			Connection connection = ConnectionManager.getInstance().getConnectionFactory()
					.connect(new ConnectionInfo("local", "127.0.0.1", server.getLocalAddress().getPort(), ""));
			connection.getDatabase("shop").getCollection("orders").insertOne(new Document("a", 1));
			connection.getDatabase("shop").getCollection("orders").createIndex(new Document("a", 1));
			connection.getDatabase("shop").createView("recent", "orders", List.of());

			TreeViewer viewer = new TreeViewer(shell);
			ConnectionTreeContentProvider provider = new ConnectionTreeContentProvider(viewer,
					ConnectionTreeContentProvider.SHOW_INDEXES | ConnectionTreeContentProvider.SHOW_FUNCTIONS);
			provider.setShowViews(true);
			viewer.setContentProvider(provider);
			List<Object> nodes = new ArrayList<>();
			ConnectionNode node = ConnectionNode.create(connection);
			nodes.add(node);
			viewer.setInput(nodes);

			DatabaseNode shop = node.findChild("shop");
			assertEquals(List.of("shop"), names(provider.getChildren(node)));
			// The folder labels are fixed and present before the collections have loaded.
			assertEquals(List.of("Collections", "Views", "Functions", "System"), names(provider.getChildren(shop)));
			pumpUntil(display, shop::isCollectionsLoaded);
			assertEquals(List.of("orders"), names(provider.getChildren(shop.getCollectionsNode())));
			assertEquals(List.of("recent"), names(provider.getChildren(shop.getViewsNode())));

			CollectionNode orders = shop.findCollection("orders");
			// The first getChildren call on a collection starts the index load; pumpUntil then
			// asks again until both indexes, _id_ and a_1, are returned.
			provider.getChildren(orders);
			pumpUntil(display, () -> provider.getChildren(orders).length == 2);
			assertEquals(List.of("_id_", "a_1"), names(provider.getChildren(orders)));
			connection.close();
		} finally {
			shell.dispose();
			server.shutdownNow();
		}
	}
}
