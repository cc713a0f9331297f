/*
 * Synchronizes resources of one ResourceType between local content lists and the shared folders.
 * Listing first fills missing content in ResourceCache, then filters the folder's resource ids by
 * type. syncContents compares local contents with the folder and drives addResources,
 * updateResources and removeResources, which talk to SharingApi and keep the folder's id list and
 * the cache current; updates and removals need a lock token recorded in LockManager.
 */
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

public class ResourceSynchronizer
{

    private final ResourceType type;

    public ResourceSynchronizer(ResourceType type)
    {
        this.type = type;
    }

    /**
     * Ids still uncached after the fetch, resources of other types and containers without content
     * are skipped.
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
     * Keys are SharedFolder objects, in the order SharedFolderCache returns them.
     */
    public Map getAllContents()
    {
        Map result = new LinkedHashMap<>();

        for (SharedFolder folder : (Collection<SharedFolder>) SharedFolderCache.INSTANCE.getSharedFolders())
            result.put(folder, listContents(folder));

        return result;
    }

    public void addResources(SharedFolder folder, List<ResourceContent> contents)
    {
        String folderId = folder.getId().toHexString();

        contents.forEach(content -> {
            // new content gets a container before it is uploaded
            if (content.getContainer() == null)
            {
                // The new container has a null folder id and empty metadata; setContent links it,
                // so content.getContainer() below returns it.
                ResourceContainer newItem = new ResourceContainer(null);
                newItem.setMetadata(new ResourceMetadata());
                newItem.setContent(content);
            }

            // The returned container, not the local one, is cached, and its id is added to the
            // folder only once.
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

    public void updateResources(SharedFolder folder, List<ResourceContainer> resources)
    {
        String folderId = folder.getId().toHexString();

        resources.forEach(resource -> {
            // Resources without a recorded token are skipped without a message.
            UUID lockToken = LockManager.INSTANCE.getLockToken(resource.getId().toHexString());

            if (lockToken == null)
            {
                return;
            }

            ResourceContainer result = SharingApi.replaceItem(folderId, resource, lockToken.toString());

            if (result != null)
                ResourceCache.INSTANCE.cacheResource(result);

            // Released whether or not replaceItem returned a result.
            LockManager.INSTANCE.releaseLock(resource.getId().toHexString());
        });
    }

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
            // The id leaves the folder's list only when SharingApi.isAllowed accepts the token;
            // the cache entry stays.
            if (SharingApi.isAllowed(folderId, resourceId, lockToken.toString()))
                folder.modifyResourceIds(ids -> ids.remove(resourceId));
        });
    }

    /**
     * Matches on metadata resourceId. Folder holds A and B, contents are A and C: C is added, A
     * updated (when its content differs), B removed, in that order. A and B are locked first; one
     * that someone else holds is left as it is.
     */
    public void syncContents(SharedFolder folder, List<ResourceContent> contents)
    {
        ResourceCache.INSTANCE.ensureResourceContentsAreCached(folder);
        Map<String, ResourceContent> byId = new LinkedHashMap<>();
        // A later content with the same resource id replaces an earlier one.
        contents.forEach(c -> byId.put(c.getResourceId(), c));

        List<ResourceContainer> toRemove = new ArrayList<>();
        List<ResourceContainer> toUpdate = new ArrayList<>();
        List<String> present = new ArrayList<>();

        folder.getResourceIds().stream()
            .map(ResourceCache.INSTANCE::getResource)
            .filter(Objects::nonNull)
            .filter(r -> r.getType() == type)
            .forEach(resource -> {
                ResourceContent content = byId.get(resource.getMetadata().getResourceId());
                // Recorded before the lock check, so a resource held elsewhere still keeps its
                // content from being uploaded as new.
                if (content != null)
                    present.add(content.getResourceId());
                // Matching resources with identical text need neither a lock nor an upload.
                if (content != null && resource.getContent() != null && content.getContent().equals(resource.getContent().getContent()))
                    return;
                if (!LockManager.INSTANCE.tryAcquireLock(resource, false)) {
                    Logger.info("Resource {} is locked by someone else and is not synchronized", resource.getName());
                    return;
                }
                if (content == null) {
                    toRemove.add(resource);
                    return;
                }
                // The new content goes up in a copy, so the local object keeps its own container.
                ResourceContainer update = new ResourceContainer(resource.getFolderId());
                // The copy keeps the server id so replaceItem targets the existing item; its
                // content is rebuilt by this type's factory with the existing metadata.
                update.setId(resource.getId());
                update.setMetadata(new ResourceMetadata());
                update.setContent(type.getConstructor().createResource(content.getContent(), resource.getMetadata()));
                toUpdate.add(update);
            });

        // Contents whose id matched no resource of this type in the folder are uploaded as new
        // items.
        addResources(folder, contents.stream().filter(c -> !present.contains(c.getResourceId())).toList());
        updateResources(folder, toUpdate);
        removeResources(folder, toRemove);
    }
}
