/*
 * Handles the New query button: adds a query at the primary selection, with the add run as a
 * callback given to the usage logger.
 */
package t3.eldanex.gui.bookmark;

import static t3.utils.tracking.analytics.events.BookmarkTrigger.NEW_QUERY_BUTTON;
import static t3.utils.bookmark.ui.ManagerTab.BOOKMARK_MANAGER;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.explorer.resources.TreeNode;
import t3.utils.usage.UsageLogger;

class NewQueryListener extends SelectionAdapter {
    final BookmarkTab tab;
    
    NewQueryListener(BookmarkTab tab) {
        this.tab = tab;
    }


    @Override
    public void widgetSelected(SelectionEvent event) {
        if (tab.controller != null) {
            TreeNode node = tab.controller.getPrimarySelection();
            // Without a primary selection there is nowhere to add, so the click is ignored.
            if (node == null) {
                return;
            }
            tab.controller.revealItem(node);
            UsageLogger.INSTANCE.logBookmarkAdded(BOOKMARK_MANAGER, NEW_QUERY_BUTTON, () -> tab.controller.addNode(node));
        }
    }
}
