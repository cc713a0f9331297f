/*
 * A leaf node of the resource tree that stands for one task, wrapping a ResourceContainer under a
 * parent node. getTask makes sure shared content is cached, then reads the task from the cached
 * container. Local containers, which have no id, are used as they are. Equality is the parent plus
 * the metadata's resource id.
 */
package app.explorer.resources;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import app.sharing.ResourceCache;
import app.sharing.ResourceContainer;
import app.sharing.TaskResource;
import t3.task.Task;
import t3.utils.gui.icons.IconName;

/** One task under a TaskNode; double-click opens its editor. */
public class ResourceFolderNode implements TreeNode {
    private final ResourceContainer resource;
    private final TreeNode parent;

    public ResourceFolderNode(ResourceContainer resource, TreeNode parent) {
        this.resource = resource;
        this.parent = parent;
    }

    public ResourceContainer getResource() {
        return resource;
    }

    /** The task, its content fetched first when shared; null when it cannot be read. */
    public Task getTask() {
        // Runs before the lookup so the cached copy of a shared container has its content when it
        // is read.
        ResourceCache.INSTANCE.ensureResourceContentIsCached(resource);
        // A null id marks a container TaskNode built for a local task, so it is used directly.
        // Otherwise the cache is asked for the current container by the id's hex text.
        ResourceContainer current = resource.getId() == null ? resource : ResourceCache.INSTANCE.getResource(resource.getId().toHexString());
        // Null when the cache has no container or its content is not a TaskResource.
        return current != null && current.getContent() instanceof TaskResource task ? task.getTask() : null;
    }

    @Override
    public void loadChildren() {
    }

    @Override
    public String getName() {
        return resource.getName();
    }

    @Override
    public IconName getNodeType() {
        return IconName.OpenTask;
    }

    @Override
    public TreeNode getParent() {
        return parent;
    }

    @Override
    public Collection<? extends TreeNode> getChildren() {
        return List.of();
    }

    @Override
    public boolean equals(Object o) {
        // Two nodes are equal when they have equal parents and equal metadata resource ids; the
        // names and contents are not compared.
        return o instanceof ResourceFolderNode other && parent.equals(other.parent)
            && Objects.equals(resource.getMetadata().getResourceId(), other.resource.getMetadata().getResourceId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(parent, resource.getMetadata().getResourceId());
    }
}
