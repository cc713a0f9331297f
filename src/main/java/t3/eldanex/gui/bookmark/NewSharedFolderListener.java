/*
 * Handles the New shared folder button: runs the sharing wizard on the application shell. If it
 * ends with OK, the tree selection is cleared and the tab is laid out again; a cancel changes
 * nothing.
 */
package t3.eldanex.gui.bookmark;

import java.util.ArrayList;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import eldanex.gui.ConnectionTreeActions;
import t3.utils.gui.dialogs.WizardDialog;

class NewSharedFolderListener extends SelectionAdapter {
    final BookmarkTab tab;
    
    NewSharedFolderListener(BookmarkTab tab) {
        this.tab = tab;
    }


    @Override
    public void widgetSelected(SelectionEvent event) {
        WizardDialog dialog = new WizardDialog(ConnectionTreeActions.getInstance().getShell(), new NewSharedFolderWizard(this), true, false);
        if (dialog.open() == Window.OK) {
            if (tab.controller != null) {
                // An empty list clears the selection.
                tab.controller.selectItems(new ArrayList<>());
            }
            tab.layout(true, true);
        }
    }
}
