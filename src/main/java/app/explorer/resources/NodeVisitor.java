/*
 * Callback with one visit overload per explorer node type; TreeNode.accept picks the overload by
 * testing the node's runtime type.
 */
package app.explorer.resources;

public interface NodeVisitor {

    void visit(LocalResourcesNode node);

    void visit(SharedFolderNode node);

    void visit(MongoConnectionsFolder node);

    void visit(SqlConnectionsFolder node);

    void visit(TaskNode node);

    void visit(QueriesNode node);

    void visit(MongoConnectionNode node);

    void visit(SqlConnectionNode node);

    void visit(ResourceFolderNode node);

    void visit(ResourceNode node);
}
