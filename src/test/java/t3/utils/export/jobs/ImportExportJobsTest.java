/*
 * Runs each import, export and reschema JobConfig against a fresh in-process MongoDB server per
 * test, with input and output files in a temporary folder. Every job goes through run(), which
 * executes a copy of the config with a cancel check that always answers false, and the
 * ImportContext maps any connection id to a database on the test's client. Exports are checked
 * mostly by importing their output again and comparing with the source, and malformed input has to
 * fail with a JobException naming the bad line.
 */
package t3.utils.export.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import stubs.mongo.MongoStandIn;
import t3.utils.connman.ConnectionManager;
import t3.eldanex.gui.reschema.FieldChange;
import t3.eldanex.gui.reschema.ReschemaConfig;
import t3.eldanex.gui.reschema.ReschemaUnit;
import t3.utils.export.ExportFormat;
import t3.utils.export.ExportTarget;
import t3.utils.export.sources.ExportCollection;
import t3.utils.export.units.ImportContext;

/** Imports (JSON, CSV, BSON folder and archive, collection), exports (JSON, CSV, BSON) and reschema. */
class ImportExportJobsTest {

	/**
	 * One connection id serves every source and target; the context ignores it.
	 */
	private static final UUID ID = UUID.randomUUID();

	@TempDir
	Path dir;
	private MongoServer server;
	private MongoClient client;
	private ImportContext context;

	@BeforeEach
	void start() {
		ConnectionManager.setInstance(new ConnectionManager(dir.resolve("connections.json")));
		server = MongoStandIn.start(0);
		client = MongoClients.create("mongodb://127.0.0.1:" + server.getLocalAddress().getPort());
		context = new ImportContext() {
			public Connection openSql(UUID id) {
				throw new UnsupportedOperationException();
			}

			public MongoDatabase mongoDatabase(UUID id, String database) {
				return client.getDatabase(database);
			}
		};
	}

	@AfterEach
	void stop() {
		client.close();
		server.shutdownNow();
	}

	private MongoCollection<Document> coll(String db, String name) {
		return client.getDatabase(db).getCollection(name);
	}

	private static List<Document> sorted(MongoCollection<Document> c) {
		return c.find().sort(new Document("_id", 1)).into(new ArrayList<>());
	}

	private List<String> run(JobConfig config) throws Exception {
		// Running a copy also checks that copy() carries every setting the job needs.
		return config.copy().run(context, () -> false);
	}

	@Test
	void jsonImportLinesAndArray() throws Exception {
		// The blank line between the two documents is skipped, so 2 documents are imported; the
		// $date value uses the extended JSON form.
		Path lines = Files.writeString(dir.resolve("lines.json"), "{\"a\": 1}\n\n{\"a\": 2, \"d\": {\"$date\": \"2024-01-02T00:00:00Z\"}}\n");
		// The array form accepts shell-style ObjectId(...) values, and the _id is kept as given.
		Path array = Files.writeString(dir.resolve("array.json"), "[\n {\"_id\": ObjectId(\"65a000000000000000000001\"), \"b\": \"x\"},\n {\"b\": [1, 2]},\n {\"b\": {\"c\": true}}\n]");
		assertEquals(List.of(lines + " -> t.lines @ " + ID + ": 2 documents imported"),
				run(new JsonImportConfig(lines.toString(), new MongoTarget(ID, "t", "lines", false))));
		run(new JsonImportConfig(array.toString(), new MongoTarget(ID, "t", "array", false)));
		assertEquals(2, coll("t", "lines").countDocuments());
		assertEquals(3, coll("t", "array").countDocuments());
		assertEquals("x", coll("t", "array").find(new Document("_id", new ObjectId("65a000000000000000000001"))).first().get("b"));
		Path broken = Files.writeString(dir.resolve("broken.json"), "{\"a\": 1}\n{\"a\": 2}\n{\"a\": }\n");
		Exception e = assertThrows(JobException.class,
				() -> run(new JsonImportConfig(broken.toString(), new MongoTarget(ID, "t", "broken", false))));
		assertTrue(e.getMessage().contains("line 3"), e.getMessage());
	}

	@Test
	void csvImport() throws Exception {
		// Cells are typed: 31 becomes an integer, 7.5 a double and true a boolean; city.zip
		// becomes a nested document, and the quoted "Bob, Jr." keeps its comma.
		Path csv = Files.writeString(dir.resolve("people.csv"), "name,age,city.zip,member\nAnn,31,1010,true\n\"Bob, Jr.\",42,,false\nCy,7.5,2020,\n");
		run(new CsvImportConfig(csv.toString(), new MongoTarget(ID, "t", "people", true)));
		List<Document> docs = coll("t", "people").find().into(new ArrayList<>());
		assertEquals(3, docs.size());
		assertEquals(new Document("name", "Ann").append("age", 31).append("city", new Document("zip", 1010)).append("member", true),
				without_id(docs.get(0)));
		assertEquals("Bob, Jr.", docs.get(1).get("name"));
		assertEquals(7.5, docs.get(2).get("age"));
		Path bad = Files.writeString(dir.resolve("bad.csv"), "a,b\n1,2\n1,2,3\n");
		Exception e = assertThrows(JobException.class, () -> run(new CsvImportConfig(bad.toString(), new MongoTarget(ID, "t", "bad", true))));
		assertTrue(e.getMessage().contains("line 3"), e.getMessage());
	}

	/**
	 * The CSV rows carry no _id, so the one stored with each document is removed before comparing
	 * field by field.
	 */
	private static Document without_id(Document d) {
		Document copy = new Document(d);
		copy.remove("_id");
		return copy;
	}

	private void seed() {
		List<Document> docs = new ArrayList<>();
		// Five documents with _id 1 to 5: price is i * 1.5 and sub.k is true for even i; the name
		// index gives the collection two indexes together with _id.
		for (int i = 1; i <= 5; i++) {
			docs.add(new Document("_id", i).append("n", i).append("name", "item" + i).append("tags", List.of("a", "b"))
					.append("price", i * 1.5).append("sub", new Document("k", i % 2 == 0)));
		}
		coll("shop", "items").insertMany(docs);
		coll("shop", "items").createIndex(new Document("name", 1));
	}

	private ExportConfig export(ExportFormat format, String path, String filter) {
		return new ExportConfig(List.of(new ExportCollection(ID, "shop", "items")), new ExportTarget(format, path), filter);
	}

	@Test
	void exportJsonAndCsv() throws Exception {
		seed();
		Path out = dir.resolve("json");
		run(export(ExportFormat.JSON_RELAXED, out.toString(), "{\"n\": {\"$gte\": 2}}"));
		run(new JsonImportConfig(out.resolve("items.json").toString(), new MongoTarget(ID, "copy", "items", false)));
		// The filter n >= 2 exports items 2 to 5, which is subList(1, 5) of the sorted source.
		assertEquals(sorted(coll("shop", "items")).subList(1, 5), sorted(coll("copy", "items")));
		run(export(ExportFormat.CSV, dir.resolve("csv").toString(), ""));
		List<String> csv = Files.readAllLines(dir.resolve("csv/items.csv"));
		assertEquals("_id,n,name,tags,price,sub.k", csv.get(0));
		// An array is written as JSON text in one quoted cell with doubled quotes, and the nested
		// field becomes the sub.k column; item 1 has k false because 1 is odd.
		assertEquals("1,1,item1,\"[\"\"a\"\", \"\"b\"\"]\",1.5,false", csv.get(1));
		run(new CsvImportConfig(dir.resolve("csv/items.csv").toString(), new MongoTarget(ID, "copy", "fromCsv", false)));
		assertEquals(5, coll("copy", "fromCsv").countDocuments());
		// Reading the CSV back nests sub.k again, giving {k: true} for _id 2.
		assertEquals(new Document("k", true), coll("copy", "fromCsv").find(new Document("_id", 2)).first().get("sub"));
	}

	@Test
	void bsonFolderAndArchiveRoundTrip() throws Exception {
		seed();
		Path folder = dir.resolve("dump");
		run(export(ExportFormat.MONGODUMP, folder.toString(), ""));
		// The dump holds items.bson plus items.metadata.json, and after the restore below the
		// collection has both indexes again (_id and name).
		assertTrue(Files.exists(folder.resolve("items.bson")) && Files.exists(folder.resolve("items.metadata.json")));
		// With a null collection name the restore takes the name from the dump, so the data lands
		// in restored.items.
		run(new BsonFolderImportConfig(folder.toString(), new MongoTarget(ID, "restored", null, true)));
		assertEquals(sorted(coll("shop", "items")), sorted(coll("restored", "items")));
		assertEquals(2, coll("restored", "items").listIndexes().into(new ArrayList<>()).size());
		Path archive = dir.resolve("shop.archive");
		// The filter n < 3 keeps items 1 and 2, hence 2 documents imported and subList(0, 2).
		run(export(ExportFormat.BSON_ARCHIVE, archive.toString(), "{\"n\": {\"$lt\": 3}}"));
		List<String> lines = run(new BsonArchiveImportConfig(archive.toString(), new MongoTarget(ID, "fromArchive", null, true)));
		assertEquals(List.of(archive + " -> fromArchive.items: 2 documents imported"), lines);
		assertEquals(sorted(coll("shop", "items")).subList(0, 2), sorted(coll("fromArchive", "items")));
	}

	@Test
	void collectionImport() throws Exception {
		seed();
		// The filter on sub.k true picks the even ids, 2 and 4, from shop.items and writes them to
		// other.even.
		run(new CollectionImportConfig(new MongoTarget(ID, "shop", "items", false), "{\"sub.k\": true}",
				new MongoTarget(ID, "other", "even", true)));
		assertEquals(List.of(2, 4), coll("other", "even").distinct("_id", Integer.class).into(new ArrayList<>()));
	}

	@Test
	void reschema() throws Exception {
		seed();
		ReschemaConfig config = new ReschemaConfig();
		ReschemaUnit unit = new ReschemaUnit(ID, "shop", "items");
		unit.setName("Unit 1");
		// The four changes rename name to title, drop tags, set sub.source to the JSON string
		// "import" and convert n to a string.
		unit.getChanges().add(new FieldChange(FieldChange.Kind.RENAME, "name", "title"));
		unit.getChanges().add(new FieldChange(FieldChange.Kind.REMOVE, "tags", ""));
		unit.getChanges().add(new FieldChange(FieldChange.Kind.SET, "sub.source", "\"import\""));
		unit.getChanges().add(new FieldChange(FieldChange.Kind.CONVERT, "n", "string"));
		config.getUnits().add(unit);
		// The result goes to a new collection named after the source with _reschema appended.
		assertEquals(List.of("Unit 1: 5 documents written to shop.items_reschema"), run(config));
		Document first = coll("shop", "items_reschema").find(new Document("_id", 1)).first();
		assertEquals(new Document("_id", 1).append("n", "1").append("price", 1.5)
				.append("sub", new Document("k", false).append("source", "import")).append("title", "item1"), first);
		// 5,000,000,000 is above Integer.MAX_VALUE (2,147,483,647), so converting it to int is
		// rejected instead of being cut down.
		assertThrows(IllegalArgumentException.class,
				() -> new FieldChange(FieldChange.Kind.CONVERT, "n", "int").apply(new Document("n", 5_000_000_000L)));
	}
}
