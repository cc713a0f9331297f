/*
 * Supplies the text and icon for the panel's single name column. A TreeNode shows its name and the
 * icon IconLoader returns for its node type, and any other element gets null text and no image.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

import app.explorer.resources.TreeNode;
import t3.utils.gui.icons.IconLoader;

/**
 * Shows folder names with icons.
 */
class FolderLabelProvider extends ColumnLabelProvider {
    final FolderTreePanel owner;
    FolderLabelProvider(final FolderTreePanel owner) {
        this.owner = owner;
    }

    @Override
    public String getText(final Object element) {
        if (element instanceof TreeNode) {
            return ((TreeNode) element).getName();
        }
        return null;
    }

    @Override
    public Image getImage(final Object e) {
        if (e instanceof TreeNode) {
            return IconLoader.getIcon(((TreeNode) e).getNodeType());
        }
        return null;
    }
}
