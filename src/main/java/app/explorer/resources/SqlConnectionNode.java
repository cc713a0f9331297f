/*
 * Tree node for one SQL connection, built from either a resource container or a resource id
 * string.
 */
package app.explorer.resources;

import app.sharing.ResourceContainer;

public class SqlConnectionNode extends ConnectionNode {

    public SqlConnectionNode(ResourceContainer resource, TreeNode parent) {
        super(resource, parent);
    }

    public SqlConnectionNode(String resourceId, TreeNode parent) {
        super(resourceId, parent);
    }


}
