/*
 * Handles the Load button: opens the first selected query in a dialog and logs the dialog's
 * result.
 */
package t3.eldanex.gui.bookmark;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;

import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.gui.store.QueryBookmark;
import t3.utils.tracking.analytics.events.ManagerSource;
import t3.utils.bookmark.ui.ManagerTab;
import t3.utils.usage.UsageLogger;
import t3.utils.swt.ItemUtils;

class LoadListener extends SelectionAdapter {
    final BookmarkTab tab;
    
    LoadListener(BookmarkTab tab) {
        this.tab = tab;
    }


    @Override
    public void widgetSelected(SelectionEvent event) {
        if (tab.controller != null) {
            List<?> selectedQueries = tab.controller.getSelectedQueries();
            // A click on the drop-down arrow opens a pop-up menu anchored at the Load item instead
            // of loading.
            if (event.detail == SWT.ARROW) {
                Menu options = new Menu(tab.getShell(), SWT.POP_UP);
                ItemUtils.showMenu(tab.loadItem, options);
            }
            else if (!selectedQueries.isEmpty()) {
                // Only the first selected query is opened, after a cast to QueryBookmark. The
                // dialog's return code is read as a ManagerTab ordinal and logged with the toolbar
                // as the source.
                int status = new OpenBookmarkDialog(ConnectionTreeActions.getInstance().getShell(), (QueryBookmark) selectedQueries.get(0)).open();
                UsageLogger.INSTANCE.logBookmarkApplied(ManagerTab.fromOrdinal(status), ManagerSource.QUERY_MANAGER_TOOLBAR);
            }
        }
    }
}
