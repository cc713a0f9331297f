/*
 * Migrates a collection from an in-memory MongoDB server into an in-memory H2 database and checks
 * the outcome with a SQL join. The default mapping, built from the collection, gives the embedded
 * address its own table. The mapping is saved and rebuilt with fromMap before the run, so the
 * migration has to work from the stored form of the mapping.
 */
package t3.utils.sqlexport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import stubs.mongo.MongoStandIn;
import t3.utils.sqlexport.mongomappings.ObjectMapping;

/** A collection with an embedded object migrates to two tables with matching keys. */
class MigrationToSqlTest {

	@Test
	void embeddedObjectGetsItsOwnTableWithCounter() throws Exception {
		MongoServer server = MongoStandIn.start(0);
		try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:" + server.getLocalAddress().getPort());
				Connection jdbc = DriverManager.getConnection("jdbc:h2:mem:tosql")) {
			MongoCollection<Document> people = client.getDatabase("crm").getCollection("people");
			// Cid has no address, so three people rows but only two address rows are expected.
			people.insertMany(List.of(new Document("_id", "a").append("name", "Ann").append("address", new Document("city", "Oslo")),
					new Document("_id", "b").append("name", "Bob").append("address", new Document("city", "Rome")),
					new Document("_id", "c").append("name", "Cid")));
			ObjectMapping mapping = MigrationToSqlRunner.defaultMapping(people, "people", 10);
			// bindAll yields one table per mapped object: the collection itself and its embedded
			// address.
			assertEquals(List.of("people", "people_address"), List.of(mapping.bindAll().stream().map(Object::toString).toArray()));
			mapping = ObjectMapping.fromMap(null, mapping.save());
			// The run's result maps each table to its row count.
			assertEquals("{people=3, people_address=2}", MigrationToSqlRunner.run(people, null, mapping, jdbc, true, null).toString());
			List<String> rows = new ArrayList<>();
			// Each address row gets a counter id, here 1 and 2, and a people_id equal to its
			// parent's _id, and the join checks both. Names are quoted so H2 matches them exactly
			// instead of upper-casing them.
			try (ResultSet rs = jdbc.createStatement().executeQuery("SELECT p.\"name\", a.\"id\", a.\"city\" FROM \"people\" p "
					+ "JOIN \"people_address\" a ON a.\"people_id\" = p.\"_id\" ORDER BY a.\"id\"")) {
				while (rs.next()) {
					rows.add(rs.getString(1) + " " + rs.getInt(2) + " " + rs.getString(3));
				}
			}
			assertEquals(List.of("Ann 1 Oslo", "Bob 2 Rome"), rows);
		} finally {
			// The server is shut down in finally, after try-with-resources has closed the client
			// and the JDBC connection.
			server.shutdownNow();
		}
	}
}
