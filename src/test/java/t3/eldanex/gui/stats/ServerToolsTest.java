/*
 * Calls the static command methods behind each server tool tab directly, without a display,
 * against an in-process MongoDB server. start seeds shop.customers with two documents, shop.orders
 * with three orders for two customers and an ascending index on customer. The tests read this
 * shared data, and some create users, roles, functions or collections of their own. The tests
 * cover stats, server info and status sampling, current operations, users and roles, stored
 * functions, validators, map-reduce, value search and index properties.
 */
package t3.eldanex.gui.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.script.ScriptEngineManager;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoCommandException;
import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Indexes;

import de.bwaldvogel.mongo.MongoServer;
import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.currentops.CurrentOpsTab;
import t3.eldanex.gui.functions.StoredFunctionsEditor;
import t3.eldanex.gui.mapreduce.MapReduceView;
import t3.eldanex.gui.search.SearchTab;
import t3.eldanex.gui.users.RolesTab;
import t3.eldanex.gui.users.UsersTab;
import t3.eldanex.gui.views.IndexPropertiesView;
import t3.eldanex.gui.views.ServerInfoView;
import t3.eldanex.gui.views.ServerStatusChartsView;
import t3.eldanex.gui.views.ServerStatusView;
import t3.utils.access.model.RoleDefinition;
import t3.utils.access.model.UserDefinition;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;

/**
 * Each server tool's command, as its tab sends it, against the MongoDB stand-in with a
 * database of two collections.
 */
class ServerToolsTest {
	static MongoServer server;
	static Connection connection;
	static MongoDatabase shop;

	@BeforeAll
	static void start() throws Exception {
		server = MongoStandIn.start(0);
		int port = server.getLocalAddress().getPort();
		connection = new Connection(new ConnectionInfo("local", "127.0.0.1", port, ""),
			MongoClients.create("mongodb://127.0.0.1:" + port)).open();
		shop = connection.getDatabase("shop");
		// Customer 1 has a top-level city, and customer 2 has its city nested under address, so
		// search can report a dotted field.
		shop.getCollection("customers").insertMany(List.of(new Document("_id", 1).append("name", "Ann Smith").append("city", "Oslo"),
			new Document("_id", 2).append("name", "Bob").append("address", new Document("city", "Bergen"))));
		// Customer 1 has totals 30 and 12, and customer 2 has 5. Only order 10 has a note, and it
		// holds the lowercase city name.
		shop.getCollection("orders").insertMany(List.of(new Document("_id", 10).append("customer", 1).append("total", 30).append("note", "ship to oslo"),
			new Document("_id", 11).append("customer", 1).append("total", 12), new Document("_id", 12).append("customer", 2).append("total", 5)));
		// The default name of this index is customer_1, which indexProperties looks up.
		shop.getCollection("orders").createIndex(Indexes.ascending("customer"));
	}

	@AfterAll
	static void stop() {
		connection.close();
		server.shutdownNow();
	}

	@Test
	void stats() {
		assertEquals(3, ((Number) CollectionStatsTab.collStats(connection, "shop", "orders").get("count")).intValue());
		assertEquals(2, ((Number) DatabaseStatsTab.dbStats(connection, "shop").get("collections")).intValue());
		Document all = AllStatsTab.allStats(connection, "shop");
		assertEquals(List.of("customers", "orders"), all.getList("collections", Document.class).stream().map(d -> d.getString("name")).collect(Collectors.toList()));
		// objects is 5: two customers plus three orders.
		assertEquals(5, ((Number) all.get("database", Document.class).get("objects")).intValue());
	}

	@Test
	void serverInfoAndStatus() {
		Document info = ServerInfoView.serverInfo(connection);
		assertNotNull(info.get("buildInfo", Document.class).getString("version"));
		Document first = ServerStatusView.serverStatus(connection);
		assertTrue(first.get("connections", Document.class).containsKey("current"));
		// One query between the two serverStatus calls must raise opcounters.query.
		shop.getCollection("orders").find().first();
		Document second = ServerStatusView.serverStatus(connection);
		assertTrue(second.get("opcounters", Document.class).getLong("query") > first.get("opcounters", Document.class).getLong("query"));
		// With 1.0 passed as the third argument, the single extra query gives query/s at least
		// 1.0.
		Map<String, Double> sample = ServerStatusChartsView.sample(first, second, 1.0);
		assertTrue(sample.get("query/s") >= 1.0);
		assertTrue(sample.containsKey("Connections"));
	}

	@Test
	void currentOperations() {
		List<Document> all = CurrentOpsTab.currentOps(connection, null, null);
		// The currentOp command is itself in progress while the list is read, so the unfiltered
		// list contains it. Filtering to shop.orders leaves nothing.
		assertTrue(all.stream().anyMatch(op -> ((Document) op.get("command")).containsKey("currentOp")), all.toString());
		assertTrue(CurrentOpsTab.currentOps(connection, "shop", "orders").isEmpty());
	}

	@Test
	void usersAndRoles() {
		RoleDefinition reader = new RoleDefinition("orderReader", "shop", false);
		// Privileges are written as "collection: action, action" and parsed against the shop
		// database.
		reader.setPrivileges(RolesTab.parsePrivileges("orders: find, listIndexes", "shop"));
		reader.setRoles(List.of(new Document("role", "read").append("db", "shop")));
		RolesTab.saveRole(connection, "shop", reader, true);
		// Saving, loading and formatting gives back the same privilege text.
		assertEquals("orders: find, listIndexes", RolesTab.formatPrivileges(RolesTab.loadRoles(connection, "shop").get(0).getPrivileges()));

		UserDefinition ann = new UserDefinition("ann", "shop");
		ann.setRoles(UsersTab.parseRoles("orderReader, readWrite", "shop"));
		UsersTab.saveUser(connection, "shop", ann, "secret", true);
		// true means create, so creating a user that already exists fails on the server.
		assertThrows(MongoCommandException.class, () -> UsersTab.saveUser(connection, "shop", ann, "again", true));
		// The role@db form names the role's database explicitly. Saving with false then replaces
		// the user's roles, leaving only read.
		ann.setRoles(UsersTab.parseRoles("read@shop", "shop"));
		UsersTab.saveUser(connection, "shop", ann, "", false);
		List<UserDefinition> users = UsersTab.loadUsers(connection, "shop");
		assertEquals(1, users.size());
		assertEquals("read", users.get(0).getRolesText());
		UserDefinition bob = new UserDefinition("bob", "shop");
		bob.setRoles(UsersTab.parseRoles("noSuchRole", "shop"));
		// The server rejects a user whose role does not exist.
		assertThrows(MongoCommandException.class, () -> UsersTab.saveUser(connection, "shop", bob, "pw", true));
		UsersTab.dropUsers(connection, "shop", List.of("ann"));
		RolesTab.dropRoles(connection, "shop", List.of("orderReader"));
		assertTrue(UsersTab.loadUsers(connection, "shop").isEmpty());
		assertTrue(RolesTab.loadRoles(connection, "shop").isEmpty());
	}

	@Test
	void storedFunctions() {
		StoredFunctionsEditor.saveFunction(connection, "fn", null, "add", "function (a, b) { return a + b; }");
		StoredFunctionsEditor.saveFunction(connection, "fn", null, "twice", "function (a) { return 2 * a; }");
		// Passing twice as the old name stores the function as double with the new body. The
		// loaded map then holds add and double in that order.
		StoredFunctionsEditor.saveFunction(connection, "fn", "twice", "double", "function (a) { return a + a; }");
		Map<String, String> functions = StoredFunctionsEditor.loadFunctions(connection, "fn");
		assertEquals(List.of("add", "double"), new ArrayList<>(functions.keySet()));
		assertEquals("function (a) { return a + a; }", functions.get("double"));
		// The functions are kept in the database's system.js collection.
		assertTrue(connection.getDatabase("fn").listCollectionNames().into(new ArrayList<>()).contains("system.js"));
		StoredFunctionsEditor.dropFunctions(connection, "fn", List.of("add", "double"));
		assertTrue(StoredFunctionsEditor.loadFunctions(connection, "fn").isEmpty());
	}

	@Test
	void validatorStopsInsert() {
		connection.getDatabase("valid").createCollection("people");
		// what AppController.updateValidator sends for the validator dialog's answer
		connection.getDatabase("valid").runCommand(new Document("collMod", "people")
			.append("validator", Document.parse("{age: {$gte: 18}}")).append("validationLevel", "strict").append("validationAction", "error"));
		connection.getDatabase("valid").getCollection("people").insertOne(new Document("age", 30));
		assertThrows(MongoWriteException.class, () -> connection.getDatabase("valid").getCollection("people").insertOne(new Document("age", 12)));
		assertEquals(1, connection.getDatabase("valid").getCollection("people").countDocuments());
	}

	@Test
	void mapReduce() {
		// Skipped where the JVM offers no engine named javascript.
		Assumptions.assumeTrue(new ScriptEngineManager().getEngineByName("javascript") != null, "no JavaScript engine");
		List<Document> totals = MapReduceView.mapReduce(connection, "shop", "orders", "function () { emit(this.customer, this.total); }",
			"function (key, values) { return Array.sum(values); }", null, new Document(), "inline");
		assertEquals(2, totals.size());
		// Customer 1's totals sum to 30 + 12 = 42.
		assertEquals(42, ((Number) totals.stream().filter(d -> ((Number) d.get("_id")).intValue() == 1).findFirst().get().get("value")).intValue());
		List<Document> stored = MapReduceView.mapReduce(connection, "shop", "orders", "function () { emit(this.customer, 1); }",
			"function (key, values) { return Array.sum(values); }", null, new Document("total", new Document("$gt", 10)), "order_counts");
		assertEquals(1, stored.size());
		assertEquals(2, connection.getDatabase("shop").getCollection("order_counts").find().first().get("value", Number.class).intValue());
	}

	@Test
	void valueSearch() {
		// Matching "OSLO" against Oslo and oslo shows that a false third argument ignores case.
		List<SearchTab.Match> found = SearchTab.search(connection, "shop", null, "OSLO", false, false, 100);
		assertEquals(List.of("customers", "orders"), found.stream().map(m -> m.collection).distinct().collect(Collectors.toList()));
		// Customers come first, so index 1 is the orders match, found in note.
		assertEquals("note", found.get(1).field);
		// With the third argument true, "OSLO" matches nothing, because the data holds only other
		// casings.
		assertTrue(SearchTab.search(connection, "shop", null, "OSLO", true, false, 100).isEmpty());
		// Nested matches are reported with the dotted path of the field.
		assertEquals("address.city", SearchTab.search(connection, "shop", "customers", "bergen", false, true, 100).get(0).field);
		// With the fourth argument true, "30" gives a single match.
		assertEquals(1, SearchTab.search(connection, "shop", null, "30", false, true, 100).size());
	}

	@Test
	void indexProperties() {
		Document properties = IndexPropertiesView.indexProperties(connection, "shop", "orders", "customer_1");
		assertEquals(new Document("customer", 1), properties.get("key"));
		// An unknown index name gives null instead of a document.
		assertNull(IndexPropertiesView.indexProperties(connection, "shop", "orders", "missing"));
		assertFalse(properties.containsKey("missing"));
	}
}
