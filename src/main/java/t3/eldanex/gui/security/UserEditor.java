/*
 * Additions and removals work like the role tab's, but an update also passes a user name beside
 * the new definition.
 */
package t3.eldanex.gui.security;

import java.util.List;

import t3.utils.access.model.UserDefinition;
import t3.utils.widgets.tabs.ConnectionTabContent;

/** A tab showing a database's users, told when users are added, changed or removed elsewhere. */
public interface UserEditor extends ConnectionTabContent {
	void userAdded(UserDefinition user);

	void userUpdated(String name, UserDefinition user);

	void usersRemoved(List<String> names);
}
