package app.sharing;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import t3.sharing.notifications.NotificationHandler;
import t3.sharing.notifications.NotificationHub;
import t3.sharing.notifications.SharingApi;

/**
 * Cache of the shared folders, kept current by sharing notifications (which arrive on the hub's
 * thread, hence the synchronized access).
 */
public enum SharedFolderCache {

    /**
     * Single enum constant, so the whole application shares one cache and one staleness flag.
     */
    INSTANCE;

    /**
     * Keyed by folder id as a hex string; the raw types mean values are cast back to SharedFolder
     * on read.
     */
    private final Map cachedFolders = new LinkedHashMap<>();
    /**
     * Starts false, so the first lookup of any kind loads the full folder list.
     */
    private boolean cacheIsCurrent;

    /** start listening for update notifications */
    public void setupEventHandler() {
        // Each call registers a new handler, so calling this twice makes every notification update
        // the cache twice.
        NotificationHub.INSTANCE.addEventHandler(createNotificationHandler());
   }

    private NotificationHandler createNotificationHandler() {
        return new CacheNotificationHandler(this);
    }

    /**
     * Keeps the current entries; the next getSharedFolder or getSharedFolders call clears them and
     * reloads the full list.
     */
    public synchronized void setCacheOutdated() {
        cacheIsCurrent = false;
    }

    /**
     * Drops the entry first so getSharedFolder must fetch this one folder again, unless the cache
     * is outdated, in which case the full list is reloaded.
     */
    public synchronized SharedFolder refreshFolder(String folderId) {
        removeFolderFromCache(folderId);
        return getSharedFolder(folderId);
    }

    public synchronized void removeFolderFromCache(String folderId) {
        this.cachedFolders.remove(folderId);
    }

    /**
     * Get the shared folder with the specified folderId. If the shared folder is in cache, then it
     * is retrieved from there. Otherwise it is looked up through the sharing service.
     *
     * @param folderId the id of the shared folder.
     * @return the shared folder or null if it does not exist.
     */
    public synchronized SharedFolder getSharedFolder(String folderId) {
        // Reloading first means a stale cache is never used for a single lookup.
        if (!cacheIsCurrent) {
            getSharedFolders();
        }
        // A folder absent from the full list is still fetched on its own, so folders missing from
        // the list can be looked up individually.
        if (this.cachedFolders.get(folderId) != null) {
            return (SharedFolder) this.cachedFolders.get(folderId);
        } else {
            FolderSnapshot snapshot = SharingApi.findFolder(folderId);
            // A null snapshot means no such folder; nothing is cached, so the next call asks the
            // service again.
            if (snapshot == null) {
                return null;
            }
            // A snapshot without a folder is not cached, and null is returned.
            if (snapshot.folder != null) {
                this.cachedFolders.put(folderId, snapshot.folder);
                ResourceCache.INSTANCE.cacheResourcesFromFolder(snapshot);

            }
            return snapshot.folder;
        }
    }

    /** Get all shared folders sorted by id, reloading the cache if it is outdated. */
    public synchronized Collection getSharedFolders() {
        if (!cacheIsCurrent) {
            // Clears before refilling, so folders no longer listed by the service disappear.
            cachedFolders.clear();
            for (FolderSnapshot snapshot : SharingApi.listFolders()) {
                // Keys must match the hex form of the id, or later getSharedFolder calls miss the
                // cache and query the service.
                cachedFolders.put(snapshot.folder.getId().toHexString(), snapshot.folder);
                ResourceCache.INSTANCE.cacheResourcesFromFolder(snapshot);

            }
            cacheIsCurrent = true;
        }
        // Sorting builds a new list on each call, so callers never see the map's insertion order
        // and cannot change the cache through the result.
        return (Collection) cachedFolders.values().stream()
                .sorted(Comparator.comparing(SharedFolder::getId))
                .collect(Collectors.toList());
    }


}
