/*
 * Parses SQL text, picks the statement found at a caret offset, translates it into a find or an
 * aggregate query, binds it to a database and reads every result through a cursor. The in-memory
 * MongoDB server, client and database are shared by all tests. They are started and seeded with
 * five items once before the tests and closed after them, so no test may change the data.
 */
package t3.utils.query.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import stubs.mongo.MongoStandIn;
import t3.utils.execution.queries.AggregateQuery;
import t3.utils.execution.queries.ExecutedQuery;
import t3.utils.execution.queries.FindQuery;
import t3.utils.explain.ExplainMode;
import t3.utils.parsing.ParseFailure;

/** SQL statements run against a collection of the MongoDB stand-in. */
class SqlTranslationTest {

	static MongoServer server;
	static MongoClient client;
	static MongoDatabase db;

	@BeforeAll
	static void start() {
		server = MongoStandIn.start(0);
		client = MongoClients.create("mongodb://127.0.0.1:" + server.getLocalAddress().getPort());
		db = client.getDatabase("shop");
		db.getCollection("items").insertMany(List.of(
				new Document("name", "pen").append("price", 5).append("cat", "office"),
				new Document("name", "lamp").append("price", 30).append("cat", "home"),
				new Document("name", "chair").append("price", 80).append("cat", "home"),
				new Document("name", "desk").append("price", 150).append("cat", "office"),
				new Document("name", "mug").append("price", 12).append("cat", "home")));
	}

	@AfterAll
	static void stop() {
		client.close();
		server.shutdownNow();
	}

	/**
	 * Runs the statement found at caret and collects all its documents. Try-with-resources closes
	 * the cursor even when iteration fails.
	 */
	static List<Document> run(String text, int caret) throws ParseFailure {
		ExecutedQuery query = SqlTranslator.translate(SqlParser.parse(text).get(caret)).bind("shop", db);
		List<Document> result = new ArrayList<>();
		try (MongoCursor<Document> cursor = query.openCursor()) {
			cursor.forEachRemaining(result::add);
		}
		return result;
	}

	@Test
	void selectWhereOrderByLimit() throws ParseFailure {
		// Prices above 10 are 150, 80, 30 and 12. Descending order with limit 2 keeps desk (150)
		// and chair (80), and the expected documents have only name and price, with no _id.
		String sql = "SELECT name, price FROM items WHERE price > 10 ORDER BY price DESC LIMIT 2";
		assertInstanceOf(FindQuery.class, SqlTranslator.translate(SqlParser.parse(sql).get(0)));
		assertEquals(List.of(new Document("name", "desk").append("price", 150), new Document("name", "chair").append("price", 80)),
				run(sql, 0));
	}

	@Test
	void groupByWithCountAndStatementAtCaret() throws ParseFailure {
		// The first statement takes offsets 0 to 19 and the newline is 20. Caret 30 therefore
		// falls inside cat of the second statement, which is the grouped one.
		String text = "select * from items;\nselect cat, count(*) as n from items group by cat order by cat;";
		ExecutedQuery query = SqlTranslator.translate(SqlParser.parse(text).get(30));
		assertInstanceOf(AggregateQuery.class, query);
		// home holds lamp, chair and mug (3) and office holds pen and desk (2); the results come
		// ordered by cat.
		assertEquals(List.of(new Document("cat", "home").append("n", 3), new Document("cat", "office").append("n", 2)), run(text, 30));
		// home has three distinct prices (30, 80, 12), which passes HAVING > 2. office has only
		// two and is dropped.
		assertEquals(List.of(new Document("cat", "home").append("n", 3)),
				run("select cat, count(distinct price) as n from items group by cat having count(distinct price) > 2", 0));
		// The already translated query is bound again, and its explain reports nReturned 2, one
		// document per group.
		assertEquals(2, ((Number) query.bind("shop", db).explain(ExplainMode.EXECUTION_STATS)
				.get("executionStats", Document.class).get("nReturned")).intValue());
	}

	@Test
	void syntaxErrorReportsItsOffset() {
		String text = "select name from items;\nselect name fro items where price > 1";
		// The caret at the last character selects the second statement, where FROM is misspelt as
		// fro. The expected offset is the start of items right after fro.
		ParseFailure failure = assertThrows(ParseFailure.class, () -> SqlParser.parse(text).get(text.length() - 1));
		assertEquals(text.indexOf("items where"), failure.getOffset());
	}
}
