package eldanex.gui;
import com.mongodb.client.MongoDatabase;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;
import t3.eldanex.gui.compat.ServerCapabilities;
import t3.eldanex.gui.currentops.CurrentOpsTab;
import t3.eldanex.gui.gridfs.GridFsView;
import t3.eldanex.gui.navigator.NavigatorView;
import t3.eldanex.gui.views.IndexPropertiesView;
import t3.eldanex.gui.views.InfoView;
import t3.eldanex.gui.views.ServerInfoView;
import t3.eldanex.gui.views.ServerStatusChartsView;
import t3.eldanex.gui.views.ServerStatusView;
import t3.eldanex.mongodb.app.AppController;
import t3.utils.DatabaseNameValidator;
import t3.utils.Feature;
import t3.utils.FeatureGate;
import t3.utils.TextUtils;
import t3.utils.UserCancelledException;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionException;
import t3.utils.connman.ConnectionSettings;
import t3.utils.connman.ViewDefinition;
import t3.utils.connman.pool.ConnectionPool;
import t3.utils.connman.shard.ShardServer;
import t3.utils.conntree.BucketNode;
import t3.utils.conntree.CollectionNode;
import t3.utils.conntree.ConnectionNode;
import t3.utils.conntree.ConnectionTreeNode;
import t3.utils.conntree.DatabaseNode;
import t3.utils.conntree.FunctionNode;
import t3.utils.conntree.IndexNode;
import t3.utils.conntree.SchemaSource;
import t3.utils.export.CopyMode;
import t3.utils.export.DatabaseCopyDialog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.listeners.ShellEventListener;
import t3.utils.settings.AppSettings;
import t3.utils.tasks.ProgressMode;
import t3.utils.tasks.TaskHandle;
import t3.utils.ui.ItemUtils;
import t3.utils.ui.tabs.ClosableTab;
import t3.utils.ui.tabs.Tab;
import t3.utils.ui.tabs.TabDocument;
import t3.utils.ui.tabs.TabFolder;
import t3.utils.usage.UsageLogger;

public final class ConnectionTreeActions implements ShellEventListener {
	
	final Shell shell;
	private AppController appService;
	TabFolder tabFolder;
	private NavigatorView navigator;

	/**
	 * Creates view "Current Operations" for the Server. 
	 */
	CurrentOpsTab openCurrentOperations(Tab parent, Connection conn, String db, String coll) {
		TabDocument tab = parent.getFolder();
		
		// Returns null when the parent has no folder, and no tab is created.
		if (tab == null)
			return null;
		
		CurrentOpsTab currentOpsView = CurrentOpsTab.create(tab, this, conn, db, coll);
	
		ClosableTab tabItem = parent.createItem(tab);		
		tabItem.setShowClose(true);
		tabItem.setText("Current Operations");
											
		tabItem.setControl(currentOpsView);
		parent.select(tabItem);
		// The first refresh runs only after the view is attached to its tab and selected.
		currentOpsView.refresh();
		UsageLogger.INSTANCE.logOpenedCurrentOps();
		return currentOpsView;
	}
	
	/**
	 * Opens the server info view for the selected connection.
	 */
	InfoView showServerInfo() {
		return openServerInfo((ShardServer) null);	 
	}
	
	InfoView openServerInfo(ShardServer shardServer) {		
		Connection conn = resolveConnection(shardServer);
						
		ServerInfoView serverInfo = 	ServerInfoView.create(tabFolder.getFolder(), this, conn);
		openInTab("Server Info", serverInfo);
		
		// The database is set before refresh so the first load reads from admin.
		serverInfo.setDatabaseName("admin");
		serverInfo.refresh();						
		// The listener gets the resolved connection and shard server, which may be a dedicated
		// shard connection.
		serverInfo.addDisposeListener(new ServerInfoListener(this, conn, shardServer));
		
		return serverInfo;
	}
	
	/**
	 * Opens the server status charts view for the selected connection.
	 */	
	Composite showServerStatusCharts() {
		return openServerStatusCharts((ShardServer) null);	 
	}
	
	Composite openServerStatusCharts(ShardServer shardServer) {
		if (!FeatureGate.ensureAvailable(getShell(), Feature.SERVER_STATUS_CHARTS))
			return null;
		
		Connection conn = resolveConnection(shardServer);
		ServerStatusChartsView friendlyServerStatus = 	ServerStatusChartsView.create(tabFolder.getFolder(), conn);
		openInTab("Server Status Charts", friendlyServerStatus);
		
		friendlyServerStatus.addDisposeListener(new ServerStatusChartsListener(this, conn, shardServer));
		
		return friendlyServerStatus;
	}
	

	
	/**
	 * Opens the server status view for the selected connection.
	 * <p>
	 * If parameter <b>shardServer</b> is not <code>null</code>, the status is shown for 
	 * a dedicated connection to that shard server. 
	 * <p/>
	 */
	InfoView showServerStatus() {
		return openServerStatus((ShardServer) null);	 
	}
	
	InfoView openServerStatus(ShardServer shardServer) {		
		Connection conn = resolveConnection(shardServer);
						
		ServerStatusView serverStatus = 	ServerStatusView.create(tabFolder.getFolder(), this, conn);
		openInTab("Server Status", serverStatus);
		
		serverStatus.setDatabaseName("admin");
		serverStatus.refresh();						
		serverStatus.addDisposeListener(new ServerStatusListener(this, conn, shardServer));
		
		return serverStatus;
	}
	
	/**
	 * Returns null when nothing is selected or the first selected node is not a
	 * ConnectionTreeNode. For a shard server, the connection settings are pointed at that host and
	 * port and a new connection is opened. If that fails, the error is logged and the tree's own
	 * connection is used instead.
	 */
	private Connection resolveConnection(ShardServer shardServer) {
		TreeItem selectedItem[] = navigator.getSession().getSelectedItems();
		if (selectedItem == null || selectedItem.length == 0)
			return null;
	
		Object connNode = selectedItem[0].getData();
		Connection conn = null;
		if (connNode instanceof ConnectionTreeNode) {
			conn = ((ConnectionTreeNode) connNode).getConnection();
			
			if (shardServer != null) { //serverStatuses for shard servers
				ConnectionSettings connString = conn.getSettings();
				Logger.info("Showing server status for single shard server: " + conn.getServerDescription());
				connString.setServer(shardServer.getHost(), shardServer.getPort());
				try {
					conn = ConnectionPool.getInstance().connect(connString);
				} catch (ConnectionException e) {
					Logger.error("Error during establishing connection to dedicated server. Showing default status charts.\n" + e);
				}
			}								
		}
		
		return conn;
	}
	

	InfoView openIndexProperties(Object treeNode) {
		IndexPropertiesView indexProperties = null;
		
    	// Any node other than an IndexNode returns null.
    	if (treeNode instanceof IndexNode) {
    		IndexNode indexNode = (IndexNode) treeNode;
        	CollectionNode collNode = indexNode.getCollection();

        	indexProperties = openIndexPropertiesTab("Index Properties: " + indexNode.getIndexName(), collNode.getConnection(), 
        			indexNode.getDatabaseName(), indexNode.getCollectionName(), indexNode.getIndexName());
        	// Database and collection names come from the collection node and are set before
        	// refresh.
        	indexProperties.setDatabaseName(collNode.getDatabaseName());
        	indexProperties.setCollectionName(collNode.getName());
        	indexProperties.refresh();
        	indexProperties.activate();        
    	}
    	
    	return indexProperties;
	}
	
	InfoView showIndexProperties() {
		TreeItem selectedItem[] = navigator.getSession().getSelectedItems();
		if (selectedItem == null || selectedItem.length == 0)
			return null;
		
		return openIndexProperties(selectedItem[0].getData());	 
	}
	
	CollectionTab openCollectionViewWithPageSize(Connection conn, String dbName, String collName) {
		final int pageSize;
		if (conn != null)
			pageSize = conn.getSettings().getPageSize();
		else
			pageSize = AppSettings.getInstance().getPageSize();
		
		CollectionPageSizeListener validator = new CollectionPageSizeListener(this);
		InputDialog sizeDlg = new InputDialog(	this.getShell(), 
												"Collection View Page Size",
												"Initial Page Size:",
												""+pageSize,
												validator);
		// Cancel, non-numeric input and values of zero or less all return null without opening a
		// tab. The usage event is logged only after a valid size is entered.
		if (sizeDlg.open() != Window.OK)
			return null;
	
		int newPageSize = pageSize;
		try {
			newPageSize = Integer.parseInt(sizeDlg.getValue());
			
			if (newPageSize <= 0)
				return null;			
		} 
		catch(NumberFormatException nfe) {
			return null;
		}
		
		UsageLogger.INSTANCE.logOpenedCollectionViewCustomPageSize();
		CollectionTab colView = openCollectionTab(dbName, collName, conn);
		colView.setPageSize(newPageSize);
		colView.loadPage(newPageSize, 0, false);
				
		return colView;
	}
	

	SessionPrototype openViewTabWithPageSize(Connection conn, String dbName, ViewDefinition viewNode) {
		final int pageSize;
		if (conn != null)
			pageSize = conn.getSettings().getPageSize();
		else
			pageSize = AppSettings.getInstance().getPageSize();
		
		ViewPageSizeListener validator = new ViewPageSizeListener(this);
		InputDialog sizeDlg = new InputDialog(	this.getShell(), 
												"View Tab Page Size",
												"Initial Page Size:",
												""+pageSize,
												validator);
		if (sizeDlg.open() != Window.OK)
			return null;
	
		int newPageSize = pageSize;
		try {
			newPageSize = Integer.parseInt(sizeDlg.getValue());
			
			if (newPageSize <= 0)
				return null;			
		} 
		catch(NumberFormatException nfe) {
			return null;
		}
		
		UsageLogger.INSTANCE.logOpenedViewView();;
		SessionPrototype colView = openViewTab(tabFolder, dbName, viewNode, conn);
		colView.setPageSize(newPageSize);
		colView.loadPage(newPageSize, 0, false);
				
		return colView;
	}
	
	/**
	 * Opens the GridFS view of a bucket.
	 * @param conn
	 * @param dbName - the database name
	 * @param bucket - the bucket name
	 */
	void openGridFsTab(Connection conn, String dbName, String bucket) {
		if (!FeatureGate.ensureEnabled(getShell(), Feature.GRIDFS_TAB)) {
			return;
		}

		UsageLogger.INSTANCE.logOpenedGridFsTab();
		GridFsView gridfs = openGridFsView(dbName, bucket, conn);
		gridfs.setDatabaseName(dbName);
		gridfs.setBucketName(bucket);

		gridfs.loadContent();
		gridfs.activate();
	}
	
	void deleteSelectedDatabases() {		
		List<DatabaseNode> selectedDatabases = navigator.getSession().getSelectedDatabases();
		
		if (DatabaseNode.isNullOrEmpty(selectedDatabases))
			return;

		appService.dropDatabases(selectedDatabases);
	}
	
	void deleteSelectedDocuments() {
		List<Object> selectedDocs = navigator.getSession().getSelectedCollections();		
		appService.deleteDocuments(selectedDocs);
	}
	
	void deleteSelectedByMode() {
		DataSession session = navigator.getSession();
		
		// Views mode is checked first. If neither mode is active, nothing is deleted.
		if (session.getViewsMode().active)
			deleteSelectedViews();
		else if (session.getCollectionsMode().active)
			deleteSelectedCollections();
	}
	
	void deleteSelectedCollections() {
		List<Object> collections = navigator.getSession().getSelectedCollections();		
		appService.dropCollections(collections);
	}
	
	void deleteSelectedViews() {
		List<Object> views = navigator.getSession().getSelectedViews();
		appService.dropCollections(views);
	}
	
	void dropSelectedBuckets() {
		final List<CollectionNode> collections = new ArrayList<CollectionNode>(); //files and chunks collections of the selected buckets
		List<BucketNode> buckets = navigator.getSession().getSelectedBuckets();
		
		for(BucketNode buck : buckets) {
			DatabaseNode db = buck.getDatabase();
			
			// A bucket without a database adds no collections, but it is still in the list dropped
			// below.
			if (db == null) //bucket no longer belongs to a database
				continue;
			
			// Each bucket is stored as two collections, "<name>.files" and "<name>.chunks". Only
			// the ones present in the tree are collected for removal.
			CollectionNode filesColl = db.findCollection(buck.getName() + ".files");
			CollectionNode chunksColl = db.findCollection(buck.getName() + ".chunks");
			
			if (filesColl != null) {
				collections.add(filesColl);
			}
			if (chunksColl != null) { 
				collections.add(chunksColl);
			}
		}
		
		if (buckets.isEmpty())
			return;
		
		// The dialog names only the first bucket's connection, even when several are dropped.
		Connection connToRemoveFrom = buckets.get(0).getConnection();
		if (connToRemoveFrom == null)
			return;
		
		int dropConfirmation;
		if (buckets.size() == 1) {
			dropConfirmation = MessageDialogs.open(getShell(), "Drop Bucket", "Drop bucket\n" 
					+ buckets.get(0).getDatabaseName() + "." + buckets.get(0).getName()
					+ "\non\n" + connToRemoveFrom.getDisplayName() + " ?\n\nThis operation cannot be undone.", 
					MessageDialog.QUESTION, new String[] {"&Drop Bucket", "&Cancel"}, 0);	
		}
		else {
			dropConfirmation = MessageDialogs.open(getShell(), "Drop Buckets", "Drop " + buckets.size() + " buckets\n"
					+ "on\n" + connToRemoveFrom.getDisplayName() + " ?\n\nThis operation cannot be undone.", MessageDialog.QUESTION, 
					new String[] {"&Drop Buckets", "&Cancel"}, 0);
		}
		
		// The dialog returns the pressed button's index. Only 0 ("Drop") goes ahead; any other
		// value cancels.
		if (dropConfirmation != 0) //drop cancelled by user
			return;
		
		//drop each bucket and remove it from the tree
		buckets.forEach(b -> {
			// Each bucket is dropped on the server, then its node is removed. The files and chunks
			// collection nodes are removed afterwards in a single call.
			b.getConnection().dropBucket(b.getDatabaseName(), b.getName());
			b.remove();
		});
		
		appService.removeCollections(collections);
	}
	
	void dropSelectedCollection() {		
		TreeItem selectedItem[] = navigator.getSession().getSelectedItems();
		if (selectedItem == null || selectedItem.length == 0)
			return;
		
		Object selectedNode = selectedItem[0].getData();
		// Only the first selected item is used, and read-only collections are ignored without a
		// message.
		if (selectedNode instanceof CollectionNode) {
			if (((CollectionNode) selectedNode).isReadOnly())
				return;
			
			appService.dropCollection(((CollectionNode) selectedNode));
		}
	}
	
	void dropSelectedObject() {
		TreeItem selectedItem[] = navigator.getSession().getSelectedItems();
		if (selectedItem == null || selectedItem.length == 0)
			return;
		
		Object selectedNode = selectedItem[0].getData();
		// Read-only objects are ignored without a message.
		if (selectedNode instanceof SchemaSource) {
			if (((SchemaSource) selectedNode).isReadOnly())
				return;
			
			appService.dropObject(((SchemaSource) selectedNode));
		}
	}
	
	void copyDatabases(ConnectionNode selectedConnectionNode, 
            List<DatabaseNode> copiedDatabases) {
		
		// Checks run in this order: empty sources, closed connections, databases missing on the
		// source. Any failure aborts the whole operation before a prompt is shown.
		if (selectedConnectionNode == null || copiedDatabases == null  || copiedDatabases.isEmpty()) {
			return;
		} 
	
		List<DatabaseNode> emptyCopiedDatabases = copiedDatabases.stream().filter(item -> {
			return item.isEmpty();
		}).collect(Collectors.toList());
		if(!emptyCopiedDatabases.isEmpty()) {
			showEmptyDatabasesWarning(emptyCopiedDatabases);
			return;
		}

		Optional<Boolean> isTargetClosed = Optional.of(!selectedConnectionNode.getConnection().isConnected());
		Optional<Boolean> isCopiedClosed = Optional.of(copiedDatabases.stream().anyMatch(item -> {
			return (!item.getConnection().isConnected());
		}));
		
		if (isTargetClosed.get() || isCopiedClosed.get()) { 
			// If both sides are closed, the message names the target.
			String description = isTargetClosed.get() ? "target" : "source";
			MessageDialogs.showError(shell, "Copy Database", "Failed to read from " + description + " server.");
	        getTabState().getConnectionState().markDisconnected(); //mark server as disconnected
			return;
		}

		// This is one set of names from all source connections. A selected name passes if any
		// source connection lists it, not only its own.
		Set<String> databasesNames = copiedDatabases.stream().map(item -> {
			return item.getConnection().getDatabaseNames(true);
		}).flatMap(items -> { 	
			return items.stream(); 
		}).collect(Collectors.toSet());
		
		List<DatabaseNode> databasesToDelete = copiedDatabases.stream().filter(item -> {
					return !databasesNames.contains(item.getName());
				}).collect(Collectors.toList());
		if (!databasesToDelete.isEmpty()) {
			String dbNames = databasesToDelete.stream().map(item -> {
				// Example: databases a and b give "[a, b]".
				return item.getName(); }).collect(Collectors.joining(", ", "[", "]"));
			MessageDialogs.showError(shell, "Copy Database", "Database(s) not found on the source server:" + "\n" + dbNames);
			return;
		}
		try {
			// Every prompt happens inside this call, before any copy starts, so a cancel
			// (UserCancelledException) leaves the server untouched. The map is a HashMap, so the
			// copies run in hash order, not in selection order.
			Map<CopyTarget, DatabaseNode> targetDatabaseCopyMap = mapTargetDatabases(copiedDatabases, selectedConnectionNode.getConnection());
			for (Map.Entry<CopyTarget, DatabaseNode> entry : targetDatabaseCopyMap.entrySet()) {
				CopyTarget target = entry.getKey();
				DatabaseNode dbNode = entry.getValue();
				String sourceConnectionName = dbNode.getConnection().getSettings().getName();
				// The entry is handed over as a supplier, so the progress task handle is built
				// only when the CopyTask asks for it, not once per loop pass here.
				CopyTask task = new CopyTask(() -> {return createCopyProgressTask(entry, selectedConnectionNode.getConnection(), sourceConnectionName);});
				if(target.getCopyMode() == CopyMode.CREATE_NEW_TARGET) {
					copyIntoNewDatabase(selectedConnectionNode, target, dbNode, task);
				}else if(target.getCopyMode() == CopyMode.REPLACE_TARGET) {
					replaceTargetDatabase(selectedConnectionNode, target, dbNode, task);
				}else if(target.getCopyMode() == CopyMode.APPEND) {
					copyDatabase(dbNode, selectedConnectionNode.findChild(dbNode.getName()), task);
				}else {
		        	throw new Exception("Not supported CopyMode: " + target.getCopyMode().toLongDescription());  			
				}
			}
		}catch(UserCancelledException d) {
			return;
		}catch (Exception e) {
			MessageDialogs.showFailure(shell, "Process failed.", e);
			return;
		}
		
	}

	private void replaceTargetDatabase(ConnectionNode selectedConnectionNode, CopyTarget target, DatabaseNode dbNode, CopyTask task) 
			throws Exception {
		// In every mode but CREATE_NEW_TARGET the target name equals the source name (see
		// promptTargetDatabase), so this drops the target's database that shares the source's
		// name.
		String targetName = dbNode.getName();
        // The node list is taken before the drop, while the database is still a child of the
        // connection node.
        List<DatabaseNode> dbNods = Arrays.asList(selectedConnectionNode.findChild(targetName));

		// join() blocks this thread until the drop has run and the target's database names have
		// been listed again. The drop counts as done only if the name is no longer listed.
		Boolean isDeleted = CompletableFuture.runAsync(() -> {
			selectedConnectionNode.getConnection().getDatabase(targetName).drop();
		}).thenApply(value -> !selectedConnectionNode.getConnection().getDatabaseNames(true).contains(targetName)).join();
				
		if (isDeleted) { //remove the dropped database from the tree
			// The tree nodes are removed on the UI thread, and join() waits for that before the
			// copy node is built.
			CompletableFuture.runAsync(() -> {
				ItemUtils.runInUi(() ->  {
					removeDatabases(dbNods);
				});
			}).join();
			
			String newTargetName = resolveDatabaseName(selectedConnectionNode.getConnection(), target.getTargetName());
			DatabaseNode targetDBN = new DatabaseNode(newTargetName, selectedConnectionNode);
			copyDatabase(dbNode, targetDBN, task);
		} else {
			throw new Exception("The target database wasn't deleted.");
		}
	}

	private void copyIntoNewDatabase(ConnectionNode selectedConnectionNode, CopyTarget target, DatabaseNode dbNode, CopyTask task) 
			throws Exception {
		String targetName = resolveDatabaseName(selectedConnectionNode.getConnection(), target.getTargetName());
		DatabaseNode targetDatabaseNode = new DatabaseNode(targetName, selectedConnectionNode);
		copyDatabase(dbNode, targetDatabaseNode, task);
	}

	private void showEmptyDatabasesWarning(List<DatabaseNode> emptyCopiedDatabases) {
		String databasesName = emptyCopiedDatabases.stream().map(item -> {
			// Example: databases a and b give "[a]\n[b]".
			return item.getName(); }).collect(Collectors.joining("]\n[", "[", "]"));
		String is = (emptyCopiedDatabases.size() == 1 ? " is" : " are");
		String databases = TextUtils.pluralize("database", (emptyCopiedDatabases.size() == 1 )) + is;
		MessageDialogs.showWarning(shell, "Copy/Paste operation", "Operation can't be executed, as " + databases + " empty: \n"  + databasesName);
	}

	private TaskHandle createCopyProgressTask(Map.Entry<CopyTarget, DatabaseNode> entry,
			Connection copiedDBConncetion, String sourceConnectionName) {
		CopyTarget copyTarget = entry.getKey();
		DatabaseNode copiedDB = entry.getValue();
		String targetConnectionName = copiedDBConncetion.getSettings().getName();
		// Progress counts finished child tasks. When done, the target connection is refreshed on
		// the UI thread.
		return navigator.getTaskManager().newTask().name("Copy Database")
				.progressMode(ProgressMode.PROGRESS_AS_NUM_OF_FINISHED_CHILDREN).description(
						new StyledString("Source DB: ").append(copiedDB.getLabel()).append(
								" @ ").append(sourceConnectionName),
						new StyledString("Target DB: ").append(copyTarget.getTargetName())
								.append(" @ ").append(targetConnectionName))
				.onFinish(param -> {
					ItemUtils.runInUi(() -> {
						getApp().refreshConnection(copiedDBConncetion, null);
					});
					return null;
				}).build();
	}
	
	/**
	 * The name is returned as the driver's MongoDatabase reports it. A null connection or name
	 * throws IllegalArgumentException, and a closed connection throws a plain Exception.
	 */
	private String resolveDatabaseName(Connection conn, String name) throws Exception {
		if(conn != null && name != null) { 
			if (conn != null && conn.isConnected()) {
				CompletableFuture<MongoDatabase> task = CompletableFuture.supplyAsync(() -> conn.getDatabase(name));
				return task.join().getName();
			}else {
				throw new Exception("Currently not connected");
			}
		}else {
			throw new IllegalArgumentException();
		}
	}
	private Map<CopyTarget, DatabaseNode> mapTargetDatabases(
			List<DatabaseNode> copiedDatabases, Connection targetConnection) throws UserCancelledException {
		// With more than one database, the dialog is told to use its default target name.
		boolean isDefaultTargetName = copiedDatabases.size() > 1 ? true : false;
		boolean isDefaultTargetMode = false;
		boolean isDefaultTargetDrop = true;
		Map<CopyTarget, DatabaseNode> targetDatabaseCopyMap = new HashMap<CopyTarget, DatabaseNode>();
		List<String> targetDatabases = targetConnection.getDatabaseNames(isDefaultTargetDrop);
		CopyTarget lastPrompt = null;
		for (DatabaseNode dbNode : copiedDatabases) {
			// Source names missing on the target are copied under the same name with no prompt.
			// Existing names are prompted for, unless an earlier prompt chose "apply to all", in
			// which case that prompt's mode is reused.
			if (targetDatabases.contains(dbNode.getName())) {
				if (isDefaultTargetMode && lastPrompt != null) {
					CopyTarget newTarget = new CopyTarget(this, dbNode.getName(), lastPrompt.getCopyMode(),
							lastPrompt.isApplyToAll());
					targetDatabaseCopyMap.put(newTarget, dbNode);
				} else {
					// Target names already picked in this run are passed on, so two sources can't
					// be given the same new name.
					Set<String> nameUsed = targetDatabaseCopyMap.keySet().stream().map(item -> {
						return item.getTargetName();
					}).collect(Collectors.toSet());
					Optional<CopyTarget> copyTarget = promptTargetDatabase(targetConnection, dbNode.getName(),
							dbNode.getConnection(), isDefaultTargetName, nameUsed);
					// An empty answer leaves this database out of the map, so it is not copied.
					if (copyTarget.isPresent()) {
						// Each prompt overwrites the flag, so "apply to all" only affects the
						// databases after it.
						isDefaultTargetMode = copyTarget.get().isApplyToAll();
						lastPrompt = copyTarget.get();
						targetDatabaseCopyMap.put(copyTarget.get(), dbNode);
					}
				}
			} else {
				CopyTarget newTarget = new CopyTarget(this, dbNode.getName(), CopyMode.CREATE_NEW_TARGET, false);
				targetDatabaseCopyMap.put(newTarget, dbNode);
			}
		}
		return targetDatabaseCopyMap;
	}

	private Optional<CopyTarget> promptTargetDatabase(Connection targetConnection, String sourceDatabaseName,
			Connection sourceConnection, boolean isDefaultTargetName, Set<String> nameUsed) throws UserCancelledException {
		List<String> existing = targetConnection.getExistingDatabaseNames();
		DatabaseCopyDialog dialog = new DatabaseCopyDialog(shell, "Database with the name [" + sourceDatabaseName
				+ "] already exists. Add database as a:", "Copy_of_" + sourceDatabaseName, 
				validateNewName(existing, nameUsed), sourceDatabaseName, sourceConnection.getSettings().getName(), 
				targetConnection.getSettings().getName(), isDefaultTargetName);
		int returnCode = dialog.open();
		if (returnCode == Window.OK) {
			if (dialog.getCopyMode() == CopyMode.CREATE_NEW_TARGET) {
				return Optional.of(new CopyTarget(this, dialog.getValue(), CopyMode.CREATE_NEW_TARGET, dialog.isApplyToAll()));
			} else {
				return Optional.of(new CopyTarget(this, sourceDatabaseName, dialog.getCopyMode(), dialog.isApplyToAll()));
			}
		} else if (returnCode == 9) { //this database is left out of the copy
			return Optional.empty();
		} else if (returnCode == IDialogConstants.CANCEL_ID || returnCode == IDialogConstants.ABORT_ID) {
			throw new UserCancelledException("Database copy/Paste operation canceled by user");
		} else {
			return Optional.empty();
		}	
	}
	
	private Function<String, Optional<String>> validateNewName(List<String> dbNames, Set<String> nameUsed) {
		return item -> {
			// An empty Optional means the name is accepted. Otherwise it holds the message to
			// show: a clash with the target or with this run's names, or the validator's messages
			// joined by newlines.
			if (dbNames.contains(item) || nameUsed.contains(item)) {
				return Optional.of("This name already exists.");
			} else {
				List<String> msgs = DatabaseNameValidator.validate(item);
				return msgs.isEmpty() ? Optional.empty() : Optional.of(String.join("\n", msgs));
			}
		};
	}
	
	void copyDatabase(DatabaseNode sourceDatabase, DatabaseNode destinationDatabase, final CopyTask task) {		
		if(sourceDatabase == null || destinationDatabase == null) {
			return;
		}
		
		if(sourceDatabase.getConnection() == null || destinationDatabase.getConnection() == null) {
			return;
		}
		
		// Copying is refused only when both the name and the server match. The same name on
		// another server is allowed.
		if(sourceDatabase.getName().equals(destinationDatabase.getName())) {
			if(sourceDatabase.getConnection().isSameServer(destinationDatabase.getConnection())) {
				MessageDialogs.showError(getShell(), "Copy Collections", "Cannot copy database '" + sourceDatabase.getName() + "' onto itself.");
				return;
			}
		}
		
		sourceDatabase.getConnection().loadCollectionNames(sourceDatabase.getName(), (ex) -> {
			if (getShell().isDisposed())
				return;
			
			if (ex != null) {
				getShell().getDisplay().asyncExec(() -> MessageDialogs.showException(getShell(), "Copy Database", "Failed to read source collection names", ex));
				return;
			}
			
			getShell().getDisplay().asyncExec(() -> {
				DataSession tabState = navigator.getSession();

				// Parents are refreshed first and then the database itself, so getCollections
				// below reflects the names just loaded.
				sourceDatabase.forEachParent(parent -> {
					if (!ItemUtils.isDisposed(tabState.getTreeViewer().getTree()))
						tabState.getTreeViewer().refresh(parent, true);
				});
				tabState.getTreeViewer().refresh(sourceDatabase, true);

				List<CollectionNode> copiedCollections = new ArrayList<CollectionNode>();
				copiedCollections.addAll(sourceDatabase.getCollections());
				
				// Only copyable functions go with the collections. Views are passed separately so
				// they are copied after them.
				for (FunctionNode function : sourceDatabase.getFunctions()) {
					if (function.isCopyable())
						copiedCollections.add(function);
				}
				List<SchemaSource> parents = sourceDatabase.getViews();
				
				copyCollectionsTo(copiedCollections, parents, destinationDatabase, true, task);
			});
		});
	} 	
		
	/**
	 * Copies the selected collection within its own database.
	 */
	void copySelectedCollection() {
		TreeItem selectedItem[] = navigator.getSession().getSelectedItems();
		if (selectedItem == null || selectedItem.length == 0)
			return;
		
		Object selectedNode = selectedItem[0].getData();
		if (selectedNode instanceof CollectionNode) {
			if (((CollectionNode) selectedNode).isReadOnly())
				return;
			
			CollectionNode collNode = (CollectionNode)selectedNode;
			List<CollectionNode> collections = new ArrayList<CollectionNode>();
			collections.add(collNode);
			
	  		// The copy goes into the collection's own database with no default target name and no
	  		// progress task.
	  		copyCollectionsTo(collections, null, collNode.getDatabase(), false, CopyTask.empty());
		}
	}	

	boolean copyCollections(List<CollectionNode> collections, List<SchemaSource> views, DatabaseNode destinationDatabase) {
		return copyCollectionsTo(collections, views, destinationDatabase, true, CopyTask.empty());
	}
	
	boolean copyCollectionsTo(List<CollectionNode> collections, List<SchemaSource> views, 
			DatabaseNode destinationDatabase, boolean isDefaultTargetName, CopyTask task) {		
		
		if(destinationDatabase == null || destinationDatabase.isRemoved()) {
			return false;
		}
				
		if(collections != null) {
			for(CollectionNode collection : collections) {
				if(collection.getConnection() != null && collection.getConnection().isConnected()) {
					continue;
				} else {
					MessageDialogs.showError(this.getShell(), "Copy Collections", "Source connection has been closed");
					return false;
				}
			}
			
			boolean hadSrcValidators;
			try {
				hadSrcValidators = collections.stream().anyMatch(srcColl -> hasDocumentValidator(srcColl));
			}
			catch(Exception e) {
				MessageDialogs.showException(this.getShell(), "Copy Collections / Views", "Failed to access source collections", e);
				return false;
			}
			
			// The prompt appears only when a source has a validator and the destination reports no
			// document validation support. If that check fails, getOrDefault yields false, which
			// counts as supported, so no prompt. Declining the prompt aborts the copy.
			if (hadSrcValidators
					&& (Boolean) ServerCapabilities.getOrDefault(() -> !ServerCapabilities.supportsDocumentValidation(destinationDatabase.getConnection(), destinationDatabase.getName()), false)
					&& !MessageDialogs.confirmWithToggle(getShell(), 
					"Copy Collection", 
					"Please note that document validator will not be copied.", "CopyCollectionsWithoutDocumentValidator"))
				return false;				
		}		
		
		// The caller's lists are copied before the async load, so later changes to them do not
		// alter what gets copied.
		List<CollectionNode> startingCollections = new ArrayList<CollectionNode>();
		List<SchemaSource> startingViews = new ArrayList<SchemaSource>();
		
		if(collections != null) {
			startingCollections.addAll(collections);
		}
		if(views != null) {
			startingViews.addAll(views);
		}
	
		// The callback may run off the UI thread, so all widget work is posted through asyncExec,
		// and a disposed shell ends it quietly.
		destinationDatabase.getConnection().loadCollectionNames(destinationDatabase.getName(), (ex) -> {
			if (getShell().isDisposed())
				return;
			
			if (ex != null) {
				getShell().getDisplay().asyncExec(() -> MessageDialogs.showException(getShell(), "Copy Collections / Views", "Failed to read target collection/view names", ex));
				return;
			}
			
			getShell().getDisplay().asyncExec(() -> {
				DataSession tabState = navigator.getSession();
				
				destinationDatabase.forEachParent(parent -> {
					if (!ItemUtils.isDisposed(tabState.getTreeViewer().getTree()))
						tabState.getTreeViewer().refresh(parent, true);
				});
				
				//refresh destination DB (to get all its collections) 
				try {
					tabState.getTreeViewer().refresh(destinationDatabase, true);
				} 
				catch (Exception e) {
					Logger.error(e);
				}

				// Views are copied only if copying the collections returned true.
				if(copyCollectionsInto(startingCollections, destinationDatabase, isDefaultTargetName, task)) {
					//views are copied only after the collections
					copyViews(startingViews, destinationDatabase, task);					
				}								
			});
		});
		
		// True means only that loading the target names has started. The copy itself finishes
		// later on the UI thread, and failures there are shown as dialogs, not returned.
		return true;
	}
}
