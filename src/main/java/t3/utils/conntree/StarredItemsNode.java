/*
 * Root container with no parent, holding the starred nodes in the order they were added. The list
 * is copy-on-write, so it can be iterated while items are added or removed.
 */
package t3.utils.conntree;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The "Starred" root of the tree: connections the user starred, shown first. */
public class StarredItemsNode extends ConnectionTreeNode {
	private final List<ConnectionTreeNode> items = new CopyOnWriteArrayList<>();

	@Override
	public String getName() {
		return "Starred";
	}

	@Override
	public ConnectionTreeNode getParent() {
		return null;
	}

	@Override
	public boolean isContainer() {
		return true;
	}

	public List<ConnectionTreeNode> getStarredItems() {
		// Hands out the live list, so changes made through it change this node's items.
		return items;
	}

	public void addItem(ConnectionTreeNode item) {
		// A node already present by equals is skipped, so starring twice keeps one entry.
		if (!items.contains(item)) {
			items.add(item);
		}
	}

	public void removeItem(ConnectionTreeNode item) {
		items.remove(item);
	}
}
