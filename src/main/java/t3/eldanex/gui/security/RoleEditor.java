/*
 * Removal passes only the role names, in one list per call, while additions and updates pass the
 * full RoleDefinition.
 */
package t3.eldanex.gui.security;

import java.util.List;

import t3.utils.access.model.RoleDefinition;
import t3.utils.widgets.tabs.ConnectionTabContent;

/** A tab showing a database's roles, told when roles are added, changed or removed elsewhere. */
public interface RoleEditor extends ConnectionTabContent {
	void roleAdded(RoleDefinition role);

	void roleUpdated(RoleDefinition role);

	void rolesRemoved(List<String> names);
}
