/*
 * Turns sharing notifications into tree updates. Member, folder name and folder resource changes
 * reset the roots and add the shared folders again. A change to a single resource only refreshes
 * the root.
 */
package t3.eldanex.gui.bookmark;

import t3.sharing.notifications.FolderResourceNotification;
import t3.sharing.notifications.NamedFolderNotification;
import t3.sharing.notifications.NotificationHandler;
import t3.sharing.notifications.ResourceNotification;
import t3.sharing.notifications.UserNotification;

/**
 * Rebuilds the shared folders of a bookmark tree when the sharing server reports a change of
 * members, folders or resources (e.g. this user was removed from a folder).
 */
class RemoveUserListener implements NotificationHandler {

	private final BookmarkTreeContentProvider provider;

	RemoveUserListener(BookmarkTreeContentProvider provider) {
		this.provider = provider;
	}

	private void rebuild() {
		provider.resetRoots();
		provider.addSharedFolders(false);
	}

	@Override
	public void onUser(UserNotification notification) {
		rebuild();
	}

	@Override
	public void onFolderName(NamedFolderNotification notification) {
		rebuild();
	}

	@Override
	public void onFolderResource(FolderResourceNotification notification) {
		rebuild();
	}

	@Override
	public void onResource(ResourceNotification notification) {
		// Only the root is refreshed here; the shared folders are not rebuilt.
		provider.refreshRoot();
	}
}
