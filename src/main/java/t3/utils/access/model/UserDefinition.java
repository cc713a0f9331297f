/*
 * Holds one user read from a usersInfo reply, is edited through its setters, and turns into
 * createUser or updateUser commands. The password is passed in when a command is built and is not
 * stored. update copies another definition's values into this object, so existing references to it
 * see the saved state. getRolesText renders the roles for display.
 */
package t3.utils.access.model;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * A database user as usersInfo shows it: name, database, roles ({role, db}), custom data and
 * authentication mechanisms. The password is never read back; it is only sent when set.
 */
public class UserDefinition {
	private String name;
	private String database;
	private List<Document> roles = new ArrayList<>();
	private Document customData;
	private List<String> mechanisms = new ArrayList<>();

	public UserDefinition(String name, String database) {
		this.name = name;
		this.database = database;
	}

	/** From an entry of {usersInfo: ...}. */
	public static UserDefinition fromDocument(Document entry) {
		// Missing roles or mechanisms lists become empty lists, and customData stays null when
		// absent.
		UserDefinition user = new UserDefinition(entry.getString("user"), entry.getString("db"));
		for (Document role : entry.getList("roles", Document.class, List.of())) {
			user.roles.add(new Document("role", role.getString("role")).append("db", role.getString("db")));
		}
		user.customData = entry.get("customData", Document.class);
		user.mechanisms = new ArrayList<>(entry.getList("mechanisms", String.class, List.of()));
		return user;
	}

	/** Takes over the other definition's values (after it was saved). */
	public void update(UserDefinition other) {
		this.name = other.name;
		this.database = other.database;
		// The lists are copied, so later edits to the other definition do not reach this one;
		// customData is shared, not copied.
		this.roles = new ArrayList<>(other.roles);
		this.customData = other.customData;
		this.mechanisms = new ArrayList<>(other.mechanisms);
	}

	/** {createUser: name, pwd, roles, customData?}. */
	public Document toCreateCommand(String password) {
		// pwd is always included here, even when the password is null.
		Document command = new Document("createUser", name).append("pwd", password).append("roles", roles);
		if (customData != null) {
			command.append("customData", customData);
		}
		return command;
	}

	/** {updateUser: name, roles, customData?, pwd?} (no password = unchanged). */
	public Document toUpdateCommand(String password) {
		Document command = new Document("updateUser", name).append("roles", roles);
		if (customData != null) {
			command.append("customData", customData);
		}
		// A null or empty password leaves pwd out, so updateUser keeps the current password.
		if (password != null && !password.isEmpty()) {
			command.append("pwd", password);
		}
		return command;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDatabase() {
		return database;
	}

	public List<Document> getRoles() {
		return roles;
	}

	public void setRoles(List<Document> roles) {
		this.roles = new ArrayList<>(roles);
	}

	/** The role names, "role@db" for a role of another database. */
	public String getRolesText() {
		List<String> names = new ArrayList<>();
		for (Document role : roles) {
			// For a user of db "shop", the roles {read, shop} and {clusterMonitor, admin} give
			// "read, clusterMonitor@admin"; with a null database every role gets its @db.
			names.add(database != null && database.equals(role.getString("db")) ? role.getString("role") : role.getString("role") + "@" + role.getString("db"));
		}
		return String.join(", ", names);
	}

	public Document getCustomData() {
		return customData;
	}

	public void setCustomData(Document customData) {
		this.customData = customData;
	}

	@Override
	public String toString() {
		return name + "@" + database;
	}
}
