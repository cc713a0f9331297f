/*
 * Supplies a JFace tree viewer with the connection tree. getChildren and hasChildren dispatch on
 * node type, and the folders under a database are chosen by the flags bitmask and the show
 * settings. Folder contents are fetched through the connection, with callbacks that run on the
 * viewer's thread to populate the folder, refresh it and re-select a remembered item.
 * selectedPath, set by setSelectionPath, is shared by the folder loaders and cleared once its
 * match is selected. The search methods look through the tree's top-level items for a connection
 * by identity, then its databases by name.
 */
package t3.utils.conntree;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.utils.Feature;
import t3.utils.FeatureGate;
import t3.utils.FeatureToggle;
import t3.utils.usage.UsageLogger;
import t3.utils.conntree.folders.BucketsNode;
import t3.utils.conntree.folders.CollectionsNode;
import t3.utils.conntree.folders.DatabaseObjectNode;
import t3.utils.conntree.folders.FunctionsNode;
import t3.utils.conntree.folders.RolesNode;
import t3.utils.conntree.folders.SystemCollectionsNode;
import t3.utils.conntree.folders.UsersNode;
import t3.utils.conntree.folders.ViewsNode;
import t3.utils.connman.Connection;
import t3.utils.connman.version.Versions;
import t3.utils.swt.ItemUtils;

public class ConnectionTreeContentProvider implements ITreeContentProvider {
		/**
		 * Bit flags combined with OR; e.g. SHOW_INDEXES | SHOW_USERS is 9, so 9 & SHOW_USERS is 8
		 * and the users check passes, while 9 & SHOW_BUCKETS is 0.
		 */
		public static final int SHOW_INDEXES = 1;
		public static final int SHOW_BUCKETS = 2;
		public static final int SHOW_FUNCTIONS = 4;
		public static final int SHOW_USERS = 8;
		public static final int HIDE_COLLECTIONS = 16;
				
		private final TreeViewer treeViewer;
		
		/**
		 * Dotted path of an item to re-select once its folder loads; empty means nothing is
		 * pending.
		 */
		private String selectedPath = "";
		private final int flags;
		
		/**
		 * Checked together with flags: users and roles also need SHOW_USERS, and views also need a
		 * server at version 3.4 or later.
		 */
		private boolean showUsers;
		private boolean showRoles;
		private boolean showViews;
		
		public ConnectionTreeContentProvider(TreeViewer treeViewer) {
			this(treeViewer, 0);
		}

		public ConnectionTreeContentProvider(TreeViewer treeViewer, int flags) {
			this.treeViewer = treeViewer;
			this.flags = flags;
		}
		
		/**
		 * Builds the pending path, e.g. ("shop", "orders") gives "shop.orders", and a null or
		 * empty item gives just "shop". The loaders compare it with databaseName.childName, so the
		 * first part must match a database name.
		 */
		public void setSelectionPath(String connection, String selectedItem) {
			selectedPath = connection;
			if (!Strings.isNullOrEmpty(selectedItem)) {
				selectedPath = selectedPath + "." + selectedItem;
			}
		}
		
		/**
		 * Checks run in a fixed order and the first matching type wins; anything unmatched,
		 * including a CollectionNode without SHOW_INDEXES, gets no children.
		 */
		public Object[] getChildren(Object parent) {
			// Our "root" node
			if (parent instanceof StarredItemsNode) {
				return ((StarredItemsNode) parent).getStarredItems().toArray();
			}
			
			// Starred Connection proxy item
			if (parent instanceof ConnectionProxyNode) {
				return ((ConnectionProxyNode) parent).getChildren().toArray();
			}

			// Connection
			if (parent instanceof ConnectionNode) {
				ConnectionNode nodeParent = (ConnectionNode) parent;
				// Copied so that inserting the replica set folder does not change the node's own
				// children list.
				List list = new ArrayList(nodeParent.getChildren());

				UsageLogger.INSTANCE.logDatabaseCount(nodeParent, list.size());
				ReplicaSetFolder folder = nodeParent.getReplicaSetFolder();
				if (folder != null) {
					// A listener is added on each call here; it refreshes the folder on the
					// viewer's thread when the replica set changes.
					nodeParent.getConnection().addReplicaSetListener(() -> {
						ItemUtils.asyncExec(treeViewer, () -> {
							treeViewer.refresh(folder, true);
						});
					});
					// The replica set folder is listed ahead of the databases.
					list.add(0, folder);
				} 
				return list.toArray();
			}
			
			// Database
			if (parent instanceof DatabaseNode) {
				List list = new ArrayList();
				// With HIDE_COLLECTIONS set, or an unavailable database, the database shows no
				// folders at all.
				if ((flags & HIDE_COLLECTIONS) == 0) {	
					DatabaseNode psParent = (DatabaseNode) parent;
					if (!psParent.isUnavailable()) {
						list.add(psParent.getCollectionsNode());
						if (psParent.getConnection().isAtLeast(Versions.of(3, 4)) 
								&& showViews) {
							list.add(psParent.getViewsNode());
						}
						if ((flags & SHOW_BUCKETS) > 0 && FeatureGate.hasFeature(Feature.GRIDFS_BUCKET_MANAGEMENT)) {
							list.add(psParent.getBucketsNode());
						}
						if ((flags & SHOW_FUNCTIONS) > 0) {
							list.add(psParent.getFunctionsNode());
						}
						if ((flags & SHOW_USERS) > 0 && showUsers) {
							list.add(psParent.getUsersNode());
						}
						if ((flags & SHOW_USERS) > 0 && showRoles) {
							list.add(psParent.getRolesNode());
						}
						// System collections always come last among the folders.
						list.add(psParent.getSystemCollectionsNode());
						
						// Starts one load of the database's contents that fills several folders
						// together.
						if (!psParent.isCollectionsLoaded()) {
							loadChildNodes(psParent);
						}
					}
				}
				return list.toArray();
			}
			
			if (parent instanceof BucketsNode) {
				return loadBuckets((BucketsNode) parent);
			}
			
			if (parent instanceof SystemCollectionsNode) {
				return loadSystemCollections((SystemCollectionsNode) parent);
			}
			
			if (parent instanceof CollectionsNode) {
				return loadCollections((CollectionsNode) parent);
			}
			
			if (parent instanceof ViewsNode) {
				return loadViews((ViewsNode) parent);
			}
						
			// Collection
			if ((flags & SHOW_INDEXES) > 0 && parent instanceof CollectionNode) {
				return loadIndexes((CollectionNode) parent);
			}
			
			// Replica set folder
			if (parent instanceof ReplicaSetFolder) {
				return ((ReplicaSetFolder) parent).getMembers().toArray();
			}
			
			if (parent instanceof FunctionsNode) {
				return loadFunctions((FunctionsNode) parent);
			}
			
			if (parent instanceof UsersNode) {
				return loadUsers((UsersNode) parent);
			}
			
			if (parent instanceof RolesNode) {
				return loadRoles((RolesNode) parent);
			}
						
			return new Object[0];			
		}
		
		/**
		 * Returns the current items at once. When they are not loaded yet, it asks the connection
		 * for collection names, and the callback later fills the folder on the viewer's thread.
		 * The first expansion can therefore return an empty array that fills in after the refresh.
		 */
		private Object[] loadCollections(CollectionsNode collections) {						
			final Connection connection = collections.getConnection();
			if (!collections.isLoaded()) {
				Logger.debug("CTCP: Loading collection names for " + collections.getDatabaseName());

				Object token = connection.loadCollectionNames(collections.getDatabaseName(), false, error -> {
						ItemUtils.asyncExec(treeViewer, () -> {
						collections.populate();
						UsageLogger.INSTANCE.logCollectionCount(collections.getDatabaseNode(), collections.getItems().size());
						
						CollectionNode node = null;
						// Re-selects the remembered item, e.g. selectedPath "shop.orders" matches
						// a collection named orders in database shop; clearing selectedPath keeps
						// it from being selected again on later loads.
						if (!selectedPath.isEmpty()) {
							for (Object item : collections.getItems()) {
								CollectionNode tmpNode = (CollectionNode) item;
								if (selectedPath.equals(collections.getDatabaseName() + "." + tmpNode.getName())) {
									Logger.debug("re-selecting previously selected item");
									selectedPath = "";
									node = tmpNode;
									break;
								}
							}
						}

						// The refresh runs before the selection so that the selected node already
						// exists in the viewer.
						treeViewer.refresh(collections, true);
						if (node == null) {
							return;
						}
						
						treeViewer.setSelection(new StructuredSelection(node));
					});
				}, true);
				// With a non-null token the folder is also populated right away from the
				// connection's current data and a refresh is scheduled.
				if (token != null) {
					collections.populate();
					refreshItem(collections);
				}																
			}
			return collections.getItems().toArray();
		}
		
    /**
     * Runs on the viewer's thread with redraw off during refresh and update; the finally block
     * turns redraw back on even if the refresh throws.
     */
    private void refreshItem(Object data) {
			ItemUtils.asyncExec(treeViewer, () -> {
				treeViewer.getTree().setRedraw(false);
				try {
    		  treeViewer.refresh(data, true);
					treeViewer.update(data, null);
				} finally {
					treeViewer.getTree().setRedraw(true);
				}
			});
    }
		
		/**
		 * Same pattern as loadCollections, but for view names, with items read as SchemaSource.
		 */
		private Object[] loadViews(ViewsNode viewsNode) {
			final Connection connection = viewsNode.getConnection();
			if (!viewsNode.isLoaded()) {
				Logger.debug("CTCP: Loading view names for " + viewsNode.getDatabaseName());
				Object token = connection.loadViewNames(viewsNode.getDatabaseName(), error -> {
					ItemUtils.asyncExec(treeViewer, () -> {
						viewsNode.populate();
						UsageLogger.INSTANCE.logCollectionCount(viewsNode.getDatabaseNode(), viewsNode.getItems().size());

						SchemaSource node = null;
						if (!selectedPath.isEmpty()) {
							for (Object item : viewsNode.getItems()) {
								SchemaSource tmpNode = (SchemaSource) item;
								if (selectedPath.equals(viewsNode.getDatabaseName() + "." + tmpNode.getName())) {
									Logger.debug("re-selecting previously selected item");
									selectedPath = "";
									node = tmpNode;
									break;
								}
							}
						}

						treeViewer.refresh(viewsNode, true);
						if (node != null) {
							treeViewer.setSelection(new StructuredSelection(node));
						}
					});
				});
				if (token != null) {
					viewsNode.populate();
					refreshItem(viewsNode);
				}
			}
			return viewsNode.getItems().toArray();
		}
		
		/**
		 * Same pattern as loadCollections, applied to system collection names.
		 */
		private Object[] loadSystemCollections(SystemCollectionsNode systemCollections) {						
			final Connection connection = systemCollections.getConnection();
			if (!systemCollections.isLoaded()) {
				Logger.debug("CTCP: Loading system collection names for " + systemCollections.getDatabaseName());
				Object token = connection.loadSystemCollectionNames(systemCollections.getDatabaseName(), (error) -> {
					ItemUtils.asyncExec(treeViewer, () -> {
						systemCollections.populate();
						UsageLogger.INSTANCE.logCollectionCount(systemCollections.getDatabaseNode(), systemCollections.getItems().size());
						
						CollectionNode node = null;
						if (!selectedPath.isEmpty()) {
							for (Object item : systemCollections.getItems()) {
								CollectionNode tmpNode = (CollectionNode) item;
								if (selectedPath.equals(systemCollections.getDatabaseName() + "." + tmpNode.getName())) {
									Logger.debug("re-selecting previously selected item");
									selectedPath = "";
									node = tmpNode;
									break;
								}
							}
						}

						treeViewer.refresh(systemCollections, true);
						if (node == null) {
							return;
						}
						
						treeViewer.setSelection(new StructuredSelection(node));
					});
				}, true);
				if (token != null) {
					systemCollections.populate();
					refreshItem(systemCollections);
				}																
			}
			return systemCollections.getItems().toArray();
		}
		
		/**
		 * Same pattern as loadCollections, applied to GridFS bucket names and re-selecting a
		 * BucketNode.
		 */
		private Object[] loadBuckets(BucketsNode buckets) {						
			final Connection connection = buckets.getConnection();
			if (!buckets.isLoaded()) {
				Logger.debug("CTCP: Loading bucket names for " + buckets.getDatabaseName());
				Object token = connection.loadBucketNames(buckets.getDatabaseName(), (error) -> {
					ItemUtils.asyncExec(treeViewer, () -> {
						buckets.populate();
						UsageLogger.INSTANCE.logCollectionCount(buckets.getDatabaseNode(), buckets.getItems().size());
						
						BucketNode node = null;
						if (!selectedPath.isEmpty()) {
							for (Object item : buckets.getItems()) {
								BucketNode tmpNode = (BucketNode) item;
								if (selectedPath.equals(buckets.getDatabaseName() + "." + tmpNode.getName())) {
									Logger.debug("re-selecting previously selected item");
									selectedPath = "";
									node = tmpNode;
									break;
								}
							}
						}

						treeViewer.refresh(buckets, true);
						if (node == null) {
							return;
						}
						
						treeViewer.setSelection(new StructuredSelection(node));
					});
				}); ;
				if (token != null) {
					buckets.populate();
					refreshItem(buckets);
				}																
			}
			return buckets.getItems().toArray();
		}
		
		
		/**
		 * Loads all of the contents of databaseNode.
		 * 
		 * @param databaseNode	a DatabaseNode
		 */
		private void loadChildNodes(DatabaseNode databaseNode) {
			// The callback loads the database node, refreshing each child it reports. It then
			// refreshes the collections, views, functions and buckets folders and expands
			// collections, all within one redraw pause.
			Connection connection = databaseNode.getConnection();
			Object token = connection.loadDatabaseContents(databaseNode.getName(), false, error -> {
				ItemUtils.asyncExec(treeViewer, () -> {
					databaseNode.load((child) -> {
						refreshItem(child);
					});
					treeViewer.getTree().setRedraw(false);
					try {
						treeViewer.refresh(databaseNode.getCollectionsNode(), true);
						treeViewer.refresh(databaseNode.getViewsNode(), true);
						treeViewer.refresh(databaseNode.getFunctionsNode(), true);
						treeViewer.refresh(databaseNode.getBucketsNode(), true);
						treeViewer.setExpandedState(databaseNode.getCollectionsNode(), true);
					} finally {
						treeViewer.getTree().setRedraw(true);
					}
				});
			});				
			// With a non-null token the node is loaded at once and the collections folder is
			// expanded on the viewer's thread.
			if (token != null) {
				databaseNode.load((child) -> {
					refreshItem(child);
				});
				ItemUtils.asyncExec(treeViewer, () -> {
					treeViewer.getTree().setRedraw(false);
					try {
						treeViewer.setExpandedState(databaseNode.getCollectionsNode(), true);
					} finally {
						treeViewer.getTree().setRedraw(true);
					}
				});
			}
		}

		/**
		 * Loads the indexes of a collection.
		 * 
		 * @param collection	a CollectionNode
		 * @return			the index nodes
		 */
		protected Object[] loadIndexes(CollectionNode collection) {
			Connection connection = collection.getConnection();		
			// fetchIndexes can return a list at once and also call back later; both paths clear
			// the collection before creating IndexNode objects. The callback reads the
			// connection's cached indexes and skips a null result.
			if (!collection.isIndexesLoaded()) {
				Logger.debug("Loading index names");
				List<IndexInfo> indexes =	connection.fetchIndexes(collection.getDatabaseName(), collection.getName(), collection.getCollectionInfo(), error -> {
					ItemUtils.asyncExec(treeViewer, () -> {
						collection.clear();

						List<IndexInfo> indexes2 = connection.getCachedIndexes(collection.getDatabaseName(), collection.getName(), collection.getCollectionInfo());
						if (indexes2 != null) {
							for (final IndexInfo indexInfo : indexes2) {
								new IndexNode(indexInfo, collection);
							}									
						}

						treeViewer.refresh(collection, true);
					});
				});

				if (indexes != null) {
					collection.clear();
					for (final IndexInfo indexInfo : indexes) {
						new IndexNode(indexInfo, collection);
					}									
				}
			}

			return collection.getIndexes().toArray();
		}
		
		/**
		 * Functions, users and roles load through their own folder, which reports each child to
		 * refresh; the connection is not called here.
		 */
		private Object[] loadFunctions(FunctionsNode functions) {						
			if (!functions.isLoaded()) {
				Logger.debug("Loading function names for database: " + functions.getDatabaseName());
				functions.load(child -> {
					refreshItem(child);
				});
			}
			return functions.getItems().toArray();
		}
		
		private Object[] loadUsers(UsersNode users) {						
			if (!users.isLoaded()) {
				Logger.debug("Loading user names for database: " + users.getDatabaseName());
				users.load(child -> {
					refreshItem(child);
				});
			}
			return users.getItems().toArray();
		}
		
		private Object[] loadRoles(RolesNode roles) {						
			if (!roles.isLoaded()) {
				Logger.debug("Loading role names for database: " + roles.getDatabaseName());
				roles.load(child -> {
					refreshItem(child);
				});
			}
			return roles.getItems().toArray();
		}
		
		/**
		 * Parents come from the nodes themselves; objects that are not tree nodes get null.
		 */
		public Object getParent(Object element) {
			if (element instanceof ConnectionTreeNode) {
				return ((ConnectionTreeNode) element).getParent();
			}
			return null;
		}
		
		@Override
		public boolean hasChildren(Object element) {
			// starred item node
			if (element instanceof StarredItemsNode) {
				return !((StarredItemsNode) element).getStarredItems().isEmpty();
			}
			
			// starred connection proxy
			if (element instanceof ConnectionProxyNode) {
				return !((ConnectionProxyNode) element).getChildren().isEmpty();
			}
			
			// Connection 
			if (element instanceof ConnectionNode) {
				return !((ConnectionNode) element).getChildren().isEmpty(); 
			}

			// Database name
			if (element instanceof DatabaseNode) {
				// Database nodes report children without loading them, so the expand arrow shows
				// before any folder content is fetched.
				if ((flags & HIDE_COLLECTIONS) > 0) {	
					return false;
				}
				return !((DatabaseNode) element).isUnavailable();
			}
			
			// Bucket, collections, system collections, views, functions, roles, or users
			if (element instanceof DatabaseObjectNode) {
				// Folders answer only from items already loaded, so an unloaded folder reads as
				// empty.
				return !((DatabaseObjectNode) element).getItems().isEmpty();
			}
			
			// Collection
			if ((flags & SHOW_INDEXES) > 0 && element instanceof CollectionNode) {
				return !((CollectionNode) element).getIndexes().isEmpty();
			}
			
			// Replica set folder
			if (element instanceof ReplicaSetFolder) {
				// Always true, so the folder stays expandable before its members are known.
				return true;
			}
			
			return false;
		}
		
		/**
		 * Accepts only a List input and returns an empty array for anything else. With starred
		 * items enabled, a non-empty list gets a new StarredItemsNode inserted at its front,
		 * changing the caller's list. The first-element check stops a second one on later calls,
		 * and an empty list gets none.
		 */
		public Object[] getElements(Object input) {
			if (input instanceof List) {
				try {
					List list = (List) input;
					if (FeatureToggle.STARRED_ITEMS.isEnabled() && !list.isEmpty() &&
							!(list.get(0) instanceof StarredItemsNode)) {
						list.add(0,  new StarredItemsNode());
					}
					return list.toArray();
				} catch (ClassCastException cce) {
					// nothing to do
				}
			}
			return new Object[0];
		}

		public void dispose() {
			// nothing to do
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// nothing to do
		}

		/**
		 * collectionName is compared with database names, and a database node is selected. Only
		 * top-level items are searched and connections are compared by identity; a later matching
		 * item overrides an earlier one.
		 */
		public void selectCollection(Connection connection, String collectionName) {
			DatabaseNode cnode = null;
			for (TreeItem tiConn : treeViewer.getTree().getItems()) {
				if (tiConn.getData() instanceof ConnectionNode &&
						((ConnectionNode) tiConn.getData()).getConnection() == connection) {
					
					for (DatabaseNode dbNode : (List<DatabaseNode>) ((ConnectionNode) tiConn.getData()).getChildren()) {
						if (dbNode.getName().equals(collectionName)) {
							cnode = dbNode;
							break;
						}
					}					
				}
			}
			
			if (cnode != null) {
				treeViewer.setSelection(new StructuredSelection(cnode), true);
			}
		}
		
		/**
		 * collectionName is matched against database names, and itemName against collections, then
		 * functions, then views. The first hit in that order is selected, and the labeled break
		 * ends all the loops.
		 */
		public void selectItem(Connection connection, String collectionName,
				String itemName) {
			DataSource node = null;

			/*
			 * Approach is to iterate over all open connections and databases. 
			 * For each open connection and database, search through all 
			 * collections and select the node when found. In addition to 
			 * connection and database, we verify collection name in Case
			 * duplicate collection names occur in different databases
			 * and/or connections
			 */
			LOOP:
			for (TreeItem tiConn : treeViewer.getTree().getItems()) {
				// First, find the matching connection
				if (tiConn.getData() instanceof ConnectionNode &&
						((ConnectionNode) tiConn.getData()).getConnection() == connection) {
					
					// Iterate over databases of open connection
					for (DatabaseNode database : (List<DatabaseNode>) ((ConnectionNode) tiConn.getData()).getChildren()) {
						// Then, find the matching database
						if (!database.getName().equals(collectionName)) {
							continue;
						}
						
						// Found the correct database; expand in tree
						treeViewer.setExpandedState(database, true);
						
						// Check cached collections verify that they're loaded 
						if (!database.isCollectionsLoaded()) {
							// Unloaded folders are populated from what the connection already
							// holds and refreshed, so the searches below see their items.
							database.getCollectionsNode().populate();
							treeViewer.refresh(database.getCollectionsNode(), true);
						}
						
						if (!database.isFunctionsLoaded()) {
							database.getFunctionsNode().populate();
							treeViewer.refresh(database.getFunctionsNode(), true);
						}
						
						if (!database.isViewsLoaded()) {
							database.getViewsNode().populate();
							treeViewer.refresh(database.getViewsNode(), true);
						}
						
						// Search database for the collection
						for (Object item : database.getCollections()) {
							CollectionNode cn = (CollectionNode) item;
							if (cn.getName().equals(itemName)) {
								// Found it; expand collection folder
								treeViewer.setExpandedState(database.getCollectionsNode(), true);
								node = cn;
								break LOOP;
							}
						}
						
						// Search database for functions
						for (Object item : database.getFunctions()) {
							FunctionNode fn = (FunctionNode) item;
							if (fn.getName().equals(itemName)) {
								// Found it; expand functions folder
								treeViewer.setExpandedState(database.getFunctionsNode(), true);
								node = fn;
								break LOOP;
							}
						}
						
						// Search database for view
						for (Object item : database.getViews()) {
							SchemaSource sn = (SchemaSource) item;
							if (sn.getName().equals(itemName)) {
								// Found it; expand views folder
								treeViewer.setExpandedState(database.getViewsNode(), true);
								node = sn;
								break LOOP;
							}
						}
					}
				}
			}
			
			if (node != null) {
				treeViewer.setSelection(new StructuredSelection(node), true);
			}			
		}
		
		/**
		 * Return the connection item in this tree viewer for the 
		 * given connection.
		 * 
		 * @param connection	the connection
		 * @return			the connection item
		 */
		public ConnectionNode findConnectionItem(Connection connection) {
			// Only top-level items are searched and connections are compared by identity, so an
			// equal but distinct Connection object is not found.
			for (TreeItem tiConn : treeViewer.getTree().getItems()) {
				if (tiConn.getData() instanceof ConnectionNode) {
					ConnectionNode node = (ConnectionNode) tiConn.getData();
					if (node.getConnection() == connection) {
						return node;
					}
				}
			}
			return null;
		}

		/**
		 * Return the database node with the given name under the given connection,
		 * or null if not found.
		 * 
		 * @param connection	the connection shown in this treeviewer
		 * @param name		the name of a database
		 * @return			the database node
		 */
		public DatabaseNode findChildNode(Connection connection, String name) {
			// Same top-level, identity-based search as findConnectionItem, followed by an exact
			// name match among that connection's databases.
			for (TreeItem tiConn : treeViewer.getTree().getItems()) {
				if (tiConn.getData() instanceof ConnectionNode &&
						((ConnectionNode) tiConn.getData()).getConnection() == connection) {
					for (DatabaseNode node : (List<DatabaseNode>) ((ConnectionNode) tiConn.getData()).getChildren()) {
						if (node.getName().equals(name)) {
							return node;
						}
					}
				}
			}
			
			return null;
		}


		/**
		 * Takes effect the next time the viewer asks a database for its children; nothing is
		 * refreshed here.
		 */
		public void setShowUsers(boolean showUsers) {
			this.showUsers = showUsers;
		}

		public void setShowRoles(boolean showRoles) {
			this.showRoles = showRoles;
		}

		public void setShowViews(boolean showViews) {
			this.showViews = showViews;
		}

		public boolean isShowUsers() {
			return showUsers;
		}

		public boolean isShowRoles() {
			return showRoles;
		}

		public boolean isShowViews() {
			return showViews;
		}
}
