/*
 * Tree node for one MongoDB connection, built from either a resource container or a resource id
 * string.
 */
package app.explorer.resources;

import app.sharing.ResourceContainer;

public class MongoConnectionNode extends ConnectionNode {

    public MongoConnectionNode(ResourceContainer resource, TreeNode parent) {
        super(resource, parent);
    }

    public MongoConnectionNode(String resourceId, TreeNode parent) {
        super(resourceId, parent);
    }
}
