/*
 * Handles the New folder button: reveals the primary selection, has BookmarkTarget.chooseTarget
 * ask for a folder in a dialog on the application shell, and selects the chosen folder in the
 * tree.
 */
package t3.eldanex.gui.bookmark;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.gui.store.BookmarkFolder;
import t3.eldanex.gui.store.BookmarkTarget;
import app.explorer.resources.TreeNode;

class NewFolderListener extends SelectionAdapter {
    final BookmarkTab tab;
    
    NewFolderListener(BookmarkTab tab) {
        this.tab = tab;
    }


    @Override
    public void widgetSelected(SelectionEvent event) {
        if (tab.controller != null) {
            TreeNode selectedItem = tab.controller.getPrimarySelection();
            // The callback cannot assign a local, so the result goes through this holder. It is
            // read right after chooseTarget returns, so only a result delivered by then gets
            // selected; a refusal (ok false) leaves it null.
            final AtomicReference<BookmarkFolder> referencePoint = new AtomicReference<>();
            
            if (selectedItem != null) {
                tab.controller.revealItem(selectedItem);
                BookmarkTarget.chooseTarget(selectedItem, ConnectionTreeActions.getInstance().getShell(), (ok, result) -> {
                    if (ok) {
                        referencePoint.set(result);
                    }
                });
            }
            
            if (referencePoint.get() != null) {
                tab.controller.selectDataItem(referencePoint.get());
            }
        }
    }
}
