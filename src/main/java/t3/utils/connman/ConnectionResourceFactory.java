/*
 * Turns shared resource text back into a connection object, reading the JSON once and choosing the
 * target class from its resourceType field before handing it to the shared Gson instance.
 */
package t3.utils.connman;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.sharing.ResourceContent;
import app.sharing.ResourceMetadata;
import app.sharing.ResourceType;
import t3.sqlnosql.connections.SqlConnection;

/** Rebuilds a shared connection (MongoDB or SQL) from the JSON {@link ConnectionData#getContent()} wrote. */
public final class ConnectionResourceFactory {

	private ConnectionResourceFactory() {
	}

	public static ResourceContent createResource(String content, ResourceMetadata metadata) {
		// Null, empty or whitespace-only content gives no resource.
		if (content == null || content.isBlank()) {
			return null;
		}
		// Text that is not a JSON object makes Gson's getAsJsonObject throw.
		JsonObject json = JsonParser.parseString(content).getAsJsonObject();
		// Content without resourceType is read as a MongoDB connection, and any type other than
		// the SQL one also falls through to ConnectionInfo below.
		String type = json.has("resourceType") ? json.get("resourceType").getAsString() : ResourceType.MONGODB_CONNECTION.getJsonType();
		if (ResourceType.SQL_CONNECTION.getJsonType().equals(type)) {
			return ConnectionData.GSON.fromJson(json, SqlConnection.class);
		}
		return ConnectionData.GSON.fromJson(json, ConnectionInfo.class);
	}
}
