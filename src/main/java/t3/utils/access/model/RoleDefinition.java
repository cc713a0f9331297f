/*
 * Holds one role read from a rolesInfo reply and turns it back into createRole or updateRole
 * commands. fromDocument keeps only role and db from each inherited role and keeps the privileges
 * as given. The setters copy the lists they get, while the getters hand out the live lists that
 * the commands embed.
 */
package t3.utils.access.model;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * A role as rolesInfo shows it: name, database, built-in or not, the roles it inherits ({role,
 * db}) and its privileges ({resource: {db, collection}, actions: [...]}).
 */
public class RoleDefinition {
	private final String name;
	private final String database;
	private final boolean builtin;
	private List<Document> roles = new ArrayList<>();
	private List<Document> privileges = new ArrayList<>();

	public RoleDefinition(String name, String database, boolean builtin) {
		this.name = name;
		this.database = database;
		this.builtin = builtin;
	}

	/** From an entry of {rolesInfo: ..., showPrivileges: true}. */
	public static RoleDefinition fromDocument(Document entry) {
		// A missing or null isBuiltin counts as not built-in, and a missing roles or privileges
		// list becomes empty.
		RoleDefinition role = new RoleDefinition(entry.getString("role"), entry.getString("db"), Boolean.TRUE.equals(entry.getBoolean("isBuiltin")));
		for (Document inherited : entry.getList("roles", Document.class, List.of())) {
			// Only role and db are kept; any other keys of the inherited role entry are dropped.
			role.roles.add(new Document("role", inherited.getString("role")).append("db", inherited.getString("db")));
		}
		role.privileges = new ArrayList<>(entry.getList("privileges", Document.class, List.of()));
		return role;
	}

	/** {createRole: name, privileges, roles}. */
	public Document toCreateCommand() {
		// The command embeds the live lists, so later changes made through getRoles or
		// getPrivileges also change a command already built.
		return new Document("createRole", name).append("privileges", privileges).append("roles", roles);
	}

	/** {updateRole: name, privileges, roles}. */
	public Document toUpdateCommand() {
		return new Document("updateRole", name).append("privileges", privileges).append("roles", roles);
	}

	/** A privilege on a collection of the role's database ("" = all collections). */
	public static Document privilege(String database, String collection, List<String> actions) {
		// For example, privilege("shop", null, List.of("find")) gives {resource: {db: "shop",
		// collection: ""}, actions: ["find"]}.
		return new Document("resource", new Document("db", database).append("collection", collection == null ? "" : collection)).append("actions", actions);
	}

	public String getName() {
		return name;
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

	public List<Document> getPrivileges() {
		return privileges;
	}

	public void setPrivileges(List<Document> privileges) {
		this.privileges = new ArrayList<>(privileges);
	}

	@Override
	public String toString() {
		return name + "@" + database;
	}
}
