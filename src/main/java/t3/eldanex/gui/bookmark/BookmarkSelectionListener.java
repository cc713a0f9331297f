/*
 * Reacts to selection in the bookmark tree. A plain selection lets the overview pane handle the
 * event, then hands a fresh SelectionState to onSelect. A default selection (double-click or Enter
 * in SWT) loads the chosen bookmark. When the listener's source is a ManagerTab, the bookmark goes
 * to onOpen; otherwise a dialog lets the user pick a tab, and the choice is logged.
 */
package t3.eldanex.gui.bookmark;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.explorer.resources.ResourceNode;
import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.gui.store.QueryBookmark;
import t3.utils.usage.UsageLogger;
import t3.utils.bookmark.ui.ManagerTab;
import t3.utils.bookmark.ui.tabs.OpenSource;

class BookmarkSelectionListener extends SelectionAdapter {

    final Consumer onSelect;
    final Object source;
    final Consumer onOpen;
    final BookmarkOverviewPane2 overview;

    BookmarkSelectionListener(BookmarkOverviewPane2 overview, Consumer onSelect, Object source, Consumer onOpen) {
        this.overview = overview;
        this.onSelect = onSelect;

        this.source = source;
        this.onOpen = onOpen;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        overview.handleSelection(e);

        onSelect.accept(new SelectionState(overview, true));
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
        boolean fromTab = source instanceof ManagerTab;

        if (e == null)
            return;

        // get the Bookmark (if any) to be opened
        if (e.item == null || !(e.item.getData() instanceof ResourceNode)) {
            return;
        }

        // Nothing happens for a bookmark whose loaded content is empty.
        if (((ResourceNode) e.item.getData()).loadContent().isEmpty())
            return;

        QueryBookmark bookmark = ((ResourceNode) e.item.getData()).loadContent();

        if (fromTab) {
            onOpen.accept(bookmark);
        } else {
            // open() returns the chosen tab as an ordinal, which ManagerTab.fromOrdinal maps back
            // for the usage log.
            int tabToOpen = new OpenBookmarkDialog(ConnectionTreeActions.getInstance().getShell(), bookmark).open();

            UsageLogger.INSTANCE.logBookmarkApplied(ManagerTab.fromOrdinal(tabToOpen), OpenSource.QUERY_MANAGER_DOUBLE_CLICK);
        }

    }
}
