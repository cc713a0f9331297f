/*
 * Receives sharing notifications and applies them to the content provider's top-level items.
 * Generic and changed-folder events rebuild the whole list, a new folder is appended, a deleted
 * one is removed, and a resource event reloads only the affected folder's children. Each change to
 * the list or viewer is posted through ItemUtils.asyncExec, while the matching folder is looked up
 * on the calling thread.
 */
package app.explorer.resources;

import org.pmw.tinylog.Logger;

import app.sharing.SharedFolder;
import app.sharing.SharedFolderCache;
import t3.sharing.notifications.FolderResourceNotification;
import t3.sharing.notifications.GenericNotification;
import t3.sharing.notifications.NamedFolderNotification;
import t3.sharing.notifications.NotificationHandler;
import t3.sharing.notifications.NotificationType;
import t3.utils.swt.ItemUtils;

class NotificationListener implements NotificationHandler {

    final ResourceTreeContentProvider owner;

    NotificationListener(ResourceTreeContentProvider owner) {
        this.owner = owner;
    }

    @Override
    public void onGeneric(GenericNotification notification) {
        // A full rebuild with expansion, so every shared folder opens again after it.
        ItemUtils.asyncExec(() -> {
            owner.resetItems();
            owner.reloadItems(true);
        });
    }

    @Override
    public void onFolderName(NamedFolderNotification notification) {
        // Finds the shown shared folder whose id in hex equals the notification's folder id, or
        // null if none is shown.
        SharedFolder exists = owner.items.stream()
            .filter(SharedFolderNode.class::isInstance)
            .map(SharedFolderNode.class::cast)
            .map(SharedFolderNode::getSharedFolder)
            .filter(ft -> ft.getId().toHexString().equals(notification.getFolderId()))
            .findFirst()
            .orElse(null);

        // A folder missing from SharedFolderCache or already shown is skipped.
        if (notification.getType() == NotificationType.NEW) {
            if (exists != null) return;
            // The folder must already be in SharedFolderCache; a null result adds nothing.
            SharedFolder newSharedFolder = SharedFolderCache.INSTANCE.getSharedFolder(notification.getFolderId());
            if (newSharedFolder != null)
                ItemUtils.asyncExec(() -> owner.addSharedFolder(newSharedFolder));
        } else if (notification.getType() == NotificationType.CHANGED) {
            if (exists != null)
                ItemUtils.asyncExec(() -> {
                    // A rename or other change is shown by rebuilding every item, keeping folders
                    // collapsed.
                    owner.resetItems();
                    owner.reloadItems(false);
                });
            else
                Logger.warn("Received folder notification for folder which doesn't exist: " + notification);
        } else if (notification.getType() == NotificationType.DELETED) {
            // The list is changed on the UI thread, as the viewer reads it there.
            if (exists != null) {
                ItemUtils.asyncExec(() -> {
                    // Removal matches by SharedFolder equality, so every node for that folder is
                    // dropped.
                    owner.items.removeIf(i -> i instanceof SharedFolderNode && ((SharedFolderNode)i).getSharedFolder().equals(exists));
                    owner.refreshView();
                });
            } else
                Logger.warn("Received folder notification for folder which doesn't exist: " + notification);
        }
    }

    @Override
    public void onFolderResource(FolderResourceNotification notification) {
        String folderId = notification.getFolderId();
        // Same lookup by hex id as in onFolderName, keeping the node rather than its folder.
        SharedFolderNode node = (SharedFolderNode) owner.items.stream()
            .filter(i -> i instanceof SharedFolderNode)
            .map(SharedFolderNode.class::cast)
            .filter(sf -> sf.getSharedFolder().getId().toHexString().equals(folderId))
            .findFirst().orElse(null);
        if (node == null) Logger.warn("Received resource notification for folder which doesn't exist: " + notification);
        else {
            ItemUtils.asyncExec(() -> {
                // Only this folder's children are rebuilt; the other items stay as they are.
                node.loadChildren();
                owner.refreshView();
            });
        }
    }
}
