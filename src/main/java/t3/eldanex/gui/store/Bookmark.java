/*
 * Holds the state shared by every saved query and folder, and maps it onto the ResourceContent
 * view used for sharing. The resource id and parent id are the UUIDs as strings, the data is the
 * query text, and the content is the JSON from toJson(). Several getter and setter pairs are other
 * names for the same field (folder, modification time, container), so any of them reads or changes
 * one value. A bookmark's store is chosen only by its kind, through BookmarkStore.forKind.
 */
package t3.eldanex.gui.store;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import com.google.gson.JsonObject;

import app.sharing.ResourceContainer;
import app.sharing.ResourceContent;
import app.sharing.ResourceType;
import t3.eldanex.gui.bookmark.QueryKind;

/**
 * A saved query or a query folder: id, name, parent folder, last change and the query text. The
 * kinds are the subclasses (BookmarkFolder and the ResourceSharePayload classes); each kind lives
 * in its own BookmarkStore.
 */
public abstract class Bookmark extends ResourceContent {

	/**
	 * Each new object gets a random id; setId replaces it and assignNewId draws a fresh one.
	 */
	private UUID id = UUID.randomUUID();
	private String name = "";
	/**
	 * Null and BookmarkStore.ROOT_ID both mean the top level; BookmarkStore.saveNew turns null
	 * into ROOT_ID.
	 */
	private UUID folderId;
	private Instant lastModified = Instant.now();
	private String payload = "";
	private BookmarkTarget context;

	/**
	 * Field initializers run first, so a null lastModified leaves the Instant.now() from creation
	 * in place, and a null payload becomes the empty string.
	 */
	protected Bookmark(String payload, Instant lastModified) {
		this.payload = payload == null ? "" : payload;
		if (lastModified != null)
			this.lastModified = lastModified;
	}

	public abstract QueryKind getKind();

	/** The kind's type id, e.g. "sqlquery". */
	public abstract String getTypeId();

	/** The kind as users read it, e.g. "SQL query". */
	public String getKindName() {
		return getKind().getDescription();
	}

	/** The kind inside a sentence: "collection query", "SQL query", "IntelliShell script". */
	public String getTypeName() {
		String name = getKindName();
		String first = name.split(" ")[0];
		// Keeps the capitals when the first word has an upper-case letter after its first one.
		// "SQL query" gives "QL", which differs from "ql", so it stays as it is. "Collection
		// query" gives "ollection", so it becomes "collection query".
		boolean keep = !first.substring(1).equals(first.substring(1).toLowerCase());
		return keep ? name : Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public void assignNewId() {
		this.id = UUID.randomUUID();
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name == null ? "" : name;
	}

	/** The parent folder's id; null or the root folder's id mean the top level. */
	public UUID getFolderId() {
		return folderId;
	}

	public void setFolderId(UUID folderId) {
		this.folderId = folderId;
	}

	public void setParentId(UUID parentId) {
		setFolderId(parentId);
	}

	public UUID getFolder() {
		return getFolderId();
	}

	public void setFolder(UUID folderId) {
		setFolderId(folderId);
	}

	public Instant getLastModified() {
		return lastModified;
	}

	public void setLastModified(Instant lastModified) {
		this.lastModified = lastModified;
	}

	public Instant getModifiedAt() {
		return lastModified;
	}

	public void setModifiedAt(Instant modifiedAt) {
		this.lastModified = modifiedAt;
	}

	/** The query text: the query document, the script or the SQL statement. */
	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload == null ? "" : payload;
	}

	/** Where the bookmark lives: the local store or a shared folder. Null until set. */
	public BookmarkTarget getContext() {
		return context;
	}

	public void setContext(BookmarkTarget context) {
		this.context = context;
	}

	/** The store of this bookmark's kind. */
	public BookmarkStore getStore() {
		return BookmarkStore.forKind(getKind());
	}

	public BookmarkTarget getTarget() {
		return getStore();
	}

	public BookmarkTarget getSource() {
		return getStore();
	}

	/** The sharing container holding this bookmark; null for a local one (locks then always succeed). */
	public ResourceContainer getResource() {
		return getContainer();
	}

	public ResourceContainer getLockId() {
		return getContainer();
	}

	public ResourceContainer getLockKey() {
		return getContainer();
	}

	/** A folder has no query text to open. */
	public boolean isEmpty() {
		return isFolder();
	}

	@Override
	public boolean isFolder() {
		return false;
	}

	@Override
	public String getResourceId() {
		return id == null ? null : id.toString();
	}

	@Override
	public String getParentId() {
		// A top-level item saved through the store gives ROOT_ID's string here, not null.
		return folderId == null ? null : folderId.toString();
	}

	@Override
	public ResourceType getType() {
		return ResourceType.BOOKMARK;
	}

	@Override
	public String getSpecificType() {
		return getTypeId();
	}

	@Override
	public Object getData() {
		return payload;
	}

	@Override
	public Instant getCreatedAt() {
		// No separate creation time is kept, so this reports the last change time.
		return lastModified;
	}

	/** The serialized form (JSON), as written to the store file and to shared folders. */
	@Override
	public String getContent() {
		return toJson().toString();
	}

	/**
	 * The context is not written, and lastModified goes out as epoch milliseconds, so anything
	 * finer than a millisecond is lost in a round trip.
	 */
	public JsonObject toJson() {
		JsonObject o = new JsonObject();
		o.addProperty("kind", getTypeId());
		o.addProperty("id", getResourceId());
		o.addProperty("name", name);
		if (folderId != null)
			o.addProperty("folderId", folderId.toString());
		if (lastModified != null)
			o.addProperty("lastModified", lastModified.toEpochMilli());
		o.addProperty("payload", payload);
		return o;
	}

	/** A copy with the same id, name, folder and text. */
	public QueryBookmark copy() {
		// Goes through the JSON form, so the context is not carried over by the JSON and the time
		// is cut to milliseconds.
		return QueryBookmark.fromJson(toJson());
	}

	/** The query text; a folder shows its name. */
	@Override
	public String toString() {
		return isFolder() ? name : payload;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Requires the exact same class, so a folder and a query with equal fields are never
		// equal.
		if (o == null || o.getClass() != getClass())
			return false;
		Bookmark b = (Bookmark) o;
		// lastModified and context are left out, so a bookmark saved again with only a new
		// timestamp still counts as equal; replaceItem uses this to report no changes.
		return Objects.equals(id, b.id) && Objects.equals(name, b.name) && Objects.equals(folderId, b.folderId)
				&& Objects.equals(payload, b.payload);
	}

	@Override
	public int hashCode() {
		// The id alone is enough, because equal bookmarks always share their id.
		return Objects.hashCode(id);
	}
}
