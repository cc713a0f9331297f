/*
 * Keeps SharedFolderCache in step with sharing notifications from the hub. A generic notification
 * marks the whole cache outdated, so the next read reloads every folder. A folder notification
 * refreshes or drops only that folder.
 */
package app.sharing;

import t3.sharing.notifications.FolderResourceNotification;
import t3.sharing.notifications.GenericNotification;
import t3.sharing.notifications.NamedFolderNotification;
import t3.sharing.notifications.NotificationHandler;

class CacheNotificationHandler implements NotificationHandler {

    final SharedFolderCache cache;

    CacheNotificationHandler(SharedFolderCache cache) {
        this.cache = cache;
    }

    /** mark the cache as outdated so that it is reloaded on the next access */
    @Override
    public void onGeneric(GenericNotification notification) {
            SharedFolderCache.INSTANCE.setCacheOutdated();
    }

    @Override
    public void onFolderName(NamedFolderNotification notification) {
        // Other types, such as CONNECTED, change nothing.
        switch (notification.getType()) {
        case NEW:
        case CHANGED:
            cache.refreshFolder(notification.getFolderId());
            break;
        case DELETED:
            cache.removeFolderFromCache(notification.getFolderId());
            break;
        }
    }

    /**
     * Resource notifications come here and not to onFolderName, because the hub tests for this
     * subclass first; they leave the cache unchanged.
     */
    @Override
    public void onFolderResource(FolderResourceNotification notification) {
    }
}
