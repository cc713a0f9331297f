/*
 * Handles the info button: each click shows or hides the tab's info pane through toggleInfoPane.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class InfoToggleListener extends SelectionAdapter {
    final BookmarkTab tab;
    
    InfoToggleListener(BookmarkTab tab) {
        this.tab = tab;
    }


    @Override
    public void widgetSelected(SelectionEvent event) {
        tab.toggleInfoPane();
    }
}
