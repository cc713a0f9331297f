/*
 * Tree node for one index, holding a replaceable IndexInfo and its owning collection. Building a
 * node registers it with the collection and replaces any node of the same name. The collection
 * later swaps in fresh IndexInfo through setIndexInfo when indexes are synced or refreshed.
 */
package t3.utils.conntree;

import org.eclipse.jface.viewers.StyledString;

/** An index under its collection. Creating one adds it to the collection. */
public class IndexNode extends ConnectionTreeNode {
	private IndexInfo indexInfo;
	private final CollectionNode collection;

	public IndexNode(IndexInfo indexInfo, CollectionNode collection) {
		this.indexInfo = indexInfo;
		this.collection = collection;
		// Registers itself last, so getName already works when the collection compares names.
		collection.addIndex(this);
	}

	@Override
	public String getName() {
		return indexInfo.getName();
	}

	public String getIndexName() {
		return indexInfo.getName();
	}

	public IndexInfo getIndexInfo() {
		return indexInfo;
	}

	public void setIndexInfo(IndexInfo indexInfo) {
		this.indexInfo = indexInfo;
	}

	public boolean isHidden() {
		return indexInfo.isHidden();
	}

	@Override
	public ConnectionTreeNode getParent() {
		return collection;
	}

	public CollectionNode getParentNode() {
		return collection;
	}

	public CollectionNode getCollection() {
		return collection;
	}

	public CollectionNode getCollectionNode() {
		return collection;
	}

	public String getCollectionName() {
		return collection.getName();
	}

	@Override
	public StyledString getStyledLabel() {
		StyledString label = new StyledString(getName());
		if (isHidden()) {
			label.append(" (hidden)", StyledString.DECORATIONS_STYLER);
		}
		return label;
	}

	@Override
	protected String[] getColorPath() {
		String[] parent = collection.getColorPath();
		// Adds the index name as a fourth part to the collection's three-part path; there is no
		// path when the collection has none.
		return parent == null ? null : new String[] { parent[0], parent[1], parent[2], getName() };
	}
}
