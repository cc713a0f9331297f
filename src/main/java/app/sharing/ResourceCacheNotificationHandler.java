/*
 * Applies server notifications to ResourceCache and to the matching SharedFolder's id list. Folder
 * deletion drops all cached resources of that folder, while resource notifications add, refetch or
 * remove single entries.
 */
package app.sharing;

import t3.sharing.notifications.FolderResourceNotification;
import t3.sharing.notifications.NamedFolderNotification;
import t3.sharing.notifications.NotificationHandler;
import t3.sharing.notifications.NotificationType;

class ResourceCacheNotificationHandler implements NotificationHandler
{
    final ResourceCache resourceCache;

    ResourceCacheNotificationHandler(final ResourceCache cache)
    {
        resourceCache = cache;
    }

    @Override
    public void onFolderName(NamedFolderNotification notifications)
    {
        if (notifications.getType() == NotificationType.DELETED)
        {
            // Holds the cache's monitor because the map is edited directly rather than through its
            // synchronized methods.
            synchronized (resourceCache)
            {
                resourceCache.cachedResources.entrySet().removeIf(resource -> (((ResourceContainer)resource.getValue()).getFolderId().equals(notifications.getFolderId())));
            }
        }
    }

    @Override
    public void onFolderResource(FolderResourceNotification notifications)
    {
        SharedFolder sharedFolder = SharedFolderCache.INSTANCE.getSharedFolder(notifications.getFolderId());

        // Notifications for folders missing from SharedFolderCache are ignored, as are types other
        // than NEW, CHANGED and DELETED.
        if (sharedFolder != null)
        {
            if (notifications.getType() == NotificationType.NEW)
            {
                // The contains check keeps a repeated NEW from adding the id twice.
                sharedFolder.modifyResourceIds(ids -> {
                    if (!ids.contains(notifications.getResourceId()))
                        ids.add(notifications.getResourceId());
                });

                resourceCache.refreshResource(notifications.getFolderId(), notifications.getResourceId());
            } else
            if (notifications.getType() == NotificationType.CHANGED)
            {
                resourceCache.refreshResource(notifications.getFolderId(), notifications.getResourceId());
            } else
            if (notifications.getType() == NotificationType.DELETED)
            {
                sharedFolder.modifyResourceIds(ids -> ids.remove(notifications.getResourceId()));
                resourceCache.removeResourceFromCache(notifications.getResourceId());
            }
        }
    }
}
