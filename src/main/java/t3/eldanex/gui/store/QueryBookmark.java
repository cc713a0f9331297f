/*
 * Creates and restores saved-query bookmarks from a kind or from a JSON object. newOfKind maps
 * each QueryKind to an empty instance, and kindOf finds a kind by asking those instances for their
 * type id. fromJson starts from such an instance and overwrites its id, name, folder, time and
 * payload from the object. createResource adds the folder from sharing metadata.
 */
package t3.eldanex.gui.store;

import java.time.Instant;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.sharing.ResourceMetadata;
import t3.eldanex.gui.aggregation.editor.ResourceSharePayloadB;
import t3.eldanex.gui.bookmark.QueryKind;
import t3.eldanex.gui.shell.ResourceSharePayload;
import t3.eldanex.gui.sqltab.SqlItem;
import t3.utils.sharing.ResourceSharePayloadD;

/**
 * A saved query of any kind, folders included (every bookmark the stores hold is one).
 */
public abstract class QueryBookmark extends Bookmark {

	protected QueryBookmark(String payload, Instant lastModified) {
		super(payload, lastModified);
	}

	/** A new, empty bookmark of the kind. */
	public static QueryBookmark newOfKind(QueryKind kind) {
		// The switch covers every QueryKind constant with no default, so adding a constant without
		// a case here fails to compile.
		return switch (kind) {
			case FOLDER -> new BookmarkFolder("");
			case COLLECTION -> new ResourceSharePayloadD("{}");
			case SCRIPT -> new ResourceSharePayload("", Instant.now());
			case SQL -> new SqlItem("", Instant.now());
			case AGGREGATION -> new ResourceSharePayloadB("", Instant.now());
		};
	}

	/** The kind with this type id, or null. */
	public static QueryKind kindOf(String typeId) {
		// Builds a throwaway instance of each kind to learn its type id; a null or unknown typeId
		// matches nothing and gives null.
		for (QueryKind k : QueryKind.values())
			if (newOfKind(k).getTypeId().equals(typeId))
				return k;
		return null;
	}

	/** Reads the form written by toJson; null when the kind is unknown. */
	public static QueryBookmark fromJson(JsonObject o) {
		QueryKind kind = kindOf(str(o, "kind"));
		if (kind == null)
			return null;
		QueryBookmark b = newOfKind(kind);
		String id = str(o, "id");
		// A malformed id or folderId makes UUID.fromString throw IllegalArgumentException.
		if (id != null)
			b.setId(UUID.fromString(id));
		b.setName(str(o, "name"));
		String folder = str(o, "folderId");
		b.setFolderId(folder == null ? null : UUID.fromString(folder));
		JsonElement time = o.get("lastModified");
		// Read as epoch milliseconds; an absent or JSON null value replaces the Instant.now() that
		// some kinds start with by null.
		b.setLastModified(time == null || time.isJsonNull() ? null : Instant.ofEpochMilli(time.getAsLong()));
		b.setPayload(str(o, "payload"));
		return b;
	}

	/** The factory of ResourceType.BOOKMARK: content is the serialized bookmark. */
	public static QueryBookmark createResource(String content, ResourceMetadata metadata) {
		QueryBookmark b = fromJson(JsonParser.parseString(content).getAsJsonObject());
		// The metadata's parent id is used only when the serialized bookmark names no folder of
		// its own.
		if (b != null && metadata != null && metadata.getParentId() != null && b.getFolderId() == null)
			b.setFolderId(UUID.fromString(metadata.getParentId()));
		return b;
	}

	/**
	 * An absent key and a JSON null both give null; a nested object or array makes getAsString
	 * throw.
	 */
	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}
}
