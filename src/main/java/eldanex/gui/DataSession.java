/*
 * Owns the main window's connection TreeViewer and answers the window's questions about it. The
 * input is a list of connection nodes, normally the controller's list handed over through
 * setInput, and the content provider expands them into databases, folders and items. The selection
 * helpers filter the viewer's structured selection by node class, so a mixed selection yields only
 * the matching nodes. Database reloads run on the connection and come back through
 * Display.asyncExec; the nodes are then reloaded and registered DatabaseListener tabs are told.
 * saveState and restoreState keep the connection nodes in a JSON file under the state folder.
 */
package eldanex.gui;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.AppPaths;
import t3.utils.ConnectionSelection;
import t3.utils.DatabaseListener;
import t3.utils.connman.Connection;
import t3.utils.conntree.BucketNode;
import t3.utils.conntree.CollectionNode;
import t3.utils.conntree.ConnectionNode;
import t3.utils.conntree.ConnectionTreeContentProvider;
import t3.utils.conntree.ConnectionTreeLabelProvider;
import t3.utils.conntree.ConnectionTreeNode;
import t3.utils.conntree.ConnectionTreeState;
import t3.utils.conntree.DataSource;
import t3.utils.conntree.DatabaseNode;
import t3.utils.conntree.FunctionNode;
import t3.utils.conntree.IndexNode;
import t3.utils.conntree.SchemaSource;
import t3.utils.nodes.NodeFactory;
import t3.utils.nodes.ShellEventListener;
import t3.utils.tasks.Task;

/**
 * The connection tree of the main window: its viewer over the open connections (the
 * controller's navigator nodes), the selection as the window's actions need it, reloading parts
 * of the tree, and saving the open connections at exit to reopen them at the next start.
 */
public class DataSession {
	/** Whether the selection is all of one kind (collections, views). */
	public static final class SelectionMode {
		/**
		 * True when at least one node is selected and every selected node is of the kind asked
		 * for.
		 */
		public final boolean active;

		SelectionMode(boolean active) {
			this.active = active;
		}
	}

	/** Whether the server of the selection answered the last time it was asked. */
	public final class ConnectionState {
		private boolean disconnected;

		public void markDisconnected() {
			// refresh here is the enclosing DataSession's, so the whole tree is redrawn.
			disconnected = true;
			refresh();
		}
	}

	private final ConnectionTreeActions window;
	private final TreeViewer viewer;
	private final ConnectionTreeContentProvider contentProvider;
	/**
	 * Tabs that follow the tree. The list is copy-on-write, so a tab can unregister while
	 * refreshDatabase iterates over it.
	 */
	private final List<Object> registered = new CopyOnWriteArrayList<>();
	private final ConnectionState connectionState = new ConnectionState();
	/**
	 * This is the caller's list, not a copy, and restoreState adds to it directly.
	 */
	private List<Object> nodes = new ArrayList<>();
	private Task runningTask;
	private Task parentTask;
	private boolean locked;

	public DataSession(Composite parent, ConnectionTreeActions window) {
		this.window = window;
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		// Besides collections, the tree shows indexes, buckets, functions and users; views and
		// roles are switched on through the setters below.
		contentProvider = new ConnectionTreeContentProvider(viewer, ConnectionTreeContentProvider.SHOW_INDEXES
				| ConnectionTreeContentProvider.SHOW_BUCKETS | ConnectionTreeContentProvider.SHOW_FUNCTIONS | ConnectionTreeContentProvider.SHOW_USERS);
		contentProvider.setShowViews(true);
		contentProvider.setShowUsers(true);
		contentProvider.setShowRoles(true);
		viewer.setContentProvider(contentProvider);
		viewer.setLabelProvider(new ConnectionTreeLabelProvider());
		// With hash lookup off, the viewer matches elements by walking its items and comparing
		// with equals.
		viewer.setUseHashlookup(false);
		viewer.addDoubleClickListener(event -> openSelectedItem());
		Tree tree = viewer.getTree();
		// Tooltips are fetched for the hovered node, and leaving the tree clears them.
		tree.addListener(SWT.MouseHover, event -> showToolTip(new Point(event.x, event.y)));
		tree.addListener(SWT.MouseExit, event -> tree.setToolTipText(null));
		viewer.setInput(nodes);
	}

	private void showToolTip(Point point) {
		Tree tree = viewer.getTree();
		TreeItem item = tree.getItem(point);
		if (item == null || !(item.getData() instanceof ConnectionTreeNode)) {
			tree.setToolTipText(null);
			return;
		}
		Display display = tree.getDisplay();
		((ConnectionTreeNode) item.getData()).fetchToolTip(text -> display.asyncExec(() -> {
			if (!tree.isDisposed()) {
				tree.setToolTipText(text.toString());
			}
		}), true);
	}

	// ---- the viewer

	public TreeViewer getViewer() {
		return viewer;
	}

	/**
	 * The same viewer as getViewer.
	 */
	public TreeViewer getTreeViewer() {
		return viewer;
	}

	public Tree getTree() {
		return viewer.getTree();
	}

	public ConnectionTreeContentProvider getContentProvider() {
		return contentProvider;
	}

	/** The nodes the tree shows (the controller's list of open connections). */
	@SuppressWarnings("unchecked")
	public void setInput(List nodes) {
		// The viewer keeps the caller's list, so later changes to it show on the next refresh.
		this.nodes = nodes;
		viewer.setInput(nodes);
	}

	public void setEnabled(boolean enabled) {
		if (!viewer.getTree().isDisposed()) {
			viewer.getTree().setEnabled(enabled);
		}
	}

	public boolean isLocked() {
		return locked;
	}

	public void refresh() {
		if (!viewer.getTree().isDisposed()) {
			// true: labels are updated as well as structure.
			viewer.refresh(true);
		}
	}

	/** Refreshes the selected nodes' labels and children. */
	public void refreshActive() {
		for (Object node : getSelectedNodes()) {
			viewer.refresh(node, true);
		}
	}

	/** Reloads every open connection's databases (the window's refresh of all nodes). */
	public void reload() {
		// Passes null as the first argument and the first selected node, if any, as the second.
		window.getApp().refreshNodes(null, getSelectedNodes().isEmpty() ? null : getSelectedNodes().get(0));
	}

	public boolean isTreeFocused() {
		return !viewer.getTree().isDisposed() && viewer.getTree().isFocusControl();
	}

	// ---- finding nodes

	public List<ConnectionNode> getConnectionNodes() {
		List<ConnectionNode> list = new ArrayList<>();
		for (Object node : nodes) {
			if (node instanceof ConnectionNode) {
				list.add((ConnectionNode) node);
			}
		}
		return list;
	}

	public List<Connection> getConnections() {
		List<Connection> list = new ArrayList<>();
		getConnectionNodes().forEach(node -> list.add(node.getConnection()));
		return list;
	}

	public Connection findConnection(UUID id) {
		for (ConnectionNode node : getConnectionNodes()) {
			// Matches by id, so a different Connection object with the same id counts; returns
			// null when no such connection is shown.
			if (node.getConnection().getId().equals(id)) {
				return node.getConnection();
			}
		}
		return null;
	}

	public ConnectionNode findConnectionNode(Connection connection) {
		for (ConnectionNode node : getConnectionNodes()) {
			// Identity comparison: only the very same Connection object matches.
			if (node.getConnection() == connection) {
				return node;
			}
		}
		return null;
	}

	public DatabaseNode findDatabaseNode(Connection connection, String database) {
		ConnectionNode node = findConnectionNode(connection);
		// Falls back to matching by id when the given instance isn't the tree's own; if several
		// nodes have that id, the last one wins.
		if (node == null && connection != null) {
			for (ConnectionNode other : getConnectionNodes()) {
				if (other.getConnection().getId().equals(connection.getId())) {
					node = other;
				}
			}
		}
		// Null when no connection node matches; otherwise findChild does the database lookup.
		return node == null ? null : node.findChild(database);
	}

	/** Shows the node (expanding its parents); with select, selects it too. */
	public void reveal(Object node, boolean select) {
		List<Object> path = new ArrayList<>();
		// Builds the path root-first by following getParent; an element that isn't a node ends the
		// walk.
		for (Object walk = node; walk != null; walk = walk instanceof ConnectionTreeNode ? ((ConnectionTreeNode) walk).getParent() : null) {
			path.add(0, walk);
		}
		// Expands every ancestor but not the node itself.
		for (int i = 0; i < path.size() - 1; i++) {
			viewer.setExpandedState(path.get(i), true);
		}
		viewer.reveal(node);
		if (select) {
			// A TreeSelection with the full path selects this exact occurrence, even if the same
			// node appears elsewhere in the tree.
			viewer.setSelection(new TreeSelection(new TreePath(path.toArray())), true);
		}
	}

	/** Remembers a collection to select again once its database is reloaded. */
	public void selectCollection(String database, String collection) {
		contentProvider.setSelectionPath(database, collection);
	}

	/** Selects an item of a database (a collection, view, function ...) by name. */
	public void selectNode(Connection connection, DatabaseNode database, DataSource source, String name) {
		// Without a database node the name comes from the source, so source must not be null in
		// that case.
		contentProvider.selectItem(connection, database == null ? source.getDatabaseName() : database.getName(), name);
	}

	/**
	 * Reads the database's collections, views and buckets again, then updates its folders; tabs
	 * registered here that listen to databases are told.
	 */
	public void refreshDatabase(Connection connection, String database) {
		DatabaseNode node = findDatabaseNode(connection, database);
		// The node is looked up first; a null connection stops here, before any load.
		if (connection == null) {
			return;
		}
		// The load reports back through the callback, which moves the UI update onto the UI thread
		// with asyncExec whether or not an error was reported.
		connection.loadDatabaseContents(database, true, error -> Display.getDefault().asyncExec(() -> {
			// The window may have closed during the load.
			if (viewer.getTree().isDisposed()) {
				return;
			}
			if (node != null) {
				// The node reloads its folders, and each folder is refreshed as it finishes; then
				// the database node itself is refreshed.
				node.load(folder -> viewer.refresh(folder, true));
				viewer.refresh(node, true);
			}
			// Tabs are told even when the database node isn't in the tree; null is passed as the
			// third argument.
			for (Object tab : registered) {
				if (tab instanceof DatabaseListener) {
					((DatabaseListener) tab).onDatabaseChanged(connection, database, null);
				}
			}
		}));
	}

	public void refreshDatabase(DatabaseNode database) {
		// Shorthand taking the connection and name from the node.
		refreshDatabase(database.getConnection(), database.getName());
	}

	public void reloadDatabase(Connection connection, String database) {
		// Does exactly what refreshDatabase does.
		refreshDatabase(connection, database);
	}

	// ---- tabs following the tree

	public void register(Object tab) {
		registered.add(tab);
	}

	public void unregister(Object tab) {
		registered.remove(tab);
	}

	public List<Object> getRegistered() {
		// This is the live list, not a copy, so callers see later registrations.
		return registered;
	}

	public ConnectionState getConnectionState() {
		return connectionState;
	}

	// ---- tasks started from the tree (copying)

	public boolean hasRunningTask() {
		return runningTask != null;
	}

	public Optional<Task> getRunningTask() {
		return Optional.ofNullable(runningTask);
	}

	public Optional<Task> getParentTask() {
		return Optional.ofNullable(parentTask);
	}

	// ---- the selection

	public TreeItem[] getSelectedItems() {
		// Returns an empty array once the tree is disposed.
		return viewer.getTree().isDisposed() ? new TreeItem[0] : viewer.getTree().getSelection();
	}

	public TreeItem getSelectedItem() {
		TreeItem[] items = getSelectedItems();
		return items.length == 0 ? null : items[0];
	}

	public List<Object> getSelectedNodes() {
		// A copy, so callers can change the list without touching the viewer's selection.
		return new ArrayList<>(((IStructuredSelection) viewer.getSelection()).toList());
	}

	/** The selected tree nodes (connection, database, folder, item ...). */
	public List<ConnectionTreeNode> getTreeNodes() {
		List<ConnectionTreeNode> list = new ArrayList<>();
		for (Object node : getSelectedNodes()) {
			if (node instanceof ConnectionTreeNode) {
				list.add((ConnectionTreeNode) node);
			}
		}
		return list;
	}

	/**
	 * Keeps the selection order; because isInstance is used, subclasses of the type match too.
	 */
	private <T> List<T> selected(Class<T> type) {
		List<T> list = new ArrayList<>();
		for (Object node : getSelectedNodes()) {
			if (type.isInstance(node)) {
				list.add(type.cast(node));
			}
		}
		return list;
	}

	/** The selected collections (a raw list: callers take it as List<Object> or List<CollectionNode>). */
	@SuppressWarnings("rawtypes")
	public List getSelectedCollections() {
		return selected(CollectionNode.class);
	}

	@SuppressWarnings("rawtypes")
	public List getSelectedViews() {
		// Views are the SchemaSource nodes.
		return selected(SchemaSource.class);
	}

	@SuppressWarnings("rawtypes")
	public List getSelectedBuckets() {
		return selected(BucketNode.class);
	}

	public List<DatabaseNode> getSelectedDatabases() {
		return selected(DatabaseNode.class);
	}

	/**
	 * The connection, database and collection (or view) of the first selected node; null when
	 * nothing is selected.
	 */
	public ConnectionSelection getSelectedConnection() {
		List<ConnectionTreeNode> selection = getTreeNodes();
		if (selection.isEmpty()) {
			return null;
		}
		ConnectionTreeNode node = selection.get(0);
		// Collection, view and bucket nodes give their own collection name, an index gives its
		// collection's name, and anything else (a connection, database or folder) gives null. Only
		// the first selected node counts.
		String collection = node instanceof CollectionNode || node instanceof SchemaSource || node instanceof BucketNode ? ((DataSource) node).getCollectionName()
				: node instanceof IndexNode ? ((IndexNode) node).getCollectionName() : null;
		return new ConnectionSelection(node.getConnection(), node.getDatabaseName(), collection);
	}

	public SelectionMode getCollectionsMode() {
		List<Object> selection = getSelectedNodes();
		// Compares counts: three selected and three collections is active, while three selected
		// with two collections and a database is not. An empty selection is never active.
		return new SelectionMode(!selection.isEmpty() && selection.size() == selected(CollectionNode.class).size());
	}

	public SelectionMode getViewsMode() {
		List<Object> selection = getSelectedNodes();
		return new SelectionMode(!selection.isEmpty() && selection.size() == selected(SchemaSource.class).size());
	}

	/** Whether the nodes are of more than one kind. */
	public static boolean isMixedSelection(List<?> nodes) {
		Set<Class<?>> kinds = new LinkedHashSet<>();
		// Exact runtime classes are compared, so two subclasses of one node type count as mixed.
		nodes.forEach(node -> kinds.add(node.getClass()));
		return kinds.size() > 1;
	}

	/**
	 * The connection of the selection and its (database, collection) pairs: a database gives
	 * (db, null), a collection or view (db, name). Null when nothing on one connection is selected.
	 */
	public Pair<Connection, List<Pair<String, String>>> getSelectionState() {
		Connection connection = null;
		List<Pair<String, String>> pairs = new ArrayList<>();
		for (ConnectionTreeNode node : getTreeNodes()) {
			if (connection == null) {
				connection = node.getConnection();
			} else if (node.getConnection() != connection) {
				return null;
			}
			if (node instanceof DatabaseNode) {
				pairs.add(Pair.create(node.getName(), null));
			} else if (node instanceof CollectionNode || node instanceof SchemaSource) {
				pairs.add(Pair.create(node.getDatabaseName(), node.getName()));
			}
		}
		return connection == null ? null : Pair.create(connection, pairs);
	}

	/** Opens the selected node: a collection, view or bucket in its tab, else expands/collapses it. */
	public void openSelectedItem() {
		List<ConnectionTreeNode> selection = getTreeNodes();
		// Opens only with a single selection; in a multi-selection a double-click does nothing.
		if (selection.size() != 1) {
			return;
		}
		ConnectionTreeNode node = selection.get(0);
		Connection connection = node.getConnection();
		// The tests run in this order, so a node matching several types takes the first branch
		// that fits.
		if (node instanceof FunctionNode) {
			viewer.setExpandedState(node, !viewer.getExpandedState(node));
		} else if (node instanceof SchemaSource) {
			// The view is looked up on the connection by database and name.
			window.openViewTab(connection, node.getDatabaseName(), connection.findView(node.getDatabaseName(), node.getName()));
		} else if (node instanceof BucketNode) {
			window.openGridFsTab(connection, node.getDatabaseName(), node.getName());
		} else if (node instanceof CollectionNode) {
			window.openCollectionTab(connection, node.getDatabaseName(), node.getName());
		} else {
			viewer.setExpandedState(node, !viewer.getExpandedState(node));
		}
	}

	public void setSelection(Object node) {
		// Null clears the selection; true also reveals the node.
		viewer.setSelection(node == null ? StructuredSelection.EMPTY : new StructuredSelection(node), true);
	}

	// ---- open connections across restarts

	private static Path stateFile() {
		return AppPaths.resolve("state", "connections-tree.json");
	}

	/** Writes the open connections (as ConnectionNodeDocuments) to the state folder. */
	public void saveState() {
		ConnectionTreeState.save(stateFile(), getConnectionNodes());
	}

	/**
	 * Reopens the connections open at the last exit and shows them (a connection that cannot be
	 * opened any more is skipped). Call on the UI thread after the controller exists.
	 */
	public void restoreState() {
		NodeFactory factory = ConnectionTreeState.nodeFactory();
		// The factory rebuilds each saved document into a node.
		for (Map document : ConnectionTreeState.read(stateFile())) {
			ShellEventListener node = factory.restore(document);
			// Only connection nodes are added, and only when no shown node has that connection id,
			// so restoring twice adds no duplicates.
			if (node instanceof ConnectionNode && findConnection(((ConnectionNode) node).getConnection().getId()) == null) {
				// Added straight to the input list; the refresh below makes the new nodes appear.
				nodes.add(node);
			}
		}
		refresh();
	}
}
