/*
 * Shows saved query bookmarks for an explorer owner as a tree. For a local owner it wraps the
 * bookmarks of five bookmark managers in fresh resource containers; for a shared owner it takes
 * the bookmark resources that the shared folder lists from ResourceCache. The list is sorted,
 * indexed by resource id and linked into ResourceNode objects by parent id, the same way
 * ContainerNode builds connection trees, and each ResourceNode then calls childrenOf to fill its
 * own children. The display name counts the non-folder entries found by the last load.
 */
package app.explorer.resources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import t3.eldanex.gui.aggregation.bookmarks.AggregationBookmarkManager;
import t3.eldanex.gui.bookmarks.BookmarkManager;
import t3.eldanex.gui.store.FolderBookmark;
import t3.eldanex.gui.store.QueryBookmark;
import t3.eldanex.gui.intellishell.IntelliShellBookmarkManager;
import t3.eldanex.gui.sqltab.SqlBookmarkManager;
import app.sharing.ResourceCache;
import app.sharing.ResourceContainer;
import app.sharing.ResourceMetadata;
import app.sharing.ResourceType;
import t3.utils.bookmarks.CommonBookmarkManager;
import t3.utils.gui.icons.IconName;

public class QueriesNode implements TreeNode {
    protected final ExplorerNode owner;
    /**
     * All nodes from the last load, in creation order; getName counts from this map, so the count
     * reads 0 before the first load.
     */
    protected final Map<ResourceContainer, ResourceNode> nodesByResource = new LinkedHashMap<>();
    protected final Map<ResourceContainer, ResourceNode> children = new LinkedHashMap<>();

    public QueriesNode(ExplorerNode owner) {
        this.owner = owner;
    }

    private List<ResourceContainer> collectResources() {
        List<ResourceContainer> resources = new ArrayList<>();

        if (isLocal()) {
            List<QueryBookmark> allQueries = new ArrayList<>();
            allQueries.addAll(BookmarkManager.getInstance().getBookmarks());
            allQueries.addAll(AggregationBookmarkManager.getInstance().getBookmarks());
            allQueries.addAll(CommonBookmarkManager.getInstance().getBookmarks());
            allQueries.addAll(SqlBookmarkManager.getInstance().getBookmarks());
            allQueries.addAll(IntelliShellBookmarkManager.getInstance().getBookmarks());

            allQueries.forEach(queryBookmark -> {
                // Each bookmark gets its own container with new metadata and no id, so
                // createResourceNode keeps the container itself rather than a cache name.
                ResourceContainer bookmark = new ResourceContainer(null);
                ResourceMetadata info = new ResourceMetadata();
                bookmark.setMetadata(info);
                bookmark.setContent(queryBookmark);
                resources.add(bookmark);
            });
        } else {
            // A non-local owner is assumed to be a SharedFolderNode; ids the cache cannot resolve,
            // and resources that are not bookmarks, are skipped.
            SharedFolderNode shared = (SharedFolderNode) owner;
            shared.getSharedFolder().getResourceIds().stream()
                    .map(ResourceCache.INSTANCE::getResource)
                    .filter(Objects::nonNull)
                    .filter(r -> r.getType() == ResourceType.BOOKMARK)
                    .forEach(resources::add);
        }

        // Folder bookmarks sort first, then other types in string order of their specific type,
        // then by name within a type. Example: a folder, a type-B bookmark and a type-A bookmark
        // come out as folder, A, B, and two folders are ordered by name.
        resources.sort(
                ((Comparator<ResourceContainer>) (r1, r2) -> {
                    String type1 = r1.getMetadata().getSpecificType();
                    String type2 = r2.getMetadata().getSpecificType();
                    if (type1.equals(FolderBookmark.typeName()) && !type2.equals(FolderBookmark.typeName())) {
                        return -1;
                    } else if (type2.equals(FolderBookmark.typeName()) && !type1.equals(FolderBookmark.typeName())) {
                        return 1;
                    } else {
                        return type1.compareTo(type2);
                    }
                }).thenComparing(ResourceContainer::getName)
        );

        return resources;
    }

    @Override
    public void loadChildren() {
        // The sorted order carries into nodesByResource and children because both are
        // LinkedHashMaps, except that a parent is inserted early when one of its children resolves
        // it first.
        nodesByResource.clear();
        Map<String, ResourceContainer> resources = new LinkedHashMap<>();
        collectResources().forEach(resource -> resources.put(resource.getMetadata().getResourceId(), resource));
        resources.values().forEach(r -> resolveNode(r, resources));
        children.clear();
        nodesByResource.entrySet().stream()
                .filter(e -> e.getValue().getParent() == this)
                .forEach(e -> children.put(e.getKey(), e.getValue()));

        children.values().forEach(ResourceNode::loadChildren);
    }

    /**
     * Same recursion as in ContainerNode: parents are created before children, and a parent id
     * with no matching resource places the node directly under this node.
     */
    public TreeNode resolveNode(ResourceContainer resource, Map<String, ResourceContainer> resources) {
        if (resource == null) {
            return this;
        } else if (nodesByResource.containsKey(resource)) {
            return nodesByResource.get(resource);
        }

        ResourceContainer parent = resources.get(resource.getMetadata().getParentId());
        TreeNode parentNode = resolveNode(parent, resources);
        ResourceNode node = createResourceNode(resource, parentNode);
        nodesByResource.put(resource, node);
        return node;
    }

    private ResourceNode createResourceNode(ResourceContainer resource, TreeNode parent) {
        // Containers without an id are kept by reference; the others are stored by hex id and
        // fetched again from ResourceCache on each access.
        if (resource.getId() == null) {
            return new ResourceNode(resource, null, parent);
        } else {
            return new ResourceNode(null, resource.getId().toHexString(), parent);
        }
    }

    @Override
    public String getName() {
        // Example: a shared owner whose last load found two folders and three bookmarks is named
        // Shared queries (3).
        return (isLocal() ? "My" : "Shared") +
                " queries" +
                " (" + nodesByResource.keySet().stream()
                .filter(r -> !r.getMetadata().isFolder())
                .count() + ")";
    }

    @Override
    public IconName getNodeType() {
        return IconName.FolderBookmarks;
    }

    @Override
    public TreeNode getParent() {
        return owner;
    }

    @Override
    public Collection<ResourceNode> getChildren() {
        return children.values();
    }

    /**
     * A node's children are the entries whose parent id equals its resource id, in nodesByResource
     * order.
     */
    protected Map<ResourceContainer, ResourceNode> childrenOf(ResourceNode parent) {
        LinkedHashMap<ResourceContainer, ResourceNode> result = new LinkedHashMap<>();
        nodesByResource.entrySet().stream()
                .filter(e -> parent.getResource().getMetadata().getResourceId().equals(e.getKey().getMetadata().getParentId()))
                .forEach(e -> result.put(e.getKey(), e.getValue()));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so a QueriesNode subclass with the same owner also compares equal.
        if (o instanceof QueriesNode) {
            QueriesNode that = (QueriesNode) o;
            return owner.equals(that.owner);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(owner, this.getClass());
    }
}
