/*
 * Top-level node of the resources tree that groups an owner's resources into category folders for
 * MongoDB connections, SQL connections, tasks and bookmarks. loadChildren builds all four folders
 * and resetForType rebuilds just one, and each then has every new folder load its own children.
 * The folder fields hold the latest folder of each kind, so change handlers can refresh only that
 * folder.
 */
package app.explorer.resources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import app.sharing.ResourceType;

public abstract class ExplorerNode implements TreeNode {

    private final String name;
    /**
     * Returned as is by getChildNodes and getChildren, so the viewer sees every rebuild of this
     * list directly.
     */
    private final List children = new ArrayList<>();

    private MongoConnectionsFolder mongoFolder;
    private SqlConnectionsFolder sqlFolder;
    private TaskNode taskFolder;
    private QueriesNode bookmarkFolder;

    public ExplorerNode(String name) {
        this.name = name;
    }

    @Override
    public void loadChildren() {
        // Cleared first so that a repeated load replaces the four folders instead of adding
        // copies.
        children.clear();
        children.add(mongoFolder = new MongoConnectionsFolder(this));
        children.add(sqlFolder = new SqlConnectionsFolder(this));
        children.add(taskFolder = new TaskNode(this));
        children.add(bookmarkFolder = new QueriesNode(this));
        children.forEach((Consumer<TreeNode>) TreeNode::loadChildren);
    }

    /**
     * Only the folder for the given type is rebuilt; the fields of the other kinds keep their
     * previous folders, which are no longer in children.
     */
    public void resetForType(ResourceType type) {
        children.clear();
        switch (type) {
            case MONGODB_CONNECTION -> children.add(mongoFolder = new MongoConnectionsFolder(this));
            case SQL_CONNECTION -> children.add(sqlFolder = new SqlConnectionsFolder(this));
            case BOOKMARK -> children.add(bookmarkFolder = new QueriesNode(this));
            case TASK -> children.add(taskFolder = new TaskNode(this));
        }
        children.forEach((Consumer<TreeNode>) TreeNode::loadChildren);
    }

    public MongoConnectionsFolder getMongoFolder() {
        return mongoFolder;
    }

    public SqlConnectionsFolder getSqlFolder() {
        return sqlFolder;
    }

    public TaskNode getTaskFolder() {
        return taskFolder;
    }

    public QueriesNode getBookmarkFolder() {
        return bookmarkFolder;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public TreeNode getParent() {
        // A null parent makes every such node a root element for the content provider.
        return null;
    }

    public List getChildNodes() {
        return children;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ExplorerNode that = (ExplorerNode)obj;
        // Two nodes of the same subclass with the same name are equal.
        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    @Override
    public Collection getChildren() {
        return getChildNodes();
    }
}
