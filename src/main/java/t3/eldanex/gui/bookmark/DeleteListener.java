/*
 * Handles the Delete button: removes the controller's selected items, then selects the root node
 * so the toolbar buttons follow a valid selection.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class DeleteListener extends SelectionAdapter {
    final BookmarkTab tab;

    DeleteListener(BookmarkTab tab) {
        this.tab = tab;
    }



    @Override
    public void widgetSelected(SelectionEvent event) {
        if (tab.controller != null) {
            tab.controller.deleteSelected();

            //
            // Select root after delete
            //

            tab.controller.selectNode(tab.controller.getContentProvider().getRootNode());
        }
    }
}
