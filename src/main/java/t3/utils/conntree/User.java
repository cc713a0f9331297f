/*
 * Base of user nodes; all of them report the kind "user" and are named and placed through
 * DataSource.
 */
package t3.utils.conntree;

import t3.utils.conntree.folders.DatabaseObjectNode;

/** A database user in its database's users folder (see {@link UserNode}). */
public abstract class User extends DataSource {

	protected User(String name, DatabaseObjectNode folder) {
		super(name, folder);
	}

	@Override
	public String getKind() {
		return "user";
	}
}
