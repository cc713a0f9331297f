package t3.eldanex.mongodb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.index.model.IndexDefinition;
import t3.eldanex.gui.index.support.IndexDocumentValidator;
import t3.eldanex.gui.index.types.IndexFieldType;
import t3.utils.IndexDefinitionReader;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.conntree.CollectionNode;
import t3.utils.conntree.ConnectionNode;
import t3.utils.conntree.DatabaseNode;
import t3.utils.conntree.IndexInfo;
import t3.utils.conntree.IndexNode;
import t3.utils.document.DocumentField;
import t3.utils.document.RootDocument;
import t3.utils.json.parser.document.DocumentJsonParser;
import t3.utils.mongo.BsonConverter;

/**
 * The index jobs below the index tab: the model it fills, and the AppController's index tasks, against
 * the MongoDB stand-in.
 */
class IndexJobsTest {
	static MongoServer server;
	static Connection connection;

	@BeforeAll
	static void start() throws Exception {
		server = MongoStandIn.start(0);
		int port = server.getLocalAddress().getPort();
		connection = new Connection(new ConnectionInfo("local", "127.0.0.1", port, ""),
			MongoClients.create("mongodb://127.0.0.1:" + port)).open();
		for (String name : List.of("i1", "i2", "i3")) {
			// One document per collection makes the collection exist and gives the TTL field
			// created a date value.
			collection(name).insertOne(new Document("email", "ann@example.org").append("created", new Date()));
		}
	}

	@AfterAll
	static void stop() {
		connection.close();
		server.shutdownNow();
	}

	/** Each test works on its own collection, named like its index. */
	static MongoCollection<Document> collection(String name) {
		return connection.getDatabase("shop").getCollection(name);
	}

	static Document index(String name) {
		// Scans the collection's indexes for one with the given name; a null result is how tests
		// check that an index is gone.
		for (Document d : collection(name).listIndexes()) {
			if (name.equals(d.getString("name"))) {
				return d;
			}
		}
		return null;
	}

	/** What IndexTab's create button hands to AppController.createIndex, run as its task does (on the collection named like the index). */
	static boolean[] build(IndexDefinition def, boolean dropExisting, String oldName) throws Exception {
		// A one-element array lets the task report through element 0 whether it dropped an
		// existing index.
		boolean[] dropped = { false };
		// The definition's name is passed twice, so collection and index share it. Keys go to the
		// server as a BSON document built by BsonConverter, and options as built by
		// toIndexOptions.
		new CreateIndexTask(null, connection, "shop", def.getName(), dropExisting, oldName, dropped,
			BsonConverter.toDocument(def.getKeys()), def.toIndexOptions(), def.getName()).doInBackground();
		return dropped;
	}

	static IndexNode node(String collection, String name) {
		DatabaseNode shop = new DatabaseNode("shop", new ConnectionNode(connection));
		// The index node hangs under a freshly built collection node in shop, which the hide and
		// drop tasks receive in place of a loaded tree.
		return new IndexNode(new IndexInfo(name, false), new CollectionNode(collection, shop.getCollectionsNode()));
	}

	/** Two fields, unique and TTL, as the fields tab puts them into the model. */
	static IndexDefinition twoFieldIndex(String name) {
		RootDocument keys = new RootDocument();
		keys.addChild(new DocumentField("email", IndexFieldType.ASCENDING.toFieldType(), IndexFieldType.ASCENDING.getValue()));
		keys.addChild(new DocumentField("created", IndexFieldType.DESCENDING.toFieldType(), IndexFieldType.DESCENDING.getValue()));
		IndexDefinition def = new IndexDefinition();
		def.setKeys(keys);
		def.setName(name);
		def.setUnique(true);
		def.setExpireAfterSeconds(3600L);
		return def;
	}

	@Test
	void createTwoFieldUniqueTtlIndex() throws Exception {
		IndexDefinition def = twoFieldIndex("i1");
		assertTrue(IndexDocumentValidator.validateFields(def.getKeys()).isEmpty());
		assertTrue(IndexDocumentValidator.validateOptions(def.getOptions()).isEmpty());
		// With dropExisting false, nothing is dropped, so element 0 stays false.
		assertFalse(build(def, false, null)[0]);
		Document created = index("i1");
		assertEquals(new Document("email", 1).append("created", -1), created.get("key", Document.class));
		assertEquals(true, created.get("unique"));
		// The expiry is read through Number, so the check holds whether the server returns an int
		// or a long.
		assertEquals(3600, ((Number) created.get("expireAfterSeconds")).intValue());
	}

	@Test
	void modifyDropsAndRecreatesAndInvalidInputIsRefused() throws Exception {
		build(twoFieldIndex("i2"), false, null);
		IndexDefinition loaded = IndexDefinitionReader.read(connection.getClient(), "shop", "i2", "i2");
		assertNotNull(loaded);
		assertTrue(loaded.isUnique());
		assertEquals(3600L, loaded.getExpireAfterSeconds());
		List<String> names = new ArrayList<>();
		loaded.getKeys().getChildren().forEach(f -> names.add(((DocumentField) f).getName()));
		assertEquals(List.of("email", "created"), names);
		loaded.setUnique(false);
		loaded.setExpireAfterSeconds(null);
		// With dropExisting true and old name i2, the task drops the index and reports that in
		// element 0, then recreates it without unique or TTL.
		assertTrue(build(loaded, true, "i2")[0]);
		Document rebuilt = index("i2");
		assertNull(rebuilt.get("unique"));
		assertNull(rebuilt.get("expireAfterSeconds"));

		// what the JSON view refuses: invalid JSON, an unknown key type, an unknown option
		assertThrows(Exception.class, () -> new DocumentJsonParser().parse("{ email: 1, ", true));
		RootDocument bad = new RootDocument();
		// The value "sideways" is not a known key type, so validateFields returns a message.
		bad.addChild(new DocumentField("email", IndexFieldType.TEXT.toFieldType(), "sideways"));
		assertTrue(IndexDocumentValidator.validateFields(bad).isPresent());
		RootDocument badOptions = new RootDocument();
		// The misspelled option name "uniqe" is unknown, so validateOptions returns a message.
		badOptions.addChild(new DocumentField("uniqe", IndexFieldType.TEXT.toFieldType(), "yes"));
		assertTrue(IndexDocumentValidator.validateOptions(badOptions).isPresent());
	}

	@Test
	void hideUnhideAndDrop() throws Exception {
		build(twoFieldIndex("i3"), false, null);
		IndexNode node = node("i3", "i3");
		new SetIndexHiddenTask(null, List.of(node), connection, true).doInBackground();
		assertEquals(true, index("i3").get("hidden"));
		new SetIndexHiddenTask(null, List.of(node), connection, false).doInBackground();
		// After unhiding, the index has no hidden field at all, rather than one set to false.
		assertNull(index("i3").get("hidden"));
		List<String> failures = new ArrayList<>();
		// The failing node comes first, yet the real index is still dropped. The one failure is
		// recorded as text that starts with the missing index's name.
		new DropIndexesTask(null, List.of(node("i3", "no_such_index"), node), failures).doInBackground();
		assertNull(index("i3"));
		assertEquals(1, failures.size());
		assertTrue(failures.get(0).startsWith("no_such_index"));
		// What the tree's updateItems does after the drop: the dropped index's node goes.
		node.getCollectionNode().updateIndex(node);
		assertEquals(List.of("_id_"), node.getCollectionNode().getIndexes().stream().map(IndexNode::getIndexName).toList());
	}
}
