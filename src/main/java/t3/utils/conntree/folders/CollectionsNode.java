package t3.utils.conntree.folders;

import t3.utils.connman.CollectionInfo;
import t3.utils.connman.DatabaseContents;
import t3.utils.conntree.CollectionNode;
import t3.utils.conntree.DatabaseNode;

/** The Collections folder of a database. */
public class CollectionsNode extends DatabaseObjectNode {

	public CollectionsNode(DatabaseNode database) {
		super(database, "Collections", "$Collections");
	}

	@Override
	public void populate() {
		populateFrom(DatabaseContents::getCollectionNames, (name, contents) -> {
			CollectionInfo info = contents.getInfo(name);
			return new CollectionNode(name, info != null && info.isCapped(), this);
		});
	}
}
