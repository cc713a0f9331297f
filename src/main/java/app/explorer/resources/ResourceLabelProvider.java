/*
 * Supplies the label of each tree element from its node: name as text, node type as icon, and a
 * title font for top-level nodes.
 */
package app.explorer.resources;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

import t3.utils.gui.FontKey;
import t3.utils.gui.Fonts;
import t3.utils.gui.icons.IconLoader;
import t3.utils.swt.ItemUtils;

public class ResourceLabelProvider extends ColumnLabelProvider {

    @Override
    public String getText(Object element) {
        if (element instanceof TreeNode) return ((TreeNode)element).getName();
        return super.getText(element);
    }

    @Override
    public Image getImage(Object element) {
        // Icons are looked up from the node type on each call.
        if (element instanceof TreeNode) return IconLoader.getImage(((TreeNode)element).getNodeType());
        return super.getImage(element);
    }

    @Override
    public Font getFont(Object element) {
        // Only top-level nodes get the larger font; category folders and resources keep the
        // default.
        if (element instanceof ExplorerNode) return Fonts.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, ItemUtils.getDisplay());
        return super.getFont(element);
    }

}
