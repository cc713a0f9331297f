/*
 * Runs an ImportJob with two SqlImportUnit entries against an in-memory H2 database and an
 * in-process MongoDB server: the first copies the ITEMS table into shop.items, the second points
 * at a JDBC address where nothing listens and has to fail without stopping the job. The job is
 * rebuilt from its own toMap() before it runs, so the unit settings also make a round trip through
 * a map. The anonymous ImportContext supplies the SQL connections and the target database.
 */
package t3.utils.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.bson.types.Decimal128;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import stubs.mongo.MongoStandIn;
import t3.utils.export.units.ImportContext;
import t3.utils.export.units.SqlImportUnit;

/** A 3-row SQL table imports as 3 documents with the right types; a wrong address fails. */
class SqlImportTest {

	@Test
	void tableImportsWithTypes() throws Exception {
		MongoServer server = MongoStandIn.start(0);
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after a connection closes, so
		// the import's own connection still sees the table.
		String h2 = "jdbc:h2:mem:import;DB_CLOSE_DELAY=-1";
		UUID sqlId = UUID.randomUUID();
		UUID badId = UUID.randomUUID();
		try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:" + server.getLocalAddress().getPort());
				Connection jdbc = DriverManager.getConnection(h2); Statement st = jdbc.createStatement()) {
			// H2 stores unquoted names in upper case, which is why the unit names ITEMS and the
			// imported fields are ID, NAME, PRICE and so on.
			st.execute("CREATE TABLE items (id INTEGER, name VARCHAR(20), price DECIMAL(8,2), active BOOLEAN, added TIMESTAMP, qty BIGINT)");
			st.execute("INSERT INTO items VALUES (1, 'pen', 1.50, TRUE, TIMESTAMP '2024-01-02 03:04:05', 10),"
					+ " (2, 'lamp', 30.00, FALSE, NULL, 2), (3, NULL, 80.25, TRUE, NULL, NULL)");
			MongoDatabase db = client.getDatabase("shop");
			ImportJob job = new ImportJob(List.of(new SqlImportUnit(sqlId, h2, "ITEMS", null, UUID.randomUUID(), "shop", "items", true),
					new SqlImportUnit(badId, "jdbc:postgresql://127.0.0.1:1/none", "T", null, UUID.randomUUID(), "shop", "t", false)));
			List<String> result = new ImportJob(job.toMap()).run(new ImportContext() {
				public Connection openSql(UUID id) throws SQLException {
					return id.equals(sqlId) ? DriverManager.getConnection(h2) : DriverManager.getConnection("jdbc:postgresql://127.0.0.1:1/none", "u", "p");
				}

				public MongoDatabase mongoDatabase(UUID id, String database) {
					// Any other database name gives null.
					return db.getName().equals(database) ? db : null;
				}
			}, null);
			assertEquals("SQL ITEMS -> shop.items: 3 documents imported", result.get(0));
			// a wrong JDBC address: the unit fails with the driver's message, the job goes on
			assertTrue(result.get(1).startsWith("SQL T -> shop.t: failed: "), result.get(1));
			assertTrue(result.get(1).length() > "SQL T -> shop.t: failed: ".length());
			List<Document> docs = db.getCollection("items").find().sort(new Document("ID", 1)).into(new ArrayList<>());
			assertEquals(3, docs.size());
			Document pen = docs.get(0);
			assertEquals(1, pen.get("ID"));
			assertEquals("pen", pen.get("NAME"));
			// DECIMAL(8,2) arrives as a Decimal128 keeping scale 2, TIMESTAMP as a java.util.Date
			// and BIGINT as a Long (10L).
			assertEquals(new Decimal128(new BigDecimal("1.50")), pen.get("PRICE"));
			assertEquals(Boolean.TRUE, pen.get("ACTIVE"));
			assertTrue(pen.get("ADDED") instanceof Date);
			assertEquals(10L, pen.get("QTY"));
			// SQL NULLs are stored as fields holding null rather than being left out, as the QTY
			// key on the third row shows.
			assertEquals(null, docs.get(2).get("NAME"));
			assertTrue(docs.get(2).containsKey("QTY"));
		} finally {
			server.shutdownNow();
		}
	}
}
