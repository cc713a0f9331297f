/*
 * Tests the bookmark store against a temporary data folder. Before any test runs, the eldanex.home
 * property is pointed at a JUnit temp directory and the store is reloaded. Each test then saves
 * folders and queries through BookmarkTarget, calls BookmarkStore.reloadAll to read them back from
 * disk, and checks what came back. The helpers folder and query assert that each save succeeded,
 * so a refused save fails the test at that point. All tests share one directory and one store that
 * is never cleared, so each test uses its own folder names.
 */
package t3.eldanex.gui.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.eldanex.gui.sqltab.ResourceSharePayloadC;
import t3.utils.bookmark.ui.SaveOutcome;
import t3.utils.sharing.ResourceSharePayloadD;

/** Saved queries and folders are kept in the data folder and can be duplicated, renamed and deleted. */
class BookmarkStoreTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void useTempDataFolder() {
		System.setProperty("eldanex.home", home.toString());
		BookmarkStore.reloadAll();
	}

	private static BookmarkFolder folder(String name) {
		BookmarkFolder f = new BookmarkFolder(name);
		// A false result means the store refused the folder, for example one with an empty name,
		// as emptyNameIsRefused shows.
		assertTrue(BookmarkTarget.QUERY_FOLDERS.saveNew(f));
		return f;
	}

	private static ResourceSharePayloadD query(String name, BookmarkFolder in, String text) {
		ResourceSharePayloadD q = new ResourceSharePayloadD(text);
		q.setName(name);
		// The query is tied to its folder only through the folder's id.
		q.setFolderId(in.getId());
		assertTrue(BookmarkTarget.DEFAULT.saveQuery(q));
		return q;
	}

	@Test
	void queryInNewFolderSurvivesReload() {
		AtomicInteger changes = new AtomicInteger();
		Runnable listener = changes::incrementAndGet;
		BookmarkTarget.DEFAULT.addChangeListener(listener);
		BookmarkFolder reports = folder("Reports");
		query("Active users", reports, "{\"filter\": {\"active\": true}, \"limit\": 5}");
		BookmarkTarget.DEFAULT.removeChangeListener(listener);
		// One folder save and one query save were made, so at least two notifications are
		// expected; the check sets only a lower bound.
		assertTrue(changes.get() >= 2);
		assertTrue(Files.isRegularFile(home.resolve("bookmarks").resolve("collectionquery.json")));

		// Reloading drops the in-memory objects, so the lookups below go through what was written
		// to disk.
		BookmarkStore.reloadAll();
		BookmarkFolder loadedFolder = (BookmarkFolder) BookmarkTarget.QUERY_FOLDERS.findByName("Reports", null);
		assertNotNull(loadedFolder);
		// Uses the id of the reloaded folder, not of the one created above, so the link between
		// query and folder must have survived the file round trip.
		ResourceSharePayloadD loaded = BookmarkTarget.DOCUMENTS.findByName("Active users", loadedFolder.getId());
		assertNotNull(loaded);
		// The query text was JSON: its filter must come back parsed as true for "active", and its
		// limit as 5.
		assertEquals(true, loaded.getFilter().get("active"));
		assertEquals(5, loaded.getLimit());
		assertEquals("My queries/Reports", loadedFolder.getPath(BookmarkTarget.DEFAULT.getFolders()));
	}

	@Test
	void duplicateRenameDelete() {
		BookmarkFolder team = folder("Team");
		ResourceSharePayloadD original = query("Open orders", team, "{\"status\": \"open\"}");

		// duplicate: a copy with a new id beside the original, named as the Query Manager names it
		QueryBookmark copy = original.copy();
		copy.assignNewId();
		copy.setName(original.getName() + " (1)");
		assertTrue(BookmarkTarget.DOCUMENTS.saveNew((ResourceSharePayloadD) copy));
		assertEquals(2, BookmarkTarget.DOCUMENTS.getChildItems(team).size());

		// rename
		QueryBookmark renamed = original.copy();
		renamed.setName("Orders still open");
		assertEquals(SaveOutcome.BOOKMARK_SAVED_AND_CHANGED,
				BookmarkTarget.DOCUMENTS.replaceItem(original, (ResourceSharePayloadD) renamed));
		assertNull(BookmarkTarget.DOCUMENTS.findByName("Open orders", team.getId()));
		assertEquals(original.getId(), BookmarkTarget.DOCUMENTS.findByName("Orders still open", team.getId()).getId());
		// checkName returns a non-null message when another item in the folder already uses the
		// name; the copy's id is passed as the item being named, so the clash is with the renamed
		// original.
		assertNotNull(BookmarkTarget.DOCUMENTS.checkName("Orders still open", team.getId(), copy.getId()));

		// deleting the folder takes its queries along, also after a reload
		assertTrue(BookmarkTarget.QUERY_FOLDERS.deleteItems(List.of(team)));
		// The reload proves the cascading delete was written to disk, not only applied in memory.
		BookmarkStore.reloadAll();
		assertNull(BookmarkTarget.QUERY_FOLDERS.findById(team.getId()));
		assertNull(BookmarkTarget.DOCUMENTS.findById(original.getId()));
		assertNull(BookmarkTarget.DOCUMENTS.findById(copy.getId()));
	}

	@Test
	void emptyNameIsRefused() {
		ResourceSharePayloadD unnamed = new ResourceSharePayloadD("{}");
		// A name made only of blanks counts as empty, so saveQuery refuses it and nothing is
		// stored under its id.
		unnamed.setName("   ");
		assertFalse(BookmarkTarget.DEFAULT.saveQuery(unnamed));
		assertNull(BookmarkTarget.DOCUMENTS.findById(unnamed.getId()));
		assertNotEquals(null, BookmarkTarget.QUERY_FOLDERS.checkName("", null, null));
		assertFalse(BookmarkTarget.QUERY_FOLDERS.saveNew(new BookmarkFolder("")));
	}

	@Test
	void unreadableFileIsKeptAside() throws Exception {
		// Malformed JSON is written straight into the SQL query file to see how loading and the
		// next save treat it.
		Path file = home.resolve("bookmarks").resolve("sqlquery.json");
		Files.createDirectories(file.getParent());
		Files.writeString(file, "[{\"name\": ");
		BookmarkStore.reloadAll();
		ResourceSharePayloadC sql = new ResourceSharePayloadC("select * from orders", Instant.now());
		sql.setName("All orders");
		// The save still succeeds after the bad file was loaded, and the bad content is kept
		// unchanged in a sibling file with the .unreadable suffix.
		assertTrue(BookmarkTarget.SQL_QUERIES.saveNew(sql));
		assertEquals("[{\"name\": ", Files.readString(file.resolveSibling("sqlquery.json.unreadable")));
	}
}
