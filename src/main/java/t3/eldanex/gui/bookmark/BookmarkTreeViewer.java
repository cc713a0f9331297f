/*
 * Extends the JFace tree viewer only to report expand and collapse events to the owning pane after
 * the viewer has handled them itself.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import app.explorer.resources.TreeNode;

/** The Query Manager's tree viewer: expanding or collapsing by hand updates the pane's expansion memory. */
class BookmarkTreeViewer extends TreeViewer {

	private final BookmarkOverviewPane2 owner;

	BookmarkTreeViewer(BookmarkOverviewPane2 owner, Tree tree) {
		super(tree);
		this.owner = owner;
	}

	@Override
	protected void handleTreeExpand(TreeEvent event) {
		// super runs first, so the viewer has finished its own expansion handling before the pane
		// is told.
		super.handleTreeExpand(event);
		// Items whose data is not a TreeNode are not reported.
		if (event.item instanceof TreeItem item && item.getData() instanceof TreeNode node)
			owner.onUserExpansion(node, true);
	}

	@Override
	protected void handleTreeCollapse(TreeEvent event) {
		super.handleTreeCollapse(event);
		if (event.item instanceof TreeItem item && item.getData() instanceof TreeNode node)
			owner.onUserExpansion(node, false);
	}
}
