/*
 * Handles the Duplicate button: asks the controller to copy the selected items, and does nothing
 * when the tab has no controller.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class DuplicateListener extends SelectionAdapter {
    final BookmarkTab tab;
    
    DuplicateListener(BookmarkTab tab) {
        this.tab = tab;
    }


    @Override
    public void widgetSelected(SelectionEvent event) {
        if (tab.controller != null) {
            tab.controller.duplicateSelected();
        }
    }
}
