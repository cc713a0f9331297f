/*
 * Keeps the lock tokens this client holds for shared resources, keyed by hex resource id, in a
 * single enum instance. Tokens are obtained per resource through SharingApi.resolveName and given
 * back through SharingApi.isPermitted, while ResourceCache supplies the resources, their folder
 * ids and the server's lock timestamps. tryAcquireLock and releaseLocksOfChildren walk folder
 * hierarchies built from metadata parent ids, so a folder and its descendants are locked or
 * released together.
 */
package app.sharing;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import t3.sharing.notifications.SharingApi;

public enum LockManager
{
    INSTANCE;

    /**
     * Insertion-ordered map from hex resource id to the token this client holds; presence of a key
     * is exactly what isLockOwned reports.
     */
    private final Map<String, UUID> locksByResourceId = new LinkedHashMap<>();

    public static LockManager getInstance()
    {
        return INSTANCE;
    }

    public UUID getLockToken(String resourceId)
    {
        return locksByResourceId.get(resourceId);
    }

    /**
     * True only when a token is recorded locally; the cached lock timestamp is not consulted.
     */
    public boolean isLockOwned(String resourceId)
    {
        return locksByResourceId.containsKey(resourceId);
    }

    /**
     * Reads lockedAt from the cached resource, so it reports a lock by anyone, this client
     * included. Example: locked at time t and checked at t plus 299 seconds gives true, while at t
     * plus 300 seconds it gives false because isAfter is strict.
     */
    public boolean isLocked(String resourceId)
    {
        ResourceContainer resource = ResourceCache.INSTANCE.getResource(resourceId);

        // a lock expires five minutes after it was taken
        return Optional.ofNullable(resource.getLockedAt())
            .map(l -> l.plusMillis(300000)
                .isAfter(Instant.now()))
            .orElse(false);
    }

    /**
     * Children are resources in the same shared folder with the same type whose metadata parent id
     * equals this resource's metadata resource id; ids missing from the cache are skipped. A null
     * resource or an uncached folder yields an empty list.
     */
    private List<ResourceContainer> gatherChildren(final ResourceContainer resource)
    {
        if (resource == null)
            return Collections.emptyList();

        SharedFolder sharedFolder = SharedFolderCache.INSTANCE.getSharedFolder(resource.getFolderId());

        if (sharedFolder == null)
            return Collections.emptyList();

        return sharedFolder.getResourceIds()
            .stream()
            .map(ResourceCache.INSTANCE::getResource)
            .filter(Objects::nonNull)
            .filter(r -> r.getType() == resource.getType())
            .filter(r -> r.getMetadata().getParentId() != null)
            .filter(r -> r.getMetadata().getParentId().equals(resource.getMetadata().getResourceId()))
            .toList();
    }

    /**
     * Depth first, children before the parent. Descent stops at any resource whose token is not
     * recorded here, whatever the cached lock timestamp says.
     */
    public void releaseLocksOfChildren(ResourceContainer resource)
    {
        if (resource == null)
            return;

        String resourceId = resource.getId().toHexString();

        if (!LockManager.INSTANCE.isLockOwned(resourceId))
            return;

        gatherChildren(resource).forEach(this::releaseLocksOfChildren);

        releaseLock(resourceId);
    }

    /**
     * Returns true for a null resource or one without id, and false when someone else's lock is
     * still fresh or no token could be obtained. A lock this client already owns is taken again,
     * replacing the recorded token.
     */
    public boolean tryAcquireLock(ResourceContainer resource, boolean recursively)
    {
        if (resource == null || resource.getId() == null)
            return true;

        String resourceId = resource.getId().toHexString();

        if (LockManager.INSTANCE.isLocked(resourceId) && !LockManager.INSTANCE.isLockOwned(resourceId))
            return false;

        if (LockManager.INSTANCE.acquireLock(resourceId) == null)
            return false;

        // Children are tried depth first and the loop stops at the first failure;
        // releaseLocksOfChildren then gives back this resource's lock and every descendant lock
        // recorded so far. Example: folder F with children A and B, B locked elsewhere: F and A
        // are locked, B fails, then A and F are released.
        if (recursively && resource.getMetadata().isFolder())
        {
            boolean allFree = true;

            for(ResourceContainer child : gatherChildren(resource))
            {
                if (!tryAcquireLock(child, true))
                {
                    allFree = false;
                    break;
                }
            }

            if (!allFree)
            {
                releaseLocksOfChildren(resource);
                return false;
            }
        }

        return true;
    }

    /**
     * The token is the name SharingApi.resolveName returns for the resource, which must parse as a
     * UUID. Null when the resource is not cached or no name comes back; an existing token for the
     * id is overwritten.
     */
    public UUID acquireLock(String resourceId)
    {
        ResourceContainer resource = ResourceCache.INSTANCE.getResource(resourceId);

        if (resource == null)
            return null;

        String name = SharingApi.resolveName(resource.getFolderId(), resourceId);

        if (name == null)
            return null;

        locksByResourceId.put(resourceId, UUID.fromString(name));

        return getLockToken(resourceId);
    }

    public void releaseLock(ResourceContainer resource)
    {
        if (resource == null || resource.getId() == null)
            return;

        INSTANCE.releaseLock(resource.getId().toHexString());
    }

    /**
     * The token is dropped here only if SharingApi.isPermitted accepts it. Otherwise it stays
     * recorded. A released lock is cleared from the cached resource at once, so it does not count
     * as someone else's lock until the server's change notification refreshes the cache.
     */
    public void releaseLock(String resourceId)
    {
        ResourceContainer resource = ResourceCache.INSTANCE.getResource(resourceId);

        if (resource == null)
            return;

        UUID lockToken = getLockToken(resourceId);

        if (lockToken == null)
            return;

        if (SharingApi.isPermitted(resource.getFolderId(), resourceId, lockToken.toString())) {
            locksByResourceId.remove(resourceId);
            resource.setLockedBy(null);
            resource.setLockedAt(null);
        }
    }
}
