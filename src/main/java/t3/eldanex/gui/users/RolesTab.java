/*
 * Loads, shows and edits a database's user-defined roles through server commands run by
 * Background.run; the server I/O sits in static methods that take the connection. refresh fills
 * roles and the table, and showSelected copies the selected RoleDefinition into the form. save and
 * delete build their commands from the form or the selection, then either reload or hand the
 * result to appWindow. The select field carries a role name across one refresh, so the saved role
 * ends up selected.
 */
package t3.eldanex.gui.users;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.gui.security.RoleEditor;
import t3.eldanex.gui.stats.Background;
import t3.utils.access.model.RoleDefinition;
import t3.utils.connman.Connection;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.tabs.TabDocument;

/**
 * The user-defined roles of a database (rolesInfo with privileges): add (createRole), change
 * privileges and inherited roles (updateRole) and remove (dropRole). The tree's Roles folder
 * follows.
 */
public class RolesTab extends EntriesTab implements RoleEditor {
	private final List<RoleDefinition> roles = new ArrayList<>();
	/**
	 * Name to select after the next refresh; refresh clears it after one use.
	 */
	private String select;
	private final Text name;
	private final Text inherited;
	private final Text privileges;
	/**
	 * The entry in the form, or null for a new role; save uses it to choose between createRole and
	 * updateRole.
	 */
	private RoleDefinition shown;

	private RolesTab(Composite parent, ConnectionTreeActions appWindow, Connection connection, List<String> builtInRoles, String database, String select) {
		super(parent, appWindow, connection, database, "Role", "Inherits");
		this.select = select;
		name = field("Role name:", SWT.NONE);
		inherited = field("Inherited roles:", SWT.NONE);
		// A null builtInRoles list leaves the hint without names.
		note("Roles separated by commas, role@db for another database's. Built-in roles: "
				+ (builtInRoles == null ? "" : String.join(", ", builtInRoles)) + ".");
		privileges = field("Privileges:", SWT.MULTI | SWT.V_SCROLL);
		note("One line per collection: collection: action, action (* = all collections of " + database + "), e.g. orders: find, insert");
	}

	public static RolesTab create(TabDocument parent, ConnectionTreeActions appWindow, Connection connection, List<String> builtInRoles, String database, String select) {
		return new RolesTab(parent, appWindow, connection, builtInRoles, database, select);
	}

	/** The database's user-defined roles ({rolesInfo: 1, showPrivileges: true}). */
	public static List<RoleDefinition> loadRoles(Connection connection, String database) {
		List<RoleDefinition> result = new ArrayList<>();
		Document command = new Document("rolesInfo", 1).append("showPrivileges", true);
		// A reply without a roles array gives an empty list.
		for (Document entry : connection.getDatabase(database).runCommand(command).getList("roles", Document.class, List.of())) {
			result.add(RoleDefinition.fromDocument(entry));
		}
		return result;
	}

	public static void saveRole(Connection connection, String database, RoleDefinition role, boolean isNew) {
		connection.getDatabase(database).runCommand(isNew ? role.toCreateCommand() : role.toUpdateCommand());
	}

	public static void dropRoles(Connection connection, String database, List<String> names) {
		// Sends one dropRole per name; the first failure throws and leaves the earlier roles
		// already dropped.
		for (String role : names) {
			connection.getDatabase(database).runCommand(new Document("dropRole", role));
		}
	}

	/** Privileges as text lines "collection: action, action" ("*" = the whole database). */
	public static String formatPrivileges(List<Document> privileges) {
		StringBuilder text = new StringBuilder();
		for (Document privilege : privileges) {
			Document resource = privilege.get("resource", Document.class);
			// No resource, or an empty collection, means the whole database (*), and a cluster
			// resource shows as cluster. For example, {resource: {db: shop, collection: orders},
			// actions: [find, insert]} becomes the line orders: find, insert.
			String collection = resource == null ? "*" : Boolean.TRUE.equals(resource.get("cluster")) ? "cluster" : resource.getString("collection");
			text.append(collection == null || collection.isEmpty() ? "*" : collection).append(": ")
					.append(String.join(", ", privilege.getList("actions", String.class, List.of()))).append('\n');
		}
		return text.toString().trim();
	}

	public static List<Document> parsePrivileges(String text, String database) {
		List<Document> result = new ArrayList<>();
		// Reverses formatPrivileges. Lines without a colon are skipped, the text before the first
		// colon is the collection, and empty actions are dropped, so orders: find,, insert gives
		// collection orders with [find, insert]. cluster becomes a cluster resource, and * becomes
		// the empty collection name, which formatPrivileges shows as * again.
		for (String line : text.split("\n")) {
			int colon = line.indexOf(':');
			if (line.trim().isEmpty() || colon < 0) {
				continue;
			}
			String collection = line.substring(0, colon).trim();
			List<String> actions = new ArrayList<>();
			for (String action : line.substring(colon + 1).split(",")) {
				if (!action.trim().isEmpty()) {
					actions.add(action.trim());
				}
			}
			result.add("cluster".equals(collection) ? new Document("resource", new Document("cluster", true)).append("actions", actions)
					: RoleDefinition.privilege(database, "*".equals(collection) ? "" : collection, actions));
		}
		return result;
	}

	private static String rolesText(RoleDefinition role) {
		List<String> names = new ArrayList<>();
		for (Document ref : role.getRoles()) {
			// Roles of the role's own database appear bare and others as role@db, the form
			// UsersTab.parseRoles reads back; for a role in shop, read from reports gives
			// read@reports.
			names.add(role.getDatabase().equals(ref.getString("db")) ? ref.getString("role") : ref.getString("role") + "@" + ref.getString("db"));
		}
		return String.join(", ", names);
	}

	@Override
	public void refresh() {
		setStatus("Loading...");
		// The table is rebuilt only in the success callback, so a failure keeps the old rows and
		// changes only the status.
		Background.run(this, "rolesInfo", () -> loadRoles(connection, databaseName), loaded -> {
			roles.clear();
			roles.addAll(loaded);
			table.removeAll();
			for (RoleDefinition role : roles) {
				TableItem item = new TableItem(table, SWT.NONE);
				item.setText(new String[] { role.getName(), rolesText(role) });
				item.setData(role);
				if (role.getName().equals(select)) {
					table.setSelection(item);
				}
			}
			// Cleared so later refreshes do not select it again; removeAll has already dropped the
			// old selection.
			select = null;
			showSelected();
			setStatus(roles.size() + " role(s) in " + databaseName);
		}, error -> setStatus("Failed: " + error.getMessage()));
	}

	@Override
	protected void showSelected() {
		TableItem[] selection = table.getSelection();
		shown = selection.length == 0 ? null : (RoleDefinition) selection[0].getData();
		name.setText(shown == null ? "" : shown.getName());
		// The name can be edited only for a new role; for an existing one it keeps the name that
		// save uses for updateRole.
		name.setEnabled(shown == null);
		inherited.setText(shown == null ? "" : rolesText(shown));
		privileges.setText(shown == null ? "" : formatPrivileges(shown.getPrivileges()));
	}

	@Override
	protected void newEntry() {
		table.deselectAll();
		showSelected();
		name.setFocus();
	}

	@Override
	protected void save() {
		boolean isNew = shown == null;
		String roleName = name.getText().trim();
		if (roleName.isEmpty()) {
			setStatus("Please enter a role name.");
			return;
		}
		// The definition is built from the widgets here, before the command goes to the background
		// task.
		RoleDefinition role = new RoleDefinition(roleName, databaseName, false);
		role.setRoles(UsersTab.parseRoles(inherited.getText(), databaseName));
		role.setPrivileges(parsePrivileges(privileges.getText(), databaseName));
		// Set before the command, so the refresh after saving selects this role.
		select = roleName;
		setStatus("Saving...");
		Background.run(this, "saveRole", () -> {
			saveRole(connection, databaseName, role, isNew);
			return role;
		}, saved -> {
			// Without an appWindow the tab reloads itself; otherwise the window receives the saved
			// role, as an added or a changed one.
			if (appWindow == null) {
				refresh();
			} else if (isNew) {
				appWindow.addView(connection, databaseName, saved);
			} else {
				appWindow.putView(connection, databaseName, saved);
			}
		}, error -> setStatus("Failed: " + error.getMessage()));
	}

	@Override
	protected void delete() {
		List<String> names = new ArrayList<>();
		for (TableItem item : table.getSelection()) {
			names.add(((RoleDefinition) item.getData()).getName());
		}
		if (names.isEmpty() || !MessageDialogs.confirm(getShell(), "Remove Roles", "Remove the role(s) " + String.join(", ", names) + " from " + databaseName + "?")) {
			return;
		}
		Background.run(this, "dropRole", () -> {
			dropRoles(connection, databaseName, names);
			return names;
		}, dropped -> {
			if (appWindow == null) {
				refresh();
			} else {
				appWindow.removeViews(connection, databaseName, dropped);
			}
		}, error -> {
			// Reloads after a failure, since dropRoles may have removed some roles before one
			// failed.
			setStatus("Failed: " + error.getMessage());
			refresh();
		});
	}

	public List<RoleDefinition> getRoles() {
		return roles;
	}

	/**
	 * All three notifications ignore their argument and reload the whole list.
	 */
	@Override
	public void roleAdded(RoleDefinition role) {
		refresh();
	}

	@Override
	public void roleUpdated(RoleDefinition role) {
		refresh();
	}

	@Override
	public void rolesRemoved(List<String> names) {
		refresh();
	}
}
