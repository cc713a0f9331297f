/*
 * Lists the database's users by running usersInfo and syncing one UserNode per user name, each
 * built from its own reply document. load runs this server call on a background thread.
 */
package t3.utils.conntree.folders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bson.Document;

import t3.utils.access.model.UserDefinition;
import t3.utils.conntree.DatabaseNode;
import t3.utils.conntree.UserNode;

/** The Users folder: the users of the database (usersInfo). */
public class UsersNode extends DatabaseObjectNode {

	public UsersNode(DatabaseNode database) {
		super(database, "Users", "$Users");
	}

	/** Reads the items from the server on the calling thread. */
	@Override
	public void populate() {
		Document result = getConnection().getDatabase(getDatabaseName()).runCommand(new Document("usersInfo", 1));
		Map<String, Document> users = new LinkedHashMap<>();
		// A reply without a users array yields no names, so the folder ends up empty.
		for (Document user : result.getList("users", Document.class, List.of())) {
			// Keyed by user name; a repeated name keeps the last document.
			users.put(user.getString("user"), user);
		}
		sync(new ArrayList<>(users.keySet()), name -> new UserNode(UserDefinition.fromDocument(users.get(name)), this));
	}

	@Override
	public void load(Consumer consumer) {
		loadInBackground(consumer);
	}
}
