/*
 * Each double-click on the tree makes the overview pane expand its preview, whatever the details
 * of the mouse event.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class TreeMouseDoubleClickListener extends MouseAdapter {

    final BookmarkOverviewPane2 overview;

    TreeMouseDoubleClickListener(BookmarkOverviewPane2 overview) {
        this.overview = overview;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        overview.expandPreview();
    }
}
