/*
 * Subclasses the JFace tree viewer so that each expand or collapse the user makes in the widget is
 * reported to the owning panel's expansion tracker before the viewer's own handling runs.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

import app.explorer.resources.TreeNode;

/**
 * Collects expand and collapse events directly from the widget.
 */
class ExpandAwareTreeViewer extends TreeViewer {

    final FolderTreePanel owner;

    ExpandAwareTreeViewer(final FolderTreePanel owner, Tree tree) {
        super(tree);
        this.owner = owner;
    }

    @Override
    protected void handleTreeExpand(final TreeEvent event) {
        // Items whose data is not a TreeNode leave the tracker unchanged.
        Widget widget = event.item;
        if (widget instanceof TreeItem) {
            Object data = ((TreeItem) widget).getData();
            if (data instanceof TreeNode) {
                owner.expansionTracker.addExpanded((TreeNode) data);
            }
        }
        super.handleTreeExpand(event);
    }

    @Override
    protected void handleTreeCollapse(final TreeEvent event) {
        Widget widget = event.item;
        if (widget instanceof TreeItem) {
            Object data = ((TreeItem) widget).getData();
            if (data instanceof TreeNode) {
                // A collapse records the node as collapsed through updateSubtree with false, not
                // through a single-node removal.
                owner.expansionTracker.updateSubtree((TreeNode) data, false);
            }
        }
        super.handleTreeCollapse(event);
    }
}
