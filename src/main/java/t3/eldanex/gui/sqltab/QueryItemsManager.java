/*
 * Keeps one shared, capped list of SQL history entries, newest first, and rewrites the whole JSON
 * file after every change. All public methods are synchronized on the instance, so only one caller
 * at a time changes the list and the file.
 */
package t3.eldanex.gui.sqltab;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.pmw.tinylog.Logger;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import t3.eldanex.gui.query.HistoryProvider;
import t3.eldanex.gui.store.QueryBookmark;
import t3.utils.AppPaths;

/**
 * The history of SQL statements run in SQL tabs (shared by all of them), newest first, kept in
 * the data folder (history/sql.json).
 */
public final class QueryItemsManager implements HistoryProvider {

	/**
	 * Cap on entries; add drops the oldest entries beyond it.
	 */
	static final int MAX_ITEMS = 200;

	private static QueryItemsManager instance;

	private final Path file;
	private final List<QueryBookmark> items = new ArrayList<>();

	QueryItemsManager(Path file) {
		this.file = file;
		load();
	}

	/**
	 * Creates the single instance on first use; synchronized so two threads cannot make two
	 * instances over the same file.
	 */
	public static synchronized QueryItemsManager getInstance() {
		if (instance == null) {
			instance = new QueryItemsManager(AppPaths.resolve("history", "sql.json"));
		}
		return instance;
	}

	/** Adds a statement as the newest entry; an equal older entry moves to the top. */
	public synchronized void add(SqlItem item) {
		// Only SqlItem entries are compared, by trimmed text, so an entry read as another bookmark
		// type never counts as a duplicate.
		items.removeIf(old -> old instanceof SqlItem && ((SqlItem) old).sameQuery(item));
		items.add(0, item);
		// With 200 entries and a new statement, the list reaches 201 and the last (oldest) entry
		// goes; a repeated statement was already removed above, so the size does not grow.
		while (items.size() > MAX_ITEMS) {
			items.remove(items.size() - 1);
		}
		save();
	}

	@Override
	public synchronized List<QueryBookmark> getHistoryItems() {
		// A copy, so callers can iterate it while the history changes.
		return new ArrayList<>(items);
	}

	@Override
	public synchronized void removeHistoryItems(List<? extends QueryBookmark> remove) {
		items.removeAll(remove);
		save();
	}

	@Override
	public synchronized void clearHistory() {
		items.clear();
		save();
	}

	private void load() {
		if (!Files.exists(file)) {
			return;
		}
		try {
			// Entries that fromJson returns as null are skipped; a parse error stops reading but
			// keeps the entries added before it.
			for (JsonElement e : JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray()) {
				QueryBookmark item = QueryBookmark.fromJson(e.getAsJsonObject());
				if (item != null) {
					items.add(item);
				}
			}
		} catch (IOException | RuntimeException e) {
			Logger.warn(e, "Could not read the SQL history {}", file);
		}
	}

	/**
	 * A failed write is only logged; the in-memory list stays as it is.
	 */
	private void save() {
		JsonArray array = new JsonArray();
		items.forEach(item -> array.add(item.toJson()));
		try {
			Files.createDirectories(file.getParent());
			Files.writeString(file, array.toString(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Logger.warn(e, "Could not save the SQL history {}", file);
		}
	}
}
