/*
 * Builds the tree of connection nodes for one explorer owner from a flat resource list that a
 * subclass supplies. loadChildren indexes the resources by id, creates one node per resource after
 * resolving its parent first, records every node in nodesByResource, and keeps as direct children
 * those whose parent is this container. Each child then asks childrenOf for its own children.
 * Subclasses decide which resources are listed and which node class wraps them.
 */
package app.explorer.resources;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.sharing.ResourceContainer;

public abstract class ContainerNode implements TreeNode {
    protected final ExplorerNode owner;
    protected final Map<ResourceContainer, ConnectionNode> nodesByResource = new LinkedHashMap<>();
    /**
     * Holds only the top-level subset of nodesByResource, in the same order.
     */
    protected final Map<ResourceContainer, ConnectionNode> children = new LinkedHashMap<>();

    public ContainerNode(ExplorerNode owner) {
        this.owner = owner;
    }

    @Override
    public void loadChildren() {
        Map<String, ResourceContainer> resources = new LinkedHashMap<>();
        // A later resource with the same id replaces an earlier one but keeps the earlier
        // position.
        listResources().forEach(resource -> resources.put(resource.getMetadata().getResourceId(), resource));
        // Cleared before resolving so that resolveNode reuses only nodes from this load, and nodes
        // from a previous load are dropped.
        nodesByResource.clear();
        resources.values().forEach(r -> resolveNode(r, resources));
        children.clear();
        nodesByResource.entrySet().stream()
                .filter(e -> e.getValue().getParent() == this)
                .forEach(e -> children.put(e.getKey(), e.getValue()));

        children.values().forEach(ConnectionNode::loadChildren);
    }

    protected abstract List<ResourceContainer> listResources();

    protected abstract ConnectionNode createChildNode(ResourceContainer resource, TreeNode parent);

    /**
     * Recursive: a resource whose parent id is absent or not among the listed resources resolves
     * under this container. Example: B has parent id a and A has no parent; resolving B first
     * resolves A, creates A under the container and then B under A, and resolving A later returns
     * the stored node.
     */
    public TreeNode resolveNode(ResourceContainer resource, Map<String, ResourceContainer> resources) {
        if (resource == null) {
            return this;
        } else if (nodesByResource.containsKey(resource)) {
            return nodesByResource.get(resource);
        }

        ResourceContainer parent = resources.get(resource.getMetadata().getParentId());
        TreeNode parentNode = resolveNode(parent, resources);
        ConnectionNode connection = createChildNode(resource, parentNode);
        nodesByResource.put(resource, connection);
        return connection;
    }

    @Override
    public TreeNode getParent() {
        return owner;
    }

    @Override
    public Collection<ConnectionNode> getChildren() {
        return children.values();
    }

    /**
     * Matches by parent id rather than by node identity, which gives the same set that resolveNode
     * linked under parent.
     */
    protected Map<ResourceContainer, ConnectionNode> childrenOf(ConnectionNode parent) {
        LinkedHashMap<ResourceContainer, ConnectionNode> result = new LinkedHashMap<>();
        nodesByResource.entrySet().stream()
                .filter(e -> parent.getResource().getMetadata().getResourceId().equals(e.getKey().getMetadata().getParentId()))
                .forEach(e -> result.put(e.getKey(), e.getValue()));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ContainerNode that = (ContainerNode) o;
        return owner.equals(that.owner);
    }

    @Override
    public int hashCode() {
        return Objects.hash(owner, this.getClass());
    }
}
