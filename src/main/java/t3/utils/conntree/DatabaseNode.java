/*
 * Tree node for one database. It owns a fixed set of folder nodes, built with the database, for
 * its collections, views, buckets, functions, users, roles and system collections. The constructor
 * attaches the node to its connection node by name. load fills the folders from the connection's
 * cached contents and calls back for each refreshed folder. The finder and list methods read the
 * folders' items, while the virtual, unavailable and empty checks combine node flags with the
 * connection's state.
 */
package t3.utils.conntree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.StyledString;

import t3.utils.connman.Connection;
import t3.utils.connman.DatabaseContents;
import t3.utils.conntree.folders.BucketsNode;
import t3.utils.conntree.folders.CollectionsNode;
import t3.utils.conntree.folders.DatabaseObjectNode;
import t3.utils.conntree.folders.FunctionsNode;
import t3.utils.conntree.folders.RolesNode;
import t3.utils.conntree.folders.SystemCollectionsNode;
import t3.utils.conntree.folders.UsersNode;
import t3.utils.conntree.folders.ViewsNode;

/**
 * A database under its connection, with its folders. Creating one adds it to the connection node
 * (unless the node already has a database of that name).
 */
public class DatabaseNode extends ConnectionTreeNode {
	private final String name;
	private final ConnectionNode parent;
	/**
	 * Field initialisers run before the constructor body, so each folder constructor sees this
	 * node with name and parent still null.
	 */
	private final CollectionsNode collectionsNode = new CollectionsNode(this);
	private final ViewsNode viewsNode = new ViewsNode(this);
	private final BucketsNode bucketsNode = new BucketsNode(this);
	private final FunctionsNode functionsNode = new FunctionsNode(this);
	private final UsersNode usersNode = new UsersNode(this);
	private final RolesNode rolesNode = new RolesNode(this);
	private final SystemCollectionsNode systemCollectionsNode = new SystemCollectionsNode(this);
	/**
	 * Set by load when no cached contents exist for this database.
	 */
	private boolean unavailable;
	private boolean removed;

	public DatabaseNode(String name, ConnectionNode parent) {
		this.name = name;
		this.parent = parent;
		// Attaching last means the folders and the name are ready when the connection node
		// receives this node.
		attach();
	}

	/** Adds this node to its connection node unless one of that name is there. */
	public void attach() {
		// A second node with a name already taken stays detached: it exists, but the connection
		// node keeps the first one.
		if (parent != null && parent.findChild(name) == null) {
			parent.addChild(this);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ConnectionTreeNode getParent() {
		return parent;
	}

	@Override
	public ConnectionNode getConnectionNode() {
		return parent;
	}

	@Override
	public DatabaseNode getDatabaseNode() {
		return this;
	}

	@Override
	public boolean isContainer() {
		return true;
	}

	public String getFullName() {
		return name;
	}

	public String getAlias() {
		return null;
	}

	public String getKind() {
		return "database";
	}

	@Override
	public StyledString getStyledLabel() {
		StyledString label = new StyledString(name);
		if (isVirtual()) {
			// A virtual database gets a grey (empty) suffix.
			label.append(" (empty)", StyledString.DECORATIONS_STYLER);
		}
		return label;
	}

	@Override
	protected String[] getColorPath() {
		return new String[] { name };
	}

	// ---- kinds of databases

	/** Databases that are not MongoDB's own storage, such as $external (users of outside logins). */
	public static boolean isNonNative(String database) {
		// For example $external; names starting with $ also always count as unavailable.
		return database != null && database.startsWith("$");
	}

	public static boolean isNullOrEmpty(List<DatabaseNode> databases) {
		return databases == null || databases.isEmpty();
	}

	public boolean isSystemDatabase() {
		// Only the names admin, local and config count.
		return "admin".equals(name) || "local".equals(name) || "config".equals(name);
	}

	/** Shown in the tree but not on the server yet (added, nothing written to it). */
	public boolean isVirtual() {
		Connection connection = getConnection();
		// False without a connection; otherwise the connection decides from its record of
		// databases added only in the tree.
		return connection != null && connection.isAddedOnly(name);
	}

	/** Its contents could not be listed (e.g. no right to). */
	public boolean isUnavailable() {
		// A non-native database counts as unavailable even after a successful load.
		return unavailable || isNonNative(name);
	}

	public boolean isRemoved() {
		return removed;
	}

	/** No collections and no views (once loaded). */
	public boolean isEmpty() {
		// False until the collections folder has loaded, so an unloaded database is never reported
		// empty. The views folder is checked only for items, not for whether it has loaded.
		return collectionsNode.isLoaded() && collectionsNode.getItems().isEmpty() && viewsNode.getItems().isEmpty();
	}

	// ---- folders

	public CollectionsNode getCollectionsNode() {
		return collectionsNode;
	}

	public ViewsNode getViewsNode() {
		return viewsNode;
	}

	public BucketsNode getBucketsNode() {
		return bucketsNode;
	}

	public FunctionsNode getFunctionsNode() {
		return functionsNode;
	}

	public UsersNode getUsersNode() {
		return usersNode;
	}

	public RolesNode getRolesNode() {
		return rolesNode;
	}

	public SystemCollectionsNode getSystemCollectionsNode() {
		return systemCollectionsNode;
	}

	public List<DatabaseObjectNode> getFolders() {
		// Fixed order in which the folders are visited; a new immutable list is built on each
		// call.
		return List.of(collectionsNode, viewsNode, bucketsNode, functionsNode, usersNode, rolesNode, systemCollectionsNode);
	}

	public void forEachFolder(Consumer<DatabaseObjectNode> action) {
		getFolders().forEach(action);
	}

	/** The database, then its connection node. */
	public void forEachParent(Consumer<ConnectionTreeNode> action) {
		// Walks parent links until one is null, so it visits the database, its connection node and
		// any node above that.
		for (ConnectionTreeNode node = this; node != null; node = node.getParent()) {
			action.accept(node);
		}
	}

	/**
	 * Items of other types are skipped, so a folder holding mixed kinds yields only those of the
	 * requested type.
	 */
	private static <T> List<T> itemsOf(DatabaseObjectNode folder, Class<T> type) {
		List<T> list = new ArrayList<>();
		for (DataSource item : folder.getItems()) {
			if (type.isInstance(item)) {
				list.add(type.cast(item));
			}
		}
		return list;
	}

	public List<CollectionNode> getCollections() {
		return itemsOf(collectionsNode, CollectionNode.class);
	}

	public List<SchemaSource> getViews() {
		return itemsOf(viewsNode, SchemaSource.class);
	}

	public List<FunctionNode> getFunctions() {
		return itemsOf(functionsNode, FunctionNode.class);
	}

	public BucketNode findBucket(String bucket) {
		// The cast expects the buckets folder to hold only BucketNode items.
		return (BucketNode) bucketsNode.findChild(bucket);
	}

	public boolean isCollectionsLoaded() {
		return collectionsNode.isLoaded();
	}

	public boolean areCollectionsLoaded() {
		return collectionsNode.isLoaded();
	}

	public boolean isViewsLoaded() {
		return viewsNode.isLoaded();
	}

	public boolean areViewsLoaded() {
		return viewsNode.isLoaded();
	}

	public boolean areBucketsLoaded() {
		return bucketsNode.isLoaded();
	}

	public boolean isFunctionsLoaded() {
		return functionsNode.isLoaded();
	}

	public CollectionNode findCollection(String collection) {
		// The collections folder is searched first, then the system collections, so a name found
		// in both yields the ordinary one.
		DataSource item = collectionsNode.findChild(collection);
		if (item == null) {
			item = systemCollectionsNode.findChild(collection);
		}
		return (CollectionNode) item;
	}

	public boolean hasCollection(String collection) {
		if (findCollection(collection) != null) {
			return true;
		}
		// Also true for a collection that the server listed but that has no tree node yet.
		Connection connection = getConnection();
		DatabaseContents contents = connection == null ? null : connection.getCachedContents(name);
		return contents != null && contents.getInfo(collection) != null;
	}

	public boolean containsCollection(String collection) {
		return hasCollection(collection);
	}

	public SchemaSource findView(String view) {
		return (SchemaSource) viewsNode.findChild(view);
	}

	/**
	 * Fills the collections, views, buckets and system folders from the loaded contents and tells
	 * the consumer about each; without loaded contents the database counts as unavailable.
	 */
	public void load(Consumer<Object> refreshChild) {
		Connection connection = getConnection();
		// Worked out before the folders populate, and false only when the connection has cached
		// contents for this database.
		unavailable = connection == null || connection.getCachedContents(name) == null;
		// Functions, users and roles are not populated by this call.
		for (DatabaseObjectNode folder : List.of(collectionsNode, viewsNode, bucketsNode, systemCollectionsNode)) {
			folder.populate();
			// A null consumer lets a caller populate the folders without refreshing the view.
			if (refreshChild != null) {
				refreshChild.accept(folder);
			}
		}
	}
}
