/*
 * Gives the sharing layer its view of a saved connection. The parent, folder flag and data answers
 * are fixed: no parent, never a folder, and the object itself as data. The shared content is built
 * by serialising the concrete subclass with the shared Gson and adding the type's JSON name under
 * "resourceType".
 */
package t3.utils.connman;

import t3.utils.json.GsonFactory;
import com.google.gson.GsonBuilder;

import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import app.sharing.ResourceContent;
import app.sharing.ResourceType;

/**
 * A saved connection as a shareable resource: its id and name; the MongoDB kind is
 * {@link ConnectionInfo}, the SQL kind t3.sqlnosql.connections.SqlConnection. The shared form is
 * the object's JSON with a "resourceType" member that {@link ConnectionResourceFactory} reads back.
 */
public abstract class ConnectionData extends ResourceContent {
	static final Gson GSON = GsonFactory.withAdapters(new GsonBuilder()).create();

	public abstract UUID getId();

	@Override
	public abstract String getName();

	/** Rows per page in tabs opened on this connection. */
	public int getPageSize() {
		return 50;
	}

	/** The id the program knows this connection by (the same as getId()). */
	public UUID getInternalId() {
		return getId();
	}

	@Override
	public String getResourceId() {
		// A subclass without an id yet yields no resource id, not the text "null".
		return getId() == null ? null : getId().toString();
	}

	@Override
	public String getParentId() {
		return null;
	}

	@Override
	public boolean isFolder() {
		return false;
	}

	@Override
	public Object getData() {
		return this;
	}

	@Override
	public String getContent() {
		// Gson serialises the runtime subclass, so each kind's own settings appear in the tree
		// before the type member is added.
		JsonObject json = GSON.toJsonTree(this).getAsJsonObject();
		json.addProperty("resourceType", getType().getJsonType());
		return json.toString();
	}

	@Override
	public abstract ResourceType getType();
}
