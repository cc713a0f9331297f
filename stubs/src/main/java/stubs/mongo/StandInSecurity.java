/*
 * Lists five built-in database roles. MongoDB also has admin-only roles such as root, clusterAdmin
 * and readAnyDatabase. Here those are accepted only as role references in the admin database,
 * rolesInfo never lists them, and privilegesOf grants nothing for them.
 */
package stubs.mongo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;

/**
 * The users and roles of the MongoDB stand-in (what a server keeps in admin.system.users and
 * admin.system.roles): usersInfo, createUser, updateUser, dropUser, dropAllUsersFromDatabase,
 * grantRolesToUser, revokeRolesFromUser, rolesInfo (with the built-in database roles),
 * createRole, updateRole, dropRole, grantRolesToRole, revokeRolesFromRole. The stand-in does not
 * authenticate; passwords are kept only as a salted hash.
 */
class StandInSecurity {
	private static final Map<String, List<String>> BUILT_IN = new LinkedHashMap<>();

	static {
		List<String> read = List.of("changeStream", "collStats", "dbHash", "dbStats", "find", "killCursors", "listCollections", "listIndexes");
		List<String> write = List.of("convertToCapped", "createCollection", "createIndex", "dropCollection", "dropIndex", "insert", "remove", "renameCollectionSameDB", "update");
		List<String> dbAdmin = List.of("bypassDocumentValidation", "collMod", "collStats", "compact", "createCollection", "createIndex", "dbStats", "dropCollection", "dropDatabase", "dropIndex", "listCollections", "listIndexes", "reIndex", "renameCollectionSameDB", "validate");
		List<String> userAdmin = List.of("changeCustomData", "changePassword", "createRole", "createUser", "dropRole", "dropUser", "grantRole", "revokeRole", "viewRole", "viewUser");
		List<String> readWrite = new ArrayList<>(read);
		readWrite.addAll(write);
		List<String> owner = new ArrayList<>(readWrite);
		owner.addAll(dbAdmin);
		owner.addAll(userAdmin);
		BUILT_IN.put("read", read);
		BUILT_IN.put("readWrite", readWrite);
		BUILT_IN.put("dbAdmin", dbAdmin);
		BUILT_IN.put("userAdmin", userAdmin);
		BUILT_IN.put("dbOwner", owner);
	}

	/** db -> user name -> user document (as usersInfo shows it, plus the hash). */
	private final Map<String, Map<String, Document>> users = new LinkedHashMap<>();
	/** db -> role name -> role document. */
	private final Map<String, Map<String, Document>> roles = new LinkedHashMap<>();

	synchronized Document handle(String db, String command, Document query) {
		switch (command) {
		case "usersinfo":
			return usersInfo(db, query);
		case "createuser":
			return createUser(db, query);
		case "updateuser":
			return updateUser(db, query);
		case "dropuser":
			if (usersOf(db).remove((String) query.get("dropUser")) == null) {
				throw new MongoServerError(11, "UserNotFound", "User '" + query.get("dropUser") + "@" + db + "' not found");
			}
			return StandInBackend.ok(new Document());
		case "dropallusersfromdatabase": {
			int n = usersOf(db).size();
			usersOf(db).clear();
			return StandInBackend.ok(new Document("n", n));
		}
		case "grantrolestouser":
		case "revokerolestouser": {
			Document user = user(db, (String) query.get(command.startsWith("grant") ? "grantRolesToUser" : "revokeRolesFromUser"));
			changeRoles(db, user, query.get("roles"), command.startsWith("grant"));
			return StandInBackend.ok(new Document());
		}
		case "rolesinfo":
			return rolesInfo(db, query);
		case "createrole":
			return createRole(db, query);
		case "updaterole":
			return updateRole(db, query);
		case "droprole":
			if (rolesOf(db).remove((String) query.get("dropRole")) == null) {
				throw new MongoServerError(31, "RoleNotFound", "Role '" + query.get("dropRole") + "@" + db + "' not found");
			}
			return StandInBackend.ok(new Document());
		case "grantrolestorole":
		case "revokerolesfromrole": {
			Document role = role(db, (String) query.get(command.startsWith("grant") ? "grantRolesToRole" : "revokeRolesFromRole"));
			changeRoles(db, role, query.get("roles"), command.startsWith("grant"));
			return StandInBackend.ok(new Document());
		}
		default:
			return null;
		}
	}

	static boolean handles(String command) {
		return List.of("usersinfo", "createuser", "updateuser", "dropuser", "dropallusersfromdatabase", "grantrolestouser", "revokerolestouser",
				"rolesinfo", "createrole", "updaterole", "droprole", "grantrolestorole", "revokerolesfromrole").contains(command);
	}

	private Map<String, Document> usersOf(String db) {
		return users.computeIfAbsent(db, d -> new LinkedHashMap<>());
	}

	private Map<String, Document> rolesOf(String db) {
		return roles.computeIfAbsent(db, d -> new LinkedHashMap<>());
	}

	private Document user(String db, String name) {
		Document user = usersOf(db).get(name);
		if (user == null) {
			throw new MongoServerError(11, "UserNotFound", "Could not find user \"" + name + "\" for db \"" + db + "\"");
		}
		return user;
	}

	private Document role(String db, String name) {
		Document role = rolesOf(db).get(name);
		if (role == null) {
			throw new MongoServerError(31, "RoleNotFound", "Role '" + name + "@" + db + "' not found");
		}
		return role;
	}

	private Document usersInfo(String db, Document query) {
		boolean showPrivileges = Boolean.TRUE.equals(query.get("showPrivileges"));
		List<Document> result = new ArrayList<>();
		for (Object[] wanted : wantedNames(db, query.get("usersInfo"), "user")) {
			Map<String, Document> all = usersOf((String) wanted[0]);
			for (Document user : all.values()) {
				if (wanted[1] == null || wanted[1].equals(user.get("user"))) {
					Document shown = user.clone();
					// Credentials are always removed, so a showCredentials option has no effect
					// here. MongoDB returns them when it is true.
					shown.remove("credentials");
					if (showPrivileges) {
						// With showPrivileges, MongoDB also adds inheritedRoles and
						// inheritedAuthenticationRestrictions to each user. Only
						// inheritedPrivileges is added here.
						shown.put("inheritedPrivileges", privilegesOf((String) wanted[0], rolesList(user)));
					}
					result.add(shown);
				}
			}
		}
		return StandInBackend.ok(new Document("users", result));
	}

	/** The (db, name-or-null) pairs a usersInfo/rolesInfo argument asks for. */
	private static List<Object[]> wantedNames(String db, Object spec, String key) {
		List<Object[]> wanted = new ArrayList<>();
		if (spec instanceof Number) {
			wanted.add(new Object[] { db, null });
		} else if (spec instanceof String) {
			wanted.add(new Object[] { db, spec });
		} else if (spec instanceof Document) {
			Document d = (Document) spec;
			// A spec such as {forAllDBs: true} has no user key. It therefore lists only the users
			// of the command's database, whereas MongoDB lists users of every database.
			wanted.add(new Object[] { d.getOrDefault("db", db), d.get(key) });
		} else if (spec instanceof Collection) {
			for (Object item : (Collection<?>) spec) {
				wanted.addAll(wantedNames(db, item, key));
			}
		}
		return wanted;
	}

	private Document createUser(String db, Document query) {
		String name = (String) query.get("createUser");
		if (name == null || name.isEmpty()) {
			throw new MongoServerError(2, "BadValue", "User name must be non-empty");
		}
		if (usersOf(db).containsKey(name)) {
			throw new MongoServerError(51003, "Location51003", "User \"" + name + "@" + db + "\" already exists");
		}
		if (query.get("pwd") == null && !"$external".equals(db)) {
			throw new MongoServerError(2, "BadValue", "Must provide a 'pwd' field for all user documents, except those with '$external' as the user's source db");
		}
		Document user = new Document("_id", db + "." + name);
		user.put("userId", UUID.randomUUID().toString());
		user.put("user", name);
		user.put("db", db);
		user.put("roles", checkedRoles(db, query.get("roles")));
		if (query.containsKey("customData")) {
			user.put("customData", query.get("customData"));
		}
		user.put("mechanisms", query.getOrDefault("mechanisms", List.of("SCRAM-SHA-1", "SCRAM-SHA-256")));
		user.put("credentials", hash(name, query.get("pwd")));
		usersOf(db).put(name, user);
		return StandInBackend.ok(new Document());
	}

	private Document updateUser(String db, Document query) {
		Document user = user(db, (String) query.get("updateUser"));
		if (query.containsKey("roles")) {
			user.put("roles", checkedRoles(db, query.get("roles")));
		}
		if (query.containsKey("customData")) {
			user.put("customData", query.get("customData"));
		}
		if (query.containsKey("pwd")) {
			user.put("credentials", hash((String) user.get("user"), query.get("pwd")));
		}
		if (query.containsKey("mechanisms")) {
			user.put("mechanisms", query.get("mechanisms"));
		}
		return StandInBackend.ok(new Document());
	}

	private Document rolesInfo(String db, Document query) {
		// asUserFragment is treated like true here. MongoDB then answers with a single
		// userFragment document instead of a roles array.
		boolean showPrivileges = Boolean.TRUE.equals(query.get("showPrivileges")) || "asUserFragment".equals(query.get("showPrivileges"));
		boolean showBuiltin = Boolean.TRUE.equals(query.get("showBuiltinRoles"));
		List<Document> result = new ArrayList<>();
		for (Object[] wanted : wantedNames(db, query.get("rolesInfo"), "role")) {
			String roleDb = (String) wanted[0];
			if (wanted[1] != null && BUILT_IN.containsKey(wanted[1])) {
				result.add(builtIn(roleDb, (String) wanted[1], showPrivileges));
				continue;
			}
			if (wanted[1] == null && showBuiltin) {
				BUILT_IN.keySet().forEach(name -> result.add(builtIn(roleDb, name, showPrivileges)));
			}
			for (Document role : rolesOf(roleDb).values()) {
				if (wanted[1] == null || wanted[1].equals(role.get("role"))) {
					Document shown = role.clone();
					if (showPrivileges) {
						shown.put("inheritedPrivileges", privilegesOf(roleDb, List.of(new Document("role", role.get("role")).append("db", roleDb))));
					} else {
						shown.remove("privileges");
					}
					result.add(shown);
				}
			}
		}
		return StandInBackend.ok(new Document("roles", result));
	}

	private static Document builtIn(String db, String name, boolean showPrivileges) {
		Document role = new Document("_id", db + "." + name);
		role.put("role", name);
		role.put("db", db);
		role.put("isBuiltin", Boolean.TRUE);
		role.put("roles", new ArrayList<>());
		role.put("inheritedRoles", new ArrayList<>());
		if (showPrivileges) {
			// MongoDB's built-in roles carry more privileges, including ones on system
			// collections. Here one privilege on the whole database carries the BUILT_IN actions.
			List<Document> privileges = List.of(new Document("resource", new Document("db", db).append("collection", "")).append("actions", new ArrayList<>(BUILT_IN.get(name))));
			role.put("privileges", privileges);
			role.put("inheritedPrivileges", privileges);
		}
		return role;
	}

	private Document createRole(String db, Document query) {
		String name = (String) query.get("createRole");
		if (name == null || name.isEmpty()) {
			throw new MongoServerError(2, "BadValue", "Role name must be non-empty");
		}
		if (BUILT_IN.containsKey(name) || rolesOf(db).containsKey(name)) {
			throw new MongoServerError(51002, "Location51002", "Role \"" + name + "@" + db + "\" already exists");
		}
		Document role = new Document("_id", db + "." + name);
		role.put("role", name);
		role.put("db", db);
		role.put("isBuiltin", Boolean.FALSE);
		// MongoDB requires both privileges and roles in createRole. Here a missing field becomes
		// an empty list.
		role.put("privileges", query.getOrDefault("privileges", new ArrayList<>()));
		role.put("roles", checkedRoles(db, query.getOrDefault("roles", new ArrayList<>())));
		rolesOf(db).put(name, role);
		return StandInBackend.ok(new Document());
	}

	private Document updateRole(String db, Document query) {
		Document role = role(db, (String) query.get("updateRole"));
		if (query.containsKey("privileges")) {
			role.put("privileges", query.get("privileges"));
		}
		if (query.containsKey("roles")) {
			role.put("roles", checkedRoles(db, query.get("roles")));
		}
		return StandInBackend.ok(new Document());
	}

	private void changeRoles(String db, Document holder, Object change, boolean grant) {
		List<Document> current = new ArrayList<>(rolesList(holder));
		for (Document role : checkedRoles(db, change)) {
			current.removeIf(role::equals);
			if (grant) {
				current.add(role);
			}
		}
		holder.put("roles", current);
	}

	@SuppressWarnings("unchecked")
	private static List<Document> rolesList(Document holder) {
		Object roles = holder.get("roles");
		return roles instanceof List ? (List<Document>) roles : new ArrayList<>();
	}

	/** Role references as {role, db}; a name alone means the command's database. Each must exist. */
	private List<Document> checkedRoles(String db, Object spec) {
		List<Document> result = new ArrayList<>();
		// A roles value that is missing or not an array gives no roles and no error. MongoDB
		// refuses it in createUser, grantRolesToUser and grantRolesToRole.
		if (spec instanceof Collection) {
			for (Object item : (Collection<?>) spec) {
				String name = item instanceof Document ? (String) ((Document) item).get("role") : String.valueOf(item);
				String roleDb = item instanceof Document ? (String) ((Document) item).getOrDefault("db", db) : db;
				boolean adminOnly = List.of("clusterAdmin", "clusterManager", "clusterMonitor", "hostManager", "backup", "restore", "readAnyDatabase", "readWriteAnyDatabase", "userAdminAnyDatabase", "dbAdminAnyDatabase", "root").contains(name);
				if (!BUILT_IN.containsKey(name) && !(adminOnly && "admin".equals(roleDb)) && !rolesOf(roleDb).containsKey(name)) {
					throw new MongoServerError(31, "RoleNotFound", "Could not find role: " + name + "@" + roleDb);
				}
				result.add(new Document("role", name).append("db", roleDb));
			}
		}
		return result;
	}

	/** The privileges the roles grant, roles of roles included. */
	@SuppressWarnings("unchecked")
	private List<Document> privilegesOf(String db, List<Document> roleRefs) {
		List<Document> privileges = new ArrayList<>();
		for (Document ref : roleRefs) {
			String name = (String) ref.get("role");
			String roleDb = (String) ref.getOrDefault("db", db);
			if (BUILT_IN.containsKey(name)) {
				privileges.addAll((List<Document>) builtIn(roleDb, name, true).get("privileges"));
			} else if (rolesOf(roleDb).containsKey(name)) {
				Document role = rolesOf(roleDb).get(name);
				privileges.addAll((List<Document>) role.getOrDefault("privileges", new ArrayList<>()));
				privileges.addAll(privilegesOf(roleDb, rolesList(role)));
			}
		}
		return privileges;
	}

	private static Document hash(String user, Object password) {
		try {
			byte[] salt = UUID.randomUUID().toString().getBytes();
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(salt);
			digest.update((user + ":" + password).getBytes());
			// The stored credential is one SHA-256 digest of the salt and user:password, always
			// under SCRAM-SHA-256, whatever mechanisms holds. MongoDB keeps a SCRAM credential
			// with iteration count, salt, storedKey and serverKey for each mechanism.
			return new Document("SCRAM-SHA-256", new Document("salt", Base64.getEncoder().encodeToString(salt)).append("storedKey", Base64.getEncoder().encodeToString(digest.digest())));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
