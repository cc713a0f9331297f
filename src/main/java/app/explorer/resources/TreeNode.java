/*
 * Common contract for every explorer tree node: loadChildren builds the children and getChildren
 * reads them, while the defaults derive locality, the root and visitor dispatch from parent links
 * alone.
 */
package app.explorer.resources;

import java.util.Collection;

import t3.utils.gui.icons.IconName;

public interface TreeNode {
    void loadChildren();

    String getName();

    IconName getNodeType();

    TreeNode getParent();

    Collection<? extends TreeNode> getChildren();

    /**
     * A node with no parent counts as local; otherwise the answer comes from the nearest ancestor
     * that overrides this method, such as LocalResourcesNode, or else from the root.
     */
    default boolean isLocal() {
        return getParent() == null || getParent().isLocal();
    }

    default TreeNode getRootNode() {
        TreeNode parent = getParent();
        if (parent == null) {
            return this;
        } else {
            return parent.getRootNode();
        }
    }

    /**
     * Types are tested in this order and only the first match is visited; a node of none of these
     * types is silently ignored.
     */
    default void accept(NodeVisitor visitor) {
        if (this instanceof LocalResourcesNode) {
            visitor.visit((LocalResourcesNode) this);
        } else if (this instanceof SharedFolderNode) {
            visitor.visit((SharedFolderNode) this);
        } else if (this instanceof MongoConnectionsFolder) {
            visitor.visit((MongoConnectionsFolder) this);
        } else if (this instanceof SqlConnectionsFolder) {
            visitor.visit((SqlConnectionsFolder) this);
        } else if (this instanceof TaskNode) {
            visitor.visit((TaskNode) this);
        } else if (this instanceof QueriesNode) {
            visitor.visit((QueriesNode) this);
        } else if (this instanceof MongoConnectionNode) {
            visitor.visit((MongoConnectionNode) this);
        } else if (this instanceof SqlConnectionNode) {
            visitor.visit((SqlConnectionNode) this);
        } else if (this instanceof ResourceFolderNode) {
            visitor.visit((ResourceFolderNode) this);
        } else if (this instanceof ResourceNode) {
            visitor.visit((ResourceNode) this);
        }
    }
}
