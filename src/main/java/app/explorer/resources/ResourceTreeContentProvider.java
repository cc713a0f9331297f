/*
 * Content provider that owns the tree's top-level items, a local resources node followed by one
 * node per shared folder, and serves the TreeViewer from them. The constructor registers for
 * changes in MongoDB connections, SQL connections, tasks, bookmarks and sharing notifications, and
 * removes every listener when the tree is disposed. Each change refreshes only the matching
 * category folder of the local node, while sharing notifications go through NotificationListener.
 * resetItems must run before reloadItems, since the latter only appends.
 */
package app.explorer.resources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.pmw.tinylog.Logger;

import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.gui.store.BookmarkTarget;
import app.sharing.SharedFolder;
import app.sharing.SharedFolderCache;
import t3.sharing.notifications.NotificationHandler;
import t3.sharing.notifications.NotificationHub;
import t3.utils.Feature;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.SqlConnectionStore;
import t3.utils.connman.events.ConnectionChangeListener;
import t3.utils.swt.ItemUtils;

public class ResourceTreeContentProvider implements ITreeContentProvider {

    /**
     * Used as the viewer's input, so changing it and calling refreshView updates the tree;
     * NotificationListener changes it directly.
     */
    final List<TreeNode> items = new ArrayList<>();
    private final TreeViewer viewer;

    /**
     * Kept so the change handlers can reach the local node's category folders.
     */
    private LocalResourcesNode rootNode;

    public ResourceTreeContentProvider(ConnectionTreeActions appWindow, TreeViewer viewer) {
        super();
        this.viewer = viewer;
        // Runs before the listeners are added, so rootNode is already set when any of them fires.
        resetItems();

        // Register for mongo connection updates
        ConnectionChangeListener listener = this::onMongoConnectionsChanged;
        ConnectionManager.getInstance().getConnectionStore().addListener(listener);
        viewer.getTree().addDisposeListener(e -> ConnectionManager.getInstance().getConnectionStore().removeListener(listener));

        // Register for sql connection updates
        ConnectionChangeListener sqlListener = this::onSqlConnectionsChanged;
        SqlConnectionStore.getInstance().getSqlConnectionStore().addListener(sqlListener);
        viewer.getTree().addDisposeListener(e -> SqlConnectionStore.getInstance().getSqlConnectionStore().removeListener(sqlListener));

        // The task library reports its changes through the window's pending-task listeners.
        Runnable tasksChanged = this::onTasksChanged;
        appWindow.addPendingTask(tasksChanged);
        viewer.getTree().addDisposeListener(e -> appWindow.removePendingTask(tasksChanged));

        Runnable bookmarkChanged = this::onBookmarksChanged;
        // The same listener is added to five bookmark signals and removed from the same five on
        // dispose, so both lists have to change together.
        List.of(  BookmarkTarget.BOOKMARKS_ADDED,
                   BookmarkTarget.BOOKMARKS_RELOADED,
                   BookmarkTarget.BOOKMARKS_REMOVED,
                   BookmarkTarget.BOOKMARKS_MOVED,
                   BookmarkTarget.BOOKMARKS_RENAMED)
            .forEach(s -> s.addChangeListener(bookmarkChanged));
        viewer.getTree().addDisposeListener(e -> {
            List.of(        BookmarkTarget.BOOKMARKS_ADDED,
                        BookmarkTarget.BOOKMARKS_RELOADED,
                        BookmarkTarget.BOOKMARKS_REMOVED,
                        BookmarkTarget.BOOKMARKS_MOVED,
                        BookmarkTarget.BOOKMARKS_RENAMED)
                .forEach(s -> s.removeChangeListener(bookmarkChanged));
        });

        NotificationHandler notificationHandler = createNotificationHandler();
        NotificationHub.INSTANCE.addEventHandler(notificationHandler);
        viewer.getTree().addDisposeListener(e -> NotificationHub.INSTANCE.removeNotificationHandler(notificationHandler));
    }

    public void addSharedFolder(SharedFolder folder) {
        SharedFolderNode node = new SharedFolderNode(folder);
        items.add(node);
        // Children load before the refresh so the new folder shows with its content, and it is
        // expanded afterwards.
        node.loadChildren();
        refreshView();
        viewer.setExpandedState(node, true);
    }

    public void resetItems() {
        items.clear();
        // The local node always comes first and is the only item after a reset.
        items.add(rootNode = new LocalResourcesNode());
        rootNode.loadChildren();
    }

    public void reloadItems(boolean expand) {
        // With team sharing off it returns at once, before any refresh.
        if (!Feature.TEAM_SHARING.isEnabled()) return;

        // Reload shared items
        ((Collection<SharedFolder>) SharedFolderCache.INSTANCE.getSharedFolders()).forEach(o -> {
            // The date is read from the folder's id and only used for the log line.
            Logger.debug("Adding folder {} created at {}", o.getName(), o.getId().getDate().toString());
            SharedFolderNode node = new SharedFolderNode(o);
            items.add(node);
            node.loadChildren();
        });
        refreshView();
        if (expand)
            items.stream().filter(SharedFolderNode.class::isInstance).forEach(f -> viewer.setExpandedState(f, true));
    }

    public void onMongoConnectionsChanged() {
        if (rootNode == null) return;
        // Only the MongoDB folder of the local node reloads; shared folders are updated through
        // sharing notifications.
        refreshNode(rootNode.getMongoFolder());
    }

    public void onSqlConnectionsChanged() {
        if (rootNode == null) return;
        refreshNode(rootNode.getSqlFolder());
    }

    public void onBookmarksChanged() {
        if (rootNode == null) return;
        refreshNode(rootNode.getBookmarkFolder());
    }
    public void onTasksChanged() {
        if (rootNode == null) return;
        refreshNode(rootNode.getTaskFolder());
    }

    private NotificationHandler createNotificationHandler() {
        return new NotificationListener(this);
    }

    private void refreshNode(TreeNode node) {
        // A disposed tree means the view is gone, so nothing is reloaded.
        if (ItemUtils.isDisposed(viewer.getTree())) return;
        if (node == null) return;
        node.loadChildren();
        refreshView();
    }

    public void refreshView() {
        ItemUtils.runIfNotDisposed(viewer.getTree(), viewer::refresh);
    }

    public List getItems() {
        return items;
    }

    @Override
    public Object[] getElements(Object inputElement) {
        // Only a List input gives elements, so the items list returns all top-level nodes in
        // order, while any other input shows an empty tree.
        if (inputElement instanceof List) {
            try {
                List<ExplorerNode> input = (List<ExplorerNode>) inputElement;
                return input.toArray();
            } catch (ClassCastException e) {
                // Do nothing
            }
        }

        return new Object[0];
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof TreeNode) {
            Collection<? extends TreeNode> children = ((TreeNode) parentElement).getChildren();
            // Children are read straight from the node, so they show what its last loadChildren
            // built.
            return children.toArray();
        }

        return new Object[0];
    }

    @Override
    public Object getParent(Object element) {
        if (element instanceof TreeNode) {
            return ((TreeNode) element).getParent();
        }

        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        if (element instanceof TreeNode) {
            // Each call reads the node's children, so an unloaded or empty folder shows no expand
            // arrow.
            return !((TreeNode) element).getChildren().isEmpty();
        }

        return false;
    }

}
