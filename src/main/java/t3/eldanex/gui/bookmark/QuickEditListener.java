package t3.eldanex.gui.bookmark;

import static t3.utils.tracking.analytics.events.BookmarkTrigger.QUERIES_QUICK_EDIT_BUTTON;
import static t3.utils.bookmark.ui.ManagerTab.BOOKMARK_MANAGER;

import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.explorer.resources.ResourceNode;
import t3.utils.usage.UsageLogger;

class QuickEditListener extends SelectionAdapter {
    final BookmarkTab tab;
    
    QuickEditListener(BookmarkTab tab) {
        this.tab = tab;
    }


    @Override
    public void widgetSelected(SelectionEvent event) {
        if (tab.controller != null) {
            // Only the first selected item is edited; it is cast to ResourceNode, so any other
            // type throws ClassCastException. The edit runs inside the logger's callback.
            List<?> selected = tab.controller.getSelectedItems();
            if (!selected.isEmpty()) {
                UsageLogger.INSTANCE.editAndLogBookmark(BOOKMARK_MANAGER, QUERIES_QUICK_EDIT_BUTTON,
                        () -> tab.controller.handleEdit((ResourceNode) selected.get(0)));
            }
        }
    }
}
