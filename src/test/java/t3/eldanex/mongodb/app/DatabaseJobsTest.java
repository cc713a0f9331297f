package t3.eldanex.mongodb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.TimeSeriesOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.ValidationOptions;

import de.bwaldvogel.mongo.MongoServer;
import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.collections.NewCollectionDialog;
import t3.eldanex.gui.validation.ValidationRules;
import t3.utils.conntree.CollectionNode;
import t3.utils.conntree.ConnectionNode;
import t3.utils.conntree.DatabaseNode;
import t3.utils.conntree.SchemaSource;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ViewDefinition;
import t3.utils.docsview.CopyManager;
import t3.utils.docsview.CopyOperation;
import t3.utils.export.ClashMode;

/**
 * The database, collection and document jobs below the window: the AppController's task classes and the copy manager, as
 * AppController and the tree's copy/paste run them, against the MongoDB stand-in.
 */
class DatabaseJobsTest {
	static MongoServer server;
	static Connection connection;

	@BeforeAll
	static void start() throws Exception {
		server = MongoStandIn.start(0);
		int port = server.getLocalAddress().getPort();
		connection = new Connection(new ConnectionInfo("local", "127.0.0.1", port, ""),
			MongoClients.create("mongodb://127.0.0.1:" + port)).open();
	}

	@AfterAll
	static void stop() {
		// The client connection is closed before the server shuts down.
		connection.close();
		server.shutdownNow();
	}

	static DatabaseNode database(String name) {
		// Builds a fresh node tree on each call, on top of the shared connection, so no tree state
		// carries over between tests.
		return new DatabaseNode(name, new ConnectionNode(connection));
	}

	static List<String> names(String db) {
		// Lists collection names live from the server rather than from the tree, so the checks see
		// the real effect of each task.
		return connection.getDatabase(db).listCollectionNames().into(new ArrayList<>());
	}

	@Test
	void dropDatabase() {
		connection.getDatabase("d1").getCollection("c").insertOne(new Document("a", 1));
		assertTrue(connection.getClient().listDatabaseNames().into(new ArrayList<>()).contains("d1"));
		List<Throwable> errors = new ArrayList<>();
		// Failures for individual databases go into errors; a clean drop leaves the list empty.
		DropDatabasesTask task = new DropDatabasesTask(null, List.of(database("d1")), errors);
		assertTrue(task.execute());
		assertTrue(errors.isEmpty());
		assertFalse(connection.getClient().listDatabaseNames().into(new ArrayList<>()).contains("d1"));
	}

	@Test
	void clearRenameAndDropCollections() {
		MongoDatabase db = connection.getDatabase("d2");
		// The collection is capped at two documents, so after three inserts the oldest, x, has
		// been evicted and only y and z remain.
		db.createCollection("logs", new CreateCollectionOptions().capped(true).sizeInBytes(4096).maxDocuments(2));
		db.getCollection("logs").insertMany(List.of(new Document("m", "x"), new Document("m", "y"), new Document("m", "z")));
		assertEquals(List.of("y", "z"), db.getCollection("logs").find().map(d -> d.getString("m")).into(new ArrayList<>()));
		db.getCollection("logs").createIndex(Indexes.ascending("m"));
		db.createView("recent", "logs", List.of(new Document("$match", new Document())));
		DatabaseNode d2 = database("d2");
		// The collection node is built directly under d2's collections node, without loading the
		// tree from the server.
		CollectionNode logs = new CollectionNode("logs", d2.getCollectionsNode());
		List<Throwable> errors = new ArrayList<>();

		assertTrue(new ClearCollectionsTask(null, List.of(logs), errors).execute());
		assertEquals(0, db.getCollection("logs").countDocuments());
		assertEquals(2, db.getCollection("logs").listIndexes().into(new ArrayList<>()).size());

		SchemaSource view = new SchemaSource(new ViewDefinition("recent", "logs", List.of(new Document("$match", new Document()))), d2.getViewsNode());
		// An empty name and a name taken by the existing collection logs are both refused with
		// false instead of an exception; only the third rename goes through.
		assertFalse(new RenameViewTask(null, connection, d2, view, "").execute());
		assertFalse(new RenameViewTask(null, connection, d2, view, "logs").execute());
		assertTrue(new RenameViewTask(null, connection, d2, view, "latest").execute());
		assertTrue(names("d2").contains("latest"));
		assertFalse(names("d2").contains("recent"));

		SchemaSource latest = new SchemaSource(new ViewDefinition("latest", "logs", List.of()), d2.getViewsNode());
		// One list holds both a collection node and a view source. After the drop, d2 has nothing
		// left to list, so the view is gone too.
		assertTrue(new DropCollectionsTask(null, List.of(logs, latest), errors).execute());
		assertTrue(errors.isEmpty(), errors.toString());
		assertTrue(names("d2").isEmpty());
	}

	/** Edit View changes the pipeline; the tree's refresh then Rename View keep the new one. */
	@Test
	void renameViewAfterEditKeepsTheNewPipeline() throws Exception {
		MongoDatabase db = connection.getDatabase("d8");
		db.getCollection("logs").insertOne(new Document("m", 1));
		db.createView("recent", "logs", List.of(new Document("$match", new Document("m", 1))));
		DatabaseNode d8 = database("d8");
		// The first load fills the tree while view recent still has its m = 1 pipeline.
		connection.getContents("d8");
		d8.load(null);
		List<Document> edited = List.of(new Document("$match", new Document("m", 2)));
		// collMod replaces the view's pipeline on the server, out of sight of the tree that was
		// already loaded.
		db.runCommand(new Document("collMod", "recent").append("viewOn", "logs").append("pipeline", edited));
		CompletableFuture<Throwable> reloaded = new CompletableFuture<>();
		// The callback completes the future with the reload's Throwable. A null result within ten
		// seconds means the reload finished without error.
		connection.loadDatabaseContents("d8", true, reloaded::complete);
		assertNull(reloaded.get(10, TimeUnit.SECONDS));
		// Loading again rebuilds the node from the refreshed contents, so findChild returns a view
		// that carries the edited pipeline.
		d8.load(null);
		assertTrue(new RenameViewTask(null, connection, d8, (SchemaSource) d8.getViewsNode().findChild("recent"), "latest").execute());
		Document latest = db.listCollections().filter(new Document("name", "latest")).first();
		// The renamed view must keep the edited m = 2 pipeline, not the m = 1 one the tree first
		// loaded.
		assertEquals(edited, latest.get("options", Document.class).getList("pipeline", Document.class));
	}

	@Test
	void addCollectionWithOptions() {
		// A blank name gets a prompt, a name already in the list gets a message containing
		// "already exists", and an accepted name gets null.
		assertEquals("Please enter a collection name.", NewCollectionDialog.checkName(" ", List.of()));
		assertTrue(NewCollectionDialog.checkName("orders", List.of("orders")).contains("already exists"));
		assertEquals(null, NewCollectionDialog.checkName("orders", List.of("customers")));
		// what AppController.addCollection sends for the dialog's answers
		MongoDatabase db = connection.getDatabase("d6");
		// Collection with a French collation and a validator that requires the field name.
		db.createCollection("people", new CreateCollectionOptions().collation(Collation.builder().locale("fr").build())
			.validationOptions(new ValidationOptions().validator(Document.parse("{name: {$exists: true}}"))));
		// Time-series collection with time field at and meta field host, whose documents expire
		// after 3600 seconds.
		db.createCollection("metrics", new CreateCollectionOptions().timeSeriesOptions(new TimeSeriesOptions("at").metaField("host"))
			.expireAfter(3600, TimeUnit.SECONDS));
		Document people = db.listCollections().filter(new Document("name", "people")).first();
		assertEquals("fr", people.get("options", Document.class).get("collation", Document.class).getString("locale"));
		assertTrue(people.get("options", Document.class).containsKey("validator"));
		Document metrics = db.listCollections().filter(new Document("name", "metrics")).first();
		assertEquals("timeseries", metrics.getString("type"));
		assertEquals("at", metrics.get("options", Document.class).get("timeseries", Document.class).getString("timeField"));
	}

	@Test
	void gridFsBucket() {
		// Creating bucket photos makes the two collections photos.files and photos.chunks.
		// dropBucket removes both, which leaves d7 with no collections.
		assertTrue(new CreateGridFsBucketTask(null, connection, database("d7"), "photos").execute());
		assertTrue(names("d7").containsAll(List.of("photos.files", "photos.chunks")));
		connection.dropBucket("d7", "photos");
		assertTrue(names("d7").isEmpty());
	}

	@Test
	void insertAndUpdateDocument() {
		// ValidationRules serves here as the command holder: its validator field carries the
		// document, and action picks the write.
		ValidationRules command = new ValidationRules();
		// Loading into the empty d3.people fills validator with a new document that already has an
		// _id.
		assertTrue(new LoadDocumentTask(null, connection, "d3", "people", command).execute());
		assertNotNull(command.validator.get("_id"));
		command.validator.append("name", "Ann");
		// The later update with action "update" succeeds only because this run stored the document
		// under that _id.
		assertTrue(new UpdateDocumentTask(null, connection, "d3", "people", command).execute());
		command.validator.put("name", "Anna");
		command.action = "update";
		assertTrue(new UpdateDocumentTask(null, connection, "d3", "people", command).execute());
		assertEquals("Anna", connection.getDatabase("d3").getCollection("people").find().first().getString("name"));
		// With an _id that matches no document, the update returns false and reports "Document not
		// found" through getError instead of throwing.
		command.validator.put("_id", "missing");
		UpdateDocumentTask missing = new UpdateDocumentTask(null, connection, "d3", "people", command);
		assertFalse(missing.execute());
		assertEquals("Document not found", missing.getError().getMessage());
	}

	@Test
	void validatorRefusesInsert() {
		MongoDatabase db = connection.getDatabase("d4");
		// The schema requires name and limits age to an int of at least 0.
		db.createCollection("people", new CreateCollectionOptions().validationOptions(new ValidationOptions().validator(
			Document.parse("{$jsonSchema: {bsonType: 'object', required: ['name'], properties: {age: {bsonType: 'int', minimum: 0}}}}"))));
		db.getCollection("people").insertOne(new Document("name", "Ann").append("age", 30));
		// Code 121 is MongoDB's document validation failure; this insert lacks the required name.
		MongoWriteException refused = assertThrows(MongoWriteException.class, () -> db.getCollection("people").insertOne(new Document("age", 3)));
		assertEquals(121, refused.getCode());
		// Age -1 breaks the minimum of 0, so only the first document, Ann's, is stored.
		assertThrows(MongoWriteException.class, () -> db.getCollection("people").insertOne(new Document("name", "Bob").append("age", -1)));
		assertEquals(1, db.getCollection("people").countDocuments());
	}

	@Test
	void duplicateCollectionWithIndexes() throws Exception {
		MongoDatabase db = connection.getDatabase("d5");
		// The explicit _ids 1 and 2 make the second paste below clash with the first copy.
		db.getCollection("orders").insertMany(List.of(new Document("_id", 1).append("sku", "a"), new Document("_id", 2).append("sku", "b")));
		db.getCollection("orders").createIndex(Indexes.ascending("sku"));
		CopyManager copies = new CopyManager();
		CopyOperation copy = copies.copyCollection(connection, "d5", "orders", null, connection, "d5", "Copy_of_orders",
			ClashMode.INSERT_WITH_NEW_ID_ON_CLASH, false, true, true, false);
		waitFor(copy);
		assertFalse(copy.hasFailed(), String.valueOf(copy.getError()));
		assertEquals(2, copy.getCopied());
		assertEquals(2, db.getCollection("Copy_of_orders").countDocuments());
		assertTrue(db.getCollection("Copy_of_orders").listIndexes().into(new ArrayList<>()).stream().anyMatch(i -> "sku_1".equals(i.getString("name"))));

		// pasting again into the copy: the clashing _ids get new ones
		CopyOperation again = copies.copyCollection(connection, "d5", "orders", null, connection, "d5", "Copy_of_orders",
			ClashMode.INSERT_WITH_NEW_ID_ON_CLASH, false, true, false, false);
		waitFor(again);
		assertEquals(4, db.getCollection("Copy_of_orders").countDocuments());
		// The first ABORT copy creates other.orders. The identical copy that follows clashes on
		// _ids 1 and 2, and with ABORT it fails.
		CopyOperation abort = copies.copyCollection(connection, "d5", "orders", null, connection, "other", "orders",
			ClashMode.ABORT, false, true, false, false);
		waitFor(abort);
		CopyOperation clash = copies.copyCollection(connection, "d5", "orders", null, connection, "other", "orders",
			ClashMode.ABORT, false, true, false, false);
		waitFor(clash);
		assertTrue(clash.hasFailed());
		// Copying the view into other yields the two projected documents under skus.
		CopyOperation view = copies.copyView(new ViewDefinition("skus", "orders", List.of(new Document("$project", new Document("sku", 1)))), null, connection, "other", "skus");
		waitFor(view);
		assertEquals(2, connection.getDatabase("other").getCollection("skus").countDocuments());
	}

	static void waitFor(CopyOperation operation) throws InterruptedException {
		// System.nanoTime is monotonic, so changes to the wall clock cannot cut the twenty-second
		// deadline short or stretch it; the loop polls every 20 ms.
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
		while (!operation.isDone() && System.nanoTime() < end) {
			Thread.sleep(20);
		}
		// Fails here if the deadline passed, so the caller never checks a half-finished copy.
		assertTrue(operation.isDone());
	}
}
