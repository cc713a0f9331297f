package t3.sharing.notifications;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.pmw.tinylog.Logger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.sharing.FolderShare;
import app.sharing.FolderSnapshot;
import app.sharing.Invitee;
import app.sharing.Message;
import app.sharing.ResourceContainer;
import t3.common.identity.IdGenerator;
import t3.utils.json.GsonFactory;
import t3.utils.settings.AppSettings;

/**
 * Client of the team-sharing server (AppSettings' sharingServerUrl), HTTP and JSON; the user is
 * the email in the settings (header X-User). Every call answers null, false or an empty list when
 * the server refuses or cannot be reached. The names are kept from the callers; each says what
 * it does on the server.
 */
public class SharingApi {

	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

	/** The folders the user is a member of, with their resources. */
	public static List<FolderSnapshot> listFolders() {
		return list(call("GET", "/folders", null), e -> FolderSnapshot.fromJson(e.getAsJsonObject()));
	}

	/** One folder of the user, or null. */
	public static FolderSnapshot findFolder(String folderId) {
		return snapshot(call("GET", "/folders/" + folderId, null));
	}

	/** Creates a folder with that name (the user its administrator); null when refused. */
	public static FolderSnapshot findFolderByName(String folderName) {
		return snapshot(call("POST", "/folders", named(folderName)));
	}

	/** Renames the folder; null when refused. */
	public static FolderSnapshot findFolderByPath(String folderId, String folderName) {
		return snapshot(call("PUT", "/folders/" + folderId, named(folderName)));
	}

	/** True when someone besides the user is a member or invited. */
	public static boolean isFolderShared(String folderId) {
		return listInvitations(folderId).size() > 1;
	}

	/** True when the user has an open invitation to the folder. */
	public static boolean isFolderPending(String folderId) {
		return listPendingInvitations().stream().anyMatch(s -> s.getFolderId().toHexString().equals(folderId));
	}

	/** The user's open invitations. */
	public static List<FolderShare> listPendingInvitations() {
		return list(call("GET", "/invitations", null), e -> GsonFactory.getGson().fromJson(e, FolderShare.class));
	}

	/** One open invitation of the user, or null. */
	public static FolderShare findSharedFolder(String invitationId) {
		JsonElement e = call("GET", "/invitations/" + invitationId, null);
		return e == null ? null : GsonFactory.getGson().fromJson(e, FolderShare.class);
	}

	/** Accepts the invitation. */
	public static boolean isOwned(String invitationId) {
		return call("POST", "/invitations/" + invitationId + "/accept", null) != null;
	}

	/** Declines the invitation. */
	public static boolean isReadOnly(String invitationId) {
		return call("POST", "/invitations/" + invitationId + "/decline", null) != null;
	}

	/** The folder's members and invitees with their access rights. */
	public static List<Invitee> listInvitations(String folderId) {
		return list(call("GET", "/folders/" + folderId + "/members", null), e -> GsonFactory.getGson().fromJson(e, Invitee.class));
	}

	/**
	 * Sets the folder's members (List of Invitee): new addresses are invited, missing ones lose
	 * access. The server refuses a list without an administrator.
	 */
	public static boolean containsMember(String folderId, List members) {
		return call("PUT", "/folders/" + folderId + "/members", GsonFactory.getGson().toJsonTree(members)) != null;
	}

	/** One resource of the folder with its content, or null. */
	public static ResourceContainer findItem(String folderId, String itemId) {
		JsonElement e = call("GET", "/folders/" + folderId + "/resources/" + itemId, null);
		return e == null ? null : ResourceContainer.fromJson(folderId, e.getAsJsonObject());
	}

	/** Creates the resource in the folder; the stored resource, or null. */
	public static ResourceContainer updateItem(String parentFolderId, ResourceContainer resource) {
		JsonElement e = call("POST", "/folders/" + parentFolderId + "/resources", resource.toJson());
		return e == null ? null : ResourceContainer.fromJson(parentFolderId, e.getAsJsonObject());
	}

	/** Replaces the resource's content; needs the lock token. The stored resource, or null. */
	public static ResourceContainer replaceItem(String folderId, ResourceContainer resource, String lockToken) {
		JsonElement e = call("PUT", "/folders/" + folderId + "/resources/" + resource.getId().toHexString() + "?lock=" + enc(lockToken), resource.toJson());
		return e == null ? null : ResourceContainer.fromJson(folderId, e.getAsJsonObject());
	}

	/** Deletes the resource; needs the lock token. */
	public static boolean isAllowed(String folderId, String resourceId, String lockToken) {
		return call("DELETE", "/folders/" + folderId + "/resources/" + resourceId + "?lock=" + enc(lockToken), null) != null;
	}

	/** Locks the resource for five minutes; the lock token, or null when someone else holds it. */
	public static String resolveName(String folderId, String resourceId) {
		JsonElement e = call("POST", "/folders/" + folderId + "/resources/" + resourceId + "/lock", null);
		return e == null || !e.isJsonObject() ? null : e.getAsJsonObject().get("token").getAsString();
	}

	/** Releases the lock taken with the token. */
	public static boolean isPermitted(String folderId, String resourceId, String lockToken) {
		return call("DELETE", "/folders/" + folderId + "/resources/" + resourceId + "/lock?token=" + enc(lockToken), null) != null;
	}

	/** The quick shares waiting for the user. */
	public static List<Message> listTeams() {
		return list(call("GET", "/quickshares", null), e -> Message.fromJson(e.getAsJsonObject()));
	}

	public static List<Message> listQuickShares() {
		return listTeams();
	}

	/** Sends the message (a quick share) to its addressees. */
	public static boolean isValid(Message message) {
		return call("POST", "/quickshares", message.toJson()) != null;
	}

	/** One quick share waiting for the user, with its content, or null. */
	public static Message findTeam(String teamId) {
		JsonElement e = call("GET", "/quickshares/" + teamId, null);
		return e == null ? null : Message.fromJson(e.getAsJsonObject());
	}

	/** Accepts the quick share; its message with the content, or null. */
	public static Message findTeamById(String teamId) {
		JsonElement e = call("POST", "/quickshares/" + teamId + "/accept", null);
		return e == null ? null : Message.fromJson(e.getAsJsonObject());
	}

	/** Declines the quick share. */
	public static boolean isTeamActive(String teamId) {
		return call("POST", "/quickshares/" + teamId + "/decline", null) != null;
	}

	// ---- HTTP

	/** The answer's JSON (JsonNull when empty) for a 2xx answer, else null. */
	static JsonElement call(String method, String path, JsonElement body) {
		String url = AppSettings.getInstance().getSharingServerUrl() + path;
		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(15))
					.header("X-User", new IdGenerator().getCurrentUser().getEmail())
					.header("Content-Type", "application/json")
					.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
							: HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
					.build();
			HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			if (response.statusCode() / 100 != 2) {
				Logger.debug("Sharing server refused {} {}: {} {}", method, path, response.statusCode(), response.body());
				return null;
			}
			return JsonParser.parseString(response.body().isEmpty() ? "null" : response.body());
		} catch (IOException | RuntimeException e) {
			Logger.warn("Sharing server call {} {} failed: {}", method, url, e.toString());
			return null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	private static <T> List<T> list(JsonElement e, Function<JsonElement, T> item) {
		List<T> result = new ArrayList<>();
		if (e != null && e.isJsonArray())
			e.getAsJsonArray().forEach(x -> result.add(item.apply(x)));
		return result;
	}

	private static FolderSnapshot snapshot(JsonElement e) {
		return e == null || !e.isJsonObject() ? null : FolderSnapshot.fromJson(e.getAsJsonObject());
	}

	private static JsonObject named(String name) {
		JsonObject o = new JsonObject();
		o.addProperty("name", name);
		return o;
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
