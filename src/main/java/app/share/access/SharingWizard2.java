/*
 * A JFace wizard with two uses, chosen by whether it was given a folder. Without one it shows a
 * name-and-members page and a copy page; on Finish it looks up the folder by name, applies the
 * members, and copies the resources chosen on the copy page into it. With a folder it shows one
 * access page, and Finish applies its member records. The page fields are set in addPages, which
 * the wizard framework calls before performFinish reads them.
 */
package app.share.access;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.custom.BusyIndicator;

import app.share.access.wizard.CopyResourcesPage;
import app.share.access.wizard.FolderSharePage;
import app.share.access.wizard.SharedFolderPage;
import app.sharing.FolderSnapshot;
import app.sharing.ResourceContent;
import app.sharing.ResourceSynchronizer;
import app.sharing.ResourceType;
import app.sharing.SharedFolder;
import t3.sharing.notifications.SharingApi;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Without a folder: creates a shared folder (name and members, then the local resources copied
 * into it). With a folder: sets who has access to it.
 */
public class SharingWizard2 extends Wizard {

	/**
	 * Null selects the creation pages; otherwise the access page is shown.
	 */
	private final SharedFolder sharedFolder;
	/**
	 * Set only in addPages, and only when creating a folder.
	 */
	private SharedFolderPage namePage;
	private CopyResourcesPage copyPage;
	/**
	 * Set only in addPages, and only when a folder was given.
	 */
	private FolderSharePage accessPage;

	public SharingWizard2() {
		this(null);
	}

	public SharingWizard2(SharedFolder sharedFolder) {
		this.sharedFolder = sharedFolder;
		// The title follows the same null test as addPages.
		setWindowTitle(sharedFolder == null ? "New Shared Folder" : "Manage Folder Access");
	}

	/** The folder whose access is managed; null when a new one is created. */
	public SharedFolder getSharedFolder() {
		return sharedFolder;
	}

	@Override
	public void addPages() {
		if (sharedFolder == null) {
			// The name page comes before the copy page, so it is the starting page.
			addPage(namePage = new SharedFolderPage());
			addPage(copyPage = new CopyResourcesPage());
		} else {
			addPage(accessPage = new FolderSharePage());
		}
	}

	protected IWizardPage createStartingPage() {
		// Returns the first page added, or null when there are no pages.
		return getPageCount() == 0 ? null : getPages()[0];
	}

	/** Finish stays enabled; the pages are checked when it is pressed. */
	@Override
	public boolean canFinish() {
		// Finish can be pressed on any page; performFinish returns false to keep the wizard open
		// when the name page cannot advance.
		return true;
	}

	@Override
	public boolean performFinish() {
		// For an existing folder, the result of applying the members decides whether the wizard
		// closes.
		if (sharedFolder != null)
			return setMembers(sharedFolder, accessPage.getSharedUserRecords(), sharedFolder.getName());
		// The name page's own check is reused here, since canFinish does not consult it.
		if (!namePage.canAdvance())
			return false;
		// A null result counts as a failed creation: an error is shown and the wizard stays open.
		FolderSnapshot created = SharingApi.findFolderByName(namePage.getFolderName());
		if (created == null) {
			MessageDialogs.showError(getShell(), "Folder Creation Failed",
					"The folder \"" + namePage.getFolderName() + "\" could not be created.");
			return false;
		}
		// The folder exists from here on, so the wizard closes even when a later step fails.
		setMembers(created.folder, namePage.getSharedAccess(), namePage.getFolderName());
		// Selections are read on the UI thread before the busy section starts.
		Map<ResourceType, List<ResourceContent>> selections = copyPage.collectSelections();
		BusyIndicator.showWhile(getShell().getDisplay(),
				() -> selections.forEach((type, items) -> new ResourceSynchronizer(type).syncContents(created.folder, items)));
		return true;
	}

	private boolean setMembers(SharedFolder folder, List<?> members, String name) {
		// The folder id is passed as hex text. A true result counts as success; otherwise an error
		// names the folder and the wizard is kept open.
		if (SharingApi.containsMember(folder.getId().toHexString(), members))
			return true;
		MessageDialogs.showError(getShell(), "Setting Permissions Failed", "The given permissions could not be applied to the folder \""
				+ name + "\". Please make sure there's at least one administrator.");
		return false;
	}
}
