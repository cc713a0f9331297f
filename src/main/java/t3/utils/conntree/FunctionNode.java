/*
 * Tree item for a stored function. It is built on CollectionNode so database copies treat it like
 * a collection, but it is never expandable and never a placeholder.
 */
package t3.utils.conntree;

import t3.utils.conntree.folders.DatabaseObjectNode;

/**
 * A stored JavaScript function (a document of system.js). It is copied along with collections
 * when a database is copied, so it is a kind of collection node (without indexes).
 */
public class FunctionNode extends CollectionNode {

	public FunctionNode(String name, DatabaseObjectNode folder) {
		super(name, false, folder);
	}

	@Override
	public String getKind() {
		return "function";
	}

	@Override
	public boolean isContainer() {
		return false;
	}

	/** Functions are copied with their database. */
	public boolean isCopyable() {
		return true;
	}

	@Override
	public boolean isPlaceholder() {
		// Always false, whatever the cached collection listing holds for this name.
		return false;
	}
}
