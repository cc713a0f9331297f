/*
 * Loads, shows and edits a database's users the way RolesTab handles roles. Static methods run
 * usersInfo, createUser or updateUser, and dropUser; refresh rebuilds the table in a
 * Background.run callback; save and delete either reload or pass the result to appWindow. The user
 * listener calls all reload, and addUser and removeSelectedUsers map to newEntry and delete.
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
import t3.admin.users.AddUserListener;
import t3.admin.users.RemoveUserListener;
import t3.eldanex.gui.security.UserEditor;
import t3.eldanex.gui.stats.Background;
import t3.utils.access.model.UserDefinition;
import t3.utils.connman.Connection;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.tabs.TabDocument;

/**
 * The users of a database (usersInfo): add (createUser), change roles, custom data or password
 * (updateUser) and remove (dropUser). The tree's Users folder follows.
 */
public class UsersTab extends EntriesTab implements UserEditor, AddUserListener, RemoveUserListener {
	private final List<UserDefinition> users = new ArrayList<>();
	/**
	 * Name to select after the next refresh, used once.
	 */
	private String select;
	private final Text name;
	private final Text password;
	private final Text roles;
	private final Text customData;
	/**
	 * Null while the form holds a new user; save uses it to choose between createUser and
	 * updateUser.
	 */
	private UserDefinition shown;

	private UsersTab(Composite parent, ConnectionTreeActions appWindow, Connection connection, String database, String select) {
		super(parent, appWindow, connection, database, "User", "Roles");
		this.select = select;
		name = field("User name:", SWT.NONE);
		password = field("Password:", SWT.PASSWORD);
		roles = field("Roles:", SWT.NONE);
		note("Roles separated by commas; a role of another database as role@db (e.g. readWrite, read@reports).");
		customData = field("Custom data (JSON):", SWT.MULTI | SWT.V_SCROLL);
	}

	public static UsersTab create(TabDocument parent, ConnectionTreeActions appWindow, Connection connection, String database, String select) {
		return new UsersTab(parent, appWindow, connection, database, select);
	}

	/** The database's users ({usersInfo: 1}). */
	public static List<UserDefinition> loadUsers(Connection connection, String database) {
		List<UserDefinition> result = new ArrayList<>();
		for (Document entry : connection.getDatabase(database).runCommand(new Document("usersInfo", 1)).getList("users", Document.class, List.of())) {
			result.add(UserDefinition.fromDocument(entry));
		}
		return result;
	}

	/** createUser (isNew) or updateUser (an empty password keeps the old one). */
	public static void saveUser(Connection connection, String database, UserDefinition user, String password, boolean isNew) {
		connection.getDatabase(database).runCommand(isNew ? user.toCreateCommand(password) : user.toUpdateCommand(password));
	}

	public static void dropUsers(Connection connection, String database, List<String> names) {
		for (String user : names) {
			// Sends one dropUser per name; a failure throws and leaves the earlier users dropped.
			connection.getDatabase(database).runCommand(new Document("dropUser", user));
		}
	}

	/** "a, b@x" as role references of the database db. */
	public static List<Document> parseRoles(String text, String db) {
		// Splits at commas and at the first @ of each part, and skips empty parts. With db shop,
		// readWrite, read@reports gives {role: readWrite, db: shop} and {role: read, db: reports}.
		List<Document> result = new ArrayList<>();
		for (String part : text.split(",")) {
			String role = part.trim();
			if (!role.isEmpty()) {
				int at = role.indexOf('@');
				result.add(new Document("role", at < 0 ? role : role.substring(0, at)).append("db", at < 0 ? db : role.substring(at + 1)));
			}
		}
		return result;
	}

	@Override
	public void refresh() {
		setStatus("Loading...");
		Background.run(this, "usersInfo", () -> loadUsers(connection, databaseName), loaded -> {
			users.clear();
			users.addAll(loaded);
			table.removeAll();
			for (UserDefinition user : users) {
				TableItem item = new TableItem(table, SWT.NONE);
				item.setText(new String[] { user.getName(), user.getRolesText() });
				item.setData(user);
				if (user.getName().equals(select)) {
					table.setSelection(item);
				}
			}
			select = null;
			// Refills the form from the selection made above, or clears it when none matched.
			showSelected();
			setStatus(users.size() + " user(s) in " + databaseName);
		}, error -> setStatus("Failed: " + error.getMessage()));
	}

	@Override
	protected void showSelected() {
		TableItem[] selection = table.getSelection();
		shown = selection.length == 0 ? null : (UserDefinition) selection[0].getData();
		name.setText(shown == null ? "" : shown.getName());
		name.setEnabled(shown == null);
		// The password is never shown; an existing user gets the (unchanged) hint, and leaving the
		// box empty sends an empty password with the update.
		password.setText("");
		password.setMessage(shown == null ? "" : "(unchanged)");
		roles.setText(shown == null ? "" : shown.getRolesText());
		// A user without custom data shows an empty box.
		customData.setText(shown == null || shown.getCustomData() == null ? "" : shown.getCustomData().toJson());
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
		String userName = name.getText().trim();
		if (userName.isEmpty()) {
			setStatus("Please enter a user name.");
			return;
		}
		// Only a new user needs a password; an existing user may be saved with the box empty.
		if (isNew && password.getText().isEmpty()) {
			setStatus("Please enter a password for the new user.");
			return;
		}
		UserDefinition user = new UserDefinition(userName, databaseName);
		user.setRoles(parseRoles(roles.getText(), databaseName));
		try {
			// Parsed here so that invalid JSON stops the save before any command is sent; a blank
			// box gives null custom data.
			user.setCustomData(customData.getText().trim().isEmpty() ? null : Document.parse(customData.getText()));
		} catch (RuntimeException e) {
			setStatus("Custom data: invalid JSON (" + e.getMessage() + ")");
			return;
		}
		// Widget text is read on the UI thread and captured for the background task, because SWT
		// widgets cannot be touched from other threads.
		String pwd = password.getText();
		select = userName;
		setStatus("Saving...");
		Background.run(this, "saveUser", () -> {
			saveUser(connection, databaseName, user, pwd, isNew);
			return user;
		}, saved -> {
			if (appWindow == null) {
				refresh();
			} else if (isNew) {
				// The window is told through addIndex for a new user and through putIndex, keyed
				// by the user name, for a changed one.
				appWindow.addIndex(connection, databaseName, saved);
			} else {
				appWindow.putIndex(connection, databaseName, saved.getName(), saved);
			}
		}, error -> setStatus("Failed: " + error.getMessage()));
	}

	@Override
	protected void delete() {
		List<String> names = new ArrayList<>();
		for (TableItem item : table.getSelection()) {
			names.add(((UserDefinition) item.getData()).getName());
		}
		if (names.isEmpty() || !MessageDialogs.confirm(getShell(), "Remove Users", "Remove the user(s) " + String.join(", ", names) + " from " + databaseName + "?")) {
			return;
		}
		Background.run(this, "dropUser", () -> {
			dropUsers(connection, databaseName, names);
			return names;
		}, dropped -> {
			if (appWindow == null) {
				refresh();
			} else {
				appWindow.removeIndexes(connection, databaseName, dropped);
			}
		}, error -> {
			// Reloads after a failure, since dropUsers may have removed some users first.
			setStatus("Failed: " + error.getMessage());
			refresh();
		});
	}

	/**
	 * The live list that refresh fills.
	 */
	public List<UserDefinition> getUsers() {
		return users;
	}

	@Override
	public void userAdded(UserDefinition user) {
		refresh();
	}

	@Override
	public void userUpdated(String userName, UserDefinition user) {
		refresh();
	}

	@Override
	public void usersRemoved(List<String> names) {
		refresh();
	}

	@Override
	public void addUser() {
		newEntry();
	}

	@Override
	public void removeSelectedUsers() {
		delete();
	}
}
