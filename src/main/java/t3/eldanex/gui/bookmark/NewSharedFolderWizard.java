/*
 * Sharing wizard started from the New shared folder button; each request for the starting page
 * builds a new page with createStartingPage.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.jface.wizard.IWizardPage;

import app.share.access.SharingWizard2;

class NewSharedFolderWizard extends SharingWizard2 {
    final NewSharedFolderListener owner;


    NewSharedFolderWizard(NewSharedFolderListener owner) {
        this.owner = owner;
    }

    @Override
    public IWizardPage getStartingPage() {
        return createStartingPage();
    }

}
