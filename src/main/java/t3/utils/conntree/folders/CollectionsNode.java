/*
 * Lists a database's collections from the connection's cached contents and marks each one capped
 * when its info says so. It then brings every collection node's indexes in line with the index
 * list the connection has cached.
 */
package t3.utils.conntree.folders;

import java.util.List;

import t3.utils.connman.CollectionInfo;
import t3.utils.connman.DatabaseContents;
import t3.utils.conntree.CollectionNode;
import t3.utils.conntree.DatabaseNode;
import t3.utils.conntree.IndexInfo;

/** The Collections folder of a database. */
public class CollectionsNode extends DatabaseObjectNode {

	public CollectionsNode(DatabaseNode database) {
		super(database, "Collections", "$Collections");
	}

	@Override
	public void populate() {
		populateFrom(DatabaseContents::getCollectionNames, (name, contents) -> {
			CollectionInfo info = contents.getInfo(name);
			// A collection with no cached info is treated as not capped.
			return new CollectionNode(name, info != null && info.isCapped(), this);
		});
		// The index nodes, of new and existing collections, follow what the connection listed last.
		for (CollectionNode node : database.getCollections()) {
			List<IndexInfo> indexes = getConnection().getCachedIndexes(getDatabaseName(), node.getName(), null);
			// Null means no index list is cached for that collection, and its index nodes are left
			// as they are.
			if (indexes != null) {
				node.syncIndexes(indexes);
			}
		}
	}
}
