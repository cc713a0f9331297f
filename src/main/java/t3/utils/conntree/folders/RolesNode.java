/*
 * Lists the database's user-defined roles by running rolesInfo with privileges shown. It then
 * syncs one RoleNode per role name, each built from that role's own reply document. load runs this
 * server call on a background thread.
 */
package t3.utils.conntree.folders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bson.Document;

import t3.utils.access.model.RoleDefinition;
import t3.utils.conntree.DatabaseNode;
import t3.utils.conntree.RoleNode;

/** The Roles folder: the user-defined roles of the database (rolesInfo). */
public class RolesNode extends DatabaseObjectNode {

	public RolesNode(DatabaseNode database) {
		super(database, "Roles", "$Roles");
	}

	/** Reads the items from the server on the calling thread. */
	@Override
	public void populate() {
		Document result = getConnection().getDatabase(getDatabaseName()).runCommand(new Document("rolesInfo", 1).append("showPrivileges", true));
		Map<String, Document> roles = new LinkedHashMap<>();
		// A reply without a roles array gives no names, which empties the folder.
		for (Document role : result.getList("roles", Document.class, List.of())) {
			// Keyed by role name, so if two documents share a name the later one wins; insertion
			// order is kept, but sync sorts by name afterwards anyway.
			roles.put(role.getString("role"), role);
		}
		sync(new ArrayList<>(roles.keySet()), name -> new RoleNode(RoleDefinition.fromDocument(roles.get(name)), this));
	}

	@Override
	public void load(Consumer consumer) {
		loadInBackground(consumer);
	}
}
