/*
 * Lists task nodes under an owner node. The owner is either the local library or a shared folder's
 * node. loadChildren rebuilds the list, from the local task manager or from the folder's resource
 * ids looked up in the cache, then sorts it by name. getName reports the count from the last load,
 * so it must follow loadChildren to be current.
 */
package app.explorer.resources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import app.share.access.ConnectionSelector;
import app.sharing.ResourceCache;
import app.sharing.ResourceContainer;
import app.sharing.ResourceMetadata;
import app.sharing.ResourceType;
import t3.utils.gui.icons.IconName;

/** Category folder of the tasks: the local task library, or the tasks of a shared folder. */
public class TaskNode implements TreeNode {
    private final ExplorerNode owner;
    /**
     * Filled only by loadChildren; getChildren returns this same list, not a copy.
     */
    private final List<ResourceFolderNode> children = new ArrayList<>();

    public TaskNode(ExplorerNode owner) {
        this.owner = owner;
    }

    @Override
    public void loadChildren() {
        // Cleared first, so each load replaces the children rather than adding to them.
        children.clear();
        if (isLocal()) {
            ConnectionSelector.localContents(ResourceType.TASK).forEach(task -> {
                // A local task gets a container with a null id and empty metadata, which is what
                // makes ResourceFolderNode.getTask use the container as it is.
                ResourceContainer container = new ResourceContainer(null);
                container.setMetadata(new ResourceMetadata());
                container.setContent(task);
                children.add(new ResourceFolderNode(container, this));
            });
        } else {
            ((SharedFolderNode) owner).getSharedFolder().getResourceIds().stream()
                .map(ResourceCache.INSTANCE::getResource)
                .filter(Objects::nonNull)
                .filter(r -> r.getType() == ResourceType.TASK)
                .forEach(r -> children.add(new ResourceFolderNode(r, this)));
        }
        // Sorting ignores case, so "alpha" comes before "Beta".
        children.sort(Comparator.comparing(ResourceFolderNode::getName, String.CASE_INSENSITIVE_ORDER));
    }

    @Override
    public String getName() {
        // For example "My tasks (3)"; before the first loadChildren the count is 0.
        return (isLocal() ? "My" : "Shared") + " tasks (" + children.size() + ")";
    }

    @Override
    public IconName getNodeType() {
        return IconName.GlobalToolBarTasks;
    }

    @Override
    public TreeNode getParent() {
        return owner;
    }

    @Override
    public Collection<ResourceFolderNode> getChildren() {
        return children;
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on the owner, so one owner has one TaskNode.
        return o instanceof TaskNode && owner.equals(((TaskNode) o).owner);
    }

    @Override
    public int hashCode() {
        // The class is mixed into the hash so the value differs from the owner's own hash.
        return Objects.hash(owner, getClass());
    }
}
