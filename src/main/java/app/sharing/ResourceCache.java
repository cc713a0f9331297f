/*
 * Caches ResourceContainer objects by hex id in one enum instance and fills gaps from
 * SharingApi.findItem. Every method that touches the map is synchronized on the instance, and
 * ResourceCacheNotificationHandler takes the same monitor when it edits the map directly;
 * setupEventHandler registers that handler with NotificationHub so server notifications keep
 * entries current.
 */
package app.sharing;

import java.util.HashMap;
import java.util.Map;

import t3.sharing.notifications.NotificationHandler;
import t3.sharing.notifications.NotificationHub;
import t3.sharing.notifications.SharingApi;

public enum ResourceCache
{
    INSTANCE;

    /**
     * Package-private so the notification handler can remove all entries of a folder.
     */
    final Map<String, ResourceContainer> cachedResources = new HashMap<>();

    public void setupEventHandler()
    {
        NotificationHub.INSTANCE.addEventHandler(createNotificationHandler());
    }

    private NotificationHandler createNotificationHandler()
    {
        return new ResourceCacheNotificationHandler(this);
    }

    /**
     * Fetches only when the resource has a folder id and no content yet; a fetched copy replaces
     * the cached entry, and a failed fetch leaves the old one in place.
     */
    public synchronized void ensureResourceContentIsCached(ResourceContainer resource)
    {
        if (resource == null || resource.getFolderId() == null || resource.getContent() != null)
            return;

        ensureResourceContentIsCached(resource.getFolderId(), resource.getId().toHexString());
    }

    private synchronized ResourceContainer ensureResourceContentIsCached(String folderId, String resourceId)
    {
        ResourceContainer retrievedResource = SharingApi.findItem(folderId, resourceId);

        if (retrievedResource != null)
            cachedResources.put(retrievedResource.getId().toHexString(), retrievedResource);

        return retrievedResource;
    }

    /**
     * Removing first means a failed fetch leaves no entry for the id.
     */
    public synchronized ResourceContainer refreshResource(String folderId, String resourceId)
    {
        removeResourceFromCache(resourceId);
        return ensureResourceContentIsCached(folderId, resourceId);
    }

    public synchronized void ensureResourceContentsAreCached(SharedFolder folder)
    {
        if (folder == null)
            return;

        // Only ids that are not cached, or cached without content, are fetched.
        folder.getResourceIds().forEach(resourceId -> {
            ResourceContainer cached = (ResourceContainer) cachedResources.get(resourceId);

            if (cached == null || cached.getContent() == null)
                ensureResourceContentIsCached(folder.getId().toHexString(), resourceId);
        });
    }

    public synchronized void removeResourceFromCache(String id)
    {
        cachedResources.remove(id);
    }

    public synchronized void cacheResourcesFromFolder(FolderSnapshot folder)
    {
        folder.resources.forEach(resource -> cachedResources.put(resource.getId().toHexString(), resource));
    }

    public synchronized void cacheResource(ResourceContainer resource)
    {
        cachedResources.put(resource.getId().toHexString(), resource);
    }

    public synchronized ResourceContainer getResource(String id)
    {
        return (ResourceContainer) cachedResources.get(id);
    }
}
