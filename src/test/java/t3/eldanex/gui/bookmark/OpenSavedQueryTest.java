/*
 * Saves a collection query with filter, projection, sort, skip and limit, reloads the bookmark
 * store, finds it by name and runs its parts against a people collection on a MongoStandIn server,
 * checking which names come back and in what order.
 */
package t3.eldanex.gui.bookmark;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import stubs.mongo.MongoStandIn;
import t3.eldanex.gui.store.BookmarkStore;
import t3.eldanex.gui.store.BookmarkTarget;
import t3.utils.sharing.ResourceSharePayloadD;

/** A saved collection query, opened against a connection, runs with its filter, sort and limit. */
class OpenSavedQueryTest {

	@TempDir
	Path home;

	@Test
	void savedQueryRunsWithItsFilter() {
		System.setProperty("eldanex.home", home.toString());
		BookmarkStore.reloadAll();
		ResourceSharePayloadD saved = new ResourceSharePayloadD(
				ResourceSharePayloadD.compose("{\"city\": \"Oslo\"}", "{\"_id\": 0, \"name\": 1}", "{\"name\": -1}", 0, 2));
		saved.setName("Oslo people");
		BookmarkTarget.DEFAULT.saveQuery(saved);
		// Reloaded so the lookup below follows a fresh load of the store.
		BookmarkStore.reloadAll();
		ResourceSharePayloadD query = BookmarkTarget.DOCUMENTS.findByName("Oslo people", null);

		MongoServer server = MongoStandIn.start(0);
		InetSocketAddress address = server.getLocalAddress();
		try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:" + address.getPort())) {
			MongoCollection<Document> people = client.getDatabase("test").getCollection("people");
			// Worked result: Oslo matches Ann, Cid and Dag; the name -1 sort orders them Dag, Cid,
			// Ann; skip 0 and limit 2 leave Dag and Cid, and the projection keeps only name.
			for (String[] p : new String[][] { { "Ann", "Oslo" }, { "Bob", "Bergen" }, { "Cid", "Oslo" }, { "Dag", "Oslo" } })
				people.insertOne(new Document("name", p[0]).append("city", p[1]));

			FindIterable<Document> found = people.find(query.getFilter()).projection(query.getProjection())
					.sort(query.getSort()).skip(query.getSkip()).limit(query.getLimit());
			List<String> names = new ArrayList<>();
			found.forEach(d -> names.add(d.getString("name")));
			assertEquals(List.of("Dag", "Cid"), names);
		} finally {
			server.shutdownNow();
		}
	}
}
