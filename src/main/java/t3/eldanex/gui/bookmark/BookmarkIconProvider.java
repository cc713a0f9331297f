/*
 * Supplies an icon-only tree column in which every cell has empty text and only ResourceNode
 * elements get the slider-dot icon, so other rows stay blank here.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

import app.explorer.resources.ResourceNode;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

class BookmarkIconProvider extends ColumnLabelProvider {


    final BookmarkOverviewPane2 overview;

    BookmarkIconProvider(BookmarkOverviewPane2 overview) {
        this.overview = overview;
    }

    @Override
    public String getText(Object element) {
        return "";
    }

    @Override
    public Image getImage(Object element) {
        if (element instanceof ResourceNode)
            return IconLoader.getImage(IconName.SliderDotEnabled);
        return null;
    }
}
