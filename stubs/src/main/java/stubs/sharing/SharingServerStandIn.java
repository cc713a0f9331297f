package stubs.sharing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bson.types.ObjectId;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the team-sharing server (t3.sharing.notifications.SharingApi talks to it at the
 * settings' sharingServerUrl). In memory, on loopback; the user of a request is its X-User header
 * (the email in the client's settings). It keeps folders with members and access rights (ADMIN,
 * READWRITE, READONLY; a member list without an administrator is refused), invitations (accept,
 * decline), resources with content and versions, locks that expire after five minutes, quick
 * shares, and the notifications each change produces (GET /notifications?after=N).
 * Usage: SharingServerStandIn [port] (8742 when none is given). Tests call {@link #start(int)}
 * with port 0 for a free port.
 */
public class SharingServerStandIn implements HttpHandler {

	static final long LOCK_MILLIS = 5 * 60 * 1000;

	static final class Refusal extends RuntimeException {
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	static final class Member {
		String email, right, invitationId, inviter;
		boolean accepted;
	}

	static final class Folder {
		final String id = new ObjectId().toHexString();
		String name, creator;
		final Map<String, Member> members = new LinkedHashMap<>();
		final Map<String, JsonObject> resources = new LinkedHashMap<>();
	}

	static final class Lock {
		String user, token;
		long at;
	}

	static final class QuickShare {
		JsonObject message;
		String sender;
		final Set<String> pending = new LinkedHashSet<>();
	}

	private final Map<String, Folder> folders = new LinkedHashMap<>();
	private final Map<String, Lock> locks = new HashMap<>();
	private final Map<String, QuickShare> quickShares = new LinkedHashMap<>();
	private final List<Object[]> notes = new ArrayList<>(); // {Long seq, String user, JsonObject data}
	private long seq;

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new SharingServerStandIn());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8742);
		System.out.println("Sharing server stand-in listening on " + server.getAddress());
		Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));
		Thread.currentThread().join();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JsonElement answer;
		try (InputStream in = exchange.getRequestBody()) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			String user = exchange.getRequestHeaders().getFirst("X-User");
			if (user == null || user.isBlank())
				throw new Refusal(401, "No user given");
			JsonElement body = text.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(text);
			synchronized (this) {
				answer = route(exchange.getRequestMethod(), exchange.getRequestURI(), email(user), body);
			}
		} catch (Refusal r) {
			status = r.status;
			answer = error(r.getMessage());
		} catch (RuntimeException e) {
			status = 400;
			answer = error(String.valueOf(e.getMessage()));
		}
		byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream o = exchange.getResponseBody()) {
			o.write(out);
		}
	}

	private JsonElement route(String method, URI uri, String user, JsonElement body) {
		String[] p = uri.getPath().replaceAll("^/+|/+$", "").split("/");
		Map<String, String> query = new HashMap<>();
		if (uri.getRawQuery() != null)
			for (String kv : uri.getRawQuery().split("&"))
				query.put(kv.replaceAll("=.*", ""), URLDecoder.decode(kv.replaceFirst("^[^=]*=?", ""), StandardCharsets.UTF_8));
		boolean get = method.equals("GET");
		switch (p[0]) {
		case "notifications":
			return notifications(user, Long.parseLong(query.getOrDefault("after", "-1")));
		case "folders": {
			if (p.length == 1)
				return get ? array(folders.values().stream().filter(f -> member(f, user) != null).map(f -> snapshot(f, user)).toList())
						: createFolder(user, name(body));
			Folder f = folders.get(p[1]);
			if (f == null || member(f, user) == null)
				throw new Refusal(404, "No such folder");
			if (p.length == 2)
				return get ? snapshot(f, user) : rename(f, user, name(body));
			if (p[2].equals("members"))
				return get ? members(f) : setMembers(f, user, body.getAsJsonArray());
			if (p.length == 3)
				return addResource(f, user, body.getAsJsonObject());
			JsonObject r = f.resources.get(p[3]);
			if (r == null)
				throw new Refusal(404, "No such resource");
			if (p.length == 5)
				return method.equals("POST") ? lock(f, r, user) : unlock(f, r, query.get("token"));
			if (get)
				return view(r);
			if (method.equals("PUT"))
				return replace(f, r, user, query.get("lock"), body.getAsJsonObject());
			return delete(f, r, user, query.get("lock"));
		}
		case "invitations": {
			if (p.length == 1) {
				JsonArray list = new JsonArray();
				folders.values().forEach(f -> f.members.values().stream().filter(m -> m.email.equals(user) && !m.accepted)
						.forEach(m -> list.add(invitation(f, m))));
				return list;
			}
			for (Folder f : folders.values())
				for (Member m : f.members.values())
					if (m.email.equals(user) && !m.accepted && p[1].equals(m.invitationId))
						return p.length == 2 ? invitation(f, m) : p[2].equals("accept") ? accept(f, m) : decline(f, m);
			throw new Refusal(404, "No such invitation");
		}
		case "quickshares": {
			if (p.length == 1)
				return get ? array(quickShares.values().stream().filter(s -> s.pending.contains(user)).map(s -> s.message).toList())
						: send(user, body.getAsJsonObject());
			QuickShare s = quickShares.get(p[1]);
			if (s == null || !s.pending.contains(user))
				throw new Refusal(404, "No such quick share");
			if (p.length == 2)
				return s.message;
			s.pending.remove(user);
			boolean accepted = p[2].equals("accept");
			note(s.sender, "QUICKSHARE", accepted ? "ACCEPTED" : "DELETED", null, "resourceId", p[1], "user", user,
					"resourceName", str(s.message, "name"));
			return accepted ? s.message : new JsonObject();
		}
		default:
			throw new Refusal(404, "No such path");
		}
	}

	// ---- folders and members

	private JsonElement createFolder(String user, String name) {
		Folder f = new Folder();
		f.name = name;
		f.creator = user;
		Member m = new Member();
		m.email = user;
		m.right = "ADMIN";
		m.accepted = true;
		f.members.put(user, m);
		folders.put(f.id, f);
		note(user, "FOLDER", "NEW", f);
		return snapshot(f, user);
	}

	private JsonElement rename(Folder f, String user, String name) {
		require(f, user, "ADMIN");
		f.name = name;
		notifyMembers(f, "FOLDER", "CHANGED");
		return snapshot(f, user);
	}

	private JsonElement setMembers(Folder f, String user, JsonArray list) {
		require(f, user, "ADMIN");
		Map<String, String> wanted = new LinkedHashMap<>();
		for (JsonElement e : list) {
			String right = str(e.getAsJsonObject(), "right");
			if (!List.of("ADMIN", "READWRITE", "READONLY").contains(right))
				throw new Refusal(400, "Unknown access right " + right);
			wanted.put(email(str(e.getAsJsonObject(), "email")), right);
		}
		if (!wanted.containsValue("ADMIN"))
			throw new Refusal(400, "A folder needs at least one administrator");
		for (Member m : new ArrayList<>(f.members.values()))
			if (!wanted.containsKey(m.email)) {
				f.members.remove(m.email);
				if (m.accepted)
					note(m.email, "FOLDER", "DELETED", f);
			}
		wanted.forEach((email, right) -> {
			Member m = f.members.get(email);
			if (m == null) {
				m = new Member();
				m.email = email;
				m.invitationId = new ObjectId().toHexString();
				m.inviter = user;
				f.members.put(email, m);
				note(email, "INVITATION", "NEW", f, "invitationId", m.invitationId, "inviter", user, "invited", email);
			}
			m.right = right;
		});
		notifyMembers(f, "FOLDER", "CHANGED");
		return members(f);
	}

	private JsonElement accept(Folder f, Member m) {
		m.accepted = true;
		note(m.email, "FOLDER", "NEW", f);
		note(m.inviter, "INVITATION", "ACCEPTED", f, "invitationId", m.invitationId, "invited", m.email);
		return invitation(f, m);
	}

	private JsonElement decline(Folder f, Member m) {
		f.members.remove(m.email);
		note(m.inviter, "INVITATION", "DELETED", f, "invitationId", m.invitationId, "invited", m.email);
		return new JsonObject();
	}

	private JsonObject snapshot(Folder f, String user) {
		JsonObject o = new JsonObject();
		o.addProperty("id", f.id);
		o.addProperty("name", f.name);
		o.addProperty("creator", f.creator);
		o.addProperty("permission", member(f, user).right);
		o.add("resources", array(f.resources.values().stream().map(this::view).toList()));
		return o;
	}

	private JsonArray members(Folder f) {
		JsonArray list = new JsonArray();
		f.members.values().forEach(m -> {
			JsonObject o = new JsonObject();
			o.addProperty("name", m.email.replaceAll("@.*", ""));
			o.addProperty("email", m.email);
			o.addProperty("right", m.right);
			o.addProperty("accepted", m.accepted);
			list.add(o);
		});
		return list;
	}

	private static JsonObject invitation(Folder f, Member m) {
		JsonObject o = new JsonObject();
		o.addProperty("id", m.invitationId);
		o.addProperty("folderId", f.id);
		o.addProperty("folderName", f.name);
		o.addProperty("creator", m.inviter);
		o.addProperty("right", m.right);
		return o;
	}

	/** The user's membership; only an accepted one counts. */
	private static Member member(Folder f, String user) {
		Member m = f.members.get(user);
		return m != null && m.accepted ? m : null;
	}

	private static void require(Folder f, String user, String... rights) {
		String right = member(f, user).right;
		if (!List.of(rights).contains(right))
			throw new Refusal(403, "Access right " + right + " does not allow this");
	}

	// ---- resources and locks

	private JsonElement addResource(Folder f, String user, JsonObject body) {
		require(f, user, "ADMIN", "READWRITE");
		JsonObject r = new JsonObject();
		r.addProperty("id", new ObjectId().toHexString());
		r.addProperty("creator", user);
		r.addProperty("version", 1);
		copyContent(body, r);
		f.resources.put(str(r, "id"), r);
		notifyResource(f, r, "NEW");
		return view(r);
	}

	private JsonElement replace(Folder f, JsonObject r, String user, String token, JsonObject body) {
		require(f, user, "ADMIN", "READWRITE");
		requireLock(r, user, token);
		copyContent(body, r);
		r.addProperty("version", r.get("version").getAsLong() + 1);
		notifyResource(f, r, "CHANGED");
		return view(r);
	}

	private JsonElement delete(Folder f, JsonObject r, String user, String token) {
		require(f, user, "ADMIN", "READWRITE");
		requireLock(r, user, token);
		f.resources.remove(str(r, "id"));
		locks.remove(str(r, "id"));
		notifyResource(f, r, "DELETED");
		return new JsonObject();
	}

	private JsonElement lock(Folder f, JsonObject r, String user) {
		require(f, user, "ADMIN", "READWRITE");
		Lock lock = live(str(r, "id"));
		if (lock != null && !lock.user.equals(user))
			throw new Refusal(409, "Locked by " + lock.user);
		lock = new Lock();
		lock.user = user;
		lock.token = UUID.randomUUID().toString();
		lock.at = System.currentTimeMillis();
		locks.put(str(r, "id"), lock);
		notifyResource(f, r, "CHANGED");
		JsonObject o = new JsonObject();
		o.addProperty("token", lock.token);
		return o;
	}

	private JsonElement unlock(Folder f, JsonObject r, String token) {
		Lock lock = locks.get(str(r, "id"));
		if (lock == null || !lock.token.equals(token))
			throw new Refusal(409, "Not the lock's token");
		locks.remove(str(r, "id"));
		notifyResource(f, r, "CHANGED");
		return new JsonObject();
	}

	private void requireLock(JsonObject r, String user, String token) {
		Lock lock = live(str(r, "id"));
		if (lock == null || !lock.user.equals(user) || !lock.token.equals(token))
			throw new Refusal(409, "The resource must be locked first");
	}

	private Lock live(String resourceId) {
		Lock lock = locks.get(resourceId);
		return lock != null && lock.at + LOCK_MILLIS > System.currentTimeMillis() ? lock : null;
	}

	private JsonObject view(JsonObject r) {
		JsonObject o = r.deepCopy();
		Lock lock = live(str(r, "id"));
		if (lock != null) {
			o.addProperty("lockedBy", lock.user);
			o.addProperty("lockedAt", lock.at / 1000);
		}
		return o;
	}

	private static void copyContent(JsonObject from, JsonObject to) {
		for (String key : List.of("name", "type", "metadata", "content"))
			if (from.has(key))
				to.add(key, from.get(key));
	}

	// ---- quick shares

	private JsonElement send(String user, JsonObject message) {
		QuickShare s = new QuickShare();
		s.sender = user;
		s.message = message.deepCopy();
		String id = new ObjectId().toHexString();
		s.message.addProperty("id", id);
		s.message.addProperty("sender", user);
		message.getAsJsonArray("addressees").forEach(a -> s.pending.add(email(a.getAsString())));
		if (s.pending.isEmpty())
			throw new Refusal(400, "No addressees");
		quickShares.put(id, s);
		for (String to : s.pending)
			note(to, "QUICKSHARE", "NEW", null, "resourceId", id, "resourceName", str(message, "name"),
					"resourceType", str(message, "type"), "sender", user);
		return s.message;
	}

	// ---- notifications

	private JsonObject notifications(String user, long after) {
		JsonArray items = new JsonArray();
		if (after < 0)
			items.add(data("SERVICE", "CONNECTED", null));
		else
			for (Object[] n : notes)
				if ((Long) n[0] > after && n[1].equals(user))
					items.add((JsonObject) n[2]);
		JsonObject o = new JsonObject();
		o.addProperty("last", seq);
		o.add("items", items);
		return o;
	}

	private void notifyMembers(Folder f, String objectType, String type) {
		f.members.values().stream().filter(m -> m.accepted).forEach(m -> note(m.email, objectType, type, f));
	}

	private void notifyResource(Folder f, JsonObject r, String type) {
		f.members.values().stream().filter(m -> m.accepted).forEach(m -> note(m.email, "RESOURCE", type, f,
				"resourceId", str(r, "id"), "resourceName", str(r, "name"), "resourceType", str(r, "type")));
	}

	private void note(String user, String objectType, String type, Folder f, String... fields) {
		JsonObject d = data(objectType, type, f);
		for (int i = 0; i < fields.length; i += 2)
			d.addProperty(fields[i], fields[i + 1]);
		notes.add(new Object[] { ++seq, user, d });
	}

	private static JsonObject data(String objectType, String type, Folder f) {
		JsonObject d = new JsonObject();
		d.addProperty("id", new ObjectId().toHexString());
		d.addProperty("type", type);
		d.addProperty("objectType", objectType);
		if (f != null) {
			d.addProperty("folderId", f.id);
			d.addProperty("folderName", f.name);
		}
		return d;
	}

	// ---- helpers

	private static String email(String s) {
		return s.trim().toLowerCase(Locale.ROOT);
	}

	private static String name(JsonElement body) {
		String name = body.isJsonObject() ? str(body.getAsJsonObject(), "name") : null;
		if (name == null || name.isBlank())
			throw new Refusal(400, "A name is needed");
		return name.trim();
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static JsonArray array(List<JsonObject> items) {
		JsonArray a = new JsonArray();
		items.forEach(a::add);
		return a;
	}

	private static JsonObject error(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("error", message);
		return o;
	}
}
