/*
 * Represents one connection or connection folder in the explorer tree, backed by a shared resource
 * that is either held directly or looked up by name in ResourceCache on each access. A node does
 * not build its own subtree: loadChildren climbs parent links to the nearest ContainerNode, which
 * already holds a node for every resource, takes the entries whose parent id matches this node's
 * resource id, then recurses into them. Equality and hashing use the resource id captured at
 * construction together with the concrete class.
 */
package app.explorer.resources;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import app.sharing.ResourceCache;
import app.sharing.ResourceContainer;
import t3.utils.connman.ConnectionData;
import t3.utils.gui.icons.IconName;

public abstract class ConnectionNode implements TreeNode {
    private final ResourceContainer resource;
    private final String resourceName;
    private final String key;
    private final TreeNode parent;
    /**
     * Keyed by resource and kept in the order the container returned them; each loadChildren
     * replaces the whole map.
     */
    private final Map<ResourceContainer, ConnectionNode> children = new LinkedHashMap<>();

    public ConnectionNode(ResourceContainer resource, TreeNode parent) {
        this.resource = resource;
        this.resourceName = null;
        this.parent = parent;
        // Assigned last because getResource reads resource and resourceName; the resource must
        // already resolve here, or construction throws.
        this.key = getResource().getMetadata().getResourceId();
    }

    /**
     * Name-based variant: the resource is fetched from ResourceCache whenever it is needed, so the
     * node follows later cache updates, but the name must still resolve now to compute the key.
     */
    public ConnectionNode(String resourceName, TreeNode parent) {
        this.resource = null;
        this.resourceName = resourceName;
        this.parent = parent;
        this.key = getResource().getMetadata().getResourceId();
    }

    /**
     * Walks up through ConnectionNode parents and returns null as soon as the chain reaches any
     * node that is neither a ContainerNode nor a ConnectionNode.
     */
    private ContainerNode findContainer() {
        if (parent instanceof ContainerNode) {
            return (ContainerNode) parent;
        } else if (parent instanceof ConnectionNode) {
            return ((ConnectionNode) parent).findContainer();
        } else {
            return null;
        }
    }

    public ResourceContainer getResource() {
        if (resourceName != null) {
            return ResourceCache.INSTANCE.getResource(resourceName);
        } else {
            return resource;
        }
    }

    public ConnectionData getConnectionContent() {
        ResourceContainer container = getResource();
        if (container == null) {
            return null;
        } else {
            // The content may not be loaded yet, so it is pulled into the cache before reading;
            // the cast assumes the resource holds ConnectionData.
            ResourceCache.INSTANCE.ensureResourceContentIsCached(container);
            ConnectionData content = (ConnectionData) container.getContent();
            return content;
        }
    }

    @Override
    public void loadChildren() {
        ContainerNode container = findContainer();
        if (container == null) {
            return;
        }

        // load children from the enclosing container node
        children.clear();
        children.putAll(container.childrenOf(this));
        // Each call goes one level down, so the whole subtree is rebuilt from the container's
        // current map.
        children.values().forEach(ConnectionNode::loadChildren);
    }

    @Override
    public String getName() {
        return getResource().getName();
    }

    @Override
    public IconName getNodeType() {
        if (getResource().getMetadata().isFolder()) {
            return IconName.OpenConnectionsTreeFolder;
        } else {
            return IconName.Server;
        }
    }

    @Override
    public TreeNode getParent() {
        return parent;
    }

    @Override
    public Collection<ConnectionNode> getChildren() {
        return children.values();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConnectionNode that = (ConnectionNode) o;
        // Two nodes of the same concrete class with the same resource id are equal even if one
        // holds the container and the other only its name.
        return Objects.equals(key, that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, this.getClass());
    }
}
