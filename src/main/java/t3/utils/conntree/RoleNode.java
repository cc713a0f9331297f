/*
 * Shows a role in the tree by its name only; setRole renames the node from a new definition
 * without keeping that definition.
 */
package t3.utils.conntree;

import t3.utils.access.model.RoleDefinition;
import t3.utils.conntree.folders.DatabaseObjectNode;

/** A user-defined role in its database's roles folder. */
public class RoleNode extends DataSource {
	public RoleNode(RoleDefinition role, DatabaseObjectNode folder) {
		super(role.getName(), folder);
	}

	public void setRole(RoleDefinition role) {
		setName(role.getName());
	}

	@Override
	public String getKind() {
		return "role";
	}
}
