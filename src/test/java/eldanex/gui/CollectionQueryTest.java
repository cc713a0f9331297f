package eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.aggregation.model.AggregationPipeline;

/** A collection tab's query (filter, sort, skip, limit, pages) and a pipeline, against the stand-in. */
class CollectionQueryTest {
	static MongoServer server;
	static MongoClient client;
	static MongoCollection<Document> items;

	@BeforeAll
	static void start() {
		server = MongoStandIn.start(0);
		client = MongoClients.create("mongodb://127.0.0.1:" + server.getLocalAddress().getPort());
		items = client.getDatabase("shop").getCollection("items");
		List<Document> docs = new ArrayList<>();
		for (int i = 1; i <= 25; i++) {
			docs.add(new Document("_id", i).append("qty", i).append("kind", i % 2 == 0 ? "even" : "odd"));
		}
		items.insertMany(docs);
	}

	@AfterAll
	static void stop() {
		client.close();
		server.shutdownNow();
	}

	private static List<Object> ids(List<Document> docs) {
		return docs.stream().map(d -> d.get("_id")).collect(Collectors.toList());
	}

	@Test
	void filterSortSkipLimitAndPages() throws Exception {
		CollectionQuery query = new CollectionQuery();
		query.setFilter("{ kind: 'odd', qty: { $gt: 3 } }");   // 5,7,...,25 = 11 documents
		query.setSort("{ qty: -1 }");
		query.setProjection("{ qty: 1 }");
		query.setSkip(1);                                       // drops 25
		query.setLimit(7);                                      // 23,21,19,17,15,13,11
		query.setPageSize(3);
		// count applies skip and limit: 11 matches minus 1 skipped is 10, capped at 7.
		assertEquals(7, query.count(items));
		// The first 3-document page of 23, 21, 19, 17, 15, 13, 11.
		assertEquals(List.of(23, 21, 19), ids(query.fetchPage(items)));
		// The projection keeps only qty and _id, so kind is absent.
		assertFalse(query.fetchPage(items).get(0).containsKey("kind"));
		// hasNextPage takes the total: 7 documents in pages of 3 make pages of 3, 3 and 1.
		assertTrue(query.hasNextPage(7));
		query.nextPage();
		assertEquals(List.of(17, 15, 13), ids(query.fetchPage(items)));
		query.nextPage();
		assertEquals(List.of(11), ids(query.fetchPage(items)));
		assertFalse(query.hasNextPage(7));
		// On the third page, which starts at the 7th document, one document is shown out of 7 in
		// all, giving "7 to 7".
		assertEquals("Documents 7 to 7 of 7", query.describePage(1, 7));
		query.previousPage();
		assertEquals(List.of(17, 15, 13), ids(query.fetchPage(items)));
	}

	@Test
	void malformedFilterGivesItsParseError() {
		CollectionQuery query = new CollectionQuery();
		query.setFilter("{ qty: ");
		// A malformed filter fails when fetched, not when set, and the exception names the field
		// that failed.
		CollectionQuery.QueryParseException e = assertThrows(CollectionQuery.QueryParseException.class, () -> query.fetchPage(items));
		assertEquals("Filter", e.getField());
		assertTrue(e.getMessage().startsWith("Filter: "), e.getMessage());
	}

	@Test
	void pipelineRuns() throws Exception {
		AggregationPipeline pipeline = new AggregationPipeline(List.of(
				"{ $match: { qty: { $lte: 10 } } }",
				"{ $group: { _id: '$kind', total: { $sum: '$qty' } } }",
				"{ $sort: { _id: 1 } }"));
		List<Document> result = pipeline.run(items, 0);
		assertEquals(2, result.size());
		assertEquals("even", result.get(0).get("_id"));
		// qty ≤ 10 grouped by kind: even is 2+4+6+8+10 = 30 and odd is 1+3+5+7+9 = 25. The sort on
		// _id puts even first.
		assertEquals(30, ((Number) result.get(0).get("total")).intValue());
		assertEquals(25, ((Number) result.get(1).get("total")).intValue());
		pipeline.add("{ qty: 1 }");
		// The added stage has no $ operator. getStage reports it by its 0-based position, 3.
		AggregationPipeline.StageException e = assertThrows(AggregationPipeline.StageException.class, () -> pipeline.run(items, 0));
		assertEquals(3, e.getStage());
	}
}
