/*
 * Tree node holding a user's definition and named from it when created.
 */
package t3.utils.conntree;

import t3.utils.access.model.UserDefinition;
import t3.utils.conntree.folders.DatabaseObjectNode;

/** A user node holding the user's definition (name, roles). */
public class UserNode extends User {
	private final UserDefinition user;

	public UserNode(UserDefinition user, DatabaseObjectNode folder) {
		super(user.getName(), folder);
		this.user = user;
	}

	public UserDefinition getUser() {
		return user;
	}

	/** Takes the name again from the definition (after it was updated). */
	public void refreshLabel() {
		// Reads the name from the same definition object the node holds, so the label changes only
		// if that object was changed in place.
		setName(user.getName());
	}
}
