/*
 * Wraps one query bookmark or bookmark folder in the explorer tree. The resource is either held
 * directly or fetched from ResourceCache by hex id on each access. loadContent reads the bookmark
 * and gives it a default target when it has none. Children come from the nearest QueriesNode
 * above, which already holds every node, and the icon is chosen from the resource's specific type.
 */
package app.explorer.resources;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import t3.eldanex.gui.aggregation.bookmarks.AggregationBookmark;
import t3.eldanex.gui.store.BookmarkTarget;
import t3.eldanex.gui.store.FolderBookmark;
import t3.eldanex.gui.store.QueryBookmark;
import t3.eldanex.gui.intellishell.IntelliShellBookmark;
import t3.eldanex.gui.sqltab.SqlBookmark;
import app.sharing.ResourceCache;
import app.sharing.ResourceContainer;
import t3.utils.gui.icons.IconName;

public class ResourceNode implements TreeNode {
    private final ResourceContainer resource;
    private final String resourceName;
    private final String key;
    private final TreeNode parent;
    private final Map<ResourceContainer, ResourceNode> children = new LinkedHashMap<>();

    /**
     * Only one of resource and resourceName is expected; when resource is null, the name must
     * resolve in the cache at this point, because the key is computed here.
     */
    public ResourceNode(ResourceContainer resource, String resourceName, TreeNode parent) {
        this.resource = resource;
        this.resourceName = resourceName;
        this.key = getResource().getMetadata().getResourceId();
        this.parent = parent;
    }

    /**
     * The resource id seen at construction; it does not follow later cache changes.
     */
    public String getKey() {
        return key;
    }

    public ResourceContainer getResource() {
        // Tests resource rather than resourceName, so a node given both keeps the container it was
        // given.
        if (resource == null) {
            return ResourceCache.INSTANCE.getResource(resourceName);
        } else {
            return resource;
        }
    }

    public QueryBookmark loadContent() {
        ResourceContainer container = getResource();
        if (container == null) {
            return null;
        }

        // Loads the content into the cache first; the cast assumes a QueryBookmark, and a missing
        // resource or missing content gives null.
        ResourceCache.INSTANCE.ensureResourceContentIsCached(container);
        QueryBookmark queryBookmark = (QueryBookmark) container.getContent();
        if (queryBookmark == null) {
            return null;
        }

        // give the bookmark a default context when it has none: local, or the root shared folder
        if (queryBookmark.getContext() == null) {
            if (isLocal()) {
                queryBookmark.setContext(BookmarkTarget.local());
            } else {
                // The context is set on the bookmark object read from the container, so later
                // calls find it already set; the root of a non-local node is assumed to be a
                // SharedFolderNode.
                SharedFolderNode folderNode = (SharedFolderNode) getRootNode();
                queryBookmark.setContext(BookmarkTarget.forFolder(folderNode.getSharedFolder()).build());
            }
        }

        return queryBookmark;
    }

    /**
     * Climbs through ResourceNode parents to the owning QueriesNode; null means no such node is
     * above, and loadChildren then does nothing.
     */
    private QueriesNode findQueriesParent() {
        if (parent instanceof QueriesNode queriesNode) {
            return queriesNode;
        } else if (parent instanceof ResourceNode resourceNode) {
            return resourceNode.findQueriesParent();
        } else {
            return null;
        }
    }

    @Override
    public void loadChildren() {
        QueriesNode queries = findQueriesParent();
        if (queries == null) {
            return;
        }

        // load children from the enclosing queries node
        children.clear();
        children.putAll(queries.childrenOf(this));
        children.values().forEach(ResourceNode::loadChildren);
    }

    @Override
    public String getName() {
        return getResource().getName();
    }

    @Override
    public IconName getNodeType() {
        String type = getResource().getMetadata().getSpecificType();
        // Calling equals on typeName() copes with a null specific type, which falls through to the
        // generic bookmark icon.
        if (FolderBookmark.typeName().equals(type)) {
            return IconName.OpenConnectionsTreeFolder;
        } else if (AggregationBookmark.typeName().equals(type)) {
            return IconName.Aggregation;
        } else if (SqlBookmark.typeName().equals(type)) {
            return IconName.SQL;
        } else if (IntelliShellBookmark.typeName().equals(type)) {
            return IconName.IntelliShell;
        } else {
            return IconName.QueryBookmark;
        }
    }

    @Override
    public TreeNode getParent() {
        return parent;
    }

    @Override
    public Collection<ResourceNode> getChildren() {
        return children.values();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof ResourceNode) {
            ResourceNode resourceNode = (ResourceNode) o;
            // Compares the current resource ids, read again from the container or the cache on
            // each call instead of from key; a node whose resource no longer resolves equals only
            // itself.
            ResourceContainer res1 = getResource();
            ResourceContainer res2 = resourceNode.getResource();
            if (res1 == null || res2 == null) {
                return false;
            }
            return Objects.equals(res1.getMetadata().getResourceId(), res2.getMetadata().getResourceId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        ResourceContainer res = getResource();
        if (res == null) {
            // An unresolved resource hashes to the empty-argument value 1, which fits with such
            // nodes equalling only themselves.
            return Objects.hash();
        } else {
            return Objects.hash(res.getMetadata().getResourceId(), this.getClass());
        }
    }

}
