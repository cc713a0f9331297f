/*
 * Tests ConnectionManager, Connection and the connection-tree model against an in-process MongoDB
 * server started once for the class and seeded with a shop database (two collections, an index, a
 * view and a GridFS bucket) and a logs database. Each test builds its own ConnectionManager on
 * connections.json in a fresh temporary folder and installs it as the shared instance, so saved
 * connections do not carry over between tests. The tests cover connecting and loading database
 * contents into tree nodes, reopening and disconnecting, persistence of saved connection details,
 * keeping an unreadable file aside, URI handling for one replica-set member, and saving open tree
 * nodes.
 */
package t3.utils.connman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.gridfs.GridFSBuckets;

import app.explorer.resources.LocalResourcesNode;
import app.sharing.ResourceType;
import de.bwaldvogel.mongo.MongoServer;
import stubs.mongo.MongoStandIn;
import t3.utils.connman.address.ServerAddress;
import t3.utils.conntree.CollectionNode;
import t3.utils.conntree.ConnectionNode;
import t3.utils.conntree.ConnectionTreeState;
import t3.utils.conntree.DataSource;
import t3.utils.conntree.DatabaseNode;
import t3.utils.conntree.IndexNode;
import t3.utils.conntree.SchemaSource;
import t3.utils.conntree.folders.DatabaseObjectNode;
import t3.utils.nodes.NodeDocument;

/** Connect to the MongoDB stand-in, load the tree model, refresh, disconnect, persist. */
class ConnectionTreeTest {
	static MongoServer server;
	static int port;

	@TempDir
	Path dir;

	@BeforeAll
	static void startServer() {
		server = MongoStandIn.start(0);
		// The port the server actually listens on is read back from its bound address and used by
		// every test.
		port = server.getLocalAddress().getPort();
		try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:" + port)) {
			MongoDatabase shop = client.getDatabase("shop");
			shop.getCollection("orders").insertOne(new Document("customer", "ann").append("total", 30));
			shop.getCollection("orders").createIndex(new Document("customer", 1));
			shop.getCollection("products").insertOne(new Document("name", "pen"));
			shop.createView("bigOrders", "orders", List.of(new Document("$match", new Document("total", new Document("$gt", 20)))));
			// Uploading one file creates the images.files and images.chunks collections, which the
			// tree later lists as collections and also as the images bucket.
			GridFSBuckets.create(shop, "images").uploadFromStream("a.png", new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
			client.getDatabase("logs").getCollection("events").insertOne(new Document("e", 1));
		}
	}

	@AfterAll
	static void stopServer() {
		server.shutdownNow();
	}

	private ConnectionManager manager() {
		ConnectionManager manager = new ConnectionManager(dir.resolve("connections.json"));
		// From here on, code that asks ConnectionManager.getInstance() gets this manager, bound to
		// the test's own file.
		ConnectionManager.setInstance(manager);
		return manager;
	}

	private static List<String> names(DatabaseObjectNode folder) {
		return folder.getItems().stream().map(DataSource::getName).collect(Collectors.toList());
	}

	/**
	 * The loaders complete the future with a Throwable or with null; null within 10 seconds means
	 * the load succeeded.
	 */
	private static void await(CompletableFuture<Throwable> done) throws Exception {
		assertNull(done.get(10, TimeUnit.SECONDS));
	}

	@Test
	void connectAndLoadTheTree() throws Exception {
		ConnectionManager manager = manager();
		ConnectionInfo info = new ConnectionInfo("local", "127.0.0.1", port, "");
		manager.add(info);
		Connection connection = manager.connect(info, ConnectTrigger.CONNECT, null).get(10, TimeUnit.SECONDS);
		assertTrue(connection.isConnected());
		assertTrue(connection.isServerVersionKnown());
		assertTrue(connection.isAtLeast(t3.utils.connman.version.Versions.of(3, 4)));
		assertTrue(manager.getConnections().contains(connection));

		ConnectionNode node = ConnectionNode.create(connection);
		List<String> databases = new ArrayList<>();
		node.getChildren().forEach(db -> databases.add(((DatabaseNode) db).getName()));
		// Both seeded databases are listed, in name order: logs before shop.
		assertEquals(List.of("logs", "shop"), databases);

		DatabaseNode shop = node.findChild("shop");
		CompletableFuture<Throwable> loaded = new CompletableFuture<>();
		// The call returns null and reports its outcome only through the callback; shop.load(null)
		// runs after the await, so the contents are already loaded when the node reads them.
		assertNull(connection.loadDatabaseContents("shop", false, loaded::complete));
		await(loaded);
		shop.load(null);
		assertFalse(shop.isUnavailable());
		// The two GridFS collections appear among the collections as well as under buckets, all in
		// name order.
		assertEquals(List.of("images.chunks", "images.files", "orders", "products"), names(shop.getCollectionsNode()));
		assertEquals(List.of("bigOrders"), names(shop.getViewsNode()));
		assertEquals("orders", ((SchemaSource) shop.getViewsNode().findChild("bigOrders")).getViewOn());
		assertEquals(List.of("images"), names(shop.getBucketsNode()));
		assertNotNull(connection.findView("shop", "bigOrders"));

		// The indexes come with the collections, so the tree shows a collection's expander.
		CollectionNode orders = shop.findCollection("orders");
		assertEquals(List.of("_id_", "customer_1"), orders.getIndexes().stream().map(IndexNode::getIndexName).collect(Collectors.toList()));
		// A refresh of the database shows the indexes the server has now.
		connection.getDatabase("shop").getCollection("orders").dropIndex("customer_1");
		CompletableFuture<Throwable> refreshed = new CompletableFuture<>();
		// Passing true reloads from the server and picks up the dropped index; orders is the node
		// fetched earlier, so its index list changes in place.
		connection.loadDatabaseContents("shop", true, refreshed::complete);
		await(refreshed);
		shop.load(null);
		assertEquals(List.of("_id_"), orders.getIndexes().stream().map(IndexNode::getIndexName).collect(Collectors.toList()));
		// The server is shared by the class, so the index is recreated to restore the seeded state
		// for other tests.
		connection.getDatabase("shop").getCollection("orders").createIndex(new Document("customer", 1));

		CountDownLatch tooltip = new CountDownLatch(1);
		// The callback hands its text back through the one-element array, and the latch makes the
		// main thread wait until it has been written.
		String[] text = new String[1];
		node.fetchToolTip(t -> {
			text[0] = t.toString();
			tooltip.countDown();
		}, true);
		assertTrue(tooltip.await(10, TimeUnit.SECONDS));
		assertTrue(text[0].contains("127.0.0.1:" + port), text[0]);
		manager.closeAllConnections();
	}

	@Test
	void refreshAndDisconnect() throws Exception {
		ConnectionManager manager = manager();
		Connection connection = manager.getConnectionFactory().connect(new ConnectionInfo("local", "127.0.0.1", port, ""));
		// The images.* GridFS collections are filtered out so only the plain collections are
		// compared.
		assertEquals(List.of("orders", "products"), connection.getCollectionNames("shop").stream().filter(n -> !n.startsWith("images")).collect(Collectors.toList()));
		connection.getDatabase("shop").getCollection("fresh").insertOne(new Document("x", 1));
		// The new collection is not listed yet, so this connection answers from names it already
		// loaded instead of asking the server on every call.
		assertFalse(connection.getCollectionNames("shop").contains("fresh"));

		// reopen gives a new Connection that sees the new collection and takes the old one's place
		// in the manager's list.
		Connection fresh = manager.reopen(connection);
		assertNotSame(connection, fresh);
		assertTrue(fresh.getCollectionNames("shop").contains("fresh"));
		assertTrue(manager.getConnections().contains(fresh));
		assertFalse(manager.getConnections().contains(connection));

		manager.disconnect(fresh);
		assertTrue(fresh.isClosed());
		assertFalse(manager.getConnections().contains(fresh));
		// The test also requires that the replaced connection still hands out a database handle
		// without throwing.
		connection.getDatabase("shop");
	}

	@Test
	void savedConnectionsSurviveARestart() throws Exception {
		ConnectionManager manager = manager();
		ConnectionInfo info = new ConnectionInfo("production", "db.example.org", 27018, "shop");
		info.setUserName("ann");
		info.setReadOnly(true);
		info.setColorText("#ff0000");
		manager.add(info);
		// My Resources lists the saved connections; they are saved as plain data afterwards.
		new LocalResourcesNode().resetForType(ResourceType.MONGODB_CONNECTION);
		ConnectionInfo local = new ConnectionInfo("local", "127.0.0.1", port, "");
		manager.add(local);
		manager.getConnectionFactory().connect(local).close();
		// Removing the second saved entry and adding local again still leaves two entries, as the
		// reload below checks.
		manager.remove(manager.getAll().get(1).getId());
		manager.add(local);

		// A second manager on the same file reads back what the first one wrote, as at the next
		// program start.
		ConnectionManager reloaded = new ConnectionManager(dir.resolve("connections.json"));
		assertEquals(2, reloaded.getAll().size());
		ConnectionInfo back = reloaded.getConnectionInfo(info.getId());
		assertEquals("production", back.getName());
		assertEquals("db.example.org", back.getHost());
		assertEquals(27018, back.getPort());
		assertEquals("shop", back.getDatabase());
		assertEquals("ann", back.getUserName());
		assertTrue(back.isReadOnly());
		assertEquals("#ff0000", back.getColorText());
	}

	@Test
	void unreadableSavedConnectionsAreKeptAside() throws Exception {
		Path file = dir.resolve("connections.json");
		// The file is cut off after an opening bracket, so it cannot be read as JSON.
		Files.writeString(file, "{\"connections\": [");
		ConnectionManager manager = new ConnectionManager(file);
		// After an add, the unreadable original is found unchanged in connections.json.unreadable,
		// and the file reloads with only the new entry.
		manager.add(new ConnectionInfo("local", "127.0.0.1", port, ""));
		assertEquals("{\"connections\": [", Files.readString(dir.resolve("connections.json.unreadable")));
		assertEquals(1, new ConnectionManager(file).getAll().size());
	}

	@Test
	void memberOfAUriConnectionKeepsItsLogin() {
		ConnectionInfo info = new ConnectionInfo();
		// forServer turns a replica-set URI into one for a single host: only the chosen host
		// remains, replicaSet is dropped, the login and authSource are kept, and
		// directConnection=true is added.
		info.setUri("mongodb://ann:secret@h1:27017,h2:27018/shop?replicaSet=rs0&authSource=admin");
		assertEquals("mongodb://ann:secret@h2:27018/shop?authSource=admin&directConnection=true",
				info.forServer(new ServerAddress("h2", 27018)).toConnectionString());
	}

	@Test
	void openConnectionNodesAreSavedAndReadBack() throws Exception {
		manager();
		Connection connection = ConnectionManager.getInstance().getConnectionFactory().connect(new ConnectionInfo("local", "127.0.0.1", port, ""));
		ConnectionNode node = ConnectionNode.create(connection);
		Path file = dir.resolve("state/tree.json");
		// The state folder does not exist beforehand, so save has to create it.
		ConnectionTreeState.save(file, List.of(node));
		List<Map> saved = ConnectionTreeState.read(file);
		assertEquals(1, saved.size());
		NodeDocument document = ConnectionTreeState.nodeFactory().read(saved.get(0));
		assertEquals("ConnectionNode", document.getType());
		assertEquals(connection.getId().toString(), document.getValue("connectionId"));
		// The saved node records type ConnectionNode, version 4 and the connection's id, which is
		// enough to find the connection again when the tree is read back.
		assertEquals(4, document.getVersion());
		assertEquals(0, document.getValue("port"));
		connection.close();
	}
}
