/*
 * Lists a database's system collections from the connection's cached contents as non-capped
 * collection nodes. Until contents are cached, the folder stays unchanged.
 */
package t3.utils.conntree.folders;

import t3.utils.connman.DatabaseContents;
import t3.utils.conntree.CollectionNode;
import t3.utils.conntree.DatabaseNode;

/** The System folder: a database's system.* collections. */
public class SystemCollectionsNode extends DatabaseObjectNode {

	public SystemCollectionsNode(DatabaseNode database) {
		super(database, "System", "$System");
	}

	@Override
	public void populate() {
		populateFrom(DatabaseContents::getSystemCollectionNames, (name, contents) -> new CollectionNode(name, false, this));
	}
}
