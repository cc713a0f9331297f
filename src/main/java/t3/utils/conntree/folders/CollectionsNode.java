package t3.utils.conntree.folders;

import java.util.List;

import t3.utils.connman.CollectionInfo;
import t3.utils.connman.DatabaseContents;
import t3.utils.conntree.CollectionNode;
import t3.utils.conntree.DatabaseNode;
import t3.utils.conntree.IndexInfo;
import t3.utils.conntree.IndexNode;

/** The Collections folder of a database. */
public class CollectionsNode extends DatabaseObjectNode {

	public CollectionsNode(DatabaseNode database) {
		super(database, "Collections", "$Collections");
	}

	@Override
	public void populate() {
		populateFrom(DatabaseContents::getCollectionNames, (name, contents) -> {
			CollectionInfo info = contents.getInfo(name);
			CollectionNode node = new CollectionNode(name, info != null && info.isCapped(), this);
			List<IndexInfo> indexes = getConnection().getCachedIndexes(getDatabaseName(), name, info);
			if (indexes != null) {
				indexes.forEach(index -> new IndexNode(index, node));
			}
			return node;
		});
	}
}
