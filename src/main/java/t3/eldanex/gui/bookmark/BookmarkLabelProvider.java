/*
 * Draws the name column of the bookmark tree. Each TreeNode shows its own name and an icon looked
 * up from its node type, and ExplorerNode elements are drawn in the dialog title font. Anything
 * else falls back to the default ColumnLabelProvider behaviour.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

import app.explorer.resources.ExplorerNode;
import app.explorer.resources.TreeNode;
import t3.utils.swt.ItemUtils;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.FontKey;
import t3.utils.gui.Fonts;

class BookmarkLabelProvider extends ColumnLabelProvider {

    final BookmarkOverviewPane2 overview;

    BookmarkLabelProvider(BookmarkOverviewPane2 overview) {
        this.overview = overview;
    }

    @Override
    public String getText(Object element) {
        if (element instanceof TreeNode)
            return ((TreeNode) element).getName();
        return super.getText(element);
    }

    @Override
    public Image getImage(Object element) {
        if (element instanceof TreeNode)
            return IconLoader.getImage(((TreeNode) element).getNodeType());

        return super.getImage(element);
    }

    @Override
    public Font getFont(Object element) {
        // Explorer nodes, such as the LocalResourcesNode root the content provider builds, get the
        // larger title font to set them apart from their contents.
        if (element instanceof ExplorerNode)
            return Fonts.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, ItemUtils.getDisplay());
        return super.getFont(element);
    }
}
