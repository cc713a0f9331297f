package app.sharing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.pmw.tinylog.Logger;

import t3.sharing.notifications.SharingApi;

/**
 * Mirrors local contents of one resource type into shared folders.
 */
public class ResourceSynchronizer
{

    private final ResourceType type;

    public ResourceSynchronizer(ResourceType type)
    {
        this.type = type;
    }

    /**
     * Missing contents are fetched first. Keeps cached resources of this type that have content,
     * in the folder's id order.
     */
    public List listContents(SharedFolder folder)
    {
        ResourceCache.INSTANCE.ensureResourceContentsAreCached(folder);

        return folder.getResourceIds().stream()
            .map(ResourceCache.INSTANCE::getResource)
            .filter(Objects::nonNull)
            .filter(r -> r.getType() == type)
            .map(ResourceContainer::getContent)
            .filter(Objects::nonNull)
            .map(content -> content)
            .toList();
    }

    /**
     * One entry per folder, in the iteration order of SharedFolderCache.getSharedFolders.
     */
    public Map getAllContents()
    {
        Map result = new LinkedHashMap<>();

        for (SharedFolder folder : (Collection<SharedFolder>) SharedFolderCache.INSTANCE.getSharedFolders())
            result.put(folder, listContents(folder));

        return result;
    }

    /**
     * Uploads each content with updateItem. On success the returned id is added to the folder once
     * and the result cached. A null result changes nothing.
     */
    public void addResources(SharedFolder folder, List<ResourceContent> contents)
    {
        String folderId = folder.getId().toHexString();

        contents.forEach(content -> {
            // new content gets a container before it is uploaded
            if (content.getContainer() == null)
            {
                // setContent makes this the content's container, which updateItem below receives.
                // The folder id is passed to updateItem separately.
                ResourceContainer newItem = new ResourceContainer(null);
                newItem.setMetadata(new ResourceMetadata());
                newItem.setContent(content);
            }

            ResourceContainer result = SharingApi.updateItem(folderId, content.getContainer());

            if (result != null)
            {
                folder.modifyResourceIds(ids -> {
                    if (!ids.contains(result.getId().toHexString()))
                        ids.add(result.getId().toHexString());

                });
                ResourceCache.INSTANCE.cacheResource(result);
            }
        });

    }

    /**
     * Skips resources with no token held here. The lock is released after each replace, even if
     * replaceItem returns null.
     */
    public void updateResources(SharedFolder folder, List<ResourceContainer> resources)
    {
        String folderId = folder.getId().toHexString();

        resources.forEach(resource -> {
            UUID lockToken = LockManager.INSTANCE.getLockToken(resource.getId().toHexString());

            if (lockToken == null)
            {
                return;
            }

            ResourceContainer result = SharingApi.replaceItem(folderId, resource, lockToken.toString());

            if (result != null)
                ResourceCache.INSTANCE.cacheResource(result);

            LockManager.INSTANCE.releaseLock(resource.getId().toHexString());
        });
    }

    /**
     * The id leaves the folder's list only if SharingApi.isAllowed accepts the token. The cache
     * entry and the lock stay.
     */
    public void removeResources(SharedFolder folder, List<ResourceContainer> resources)
    {
        String folderId = folder.getId().toHexString();

        resources.forEach(resource -> {
            UUID lockToken = LockManager.INSTANCE.getLockToken(resource.getId().toHexString());

            if (lockToken == null)
            {
                Logger.warn(new Exception(), "Resource should be removed, but no lock is held. Affected resource: " + resource);
                return;
            }

            String resourceId = resource.getId().toHexString();
            if (SharingApi.isAllowed(folderId, resourceId, lockToken.toString()))
                folder.modifyResourceIds(ids -> ids.remove(resourceId));
        });
    }

    /**
     * Matches on metadata resourceId. Folder holds A and B, contents are A and C: C is added, A
     * updated, B removed, in that order.
     */
    public void syncContents(SharedFolder folder, List<ResourceContent> contents)
    {
        List<String> contentIds = contents.stream()
            .map(ResourceContent::getResourceId)
            .toList();

        ArrayList<ResourceContainer> toRemove = new ArrayList<>();
        List<ResourceContainer> toUpdate = new ArrayList<>();

        // Ids that are not in the cache are neither updated nor removed.
        folder.getResourceIds().stream()
            .map(ResourceCache.INSTANCE::getResource)
            .filter(Objects::nonNull)
            .filter(r -> r.getType() == type)
            .forEach(resource -> {
                if (contentIds.contains(resource.getMetadata().getResourceId()))
                    toUpdate.add(resource);
                else
                    toRemove.add(resource);
            });

        List<String> updateConnectionIds = toUpdate.stream()
            .map(r -> r.getMetadata().getResourceId())
            .toList();

        addResources(folder, contents.stream().filter(c -> !updateConnectionIds.contains(c.getResourceId())).toList());
        updateResources(folder, toUpdate);
        removeResources(folder, toRemove);
    }
}
