/*
 * Runs ComparisonRunner.compare between two collections, left and right, on one in-memory server.
 * Their documents differ on purpose: _id 1 has qty as int against long, _id 2 has price 2.5
 * against 2.5000001, _id 3 has a changed name, and _id 4 and 5 each exist on one side only. The
 * tests check counts under strict and lenient flags and each compare mode, matching of an _id
 * holding a null field, a config saved in a task and reloaded, and the config's map round trip.
 */
package t3.compare.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClients;

import app.compare.CollectionConfig;
import app.compare.CompareMode;
import app.compare.ComparisonConfig;
import app.compare.ComparisonStats;
import app.compare.FieldList;
import de.bwaldvogel.mongo.MongoServer;
import stubs.mongo.MongoStandIn;
import t3.compare.engine.outcome.ComparisonOutcome;
import t3.task.DataCompareTask;
import t3.task.Task;
import t3.task.TaskManager;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.export.dcs.ComparisonSet;

/** Comparing two collections (behind the compare gate), directly and from a saved task. */
class DataCompareTest {

	@TempDir
	static Path home;
	static MongoServer server;
	static Connection connection;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("eldanex.home", home.toString());
		// Clears TaskManager's static instance field by reflection, so no manager from an earlier
		// test in the same JVM is reused here.
		Field instance = TaskManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		server = MongoStandIn.start(0);
		int port = server.getLocalAddress().getPort();
		connection = new Connection(new ConnectionInfo("local", "127.0.0.1", port, ""),
				MongoClients.create("mongodb://127.0.0.1:" + port)).open();
		connection.getDatabase("shop").getCollection("left").insertMany(List.of(
				new Document("_id", 1).append("name", "a").append("qty", 1),
				new Document("_id", 2).append("name", "b").append("price", 2.5),
				new Document("_id", 3).append("name", "c"),
				new Document("_id", 4).append("name", "only left")));
		connection.getDatabase("shop").getCollection("right").insertMany(List.of(
				new Document("_id", 1).append("name", "a").append("qty", 1L),
				new Document("_id", 2).append("name", "b").append("price", 2.5000001),
				new Document("_id", 3).append("name", "changed"),
				new Document("_id", 5).append("name", "only right")));
	}

	@AfterAll
	static void stop() {
		connection.close();
		server.shutdownNow();
	}

	/**
	 * Both sides use the one test connection. The field list goes only into the slot for the
	 * chosen mode, and 1e-6 is the tolerance that configMapRoundTrip reads back.
	 */
	static ComparisonConfig config(boolean numbersEqual, boolean tolerance, CompareMode mode, String fields) {
		CollectionConfig left = new CollectionConfig(connection.getId(), "shop", "left", "{}", "{}");
		CollectionConfig right = new CollectionConfig(connection.getId(), "shop", "right", "{}", "{}");
		FieldList list = FieldList.parse(fields);
		return new ComparisonConfig(left, right, true, null, mode, mode == CompareMode.SPECIFIC_FIELDS ? list : null,
				mode == CompareMode.ALL_EXCEPT_IGNORED ? list : null, 2, numbersEqual, tolerance, 1e-6, true);
	}

	static ComparisonCounts run(ComparisonConfig config) {
		// Runs with no window and a cancel supplier that always answers false, so every run must
		// end completed.
		ComparisonStats stats = new ComparisonRunner(null).compare(connection, connection, config, () -> false);
		assertTrue(stats.isCompleted());
		return ComparisonCounts.of(stats);
	}

	@Test
	void countsMatchedDifferentAndMissing() {
		// With numbers equal across types and the tolerance, _id 1 and _id 2 are equal and _id 3
		// differs on name; _id 4 is source-only and _id 5 target-only.
		ComparisonCounts counts = run(config(true, true, CompareMode.ALL_FIELDS, ""));
		assertEquals(2, counts.equal);
		assertEquals(1, counts.different);
		assertEquals(1, counts.onlySource);
		assertEquals(1, counts.onlyTarget);

		// without numbers across types and the tolerance, _id 1 (int/long) and _id 2 (2.5/2.5000001) differ too
		ComparisonCounts strict = run(config(false, false, CompareMode.ALL_FIELDS, ""));
		assertEquals(0, strict.equal);
		assertEquals(3, strict.different);

		// only "qty" compared: _id 3's name change no longer counts
		assertEquals(3, run(config(true, false, CompareMode.SPECIFIC_FIELDS, "qty")).equal);
		// all but "name" and "price"
		assertEquals(3, run(config(false, false, CompareMode.ALL_EXCEPT_IGNORED, "name, price, qty")).equal);

		ComparisonStats stats = new ComparisonRunner(null).compare(connection, connection, config(true, true, CompareMode.ALL_FIELDS, ""), () -> false);
		ComparisonOutcome different = null;
		// The loop keeps the last DIFFERENT outcome; _id 3 is the only one in this run, and only
		// its name differs.
		for (Object o : stats.getResults()) {
			if (((ComparisonOutcome) o).getKind() == ComparisonOutcome.Kind.DIFFERENT) {
				different = (ComparisonOutcome) o;
			}
		}
		assertEquals(3, different.getKey());
		assertEquals(List.of("name"), different.getDifferentFields());
	}

	/** With null treated as missing, an _id holding a null field meets the same _id without it. */
	@Test
	void nullFieldInKeyMeetsAMissingOne() {
		// The pair is found through DocumentEquality.lookupKey, which drops the null b when null
		// counts as missing, so both _ids give the lookup key {a: 1}.
		connection.getDatabase("shop").getCollection("leftIds").insertOne(new Document("_id", new Document("a", 1).append("b", null)));
		connection.getDatabase("shop").getCollection("rightIds").insertOne(new Document("_id", new Document("a", 1)));
		CollectionConfig left = new CollectionConfig(connection.getId(), "shop", "leftIds", "{}", "{}");
		CollectionConfig right = new CollectionConfig(connection.getId(), "shop", "rightIds", "{}", "{}");
		ComparisonCounts counts = run(new ComparisonConfig(left, right, true, null, CompareMode.ALL_FIELDS, null, null, 2, true, false, 1e-6, true));
		assertEquals(1, counts.equal);
		assertEquals(0, counts.onlySource);
	}

	@Test
	void sameCountsFromSavedTask() throws Exception {
		ComparisonSet set = new ComparisonSet(new CollectionPairs(List.of(config(true, true, CompareMode.ALL_FIELDS, ""))));
		DataCompareTask task = new DataCompareTask("Compare shop", set);
		TaskManager.getInstance().save(task);
		TaskManager.getInstance().reload();
		Task loaded = TaskManager.getInstance().findById(task.getId());
		List<ComparisonConfig> pairs = ((DataCompareTask) loaded).getCollectionPairs().getPairs();
		assertEquals(1, pairs.size());
		// The reloaded config must give the same four counts as the direct run in
		// countsMatchedDifferentAndMissing.
		ComparisonCounts counts = run(pairs.get(0));
		assertEquals(2, counts.equal);
		assertEquals(1, counts.different);
		assertEquals(1, counts.onlySource);
		assertEquals(1, counts.onlyTarget);
	}

	@Test
	void configMapRoundTrip() {
		ComparisonConfig config = config(true, true, CompareMode.SPECIFIC_FIELDS, "qty, name (any)");
		// Matching on named fields instead of the _id makes the round trip cover the matching
		// settings as well.
		config.setMatchOnId(false);
		config.setMatchFields(FieldList.parse("name"));
		ComparisonConfig back = ComparisonConfig.fromStrictMap(config.toMap());
		assertEquals(config, back);
		assertEquals(config.toMap(), back.toMap());
		assertEquals("qty, name (any)", back.describeComparisonFields());
		assertEquals(1e-6, back.getFloatComparisonTolerance());

		Map map = config.toMap();
		// Without the tolerance entry, fromStrictMap falls back to ComparisonConfig.dY.
		map.remove("floatComparisonTolerance");
		assertEquals(ComparisonConfig.dY, ComparisonConfig.fromStrictMap(map).getFloatComparisonTolerance());
	}
}
