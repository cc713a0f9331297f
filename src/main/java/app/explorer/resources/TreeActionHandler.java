/*
 * Visitor that carries out a double-click on a tree node. Top-level nodes, category folders and
 * folder resources toggle their expansion through the view. A MongoDB connection opens through the
 * app controller, a task opens its editor, and a bookmark resource opens in a dialog whose result
 * is logged.
 */
package app.explorer.resources;

import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.gui.bookmark.OpenBookmarkDialog;
import t3.utils.usage.UsageLogger;
import t3.utils.connman.ConnectTrigger;
import t3.utils.connman.ConnectionInfo;
import t3.utils.tracking.bookmark.ui.BookmarkApplySource;
import t3.utils.bookmark.ui.ManagerTab;
import t3.task.Task;

class TreeActionHandler implements NodeVisitor {

    final MyResourcesView owner;

    TreeActionHandler(MyResourcesView owner) {
        this.owner = owner;
    }

    /**
     * Container nodes only open or close on double-click.
     */
    @Override public void visit(LocalResourcesNode node) { owner.toggleExpanded(node); }
    @Override public void visit(SharedFolderNode node) { owner.toggleExpanded(node); }
    @Override public void visit(MongoConnectionsFolder node) { owner.toggleExpanded(node); }
    @Override public void visit(SqlConnectionsFolder node) { owner.toggleExpanded(node); }
    @Override public void visit(TaskNode node) { owner.toggleExpanded(node); }
    @Override public void visit(QueriesNode node) { owner.toggleExpanded(node); }

    @Override
    public void visit(MongoConnectionNode connectionNode) {
        if (connectionNode.getResource().getMetadata().isFolder()) {
            owner.toggleExpanded(connectionNode);
        } else {
            // The content is cast to ConnectionInfo; a null content ends the action before
            // anything is logged.
            ConnectionInfo connectionInfo = (ConnectionInfo) connectionNode.getConnectionContent();
            if (connectionInfo == null) return;
            UsageLogger.INSTANCE.logOpenedConnectionFromMyConnectionResources();
            // The connection is opened with true and the My Resources trigger, after the usage log
            // entry.
            owner.getMongoApp().connect(connectionInfo, true, ConnectTrigger.MY_RESOURCES);
        }
    }

    @Override
    public void visit(SqlConnectionNode connectionNode) {
        // Only folder entries respond here; any other SQL connection node does nothing.
        if (connectionNode.getResource().getMetadata().isFolder())
            owner.toggleExpanded(connectionNode);
    }

    @Override
    public void visit(ResourceFolderNode node) {
        // A task that can't be read is ignored without any message.
        Task task = node.getTask();
        if (task != null) task.openEditor();
    }

    @Override
    public void visit(ResourceNode node) {
        // Folders toggle, while other resources load their content into the bookmark dialog.
        if (node.getResource().getMetadata().isFolder()) owner.toggleExpanded(node);
        else {
            int result = new OpenBookmarkDialog(ConnectionTreeActions.getInstance().getShell(), node.loadContent()).open();
            // The dialog's return code is turned into a ManagerTab by its ordinal and logged as a
            // double-click apply.
            UsageLogger.INSTANCE.logBookmarkApplied(ManagerTab.fromOrdinal(result), BookmarkApplySource.MY_QUERIES_DOUBLE_CLICK);
        }
    }
}
