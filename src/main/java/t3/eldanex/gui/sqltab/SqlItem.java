/*
 * An SQL statement bookmark that can be built from any QueryBookmark or from its JSON text, and
 * that compares with another by trimmed text.
 */
package t3.eldanex.gui.sqltab;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.gson.JsonParser;

import t3.eldanex.gui.store.QueryBookmark;

/**
 * An SQL statement of the SQL tab as a saved query or a history entry. All SQL bookmarks are
 * SqlItems.
 */
public class SqlItem extends ResourceSharePayloadC {

	public SqlItem(String sql, Instant lastModified) {
		super(sql, lastModified);
	}

	/** The SQL bookmark as a SqlItem: itself, or a copy (same id, name, folder, text). */
	public static SqlItem of(QueryBookmark bookmark) {
		if (bookmark instanceof SqlItem) {
			return (SqlItem) bookmark;
		}
		SqlItem item = new SqlItem(bookmark.getPayload(), bookmark.getLastModified());
		item.setId(bookmark.getId());
		item.setName(bookmark.getName());
		item.setFolder(bookmark.getFolder());
		return item;
	}

	/** The item's saved form (read back by fromDocument). */
	public String toDocument() {
		return toJson().toString();
	}

	/** An item from its saved form; changed is set when the form had to be amended. */
	public static SqlItem fromDocument(String document, AtomicBoolean changed) {
		// Malformed text, or JSON that is not an object, makes Gson throw here, before changed is
		// touched.
		QueryBookmark read = QueryBookmark.fromJson(JsonParser.parseString(document).getAsJsonObject());
		// Reset first, so a reused flag is never left true from an earlier call.
		changed.set(false);
		if (read instanceof SqlItem) {
			return (SqlItem) read;
		}
		changed.set(true);
		// The amended item gets the current time instead of any time stored in the document, and
		// an entry that fromJson returned as null becomes empty text.
		SqlItem item = new SqlItem(read == null ? "" : read.getPayload(), Instant.now());
		if (read != null) {
			item.setId(read.getId());
			item.setName(read.getName());
			item.setFolder(read.getFolder());
		}
		return item;
	}

	/** True when both hold the same statement (blanks at the ends ignored). */
	public boolean sameQuery(SqlItem other) {
		// For example, " SELECT 1 " and "SELECT 1" count as the same query.
		return other != null && String.valueOf(getPayload()).trim().equals(String.valueOf(other.getPayload()).trim());
	}

	@Override
	public String toString() {
		return getPayload() == null ? "" : getPayload();
	}
}
