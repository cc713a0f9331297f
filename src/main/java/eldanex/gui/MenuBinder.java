/*
 * Builds a fresh pop-up menu for every context-menu request on the connection tree. The entries
 * are chosen by the type of the first selected node, while multi-node actions work on the whole
 * selection. Each entry wraps a call back into ConnectionTreeActions. Copy entries fill an
 * in-memory clipboard with nodes of a single type. Paste entries read that clipboard only when
 * they are clicked. One binder exists per install call: its filter lives until the shell is
 * disposed, and its Delete shortcut stays bound in the global shortcut table.
 */
package eldanex.gui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.Feature;
import t3.utils.FeatureGate;
import t3.utils.connman.Connection;
import t3.utils.connman.ViewInfo;
import t3.utils.connman.shard.ShardServer;
import t3.utils.conntree.BucketNode;
import t3.utils.conntree.CollectionNode;
import t3.utils.conntree.ConnectionNode;
import t3.utils.conntree.DatabaseNode;
import t3.utils.conntree.IndexNode;
import t3.utils.conntree.ReplicaNode;
import t3.utils.conntree.SchemaSource;
import t3.utils.shortcuts.GlobalShortcuts;
import t3.utils.shortcuts.Shortcut;

/**
 * Binds the connection tree's context menu and the Delete key to the window's actions. The menu is built
 * for the selection each time it is asked for (a MenuDetect filter on the display, since the tree
 * is created after install). Copy and paste of collections, views, databases and indexes go
 * through a small in-program clipboard.
 */
final class MenuBinder {
	/**
	 * Every menu action and the current tree are reached through this window, so the binder holds
	 * no tree reference of its own and follows tab changes.
	 */
	private final ConnectionTreeActions window;
	/**
	 * Holds the last copied nodes, all of one type; each copy replaces the whole content, and the
	 * list lasts as long as the binder.
	 */
	private final List<Object> clipboard = new ArrayList<>();

	private MenuBinder(ConnectionTreeActions window) {
		this.window = window;
	}

	static void install(ConnectionTreeActions window) {
		MenuBinder binder = new MenuBinder(window);
		Display display = window.getShell().getDisplay();
		Listener menuDetect = binder::onMenuDetect;
		// A display filter sees MenuDetect for every widget, which is why onMenuDetect first
		// checks that the event came from the current tree.
		display.addFilter(SWT.MenuDetect, menuDetect);
		// Removing the filter when the shell is disposed stops later MenuDetect events from
		// reaching a binder whose window is gone.
		window.getShell().addDisposeListener(e -> display.removeFilter(SWT.MenuDetect, menuDetect));
		// Delete runs deleteSelection only while the tree has focus, so the key keeps its normal
		// meaning in editors and other controls.
		GlobalShortcuts.INSTANCE.getShortcutTable().bind(Shortcut.of(SWT.DEL))
				.enabledIf(binder::isTreeFocused)
				.run(window::deleteSelection);
	}

	/**
	 * Returns null when the window has no tab state yet; callers treat that as no tree.
	 */
	private Tree tree() {
		DataSession session = window.getTabState();
		return session == null ? null : session.getTree();
	}

	private boolean isTreeFocused() {
		Tree tree = tree();
		return tree != null && !tree.isDisposed() && tree.isFocusControl();
	}

	/**
	 * Returns without touching event.doit whenever it builds nothing, so the control's normal menu
	 * handling goes ahead unchanged.
	 */
	private void onMenuDetect(Event event) {
		Tree tree = tree();
		if (tree == null || event.widget != tree || tree.isDisposed()) {
			return;
		}
		TreeItem[] selection = tree.getSelection();
		if (selection.length == 0) {
			return;
		}
		Menu menu = new Menu(tree.getShell(), SWT.POP_UP);
		// The first selected item decides which entries appear; the full list of selected data
		// goes along for the actions that work on several nodes.
		fill(menu, selection[0].getData(), nodesOf(selection));
		// A node type with no branch, or one with no data, yields an empty menu; it is disposed at
		// once instead of popping up an empty list.
		if (menu.getItemCount() == 0) {
			menu.dispose();
			return;
		}
		// Disposal is deferred to a later event-loop turn so the chosen item's selection handler
		// still runs before the menu and its items are destroyed; without it every right-click
		// would leave a menu behind.
		menu.addListener(SWT.Hide, e -> menu.getDisplay().asyncExec(menu::dispose));
		menu.setLocation(event.x, event.y);
		menu.setVisible(true);
		// Cancelling the event stops any menu set on the tree itself from showing on top of this
		// one.
		event.doit = false;
	}

	private static List<Object> nodesOf(TreeItem[] selection) {
		List<Object> nodes = new ArrayList<>();
		for (TreeItem item : selection) {
			nodes.add(item.getData());
		}
		return nodes;
	}

	/**
	 * Branches are tested in order and only the first match applies, so a node that is an instance
	 * of more than one listed type gets the earlier branch's entries.
	 */
	private void fill(Menu menu, Object node, List<Object> nodes) {
		if (node instanceof ConnectionNode) {
			ConnectionNode connection = (ConnectionNode) node;
			item(menu, "Refresh", () -> window.getApp().refreshNodes(connection.getConnection(), connection));
			item(menu, "Add Database...", () -> window.getApp().addDatabase(connection));
			pasteItem(menu, connection);
			separator(menu);
			item(menu, "Open IntelliShell", window::openIntelliShellForSelection);
			// The cast makes the null argument pick the ShardServer overload of each of these
			// methods.
			item(menu, "Server Info", () -> window.openServerInfo((ShardServer) null));
			item(menu, "Server Status", () -> window.openServerStatus((ShardServer) null));
			item(menu, "Server Status Charts", () -> window.openServerStatusCharts((ShardServer) null));
			item(menu, "Current Operations", () -> window.openCurrentOperations(window.getTabFolder(), connection.getConnection(), null, null));
			item(menu, "Users", window::openUsersTabForSelection);
			item(menu, "Roles", window::openRolesTabForSelection);
			separator(menu);
			item(menu, "Disconnect", window::deleteItem);
		} else if (node instanceof DatabaseNode) {
			DatabaseNode database = (DatabaseNode) node;
			item(menu, "Refresh", () -> window.refreshDatabase(database.getConnection(), database.getName()));
			item(menu, "Add Collection...", window::createReport);
			item(menu, "Add View...", window::addView);
			if (FeatureGate.hasFeature(Feature.GRIDFS_BUCKET_MANAGEMENT)) {
				item(menu, "Add GridFS Bucket...", () -> window.getApp().addGridFsBucket(database));
			}
			separator(menu);
			// Copy keeps only the selected nodes of the named type. With a selection of database A
			// then collection B, only A goes into the clipboard.
			item(menu, "Copy Database", () -> copy(nodes, DatabaseNode.class));
			pasteItem(menu, database);
			separator(menu);
			item(menu, "Database Stats", window::openDatabaseStats);
			item(menu, "All Collection Stats", window::openAllStats);
			item(menu, "Stored Functions", () -> window.openStoredFunctions(database));
			item(menu, "Open IntelliShell", window::openIntelliShellForSelection);
			item(menu, "Open SQL", window::openSqlTabForSelection);
			item(menu, "Search Values", () -> window.openValueSearchTab(window.getTabFolder().getSelectedDocument(), database.getConnection(), database.getName(), null));
			item(menu, "Users", window::openUsersTabForSelection);
			item(menu, "Roles", window::openRolesTabForSelection);
			separator(menu);
			item(menu, "Drop Database...", window::deleteSelectedDatabases);
		} else if (node instanceof CollectionNode) {
			CollectionNode collection = (CollectionNode) node;
			Connection connection = collection.getConnection();
			String db = collection.getDatabaseName();
			item(menu, "Open Collection", window::openSelectedTreeItem);
			item(menu, "Open with Page Size...", () -> window.openCollectionViewWithPageSize(connection, db, collection.getName()));
			item(menu, "Open Aggregation Editor", () -> window.openAggregationEditor(window.getTabFolder().getSelectedDocument(), connection, db, collection.getName()));
			item(menu, "Open SQL", window::openSqlTabForSelection);
			item(menu, "Open IntelliShell", window::openIntelliShellForSelection);
			item(menu, "Map-Reduce", () -> window.openMapReduceTab(window.getTabFolder().getSelectedDocument(), connection, db, collection.getName(), null, null, null));
			item(menu, "Search Values", () -> window.openValueSearchTab(window.getTabFolder().getSelectedDocument(), connection, db, collection.getName()));
			item(menu, "Schema Explorer", window::openSchemaExplorer);
			separator(menu);
			item(menu, "Add Index...", window::selectedIndexTab);
			item(menu, "Create View...", () -> window.openCreateView(connection, db, collection.getName()));
			item(menu, "Rename Collection...", () -> window.getApp().renameCollection(collection));
			item(menu, "Duplicate Collection...", window::copySelectedCollection);
			item(menu, "Copy Collection", () -> copy(nodes, CollectionNode.class));
			item(menu, "Edit Validator...", window::openValidator);
			item(menu, "Collection Stats", window::openCollectionStats);
			separator(menu);
			item(menu, "Clear Collection...", window::deleteSelectedDocuments);
			item(menu, "Drop Collection...", window::deleteSelectedCollections);
		} else if (node instanceof SchemaSource) {
			SchemaSource view = (SchemaSource) node;
			Connection connection = view.getConnection();
			item(menu, "Open View", window::openSelectedTreeItem);
			item(menu, "Edit View", () -> {
				ViewInfo info = connection.findView(view.getDatabaseName(), view.getName());
				if (info != null) {
					window.openEditView(connection, view.getDatabaseName(), info);
				}
			});
			item(menu, "Rename View...", () -> window.getApp().renameView(view));
			item(menu, "Copy View", () -> copy(nodes, SchemaSource.class));
			item(menu, "Schema Explorer", window::openSchemaExplorer);
			separator(menu);
			item(menu, "Drop View...", window::deleteSelectedViews);
		} else if (node instanceof IndexNode) {
			// The selected indexes are filtered once, when the menu is built, so hide, unhide and
			// drop act on every selected index and ignore other selected node types.
			List<Object> indexes = only(nodes, IndexNode.class);
			item(menu, "Edit Index...", window::selectedIndexTab);
			item(menu, "Index Properties", window::showIndexProperties);
			item(menu, "Copy Index", () -> copy(nodes, IndexNode.class));
			separator(menu);
			item(menu, "Hide Index", () -> window.getApp().setIndexHidden(indexes, true));
			item(menu, "Unhide Index", () -> window.getApp().setIndexHidden(indexes, false));
			item(menu, "Drop Index...", () -> window.getApp().dropIndexes(indexes));
		} else if (node instanceof BucketNode) {
			BucketNode bucket = (BucketNode) node;
			item(menu, "Open Bucket", () -> window.openGridFsTab(bucket.getConnection(), bucket.getDatabaseName(), bucket.getName()));
			separator(menu);
			item(menu, "Drop Bucket...", window::dropSelectedBuckets);
		} else if (node instanceof ReplicaNode) {
			item(menu, "Connect to this Member", window::connectToReplicaMember);
		}
		// Placed after the type branches, so on a collection menu "Paste Indexes" comes last,
		// below the drop entries, and appears only while the clipboard holds at least one index.
		if (node instanceof CollectionNode && clipboard.stream().anyMatch(IndexNode.class::isInstance)) {
			item(menu, "Paste Indexes", () -> window.copyIndexes(castAll(only(clipboard, IndexNode.class)), (CollectionNode) node));
		}
	}

	/** Paste into a database (collections, views) or a connection (databases). */
	private void pasteItem(Menu menu, Object target) {
		// With an empty clipboard nothing is added, though the separator that follows in fill
		// still appears.
		if (clipboard.isEmpty()) {
			return;
		}
		// Collections and views are passed as two separate lists, either of which may be empty; a
		// clipboard holding only indexes or databases adds nothing for a database target.
		if (target instanceof DatabaseNode && clipboard.stream().anyMatch(o -> o instanceof CollectionNode || o instanceof SchemaSource)) {
			item(menu, "Paste Collections", () -> window.copyCollections(castAll(only(clipboard, CollectionNode.class)),
					castAll(only(clipboard, SchemaSource.class)), (DatabaseNode) target));
		} else if (target instanceof ConnectionNode && clipboard.stream().anyMatch(DatabaseNode.class::isInstance)) {
			item(menu, "Paste Databases", () -> window.copyDatabases((ConnectionNode) target, castAll(only(clipboard, DatabaseNode.class))));
		}
	}

	/**
	 * Clearing first means a copy whose selection has no node of the type leaves the clipboard
	 * empty rather than keeping the previous content.
	 */
	private void copy(List<Object> nodes, Class<?> type) {
		clipboard.clear();
		clipboard.addAll(only(nodes, type));
	}

	/**
	 * Returns a new list in the input's order, so callers never share the clipboard's own list
	 * with the window.
	 */
	private static List<Object> only(List<Object> nodes, Class<?> type) {
		List<Object> result = new ArrayList<>();
		for (Object node : nodes) {
			if (type.isInstance(node)) {
				result.add(node);
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> castAll(List<Object> nodes) {
		// Casts the same list without copying; this is only sound because every call passes a list
		// already filtered by only to the matching type.
		return (List<T>) (List<?>) nodes;
	}

	private static void item(Menu menu, String text, Runnable action) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(text);
		// The action runs on selection only, so building the menu never triggers any window call.
		item.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> action.run()));
	}

	private static void separator(Menu menu) {
		new MenuItem(menu, SWT.SEPARATOR);
	}
}
