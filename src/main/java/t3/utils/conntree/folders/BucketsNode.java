/*
 * Lists a database's GridFS bucket names from the contents the connection has cached, one
 * BucketNode per name. While nothing is cached, the folder is left as it is.
 */
package t3.utils.conntree.folders;

import t3.utils.connman.DatabaseContents;
import t3.utils.conntree.BucketNode;
import t3.utils.conntree.DatabaseNode;

/** The GridFS Buckets folder of a database. */
public class BucketsNode extends DatabaseObjectNode {

	public BucketsNode(DatabaseNode database) {
		super(database, "GridFS Buckets", "$Buckets");
	}

	@Override
	public void populate() {
		populateFrom(DatabaseContents::getBucketNames, (name, contents) -> new BucketNode(name, this));
	}
}
