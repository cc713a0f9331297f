/*
 * Each selection event in the tree asks the overview pane to expand its preview; default selection
 * keeps SelectionAdapter's empty handler and does nothing.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class TreeSelectionListener extends SelectionAdapter {

    final BookmarkOverviewPane2 overview;

    TreeSelectionListener(BookmarkOverviewPane2 overview) {
        this.overview = overview;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        overview.expandPreview();
    }
}
