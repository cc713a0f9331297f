/*
 * Feeds the bookmark tree from a list of roots: a local resources node plus, in team mode with
 * team sharing on, one node per shared folder. Explorer nodes are replaced by their bookmark
 * folder when asked for children. Under queries nodes and resource nodes, only bookmarks fitting
 * the viewer's tab are shown. With the filter active, getElements first rebuilds the root paths of
 * matching bookmarks, and getChildren then keeps only nodes that match, lie on such a path, or sit
 * under a matching folder. Change and notification listeners refresh the tree and are removed when
 * it is disposed.
 */
package t3.eldanex.gui.bookmark;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.pmw.tinylog.Logger;

import app.explorer.resources.ExplorerNode;
import app.explorer.resources.LocalResourcesNode;
import app.explorer.resources.QueriesNode;
import app.explorer.resources.ResourceNode;
import app.explorer.resources.SharedFolderNode;
import app.explorer.resources.TreeNode;
import app.sharing.ResourceType;
import app.sharing.SharedFolder;
import app.sharing.SharedFolderCache;
import t3.eldanex.gui.store.BookmarkTarget;
import t3.eldanex.gui.store.QueryBookmark;
import t3.eldanex.gui.shell.ResourceSharePayload;
import t3.eldanex.gui.aggregation.editor.AggregationEditorPayload;
import t3.eldanex.gui.sql.SqlTabPayload;
import t3.sharing.notifications.NotificationHandler;
import t3.sharing.notifications.NotificationHub;
import t3.utils.swt.ItemUtils;
import t3.utils.FeatureFlag;
import t3.utils.bookmark.ui.ManagerTab;
import t3.utils.collectiontab.CollectionTabPayload;
import t3.utils.gui.FilterSettings;

/**
 * A content provider for the bookmarks tree
 */
public class BookmarkTreeContentProvider implements ITreeContentProvider {

    /**
     * Top-level nodes, with the local root first and shared folders after it. getRoots hands out
     * this live list.
     */
    final List<TreeNode> roots = new ArrayList<>();

    /**
     * The tree viewer showing the bookmarks
     */
    private final TreeViewer viewer;
    /**
     * The local root made by the last resetRoots; refreshRoot reloads its bookmark folder.
     */
    private LocalResourcesNode rootNode;

    /**
     * The mode in which this provider was called
     */
    private final boolean teamMode;

    /**
     * Filter settings specific for this provider
     */
    private final FilterSettings filterSettings;
    /**
     * Maps each bookmark whose name contains the filter text to its path up to the root, itself
     * included. It is rebuilt whenever getElements runs with an active filter.
     */
    private final HashMap<ResourceNode, List<TreeNode>> matchingPaths = new HashMap<>();
    /**
     * Matching nodes from the last applySearchFilter call that have children of their own; the
     * direct children of these nodes are kept even when they do not match.
     */
    private final Set<TreeNode> matchingFolders = new HashSet<>();
    /**
     * Compared with ManagerTab constants in matchesTab to choose the payload type id a bookmark
     * must carry.
     */
    private final Object tabType;
    private final boolean hideUnavailable;


    public BookmarkTreeContentProvider(TreeViewer viewer,
                                       boolean teamMode,
                                       FilterSettings filterSettings,
                                       Object tabType, boolean hideUnavailable) {
        this.viewer = viewer;
        this.tabType = tabType;
        this.teamMode = teamMode;
        this.filterSettings = filterSettings;

        this.hideUnavailable = hideUnavailable;

        // Roots must exist before shared folders are appended after the local root.
        resetRoots();
        if (teamMode)
            addSharedFolders(false);

        // One Runnable instance is kept so that the dispose listener removes exactly the object
        // that was added to each target.
        Runnable onChange = this::refreshRoot;

        List.of(BookmarkTarget.COLLECTION,
                        BookmarkTarget.FOLDER,
                        BookmarkTarget.SCRIPT,
                        BookmarkTarget.SQL,
                        BookmarkTarget.AGGREGATION)
                .forEach(bt -> bt.addChangeListener(onChange));

        // Unregisters from the same five targets once the tree is disposed, so later bookmark
        // changes no longer refresh this viewer.
        viewer.getTree().addDisposeListener(e -> {
            List.of(BookmarkTarget.COLLECTION,
                            BookmarkTarget.FOLDER,
                            BookmarkTarget.SCRIPT,
                            BookmarkTarget.SQL,
                            BookmarkTarget.AGGREGATION)
                    .forEach(bt -> bt.removeChangeListener(onChange));
        });

        // The notification handler is registered only while team sharing is on, and is removed
        // together with the tree.
        if (FeatureFlag.TEAM_SHARING.isEnabled()) {
            NotificationHandler handler = createNotificationHandler();
            NotificationHub.INSTANCE.addEventHandler(handler);

            viewer.getTree().addDisposeListener(e -> NotificationHub.INSTANCE.removeNotificationHandler(handler));
        }
    }

    public LocalResourcesNode getRootNode() {
        return rootNode;
    }

    /**
     * Drops every root, shared folders included, and leaves only a new local root prepared for
     * bookmarks; it does not refresh the viewer, and the constructor follows it with
     * addSharedFolders in team mode.
     */
    public void resetRoots() {
        roots.clear();
        roots.add(rootNode = new LocalResourcesNode());
        roots.forEach(node -> ((ExplorerNode) node).resetForType(ResourceType.BOOKMARK));
    }

    /**
     * Appends one node per cached shared folder, with no check against roots already present. It
     * then refreshes the viewer and, if forceExpand is set, expands every shared folder root.
     */
    public void addSharedFolders(boolean forceExpand) {
        if (!FeatureFlag.TEAM_SHARING.isEnabled())
            return;

        SharedFolderCache.INSTANCE.getSharedFolders()
                .forEach(o ->
                {
                    SharedFolder sharedFolder = (SharedFolder) o;
                    Logger.debug("Adding folder {} created at {} in new Folder", sharedFolder.getName(), sharedFolder.getId().getDate().toString());

                    SharedFolderNode sharedFolderNode = new SharedFolderNode(sharedFolder);
                    roots.add(sharedFolderNode);
                    sharedFolderNode.resetForType(ResourceType.BOOKMARK);
                });

        refreshViewer();

        if (forceExpand)
            roots.stream()
                    .filter(SharedFolderNode.class::isInstance)
                    .forEach(sfn -> viewer.setExpandedState(sfn, true));
    }

    /**
     * Runs on every bookmark target change: reloads the children of the local root's bookmark
     * folder and refreshes the viewer.
     */
    public void refreshRoot() {
        if (rootNode == null)
            return;

        refreshNode(rootNode.getBookmarkFolder());
    }

    /**
     * Returns without work once the tree is disposed, or when the node is null, for example when
     * the root has no bookmark folder.
     */
    private void refreshNode(TreeNode node) {
        if (ItemUtils.isDisposed(viewer.getTree()))
            return;

        if (node == null)
            return;

        node.loadChildren();

        refreshViewer();
    }

    /**
     * Unlike addSharedFolders, this skips the team-sharing flag check and always expands the new
     * folder.
     */
    public void addSharedFolder(SharedFolder sf) {
        SharedFolderNode sharedFolderNode = new SharedFolderNode(sf);
        roots.add(sharedFolderNode);

        sharedFolderNode.resetForType(ResourceType.BOOKMARK);

        refreshViewer();

        viewer.setExpandedState(sharedFolderNode, true);
    }

    private NotificationHandler createNotificationHandler() {
        return new RemoveUserListener(this);
    }

    public void refreshViewer() {
        ItemUtils.runInUiThread(viewer.getTree(), viewer::refresh);
    }

    public List<TreeNode> getRoots() {
        return roots;
    }

    public boolean isTeamMode() {
        return teamMode;
    }

    /**
     * Only a List input yields elements. With an active filter, the matching paths are rebuilt
     * here, before getChildren uses them for this refresh. A ClassCastException, such as from
     * buildMatchingPaths meeting a root that is not a TreeNode, also yields an empty array.
     */
    @Override
    public Object[] getElements(Object input) {
        if (input instanceof List) {
            try {
                if (filterSettings.isFilterActive())
                    buildMatchingPaths();

                return ((List<?>) input).toArray();
            } catch (ClassCastException ignored) {
            }
        }
        return new Object[0];
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
     */
    @Override
    public Object[] getChildren(Object arg0) {
        // An explorer node shows its bookmark folder's children instead. Under queries and
        // resource nodes, only ResourceNode children that fit the tab survive, then only those
        // passing the search filter when it is active. Any other node's children are returned
        // unfiltered.
        if (!(arg0 instanceof TreeNode))
            return new Object[0];

        if (arg0 instanceof ExplorerNode)
            arg0 = ((ExplorerNode) arg0).getBookmarkFolder();

        boolean needsFilter = arg0 instanceof QueriesNode || arg0 instanceof ResourceNode;

        return needsFilter
                ? filterSettings.isFilterActive()
                ? applySearchFilter(filterChildren((TreeNode) arg0)) : filterChildren((TreeNode) arg0)
                : ((TreeNode) arg0).getChildren().toArray();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
     */
    @Override
    public Object getParent(Object arg0) {
        // A QueriesNode parent is skipped. For example, a bookmark under queries node Q, which
        // sits under X, reports X as its parent.
        if (!(arg0 instanceof TreeNode))
            return null;

        TreeNode treeNode = (TreeNode) arg0;

        if (treeNode.getParent() instanceof QueriesNode)
            treeNode = treeNode.getParent();

        return treeNode.getParent();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
     */
    @Override
    public boolean hasChildren(Object arg0) {
        // For queries and resource nodes this only asks whether some ResourceNode child fits the
        // tab; the search filter is not consulted here.
        if (!(arg0 instanceof TreeNode))
            return false;

        if (arg0 instanceof ExplorerNode)
            arg0 = ((ExplorerNode) arg0).getBookmarkFolder();

        boolean needsFilter = arg0 instanceof QueriesNode || arg0 instanceof ResourceNode;

        return needsFilter
                ? hasMatchingChild((TreeNode) arg0)
                : !((TreeNode) arg0).getChildren().isEmpty();
    }


    /**
     * Null resource or content never matches, and empty content always matches. Otherwise the
     * bookmark's type id must equal the payload type id of the tab that tabType names. For
     * example, with SQL_TAB, a bookmark carrying the collection payload type id is hidden. A
     * tabType that is none of the listed ManagerTabs matches only if it is a BookmarkTab.
     */
    private boolean matchesTab(ResourceNode child) {
        QueryBookmark content = child.getResource() == null ? null : child.loadContent();
        if (content == null)
            return false;

        if (content.isEmpty())
            return true;


        if (!content.isEmpty() && hideUnavailable)
            return false;

        String bookmarkTab = content.getTypeId();

        if (Objects.equals(ManagerTab.COLLECTION_TAB, tabType))
            return CollectionTabPayload.typeId().equals(bookmarkTab);
        else if (Objects.equals(ManagerTab.INTELLI_SHELL, tabType))
            return ResourceSharePayload.typeId().equals(bookmarkTab);
        else if (Objects.equals(ManagerTab.AGGREGATION_EDITOR, tabType))
            return AggregationEditorPayload.typeId().equals(bookmarkTab);
        else if (Objects.equals(ManagerTab.SQL_TAB, tabType))
            return SqlTabPayload.typeId().equals(bookmarkTab);
        else
            return tabType instanceof BookmarkTab;
    }

    /**
     * Children that are not ResourceNodes are dropped before the tab check.
     */
    private Object[] filterChildren(TreeNode node) {
        return Arrays.stream(node.getChildren().toArray())
                .filter(ResourceNode.class::isInstance)
                .map(ResourceNode.class::cast)
                .filter(this::matchesTab)
                .toArray();
    }

    private boolean hasMatchingChild(TreeNode node) {
        return Arrays.stream(node.getChildren().toArray())
                .filter(ResourceNode.class::isInstance)
                .map(ResourceNode.class::cast)
                .anyMatch(this::matchesTab);
    }

    /**
     * Returns matches first, then the non-matching nodes that are kept. Example with filter "ord":
     * children Orders (which has items) and Misc give [Orders], plus Misc only if Misc lies on a
     * stored path, its parent is in matchingFolders, or its parent's name contains "ord".
     */
    private Object[] applySearchFilter(Object[] input) {
        // Step 1: Get all items
        List<TreeNode> allItems = Arrays.stream(input)
                .filter(TreeNode.class::isInstance)
                .map(TreeNode.class::cast)
                .toList();

        // Step 2: Identify matching items
        List<TreeNode> matchingItems = allItems.stream()
                .filter(i -> StringUtils.containsIgnoreCase(i.getName(), filterSettings.getFilterText()))
                .toList();

        // Step 3: Retain matching item folders that have children
        matchingFolders.clear();
        // Refilled on every call, so it holds only folders found among the current input.
        matchingFolders.addAll(matchingItems.stream()
                .filter(i -> !i.getChildren().isEmpty())
                .toList());

        // Step 4: Keep non-matching items that lie on a matching path or sit in a matching folder
        List<TreeNode> leftOverMatches = allItems.stream()
                .filter(i -> !StringUtils.containsIgnoreCase(i.getName(), filterSettings.getFilterText()))
                .toList()
                .stream()
                .filter(n -> isInMatchingPaths(n) || matchingFolders.stream().anyMatch(mf -> Objects.equals(mf, n.getParent()))
                        || (n.getParent() != null && StringUtils.containsIgnoreCase(n.getParent().getName(), filterSettings.getFilterText())))
                .toList();

        // Combine the results and return the final array
        return ArrayUtils.addAll(matchingItems.toArray(), leftOverMatches.toArray());
    }

    /**
     * True when the node appears on any stored path, which keeps every ancestor of a matching
     * bookmark visible.
     */
    private boolean isInMatchingPaths(TreeNode node) {
        boolean isInMatchedPaths = false;

        for (TreeNode key : matchingPaths.keySet()) {
            isInMatchedPaths = matchingPaths.get(key)
                    .stream()
                    .anyMatch(p -> Objects.equals(node, p));

            if (isInMatchedPaths)
                break;
        }

        return isInMatchedPaths;
    }

    /**
     * Walks all roots depth first with an explicit stack and collects leaf ResourceNodes; a node
     * with children is never collected itself. Each leaf whose name contains the filter text is
     * then stored with its path to the root.
     */
    private void buildMatchingPaths() {
        Stack<Object> stack = new Stack<>();
        stack.addAll(getRoots());

        Set<ResourceNode> endNodes = new HashSet<>();

        while (!stack.isEmpty()) {
            TreeNode node = (TreeNode) stack.pop();
            if (!node.getChildren().isEmpty())
                stack.addAll(node.getChildren());
            else if (node instanceof ResourceNode)
                endNodes.add((ResourceNode) node);
        }

        // The map is cleared only after the walk, so an exception during the walk leaves the
        // previous paths in place.
        matchingPaths.clear();
        for (TreeNode end : endNodes)
            if (filterSettings.isFilterActive() && StringUtils.containsIgnoreCase(end.getName(), filterSettings.getFilterText()))
                matchingPaths.put((ResourceNode) end, getPathToRoot(end));
    }

    /**
     * Lists the node first and the top root last. For example, bookmark B in folder F under root R
     * gives [B, F, R]; a null argument gives an empty list.
     */
    public List<TreeNode> getPathToRoot(TreeNode endNode) {
        List<TreeNode> list = new ArrayList<>();
        while (endNode != null) {
            list.add(endNode);
            endNode = endNode.getParent();
        }
        return list;
    }
}
