/*
 * Tree item for a GridFS bucket whose node name is the bucket name. It reports itself as a bucket
 * and points collection-based actions at the bucket's files collection.
 */
package t3.utils.conntree;

import t3.utils.conntree.folders.DatabaseObjectNode;

/** A GridFS bucket: the pair of collections NAME.files and NAME.chunks. */
public class BucketNode extends DataSource {

	public BucketNode(String name, DatabaseObjectNode folder) {
		super(name, folder);
	}

	@Override
	public String getKind() {
		return "bucket";
	}

	@Override
	public boolean isBucket() {
		return true;
	}

	@Override
	public String getBucketName() {
		return getName();
	}

	/** The files collection, where a bucket's documents are listed. */
	@Override
	public String getCollectionName() {
		// A bucket named fs gives fs.files.
		return getName() + ".files";
	}
}
