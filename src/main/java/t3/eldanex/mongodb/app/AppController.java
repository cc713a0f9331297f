/*
 * Ties the main window to the connection, query and schema services. It keeps the list of
 * navigator nodes that the window shows, with one ConnectionNode for each connection on screen,
 * and it opens and closes connections. Queries, batches and tasks are forwarded to a QueryRunner.
 * Changes to databases, collections, views, indexes and GridFS buckets mostly confirm or prompt on
 * the shell first. Their work then runs off the UI thread through TaskRunner or CompletableFuture,
 * and results come back through a UI task or Display.asyncExec. The constructor registers the
 * controller and the node list with the window; initServices applies preferences and restores
 * tabs; dispose disconnects what is still connected and runs the shutdown hooks.
 */
package t3.eldanex.mongodb.app;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.mongodb.DBRef;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.TimeSeriesOptions;
import com.mongodb.client.model.ValidationAction;
import com.mongodb.client.model.ValidationLevel;
import com.mongodb.client.model.ValidationOptions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.bson.Document;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import eldanex.gui.AppContext;
import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingTabs;
import t3.eldanex.gui.index.model.IndexDefinition;
import t3.eldanex.gui.indexmanager.ui.tools.IndexTools;
import t3.eldanex.gui.schema.SchemaTools;
import t3.eldanex.gui.validation.ValidationRules;
import t3.sqlnosql.connections.SqlConnection;
import t3.sqlnosql.session.SqlSession;
import t3.utils.ConfigStore;
import t3.utils.DbRefInfo;
import t3.utils.FutureCallbacks;
import t3.utils.InvalidCollationException;
import t3.utils.MongoUtils;
import t3.utils.NamedThread;
import t3.utils.TempFiles;
import t3.utils.TextUtils;
import t3.utils.connman.ConnectOptions;
import t3.utils.connman.QuickConnectShortcuts;
import t3.utils.connman.ConnectTrigger;
import t3.utils.connman.ConnectUiHandler;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionException;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.SqlConnectionStore;
import t3.utils.connman.SqlServerKind;
import t3.utils.connman.address.MemberAddress;
import t3.utils.connman.events.ConnectionEventCallback;
import t3.utils.connman.version.ServerVersion;
import t3.utils.conntree.CollectionNode;
import t3.utils.conntree.ConnectionNode;
import t3.utils.conntree.DataSource;
import t3.utils.conntree.DatabaseNode;
import t3.utils.conntree.IndexInfo;
import t3.utils.conntree.IndexNode;
import t3.utils.conntree.ReplicaSetFolder;
import t3.utils.conntree.SchemaSource;
import t3.utils.docsview.CopyManager;
import t3.utils.docsview.DocumentNode;
import t3.utils.docsview.DocumentsView;
import t3.utils.document.DocumentField;
import t3.utils.document.FieldType;
import t3.utils.document.RootDocument;
import t3.utils.events.EventLog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.help.HelpTopic;
import t3.utils.install4j.Install4jHelper;
import t3.utils.lifecycle.ShutdownHooks;
import t3.utils.mongo.BsonConverter;
import t3.utils.mongo.MongoConfigStore;
import t3.utils.mongo.data.DataContext;
import t3.utils.mongo.json.parser.DocumentParser;
import t3.utils.mongo.tasks.TaskRunner;
import t3.utils.notifications.DefaultNotifier;
import t3.utils.notifications.Notifier;
import t3.utils.online.OnlineService;
import t3.utils.online.updates.UpdateManager;
import t3.utils.online.updates.UpdateObserver;
import t3.utils.parsing.ParseException;
import t3.utils.query.QueryListener;
import t3.utils.query.QueryTask;
import t3.utils.query.ReturnFields;
import t3.utils.queryrunner.impl.QueryRunner;
import t3.utils.settings.AppSettings;
import t3.utils.shortcuts.Shortcut;
import t3.utils.sqlexport.SqlExporter;
import t3.utils.tabs.TabContext;
import t3.utils.toolbar.DefaultToolbar;
import t3.utils.toolbar.Toolbar;
import t3.utils.swt.ItemUtils;
import t3.utils.usage.UsageLogger;

public class AppController implements AppContext {
   /**
    * The window receives this same list object through setNavigatorNodes in the constructor, so
    * adding or removing nodes here changes what the navigator shows once updateNavigator or a
    * refresh runs. Lookups filter it with instanceof ConnectionNode and skip anything else.
    */
   private final List navigatorNodes;
   /**
    * Package-private. The window supplies the shell, the tab state, the tree and the tree viewer
    * that nearly every method here reads.
    */
   final ConnectionTreeActions appWindow;
   private final ConnectionManager connectionManager;
   private final SqlConnectionStore connectionStore;
   private final DocumentParser documentParser;
   private final DocumentsView docsView;
   private final QueryRunner queryRunner;
   private final EventLog eventLog;
   private final TabContext tabContext;
   private final DataContext dataContext;
   private final SqlExporter sqlExporter;
   private final DataMaskingTabs dataMasking;
   private final SchemaTools schemaTools;
   private final IndexTools indexTools;
   private OnlineService onlineService;
   private final Notifier notifier;
   private final Toolbar toolbar;
   /**
    * A cached thread pool used for disconnects in closeConnection and dispose, and for the
    * validator reads and writes at the end of the class. dispose shuts it down, so nothing may be
    * submitted to it after that.
    */
   private final ExecutorService backgroundExecutor;
   /**
    * UUIDs marked through markDismissed. Being a set, it records an id only once however often it
    * is marked, and it lives only in memory until clearDismissed.
    */
   private Set dismissedIds;
   private final CopyManager copyManager;
   private final AppServices services;
   /**
    * Sixteen role names. List.of makes the list unmodifiable, so a caller of getRoles that tries
    * to add or remove an entry gets UnsupportedOperationException.
    */
   private static final List BUILT_IN_ROLES = List.of("read", "readWrite", "dbAdmin", "dbOwner", "userAdmin", "clusterAdmin", "clusterManager", "clusterMonitor", "hostManager", "backup", "restore", "readAnyDatabase", "readWriteAnyDatabase", "userAdminAnyDatabase", "dbAdminAnyDatabase", "root");

   /**
    * The order of the steps matters. The window must know the controller and the node list before
    * getTabContext is read. DataContext must exist before SqlExporter and DocumentsView, which are
    * built on it. The update check and the splash are handled last.
    */
   public AppController(ConnectionTreeActions mainWindow) {
      this.navigatorNodes = new ArrayList();
      this.connectionManager = ConnectionManager.getInstance();
      this.connectionStore = SqlConnectionStore.getInstance();
      this.documentParser = new DocumentParser();
      this.queryRunner = new QueryRunner();
      this.eventLog = new EventLog();
      // Cleared here and assigned its real value near the end of the constructor, from the
      // window's online settings.
      this.onlineService = null;
      this.notifier = new DefaultNotifier();
      this.toolbar = new DefaultToolbar();
      this.backgroundExecutor = Executors.newCachedThreadPool();
      this.dismissedIds = new HashSet();
      this.copyManager = new CopyManager();
      this.services = new AppServices();
      this.appWindow = mainWindow;
      // Registered before getTabContext below, so the window already has its context when its tab
      // context is handed out.
      mainWindow.setAppContext(this);
      mainWindow.setNavigatorNodes(this.navigatorNodes);
      this.tabContext = mainWindow.getTabContext();
      // mainWindow::getShell is passed as a method reference rather than a Shell, so these helpers
      // fetch the shell each time they need it instead of holding one taken at construction.
      this.dataContext = new DataContext(this.tabContext, ConnectionManager.getInstance(), mainWindow::getShell);
      this.sqlExporter = new SqlExporter(this.tabContext, this.dataContext, mainWindow::getShell);
      this.dataMasking = new DataMaskingTabs(mainWindow::getShell);
      this.schemaTools = new SchemaTools(this.tabContext, ConnectionManager.getInstance(), mainWindow::getShell);
      this.indexTools = new IndexTools(this.tabContext, mainWindow::getShell);
      // Needs dataContext, which is why it is built after it.
      this.docsView = new DocumentsView(this.dataContext);
      this.onlineService = new OnlineService(mainWindow.getOnlineSettings());
      // The observer is added before checkForUpdates is called, so it is in place when the check
      // reports.
      UpdateManager updateManager = UpdateManager.getInstance();
      updateManager.addObserver(new UpdateObserver(mainWindow));
      updateManager.checkForUpdates();
      Install4jHelper.hideSplashScreen();
   }

   @Override
   public Notifier getNotifier() {
      return this.notifier;
   }

   @Override
   public Toolbar getToolbar() {
      return this.toolbar;
   }

   /**
    * Linear scan that compares connections by identity (==), not equals. For nodes [A, B], where
    * both are ConnectionNodes, B's connection gives 1; a connection with no node gives -1.
    */
   private int indexOfConnection(Connection connection) {
      int ix = 0;

      for(int ixMax = this.navigatorNodes.size(); ix < ixMax; ++ix) {
         Object node = this.navigatorNodes.get(ix);
         if (node instanceof ConnectionNode && ((ConnectionNode)node).getConnection() == connection) {
            return ix;
         }
      }

      return -1;
   }

   /**
    * Counts every navigator node, not only ConnectionNodes.
    */
   public int getTabCount() {
      return this.navigatorNodes.size();
   }

   public boolean hasConnection(UUID id) {
      return this.findConnection(id) != null;
   }

   /**
    * Returns null when the window or its tab state is missing. Otherwise the tab state does the
    * lookup, called through ItemUtils.callInUi. Many paths rely on this to reuse an open
    * connection instead of opening a second one.
    */
   public Connection findConnection(UUID id) {
      return (Connection)ItemUtils.callInUi(() -> {
         return this.appWindow == null || this.appWindow.getTabState() == null ? null : this.appWindow.getTabState().findConnection(id);
      });
   }

   /**
    * Returns the live list, not a copy.
    */
   public List getNavigatorNodes() {
      return this.navigatorNodes;
   }

   /**
    * Stream.toList returns an unmodifiable snapshot, so callers can iterate it while connections
    * are being closed and navigatorNodes changes underneath.
    */
   public List getConnectionNodes() {
      return this.navigatorNodes.stream().filter((node) -> {
         return node instanceof ConnectionNode;
      }).map((node) -> {
         return (ConnectionNode)node;
      }).toList();
   }

   /**
    * Finds the temporary key files directly in the JVM temp directory, wipes each one and then
    * deletes it. Failures are logged per file, so one bad file does not stop the rest. The total
    * time is logged at the end.
    */
   public void eraseTempFiles() {
      StopWatch watch = new StopWatch();
      watch.start();

      try {
         // A depth of 1 covers the temp directory and its direct children only; subdirectories are
         // not searched. Files.find returns a lazy stream that holds an open directory handle,
         // which is why it is closed on both paths below.
         Stream<Path> files = Files.find(Paths.get(System.getProperty("java.io.tmpdir"), new String[0]), 1, (path, attr) -> {
            return attr.isRegularFile();
         });

         try {
            // temp files named "s3t-*.key"
            String p = "^" + Pattern.quote("s3t-") + ".*" + Pattern.quote(".key") + "$";
            // String.matches must match the whole name, because the pattern is also anchored. A
            // name that only contains the prefix and suffix somewhere inside, such as one with an
            // extra extension after the suffix, is not selected.
            files.filter((file) -> {
               return file.toFile().getName().matches(p);
            }).forEach((fileToDelete) -> {
               try {
                  // A failed wipe is only logged. The delete below is still attempted, so the file
                  // is removed even when it could not be overwritten first.
                  try {
                     TempFiles.wipe(fileToDelete);
                  } catch (Exception wipeError) {
                     Logger.warn(wipeError, "Could not erase temp file '" + fileToDelete.toString() + "'");
                  }

                  Files.delete(fileToDelete);
               } catch (Exception deleteError) {
                  Logger.warn(deleteError, "Error while erasing temp file '" + fileToDelete + "'");
               }

            });
         } catch (Throwable error) {
            if (files != null) {
               try {
                  files.close();
               } catch (Throwable closeError) {
                  error.addSuppressed(closeError);
               }
            }

            throw error;
         }

         if (files != null) {
            files.close();
         }
      } catch (Exception error) {
         Logger.warn(error, "Error while erasing temp files.");
      }

      watch.stop();
      Logger.info("Erasing temp files took " + watch.getTime(TimeUnit.MILLISECONDS) + " ms");
   }

   @Override
   public ConnectionManager getConnectionManager() {
      return this.connectionManager;
   }

   @Override
   public SqlConnectionStore getConnectionStore() {
      return this.connectionStore;
   }

   @Override
   public EventLog getEventLog() {
      return this.eventLog;
   }

   /**
    * Adds the node when it is missing, then repaints the tab view. Callers off the UI thread reach
    * it through ItemUtils.runInUi, ItemUtils.runInUiLater or Display.syncExec, as the connect
    * paths below show.
    */
   private void showConnection(Connection connection, boolean focus) {
      this.addConnectionNode(connection, focus);
      this.appWindow.refreshTabView();
   }

   @Override
   public Connection connect(boolean focus) {
      // The connect dialog is shown without error reporting.
      return this.connect(focus, false);
   }

   public Connection connect(boolean focus, boolean showError) {
      return this.connect(focus, showError, (ConnectionInfo)null);
   }

   /**
    * findConnection is handed to the dialog together with the shell. When the dialog yields null,
    * no node is added and null goes back to the caller.
    */
   public Connection connect(boolean focus, boolean showError, ConnectionInfo persistedConnectionInfo) {
      Connection connection = (Connection)this.connectionManager.openConnectDialog(this.appWindow.getShell(), this::findConnection, showError, persistedConnectionInfo);
      if (connection != null) {
         this.showConnection(connection, focus);
      }

      return connection;
   }

   public void connectInteractive() {
      this.connect(true, true);
   }

   @Override
   public Connection openConnection(UUID connectionId, boolean showError) {
      return this.openConnection(connectionId, true, showError);
   }

   /**
    * Blocking variant. An already open connection is returned as it is. Otherwise connectAsync is
    * called and the calling thread waits on future.get(). connectAsync also schedules
    * showConnection on success, so showConnection may run twice; the second run finds the node
    * through findConnectionNode and only selects it again.
    */
   public Connection openConnection(UUID connectionId, boolean reuse, boolean showError) {
      Connection existing = this.findConnection(connectionId);
      if (existing != null) {
         return existing;
      } else {
         ListenableFuture<Connection> future = this.connectAsync(connectionId, reuse, showError);
         // connectAsync may return null from the connection manager; then nothing was started and
         // null is returned.
         if (future == null) {
            return null;
         } else {
            try {
               Connection connection = (Connection)future.get();
               if (connection != null) {
                  ItemUtils.runInUi(() -> {
                     this.showConnection(connection, showError);
                  });
               }

               return connection;
            } catch (CancellationException | ExecutionException | InterruptedException error) {
               Logger.error(error);
               return null;
            }
         }
      }
   }

   @Override
   public ListenableFuture connectAsync(UUID connectionId, boolean showError) {
      // Defaults to reuse = true and the welcome-tab trigger.
      return this.connectAsync(connectionId, true, showError, ConnectTrigger.RECENT_CONNECTION_WELCOME_TAB);
   }

   public ListenableFuture connectAsync(UUID connectionId, boolean reuse, boolean showError) {
      return this.connectAsync(connectionId, reuse, showError, ConnectTrigger.RECENT_CONNECTION_WELCOME_TAB);
   }

   public ListenableFuture connectAsync(UUID connectionId, boolean showError, ConnectTrigger connectTrigger) {
      return this.connectAsync(connectionId, true, showError, connectTrigger);
   }

   public ListenableFuture connectAsync(ConnectionInfo connection, boolean showError, ConnectTrigger connectTrigger) {
      // Uses only the id of the given info; the saved info is looked up again by id on the reuse
      // path.
      return this.connectAsync(connection.getId(), showError, connectTrigger);
   }

   /**
    * An open connection becomes an already completed future through Futures.immediateFuture, so
    * callers can treat both cases alike. With reuse the manager connects by id, with the shell and
    * the given trigger. Without reuse the saved info is fetched and connected with
    * ConnectTrigger.CONNECT and no UI handler, so the given trigger is used on the reuse path
    * only.
    */
   public ListenableFuture connectAsync(UUID connectionId, boolean reuse, boolean showError, ConnectTrigger connectTrigger) {
      Connection existing = this.findConnection(connectionId);
      if (existing != null) {
         return Futures.immediateFuture(existing);
      } else {
         ListenableFuture future;
         if (reuse) {
            future = this.connectionManager.connect(connectionId, this.appWindow.getShell(), connectTrigger);
         } else {
            ConnectionInfo connection = this.getConnectionManager().getConnectionInfo(connectionId);
            future = this.connectionManager.connect(connection, ConnectTrigger.CONNECT, null);
         }

         // A null future gets no callback and is passed back as null.
         if (future != null) {
            // The node is added later on the UI thread, only for a non-null connection. The
            // showError flag is forwarded as showConnection's focus argument.
            FutureCallbacks.onSuccess(future, (Consumer<Connection>)((connection) -> {
               if (connection != null) {
                  ItemUtils.runInUiLater(() -> {
                     this.showConnection(connection, showError);
                  });
               }

            }));
         }

         return future;
      }
   }

   @Override
   public Connection openConnection(UUID connectionId) {
      // An unknown id gives null info, which the overload below turns into a null result.
      ConnectionInfo connection = this.connectionManager.getConnectionInfo(connectionId);
      return this.openConnection(connection, (ConnectionEventCallback)null);
   }

   @Override
   public Connection openConnection(ConnectionInfo connection) {
      return this.openConnection(connection, (ConnectionEventCallback)null);
   }

   /**
    * Waits on the future on the calling thread. Errors are logged and give null, as in
    * openConnection(UUID, boolean, boolean).
    */
   @Override
   public Connection openConnection(ConnectionInfo connection, ConnectionEventCallback eventCallback) {
      if (connection == null) {
         return null;
      } else {
         ListenableFuture<Connection> future = this.connectAsync(connection, eventCallback);
         if (future == null) {
            return null;
         } else {
            try {
               return (Connection)future.get();
            } catch (CancellationException | ExecutionException | InterruptedException error) {
               Logger.error(error);
               return null;
            }
         }
      }
   }

   @Override
   public ListenableFuture connectAsync(UUID connectionId) {
      ConnectionInfo connection = this.connectionManager.getConnectionInfo(connectionId);
      return this.connectAsync(connection, (ConnectionEventCallback)null);
   }

   /**
    * Unlike the UUID overloads above, this does not check for an already open connection. It
    * builds a UI handler on the current shell, gives it the info, and starts the connect with
    * ConnectTrigger.CONNECT and the event callback.
    */
   @Override
   public ListenableFuture connectAsync(ConnectionInfo connection, ConnectionEventCallback eventCallback) {
      ConnectUiHandler connectStrategy = this.connectionManager.createUiHandler(this.appWindow.getShell());
      connectStrategy.setConnectionInfo(connection);
      return this.connectionManager.connect(connection, ConnectTrigger.CONNECT, connectStrategy, eventCallback);
   }

   /**
    * The connection is logged as used before it is checked whether it is already open, so reusing
    * an open one is logged too. An open connection is shown at once. Otherwise the work moves to a
    * named background thread, and every UI step from there goes back through Display.syncExec.
    */
   @Override
   public void connectWithOptions(ConnectionInfo connection, ConnectOptions options, ConnectionEventCallback eventCallback, ConnectTrigger connectTrigger) {
      Connection existing = this.findConnection(connection.getId());
      UsageLogger.INSTANCE.logConnected(connection, connectTrigger);
      if (existing != null) {
         this.showConnection(existing, true);
      } else {
         (new NamedThread(() -> {
            try {
               // prepareConnectionInfo may return null, and then the thread ends without a
               // message.
               ConnectionInfo checkedConnection = this.connectionManager.prepareConnectionInfo(connection, this.appWindow.getShell());
               if (checkedConnection == null) {
                  return;
               }

               Connection newConnection = this.connectionManager.getConnector().connect(checkedConnection, options, eventCallback);
               if (newConnection != null) {
                  // Cancellation is checked after connect returns, so a connection that finished
                  // after the user cancelled is closed rather than shown. Only a failure to close
                  // it is reported.
                  if (options.isCancelled()) {
                     try {
                        newConnection.close();
                     } catch (Exception closeError) {
                        Display.getDefault().syncExec(() -> {
                           MessageDialogs.showError(this.appWindow.getShell(), "Error Closing Cancelled Connection", closeError);
                        });
                     }
                  } else {
                     Display.getDefault().syncExec(() -> {
                        this.showConnection(newConnection, true);
                     });
                  }
               }
            } catch (ConnectionException connectError) {
               // ConnectionException is caught before the general Exception so that only its
               // message is shown, under a replica-member title. For both kinds, a cancelled
               // attempt is only logged at debug level.
               if (options.isCancelled()) {
                  Logger.debug(connectError);
                  return;
               }

               Display.getDefault().syncExec(() -> {
                  MessageDialogs.showErrorMessage(this.appWindow.getShell(), "Error Connecting to Replica Member", connectError.getMessage());
               });
            } catch (Exception error) {
               if (options.isCancelled()) {
                  Logger.debug(error);
                  return;
               }

               Display.getDefault().syncExec(() -> {
                  MessageDialogs.showError(this.appWindow.getShell(), "Error Connecting", error);
               });
            }

         }, "AppController::connect")).start();
      }
   }

   /**
    * Reuses the node the tab state already has for this connection. A new node is appended to the
    * end of the list, the navigator and tab state are refreshed, and the connection view opens
    * when the setting asks for it. The selection at the end runs in both cases.
    */
   private void addConnectionNode(Connection connection, boolean focus) {
      ConnectionNode node = this.appWindow.getTabState().findConnectionNode(connection);
      if (node == null) {
         node = ConnectionNode.create(connection);
         this.navigatorNodes.add(node);
         this.appWindow.updateNavigator(focus);
         this.appWindow.getTabState().refresh();
         if (AppSettings.getInstance().isOpenOnConnect()) {
            this.appWindow.openConnectionView(connection);
         }
      }

      this.appWindow.selectConnectionNode((ConnectionNode)node, focus);
   }

   /**
    * False when no open connection has this id.
    */
   public boolean closeConnection(UUID connectionId) {
      Connection connection = this.findConnection(connectionId);
      return connection != null ? this.closeConnection(connection) : false;
   }

   /**
    * Gives false when the connection has no node, or when the window does not close it; the node
    * then stays in the list. When the window agrees, the node is removed and the actual disconnect
    * runs on the background executor, so the UI thread does not wait for the server. The
    * disconnect is logged in usage before the window is asked.
    */
   @Override
   public boolean closeConnection(Connection connection) {
      int index = this.indexOfConnection(connection);
      if (index < 0) {
         return false;
      } else {
         UsageLogger.INSTANCE.logDisconnected(connection.getConnectionInfo());
         if (this.appWindow.closeConnection(connection)) {
            this.navigatorNodes.remove(index);
            Logger.debug("Closing " + connection.getConnectionInfo().getName());
            this.backgroundExecutor.submit(() -> {
               this.connectionManager.disconnect(connection);
            });
            this.appWindow.updateNavigator(true);
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * For each connection node whose connection's source id equals the given id, revealNode is
    * called with a null node, which collapses and refreshes that connection's tree.
    */
   public void closeNodesFor(UUID connectionId) {
      Iterator nodes = this.getConnectionNodes().iterator();

      while(nodes.hasNext()) {
         ConnectionNode connNode = (ConnectionNode)nodes.next();
         if (connNode.getConnection() != null && connectionId.equals(connNode.getConnection().getSourceId())) {
            this.revealNode(connNode.getConnection(), (Object)null);
         }
      }

   }

   @Override
   public void revealNode(Connection connection, Object node) {
      // Uses the window's current connect options.
      this.revealNode(connection, node, this.appWindow.getConnectOptions());
   }

   public void revealNode(Connection connection, Object node, Runnable afterRevealStepEach) {
      this.revealNode(connection, node, this.appWindow.getConnectOptions(), afterRevealStepEach);
   }

   public void revealNode(Connection connection, Object node, ConnectOptions source) {
      this.revealNode(connection, node, source, (Runnable)null);
   }

   /**
    * Does nothing once the shell is disposed. Connection.checkThread() runs before any tree
    * access. An index node is replaced by its parent, so the reveal targets the collection that
    * holds it.
    */
   public void revealNode(Connection connection, Object node, ConnectOptions source, Runnable afterRevealStepEach) {
      if (!this.appWindow.getShell().isDisposed()) {
         Connection.checkThread();
         if (node instanceof IndexNode) {
            node = ((IndexNode)node).getParentNode();
         }

         Object finalNode = node;
         // Taken before the collapse below, otherwise the expanded state would already be gone.
         // RevealNodeTask receives these paths so it can open them again after the refresh.
         HashSet<String> openNodePaths = this.getExpandedPaths(connection);
         if (finalNode instanceof CollectionNode) {
            CollectionNode collNode = (CollectionNode)finalNode;
            this.appWindow.getTabState().selectCollection(collNode.getDatabaseName(), collNode.getName());
         }

         Iterator connNodes = this.getConnectionNodes().iterator();

         while(connNodes.hasNext()) {
            ConnectionNode connNode = (ConnectionNode)connNodes.next();
            if (connNode.getConnection().equals(connection)) {
               TreeItem[] treeItems = this.appWindow.getTabState().getTree().getItems();
               int count = treeItems.length;

               for(int ix = 0; ix < count; ++ix) {
                  TreeItem treeItem = treeItems[ix];
                  // Top-level items are matched by their text against the node name. Only the
                  // first item with that text is collapsed, and the search stops at the first
                  // matching connection node.
                  if (treeItem.getText().equals(connNode.getName())) {
                     treeItem.setExpanded(false);
                     break;
                  }
               }
               break;
            }
         }

         this.connectionManager.refreshConnection(connection, source, new RevealNodeTask(this, openNodePaths, finalNode), afterRevealStepEach);
      }
   }

   /**
    * A null connection gives an empty path set. Every top-level tree item is collapsed, and every
    * connection node is refreshed. The same path set, read from the given connection only, and the
    * same active node go to each RefreshNodesTask.
    */
   public void refreshNodes(Connection connection, Object activeNode) {
      if (!this.appWindow.getShell().isDisposed()) {
         Connection.checkThread();
         HashSet<String> openNodePaths = connection != null ? this.getExpandedPaths(connection) : new HashSet();
         if (activeNode instanceof CollectionNode) {
            CollectionNode collNode = (CollectionNode)activeNode;
            this.appWindow.getTabState().selectCollection(collNode.getDatabaseName(), collNode.getName());
         }

         TreeItem[] treeItems = this.appWindow.getTabState().getTree().getItems();
         int count = treeItems.length;

         for(int ix = 0; ix < count; ++ix) {
            TreeItem treeItem = treeItems[ix];
            treeItem.setExpanded(false);
         }

         Iterator nodes = this.navigatorNodes.iterator();

         while(nodes.hasNext()) {
            Object node = nodes.next();
            if (node instanceof ConnectionNode) {
               Connection connect = ((ConnectionNode)node).getConnection();
               this.connectionManager.refreshConnection(connect, this.appWindow.getConnectOptions(), new RefreshNodesTask(this, openNodePaths, activeNode));
            }
         }

      }
   }

   /**
    * Package-private. Does nothing when the new connection is null or the old one has no node. The
    * old connection is disconnected only when its client object differs by identity from the new
    * one's, so a refreshed connection that shares the client keeps it open.
    */
   void replaceConnection(Connection oldConnection, Connection newConnection, HashSet openNodePaths, Object activeNode) {
      if (newConnection != null) {
         int index = this.indexOfConnection(oldConnection);
         if (index >= 0) {
            if (oldConnection.getClient() != newConnection.getClient()) {
               this.connectionManager.disconnect(oldConnection);
            }

            ConnectionNode newNode = ConnectionNode.create(newConnection);
            // Adding at the index and then removing index + 1 keeps the position. For [A, B, C]
            // with B at 1, the list becomes [A, N, B, C] and then [A, N, C].
            this.navigatorNodes.add(index, newNode);
            this.navigatorNodes.remove(index + 1);
            TreeViewer treeViewer = this.appWindow.getTabState().getTreeViewer();
            // Redraw is turned off while the tree is refreshed and expanded again, and the finally
            // block turns it back on even when refresh throws.
            treeViewer.getTree().setRedraw(false);

            try {
               treeViewer.refresh();
               treeViewer.setExpandedState(newNode, true);
               Iterator children = newNode.getChildren().iterator();

               while(children.hasNext()) {
                  // Every child of a connection node is cast to DatabaseNode, so any other child
                  // type would throw here.
                  DatabaseNode dbNode = (DatabaseNode)children.next();
                  // Matches only the bare database names from getExpandedPaths. A deeper path such
                  // as a database and collection joined by a dot does not match any database here.
                  if (openNodePaths.contains(dbNode.getName())) {
                     treeViewer.setExpandedState(dbNode, true);
                  }

                  if (activeNode instanceof DatabaseNode && ((DatabaseNode)activeNode).getName().equals(dbNode.getName())) {
                     treeViewer.setSelection(new StructuredSelection(dbNode));
                  }
               }

               // The replica set folder is matched by its toString() text, the same text
               // getExpandedPaths recorded for it.
               ReplicaSetFolder fNode = newNode.getReplicaSetFolder();
               if (fNode != null && openNodePaths.contains(fNode.toString())) {
                  treeViewer.setExpandedState(fNode, true);
               }
            } finally {
               treeViewer.getTree().setRedraw(true);
            }

         }
      }
   }

   /**
    * Keeps only expanded paths whose first segment is this connection's node, compared by
    * identity. The remaining segments are joined with '.' using each segment's toString(). A path
    * of just the connection node gives an empty string and is skipped. If the segments print as
    * "test" and "users", the path connection/test/users gives "test.users".
    */
   private HashSet getExpandedPaths(Connection connection) {
      TreePath[] treePaths = this.appWindow.getTabState().getTreeViewer().getExpandedTreePaths();
      HashSet<String> dbpaths = new HashSet();
      TreePath[] paths = treePaths;
      int count = treePaths.length;

      for(int ix = 0; ix < count; ++ix) {
         TreePath tpath = paths[ix];
         if (tpath.getFirstSegment() instanceof ConnectionNode && ((ConnectionNode)tpath.getFirstSegment()).getConnection() == connection) {
            StringBuilder dbpath = new StringBuilder();

            for(int i = 1; i < tpath.getSegmentCount(); ++i) {
               if (i > 1) {
                  dbpath.append('.');
               }

               dbpath.append(tpath.getSegment(i).toString());
            }

            String str = dbpath.toString();
            if (!str.isEmpty()) {
               dbpaths.add(str);
            }
         }
      }

      return dbpaths;
   }

   public SqlSession getDefaultSqlConnection() {
      // The store's result is cast to SqlSession; the shell is given for any dialog the store
      // opens.
      return (SqlSession)this.getConnectionStore().getDefaultSession(this.appWindow.getShell());
   }

   public SqlSession getSqlConnection(SqlServerKind server) {
      return (SqlSession)this.getConnectionStore().getSession(this.appWindow.getShell(), server);
   }

   public void openDefaultSqlTab() {
      this.openSqlTab((SqlConnection)null);
   }

   /**
    * Differs from openSqlTabNew only in the third argument, false here and true there. Both pass
    * SqlServerKind.OTHER.
    */
   public void openSqlTab(SqlConnection connection) {
      this.getConnectionStore().openSqlTab(this.appWindow.getShell(), null, false, false, connection, SqlServerKind.OTHER);
   }

   public void openSqlTabNew(SqlConnection connection) {
      this.getConnectionStore().openSqlTab(this.appWindow.getShell(), null, true, false, connection, SqlServerKind.OTHER);
   }

   @Override
   public void showDocument(DocumentNode node) {
      this.docsView.show(node);
   }

   @Override
   public void resetDocs() {
      this.docsView.reset();
   }

   @Override
   public void enableShell(Shell shell) {
      this.appWindow.enableShell(shell);
   }

   @Override
   public ConfigStore createConfigStore() {
      return new MongoConfigStore();
   }

   /**
    * Both calls are static setters on their classes and take the same format. initServices runs
    * this once at start and again on every settings change.
    */
   @Override
   public void applyPreferences() {
      MongoConfigStore.setValueFormat(AppSettings.getInstance().getValueFormat());
      DocumentParser.setValueFormat(AppSettings.getInstance().getValueFormat());
   }

   @Override
   public DocumentsView getDocsView() {
      return this.docsView;
   }

   @Override
   public TabContext getTabContext() {
      return this.tabContext;
   }

   @Override
   public DataContext getDataContext() {
      return this.dataContext;
   }

   @Override
   public SqlExporter getSqlExporter() {
      return this.sqlExporter;
   }

   public DataMaskingTabs getDataMasking() {
      return this.dataMasking;
   }

   @Override
   public SchemaTools getSchemaTools() {
      return this.schemaTools;
   }

   public IndexTools getIndexTools() {
      return this.indexTools;
   }

   /**
    * The connection of the first node is used for the whole list. The prompt names the single
    * collection, or gives the count when there are several. Only button 0, the clear button, goes
    * on. The same exceptions list is passed to the background task and to the UI task that runs
    * after it.
    */
   @Override
   public void clearCollections(List collections) {
      if (collections != null && !collections.isEmpty()) {
         Connection connection = ((CollectionNode)collections.get(0)).getConnection();
         if (connection == null) {
            MessageDialogs.showWarningMessage(this.appWindow.getShell(), "Clear Collection", "No connection found");
         } else {
            int buttonId;
            if (collections.size() == 1) {
               buttonId = MessageDialogs.open(this.appWindow.getShell(), "Clear Collection", "Clear collection\n" + ((CollectionNode)collections.get(0)).getDatabaseName() + "." + ((CollectionNode)collections.get(0)).getName() + "\non\n" + connection.getDisplayName() + " ?\n\nThis operation will remove all documents in the collection, though existing index definitions will be preserved. It cannot be undone.", 3, new String[]{"&Clear Collection", "&Cancel"}, 0);
            } else {
               buttonId = MessageDialogs.open(this.appWindow.getShell(), "Clear Collections", "Clear " + collections.size() + " collections\non\n" + connection.getDisplayName() + " ?\n\nThis operation will remove all documents in the collection, though existing index definitions will be preserved. It cannot be undone.", 3, new String[]{"&Clear Collections", "&Cancel"}, 0);
            }

            if (buttonId != 0) {
               return;
            }

            ArrayList<Throwable> exceptions = new ArrayList();
            TaskRunner.run(new ClearCollectionsTask(this, collections, exceptions), (Runnable)null, new ClearCollectionsUiTask(this, exceptions));
         }
      }
   }

   @Override
   public void dropCollections(List collections) {
      if (collections != null && !collections.isEmpty()) {
         // The first element decides the wording for the whole list: a CollectionNode gives
         // "collection", anything else gives "view".
         String type = collections.get(0) instanceof CollectionNode ? "collection" : "view";
         Connection connection = ((DataSource)collections.get(0)).getConnection();
         if (connection == null) {
            MessageDialogs.showWarningMessage(this.appWindow.getShell(), "Drop Collection", "No connection found");
         } else {
            String extraWarning;
            if (collections.get(0) instanceof CollectionNode) {
               // For two collections the count branch below words this as the plural form from
               // TextUtils.pluralize, and it says that index definitions go too; views get the
               // shorter text.
               extraWarning = "This operation will remove the " + (collections.size() == 1 ? type : TextUtils.pluralize(type)) + " including all documents and index definitions. It cannot be undone.";
            } else {
               extraWarning = "This operation will remove the " + (collections.size() == 1 ? type : TextUtils.pluralize(type)) + ". It cannot be undone.";
            }

            int buttonId;
            if (collections.size() == 1) {
               buttonId = MessageDialogs.open(this.appWindow.getShell(), "Drop " + StringUtils.capitalize(type), "Drop " + type + "\n" + ((DataSource)collections.get(0)).getDatabaseName() + "." + ((DataSource)collections.get(0)).getName() + "\non\n" + connection.getDisplayName() + " ?\n\n" + extraWarning, 3, new String[]{"&Drop " + StringUtils.capitalize(type), "&Cancel"}, 0);
            } else {
               buttonId = MessageDialogs.open(this.appWindow.getShell(), "Drop " + StringUtils.capitalize(type), "Drop " + collections.size() + " " + TextUtils.pluralize(type) + "\non\n" + connection.getDisplayName() + " ?\n\n" + extraWarning, 3, new String[]{"&Drop " + TextUtils.pluralize(type), "&Cancel"}, 0);
            }

            if (buttonId != 0) {
               return;
            }

            // deleteCollections does not ask again; the confirmation above is the only one.
            this.deleteCollections(collections);
         }
      }
   }

   /**
    * Collects the database names in a set, so each database is refreshed once. Collections a.x,
    * a.y and b.z refresh a and b. The connection of the first element is used for all of them.
    */
   final void refreshCollectionsOf(List collections) {
      if (collections != null && !collections.isEmpty()) {
         Set<String> databaseNames = new HashSet();
         collections.forEach((Consumer<DataSource>)((source) -> {
            databaseNames.add(source.getDatabaseName());
         }));
         databaseNames.forEach((db) -> {
            this.appWindow.refreshDatabase(((DataSource)collections.get(0)).getConnection(), db);
         });
      }
   }

   /**
    * Runs the drop without any prompt; the dropCollections path confirms before calling this.
    */
   @Override
   public void deleteCollections(List collections) {
      ArrayList<Throwable> exceptions = new ArrayList();
      TaskRunner.run(new DropCollectionsTask(this, collections, exceptions), (Runnable)null, new DropCollectionsUiTask(this, exceptions, collections));
   }

   @Override
   public void dropIndexes(List indexNodes) {
      if (indexNodes != null && !indexNodes.isEmpty()) {
         // Only button 0 goes on. The prompt gives the index name for one node and the count for
         // several.
         int buttonId = indexNodes.size() == 1 ? MessageDialogs.open(this.appWindow.getShell(), "Drop Index", "Drop index " + ((IndexNode)indexNodes.get(0)).getIndexName() + " ?\n\nThis operation cannot be undone.", 3, new String[]{"&Drop Index", "&Cancel"}, 0) : MessageDialogs.open(this.appWindow.getShell(), "Drop Indices", "Drop " + indexNodes.size() + " indices?\n\nThis operation cannot be undone.", 3, new String[]{"&Drop Indices", "&Cancel"}, 0);
         if (buttonId != 0) {
            return;
         }

         ArrayList<String> failures = new ArrayList();
         TaskRunner.run(new DropIndexesTask(this, indexNodes, failures), (Runnable)null, new DropIndexesUiTask(this, failures, indexNodes));
      }
   }

   /**
    * Reads the connection from the first node without checking the list, so the list must hold at
    * least one element. The flag decides whether the indexes are hidden or unhidden.
    */
   @Override
   public void setIndexHidden(List indexNodes, boolean shouldHide) {
      Connection connection = ((IndexNode)indexNodes.get(0)).getConnection();
      TaskRunner.run(new SetIndexHiddenTask(this, indexNodes, connection, shouldHide), (Runnable)null, new HiddenIndexTask(this, connection, indexNodes));
   }

   /**
    * Connection nodes are matched by ConnectionInfo id with equals, not by identity. Only the
    * first node with that id is searched: when it lacks the database or collection, null is
    * returned without looking at later nodes.
    */
   final CollectionNode findCollectionNode(Connection connection, String databaseName, String collectionName) {
      Iterator nodes = this.getConnectionNodes().iterator();

      while(true) {
         ConnectionNode connNode;
         do {
            if (!nodes.hasNext()) {
               return null;
            }

            connNode = (ConnectionNode)nodes.next();
         } while(!connNode.getConnection().getConnectionInfo().getId().equals(connection.getConnectionInfo().getId()));

         DatabaseNode dbNode = connNode.findChild(databaseName);
         if (dbNode != null) {
            CollectionNode collNode = dbNode.findCollection(collectionName);
            if (collNode != null) {
               return collNode;
            }
         }

         return null;
      }
   }

   @Override
   public void createIndex(Connection connection, String databaseName, String collectionName, IndexDefinition indexDef, boolean dropExisting, String oldIndexName, Function onSuccess, Consumer onFailure) {
      // The keys are converted to a BSON Document before the options are built, so a bad key
      // definition fails here, outside the catch below.
      Document keys = BsonConverter.toDocument(indexDef.getKeys());
      IndexOptions indexOptions = null;

      // Options that cannot be converted are reported to onFailure as an IllegalStateException,
      // and no index task is started.
      try {
         indexOptions = indexDef.toIndexOptions();
      } catch (Exception error) {
         onFailure.accept(new IllegalStateException("The input provided contains invalid parameters. Please make sure you have entered valid parameters"));
         return;
      }

      this.createIndexWith(connection, databaseName, collectionName, keys, indexOptions, dropExisting, oldIndexName, onSuccess, onFailure);
   }

   /**
    * When the options carry no name, one is generated from the keys and written into the same
    * IndexOptions object. The null check needs a non-null options object, which createIndex
    * provides.
    */
   private void createIndexWith(Connection connection, String databaseName, String collectionName, Document keys, IndexOptions indexOptions, boolean dropExisting, String oldIndexName, Function onSuccess, Consumer onFailure) {
      if (indexOptions.getName() == null) {
         indexOptions.name(MongoUtils.generateIndexName(keys));
      }

      String name = indexOptions.getName();
      // A one-element array passed to both tasks, so a value set by CreateIndexTask is still there
      // when IndexCreatedTask runs.
      boolean[] dup = new boolean[]{false};
      TaskRunner.run(new CreateIndexTask(this, connection, databaseName, collectionName, dropExisting, oldIndexName, dup, keys, indexOptions, name), (Runnable)null, new IndexCreatedTask(this, connection, databaseName, collectionName, dup, oldIndexName, name, indexOptions, onSuccess, onFailure));
   }

   @Override
   public void loadIndex(Connection connection, String databaseName, String collectionName, String selectedIndexName, Function<IndexDefinition, ?> callback) {
      // Holder filled by ObtainIndexInfoTask and read by IndexInfoCallbackTask, which hands its
      // content to the callback.
      IndexDefinition[] holder = new IndexDefinition[1];
      TaskRunner.run(new ObtainIndexInfoTask(this, holder, connection, databaseName, collectionName, selectedIndexName), (Runnable)null, new IndexInfoCallbackTask(this, holder, callback));
   }

   @Override
   public RootDocument parseDocument(String json) throws ParseException {
      // Passes true as the parser's second argument, where applyCollectionOptions passes false.
      return this.documentParser.parse(json, true);
   }

   /**
    * Checks for a database node and then a connection, and reports the first one missing through
    * the window. The rename runs only when the dialog returns 0, which is OK in JFace. No input
    * validator is given, so any text, including the unchanged name, is accepted.
    */
   @Override
   public void renameCollection(CollectionNode collNode) {
      if (collNode != null) {
         DatabaseNode dbNode = collNode.getDatabaseNode();
         if (dbNode == null) {
            this.appWindow.showError((Throwable)(new Exception("Couldn't determine database of this collection")));
         } else {
            Connection connection = collNode.getConnection();
            if (connection == null) {
               this.appWindow.showError((Throwable)(new Exception("Currently not connected")));
            } else {
               String prompt = "Rename collection\n" + collNode.getDatabaseName() + "." + collNode.getName() + "\non\n" + connection.getDisplayName() + " ?\n\nWarning:\n" + "You cannot use renaming with sharded and time-series collections." + "\n\nWarning:\n" + "This operation obtains a global write lock and\nwill block other operations until it has completed.\n";
               InputDialog dialog = new InputDialog(this.appWindow.getShell(), "Rename Collection", prompt, collNode.getName(), null);
               int retCode = dialog.open();
               if (retCode == 0) {
                  String newName = dialog.getValue();
                  TaskRunner.run(new RenameCollectionTask(this, connection, dbNode, collNode, newName), (Runnable)null, new RenameCollectionUiTask(this, collNode, newName, connection, dbNode));
               }
            }
         }
      }
   }

   /**
    * Same flow as renameCollection, but a name already used by a view in the same database is
    * rejected before any task runs. Only views are checked through findView.
    */
   @Override
   public void renameView(SchemaSource view) {
      if (view != null) {
         DatabaseNode dbNode = view.getDatabaseNode();
         if (dbNode == null) {
            this.appWindow.showError((Throwable)(new Exception("Couldn't determine database of this view")));
         } else {
            Connection connection = view.getConnection();
            if (connection == null) {
               this.appWindow.showError((Throwable)(new Exception("Currently not connected")));
            } else {
               String prompt = "Rename view '" + dbNode.getName() + "." + view.getName() + "' to:";
               InputDialog dialog = new InputDialog(this.appWindow.getShell(), "Rename View", prompt, view.getName(), null);
               int retCode = dialog.open();
               if (retCode == 0) {
                  String newName = dialog.getValue();
                  if (dbNode.findView(newName) != null) {
                     this.appWindow.showError((Throwable)(new Exception("A view with the name '" + newName + "' already exists.")));
                  } else {
                     TaskRunner.run(new RenameViewTask(this, connection, dbNode, view, newName), (Runnable)null, new RenameItemUiTask(this, view, newName, connection, dbNode));
                  }
               }
            }
         }
      }
   }

   /**
    * The capped flag is always set. Size and maximum count are applied only for capped collections
    * and only when above 0: capped with size 0 and max 1000 sets maxDocuments(1000) alone.
    * Storage-engine options come from the JSON text, are skipped when the text is null or empty,
    * and are set only when they parse to a non-empty document. A ParseException goes to the
    * caller.
    */
   private static void applyCollectionOptions(CreateCollectionOptions options, String collectionOptions, boolean capped, long cappedSize, long cappedMax, boolean timeSeries, long timeSeriesExpiredAfterSeconds, TimeSeriesOptions timeSeriesOptions) throws ParseException {
      options.capped(capped);
      if (capped) {
         if (cappedSize > 0L) {
            options.sizeInBytes(cappedSize);
         }

         if (cappedMax > 0L) {
            options.maxDocuments(cappedMax);
         }
      }

      if (!Strings.isNullOrEmpty(collectionOptions)) {
         Document storageEngineOptions = BsonConverter.toDocument((new DocumentParser()).parse(collectionOptions, false));
         if (!storageEngineOptions.isEmpty()) {
            options.storageEngineOptions(storageEngineOptions);
         }
      }

      if (timeSeries) {
         options.timeSeriesOptions(timeSeriesOptions);
         // The expiry is given in seconds, for example 86400 for one day; 0 means the documents
         // never expire, so no expiry is set.
         if (timeSeriesExpiredAfterSeconds > 0L) {
            options.expireAfter(timeSeriesExpiredAfterSeconds, TimeUnit.SECONDS);
         }
      }

   }

   /**
    * Leaves the options alone when the rules are null or the validator is empty. Otherwise the
    * validator is re-parsed from its JSON into a Document, and the level and action strings are
    * turned into driver enums by fromString.
    */
   private static void applyValidation(CreateCollectionOptions options, ValidationRules validation) {
      if (validation != null) {
         Document jsonSchema = Document.parse(validation.validator.toJson());
         if (validation.validator.isEmpty()) {
            return;
         }

         ValidationOptions validationOptions = new ValidationOptions();
         validationOptions.validator(jsonSchema);
         validationOptions.validationLevel(ValidationLevel.fromString(validation.level));
         validationOptions.validationAction(ValidationAction.fromString(validation.action));
         options.validationOptions(validationOptions);
      }
   }

   /**
    * The checks run first and report through the window. The options are built on the calling
    * thread, and a storage-engine parse error stops here with a message. Validation is applied
    * only on servers at 3.2 or later.
    */
   @Override
   public void addCollection(DatabaseNode dbNode, String collectionName, boolean capped, long cappedSize, long cappedMax, String collectionOptions, ValidationRules validation, Optional collationOptions, boolean timeSeries, long timeSeriesExpiredAfterSeconds, TimeSeriesOptions timeSeriesOptions) {
      if (dbNode != null) {
         ConnectionNode connNode = dbNode.getConnectionNode();
         if (connNode == null) {
            this.appWindow.showError((Throwable)(new Exception("No connection found")));
         } else {
            Connection connection = connNode.getConnection();
            if (connection == null) {
               this.appWindow.showError((Throwable)(new Exception("Currently not connected")));
            } else {
               CreateCollectionOptions options = new CreateCollectionOptions();

               try {
                  applyCollectionOptions(options, collectionOptions, capped, cappedSize, cappedMax, timeSeries, timeSeriesExpiredAfterSeconds, timeSeriesOptions);
               } catch (ParseException invalidOptions) {
                  this.appWindow.showError((Throwable)(new Exception("Invalid storage engine configuration.")));
                  return;
               }

               if (connection.isVersionAtLeast(ServerVersion.of(3, 2))) {
                  applyValidation(options, validation);
               }

               collationOptions.ifPresent((Consumer<Document>)((collation) -> {
                  Collation newCollation = null;

                  try {
                     // When the collation cannot be converted, the error is logged and
                     // options.collation(null) is still set.
                     newCollation = MongoUtils.toCollation(collation);
                  } catch (InvalidCollationException collationError) {
                     Logger.error("[Add Collection] Unexpected error when parsing collation options from CollationOptionsComposite.");
                  }

                  options.collation(newCollation);
               }));
               // supplyAsync without an executor runs on the common ForkJoinPool. If creating the
               // collection or listing its indexes throws, the later stages are skipped and
               // whenComplete gets the error, wrapped in a CompletionException.
               CompletableFuture.supplyAsync(() -> {
                  return this.createCollection(dbNode, collectionName, connection, options);
               }).thenApply((collection) -> {
                  return this.listIndexInfos(collection);
               }).whenComplete((indexes, error) -> {
                  this.onCollectionCreated(indexes, error, dbNode, collectionName, capped, connection);
               });
            }
         }
      }
   }

   /**
    * Creates the collection, then returns a handle to it so its indexes can be listed next.
    */
   private MongoCollection createCollection(DatabaseNode dbNode, String collectionName, Connection connection, CreateCollectionOptions options) {
      MongoDatabase db = connection.getDatabase(dbNode.getName());
      db.createCollection(collectionName, options);
      return db.getCollection(collectionName);
   }

   /**
    * Index documents without a name are skipped. Each IndexInfo gets the name and, as its hidden
    * flag, whether the document has a hidden key at all.
    */
   private List listIndexInfos(MongoCollection collection) {
      List<IndexInfo> result = new ArrayList();
      Iterator iterator = collection.listIndexes().iterator();

      while(iterator.hasNext()) {
         Document doc = (Document)iterator.next();
         if (doc.containsKey("name")) {
            result.add(new IndexInfo(doc.getString("name"), doc.containsKey("hidden")));
         }
      }

      return result;
   }

   /**
    * Runs on the thread that completed the future, so it only queues the real handling on the UI
    * thread with asyncExec.
    */
   private void onCollectionCreated(List indexes, Throwable error, DatabaseNode dbNode, String collectionName, boolean capped, Connection connection) {
      Display.getDefault().asyncExec(() -> {
         this.handleCollectionCreated(indexes, error, dbNode, collectionName, capped, connection);
      });
   }

   /**
    * On success the new node is added with its capped flag and index list; on failure the error is
    * shown. The database is refreshed in both cases.
    */
   private void handleCollectionCreated(List indexes, Throwable error, DatabaseNode dbNode, String collectionName, boolean capped, Connection connection) {
      if (error == null) {
         this.appWindow.addCollection(dbNode, collectionName, Boolean.valueOf(capped), indexes);
      } else {
         this.appWindow.showError(error);
      }

      this.appWindow.refreshDatabase(connection, dbNode.getName());
   }

   @Override
   public void addGridFsBucket(DatabaseNode dbNode) {
      if (dbNode != null) {
         ConnectionNode connNode = dbNode.getConnectionNode();
         if (connNode == null) {
            MessageDialogs.showErrorMessage(this.appWindow.getShell(), "Add GridFS Bucket", "No connection found");
         } else {
            Connection connection = connNode.getConnection();
            if (connection == null) {
               MessageDialogs.showErrorMessage(this.appWindow.getShell(), "Add GridFS Bucket", "Currently not connected");
            } else {
               String initialValue = "";
               InputDialog dialog = new InputDialog(this.appWindow.getShell(), "Add GridFS Bucket", "Bucket Name", initialValue, null);
               int retCode = dialog.open();
               if (retCode == 0) {
                  String bucketName = dialog.getValue();
                  // A bucket name counts as taken when either of its two collections exists. For a
                  // name such as fs, both fs.chunks and fs.files are checked.
                  if (!dbNode.hasCollection(bucketName + ".chunks") && !dbNode.hasCollection(bucketName + ".files")) {
                     TaskRunner.run(new CreateGridFsBucketTask(this, connection, dbNode, bucketName), (Runnable)null, new AddGridFsBucketUiTask(this, dbNode, bucketName, connection));
                  } else {
                     MessageDialogs.showErrorMessage(this.appWindow.getShell(), "Add GridFS Bucket", "A bucket '" + bucketName + "' already exists!");
                  }
               }

            }
         }
      }
   }

   /**
    * Loops until a valid name is entered or the dialog is cancelled. The text entered last is
    * passed to the next dialog. The existing names are read once, before the first prompt.
    */
   @Override
   public void addDatabase(ConnectionNode connNode) {
      if (connNode != null) {
         Connection connection = connNode.getConnection();
         if (connection == null) {
            this.appWindow.showWarning(new Exception("Currently not connected"));
         } else {
            String prompt = "";
            String invalidChars = "/\\.\" $";
            String ntfsInvalidChars = "*<>:|?";
            List existingDbNames = connection.getDatabaseNames();

            while(true) {
               DatabaseNameDialog dialog = new DatabaseNameDialog(this.appWindow.getShell(), prompt);
               int retCode = dialog.open();
               if (retCode != 0) {
                  return;
               }

               prompt = dialog.getValue();
               // Null, empty and names over 63 characters skip this block and reach the warning at
               // the bottom. A 64-character name gets that message.
               if (!Strings.isNullOrEmpty(prompt) && prompt.length() <= 63) {
                  // Any one of the listed characters rejects the name; for example, "my.db" fails
                  // because of the dot.
                  if (StringUtils.containsAny(prompt, "/\\.\" $" + ntfsInvalidChars)) {
                     MessageDialog.openWarning(this.appWindow.getShell(), "Illegal Database Name", prompt + "\n\n" + "The database name contains illegal characters. MongoDB database names must not contain the following characters:" + "\n\n" + "/\\.\" $" + ntfsInvalidChars);
                  } else if (existingDbNames.contains(prompt)) {
                     MessageDialog.openWarning(this.appWindow.getShell(), "Duplicate Database Name", "A database with name '" + prompt + "' already exists.");
                  } else {
                     String newDbName = prompt;
                     // The database is used and then shown under the connection node; break ends
                     // the prompt loop.
                     TaskRunner.run(new UseDatabaseTask(this, connection, newDbName), (Runnable)null, new ShowDatabaseUiTask(this, connNode, newDbName));
                     break;
                  }
                  // After an illegal-character or duplicate warning, the dialog opens again.
                  continue;
               }

               MessageDialog.openWarning(this.appWindow.getShell(), "Illegal Database Name", prompt + "\n\n" + "MongoDB database names must not be empty or longer than 63 characters.");
            }

         }
      }
   }

   @Override
   public void dropDatabases(List dbNodes) {
      if (dbNodes != null && !dbNodes.isEmpty()) {
         // The first node's connection is used for the whole list, as in clearCollections; only
         // button 0 goes on to DropDatabasesTask.
         Connection connection = ((DatabaseNode)dbNodes.get(0)).getConnection();
         if (connection == null) {
            MessageDialogs.showWarningMessage(this.appWindow.getShell(), "Drop Databases", "No connection found");
         } else {
            int buttonId;
            if (dbNodes.size() == 1) {
               buttonId = MessageDialogs.open(this.appWindow.getShell(), "Drop Database", "Drop database\n" + ((DatabaseNode)dbNodes.get(0)).getName() + "\non\n" + connection.getDisplayName() + " ?\n\nThis operation cannot be undone.", 3, new String[]{"&Drop Database", "&Cancel"}, 0);
            } else {
               buttonId = MessageDialogs.open(this.appWindow.getShell(), "Drop Databases", "Drop " + dbNodes.size() + " databases\non\n" + connection.getDisplayName() + "?\n\nThis operation cannot be undone.", 3, new String[]{"&Drop Databases", "&Cancel"}, 0);
            }

            if (buttonId != 0) {
               return;
            }

            ArrayList<Throwable> exceptions = new ArrayList();
            TaskRunner.run(new DropDatabasesTask(this, dbNodes, exceptions), (Runnable)null, new DropDatabasesUiTask(this, exceptions, dbNodes));
         }
      }
   }

   @Override
   public boolean runQuery(Connection connection, String databaseName, String collectionName, QueryListener listener, String queryJson, int limit, int skip, ReturnFields returnFields, int taskOptions) {
      // The four runQuery variants only forward to the QueryRunner. The Checked ones call
      // queryChecked instead of query, and the Flagged ones also pass hasId.
      return this.queryRunner.query(connection, databaseName, collectionName, listener, queryJson, limit, skip, returnFields, taskOptions);
   }

   @Override
   public boolean runQueryChecked(Connection connection, String databaseName, String collectionName, QueryListener listener, String queryJson, int limit, int skip, ReturnFields returnFields, int taskOptions) {
      return this.queryRunner.queryChecked(connection, databaseName, collectionName, listener, queryJson, limit, skip, returnFields, taskOptions);
   }

   @Override
   public boolean runQueryFlagged(Connection connection, String databaseName, String collectionName, QueryListener listener, String queryJson, boolean hasId, int limit, int skip, ReturnFields returnFields, int taskOptions) {
      return this.queryRunner.query(connection, databaseName, collectionName, listener, queryJson, hasId, limit, skip, returnFields, taskOptions);
   }

   @Override
   public boolean runQueryFlaggedChecked(Connection connection, String databaseName, String collectionName, QueryListener listener, String queryJson, boolean hasId, int limit, int skip, ReturnFields returnFields, int taskOptions) {
      return this.queryRunner.queryChecked(connection, databaseName, collectionName, listener, queryJson, hasId, limit, skip, returnFields, taskOptions);
   }

   @Override
   public void runBatch(Connection connection, String databaseName, String collectionName, QueryListener listener, List queries, String batchGroupSeq) {
      // Batch and task runners forward unchanged. The overloads differ only in the optional group
      // id, the error flags or the originator.
      this.queryRunner.executeBatch(connection, databaseName, collectionName, listener, queries, batchGroupSeq);
   }

   @Override
   public void runBatch(Connection connection, String databaseName, String collectionName, QueryListener listener, List queries) {
      this.queryRunner.executeBatch(connection, databaseName, collectionName, listener, queries);
   }

   @Override
   public void runBatchFlagged(Connection connection, String databaseName, String collectionName, QueryListener listener, List queries, boolean stopOnError, boolean continueOnError) {
      this.queryRunner.executeBatch(connection, databaseName, collectionName, listener, queries, stopOnError, continueOnError);
   }

   @Override
   public void runTask(Connection connection, String databaseName, String collectionName, QueryListener listener, QueryTask task) {
      this.queryRunner.executeTask(connection, databaseName, collectionName, listener, task);
   }

   @Override
   public void runTaskWith(Connection connection, String databaseName, String collectionName, QueryListener listener, QueryTask task, String originator) {
      this.queryRunner.executeTask(connection, databaseName, collectionName, listener, task, originator);
   }

   @Override
   public boolean runTaskChecked(Connection connection, String databaseName, String collectionName, QueryListener listener, QueryTask task, String originator) {
      return this.queryRunner.executeTaskChecked(connection, databaseName, collectionName, listener, task, originator);
   }

   @Override
   public void removeListener(QueryListener listener) {
      this.queryRunner.removeListener(listener);
   }

   @Override
   public void closeAllConnections() {
      this.connectionManager.closeAllConnections();
   }

   @Override
   public Collection getConnections() {
      return this.connectionManager.getConnections();
   }

   @Override
   public boolean hasHelp(HelpTopic topic) {
      // True when getHelp returns at least one entry.
      return !this.getHelp(topic).isEmpty();
   }

   @Override
   public List getHelp(HelpTopic topic) {
      // Topics outside ConnectionManager.HELP_TOPICS get an empty list without asking the manager.
      return !ConnectionManager.HELP_TOPICS.contains(topic) ? Collections.emptyList() : this.connectionManager.getHelpEntries(topic);
   }

   /**
    * Submits a disconnect for each node whose connection is still connected, then stops the
    * executor from taking new work and waits up to five seconds. Whatever is still running
    * afterwards is interrupted by shutdownNow, and the size it returns, the tasks that never
    * started, is logged. The shutdown hooks run last in all cases.
    */
   public void dispose() {
      List<ConnectionNode> nodes = this.getConnectionNodes();
      Iterator nodeIterator = nodes.iterator();

      while(nodeIterator.hasNext()) {
         ConnectionNode connNode = (ConnectionNode)nodeIterator.next();
         Connection connection = connNode.getConnection();
         if (null != connection && connection.isConnected()) {
            this.backgroundExecutor.submit(() -> {
               this.connectionManager.disconnect(connection);
            });
         }
      }

      this.backgroundExecutor.shutdown();

      try {
         if (!this.backgroundExecutor.awaitTermination(5L, TimeUnit.SECONDS)) {
            Logger.debug("Could not finish closing connections in time, moving on.");
         }
      } catch (InterruptedException interrupted) {
         Logger.warn(interrupted, "An error occurred while trying to close all connections.");
      }

      Logger.debug("Remaining disconnect requests: " + this.backgroundExecutor.shutdownNow().size());
      ShutdownHooks.runAll();
   }

   @Override
   public DbRefInfo toDbRef(DocumentField field) {
      // Returned as it is, with a null id and two empty names, when the field is not a DBREF or
      // its value is not a DBRef.
      DbRefInfo dbRef = new DbRefInfo((Object)null, "", "");
      if (field.getType() != FieldType.DBREF) {
         return dbRef;
      } else if (!(field.getValue() instanceof DBRef)) {
         return dbRef;
      } else {
         DBRef value = (DBRef)field.getValue();
         dbRef.id = value.getId();
         dbRef.databaseName = value.getDatabaseName();
         dbRef.collectionName = value.getCollectionName();
         return dbRef;
      }
   }

   @Override
   public void createDocument(Connection connection, String databaseName, String collectionName, Function afterDocCreate) {
      // The same ValidationRules instance goes to both tasks, so what LoadDocumentTask puts into
      // it is what LoadDocumentUiTask reads.
      ValidationRules cmd = new ValidationRules();
      TaskRunner.run(new LoadDocumentTask(this, connection, databaseName, collectionName, cmd), (Runnable)null, new LoadDocumentUiTask(this, cmd, afterDocCreate));
   }

   @Override
   public void updateDocument(Connection connection, String databaseName, String collectionName, ValidationRules mongoQueryCommand, Consumer afterDocUpdate) {
      TaskRunner.run(new UpdateDocumentTask(this, connection, databaseName, collectionName, mongoQueryCommand), (Runnable)null, new UpdateDocumentUiTask(this, afterDocUpdate));
   }

   private static boolean hasFailed(Document d) {
      // True when "ok" is missing or not exactly 1.0: {ok: 1.0} gives false, {ok: 0.0} gives true,
      // and a document without ok gives true.
      return !d.containsKey("ok") || d.getDouble("ok") != 1.0;
   }

   public void markDismissed(UUID id) {
      this.dismissedIds.add(id);
   }

   public boolean isDismissed(UUID id) {
      return this.dismissedIds.contains(id);
   }

   public void clearDismissed() {
      this.dismissedIds.clear();
   }
   /**
    * Starts what the controller offers once the main window exists: the display preferences are
    * applied now and again whenever the settings change, and the connections open at the last
    * exit are opened again in the tree.
    */
   public void initServices() {
      this.applyPreferences();
      // The listener ignores which keys changed and applies the whole set again.
      AppSettings.getInstance().addChangeListener((keys) -> {
         this.applyPreferences();
      });
      this.appWindow.getTabState().restoreState();
   }

   /**
    * Opens a saved connection again (at start); the info already names the member, if any. One
    * that a restored tab has opened already is taken as it is.
    */
   public Connection openConnection(ConnectionInfo connection, MemberAddress member) {
      Connection existing = this.findConnection(connection.getId());
      // Falls through to the blocking openConnection(ConnectionInfo), which waits on the connect
      // future on the calling thread.
      return existing != null ? existing : this.openConnection(connection);
   }

   /**
    * Releases what the controller holds for the shown documents: the documents view is reset.
    * The connections stay open until dispose().
    */
   public void shutdown() {
      this.resetDocs();
   }

   public CopyManager getCopyManager() {
      return this.copyManager;
   }

   public AppServices getServices() {
      return this.services;
   }

   /** The server's built-in roles, offered by the roles tab. */
   public List getRoles() {
      return BUILT_IN_ROLES;
   }

   /**
    * The startup action opens the connect dialog. With focus, the new connection's node is
    * selected.
    */
   public void runStartupAction(boolean focus) {
      // Same call as showConnectionsPanel: the connect dialog with error reporting.
      this.connect(focus, true);
   }

   public List<ConnectionInfo> getRecentConnections() {
      return this.connectionManager.getRecentConnections();
   }

   /** Shows the saved connections (the connect dialog). */
   public void showConnectionsPanel(boolean focus) {
      this.connect(focus, true);
   }

   /**
    * An open connection is shown and returned. Otherwise the connect only starts and null comes
    * back at once, even when it will succeed; the node appears later through the callback in
    * connectAsync.
    */
   public Connection connect(ConnectionInfo connection, boolean showError, ConnectTrigger connectTrigger) {
      Connection existing = this.findConnection(connection.getId());
      if (existing != null) {
         this.showConnection(existing, true);
         return existing;
      } else {
         this.connectAsync(connection, showError, connectTrigger);
         return null;
      }
   }

   public boolean hasTargets(Shortcut shortcut) {
      // True when at least one saved connection is bound to the shortcut.
      return !this.getTargets(shortcut).isEmpty();
   }

   /** The saved connections bound to a quick-connect shortcut. */
   public List<ConnectionInfo> getTargets(Shortcut shortcut) {
      return QuickConnectShortcuts.getTargets(shortcut);
   }

   public void dropDatabase(DatabaseNode dbNode) {
      // singletonList gives a one-element list, so the single-item prompt wording is used.
      this.dropDatabases(Collections.singletonList(dbNode));
   }

   public void dropCollection(CollectionNode collNode) {
      this.dropCollections(Collections.singletonList(collNode));
   }

   /** Drops a view (asking first, as for collections). */
   public void dropObject(SchemaSource view) {
      this.dropCollections(Collections.singletonList(view));
   }

   /** Deletes all documents of the given collections (asking first). */
   public void deleteDocuments(List collections) {
      this.clearCollections(collections);
   }

   /**
    * Removes nodes of collections that no longer exist (e.g. a dropped bucket's files and chunks)
    * and reloads their databases.
    */
   public void removeCollections(List collections) {
      // Every element is cast to CollectionNode, then each affected database is refreshed once
      // through refreshCollectionsOf.
      if (collections != null && !collections.isEmpty()) {
         for (Object node : collections) {
            ((CollectionNode)node).remove();
         }
         this.refreshCollectionsOf(collections);
      }
   }

   public void removeConnection(ConnectionNode connNode) {
      // Does nothing for a null node or a node without a connection.
      if (connNode != null && connNode.getConnection() != null) {
         this.closeConnection(connNode.getConnection());
      }
   }

   /**
    * Deletes the selected tree items, which are all of one kind: databases, collections or views,
    * indexes are dropped (each asks first); connections are closed.
    */
   public void deleteItems(List nodes) {
      // Only the first element's type decides the action, so the list is taken to be of one kind.
      // The checks run in this order, and the first match wins.
      if (nodes == null || nodes.isEmpty()) {
         return;
      }
      Object first = nodes.get(0);
      if (first instanceof DatabaseNode) {
         this.dropDatabases(nodes);
      } else if (first instanceof IndexNode) {
         this.dropIndexes(nodes);
      } else if (first instanceof DataSource) {
         this.dropCollections(nodes);
      } else if (first instanceof ConnectionNode) {
         // Iterates a copy, because closing a connection removes its node from navigatorNodes; the
         // loop stays intact even when the given list is that same list.
         for (Object node : new ArrayList(nodes)) {
            this.removeConnection((ConnectionNode)node);
         }
      }
   }

   /** Hides (flag true) or unhides the selected indexes; other kinds of items have no such state. */
   public void toggleItems(List nodes, boolean flag) {
      // Any list whose first element is not an IndexNode is ignored.
      if (nodes != null && !nodes.isEmpty() && nodes.get(0) instanceof IndexNode) {
         this.setIndexHidden(nodes, flag);
      }
   }

   /**
    * Reads the collection's validator, validation level and action off the UI thread; the callback
    * gets them (or the error) on the UI thread.
    */
   public void fetchValidationInfo(Connection connection, String databaseName, String collectionName, Function<ValidationRules, ?> callback) {
      // Runs on the background executor. An unknown collection makes first() return null and
      // leaves the defaults in place. A collection without a validator gets an empty Document, and
      // the level and action stay null when absent. Errors are stored in rules.error instead of
      // being thrown, so the callback always runs, through asyncExec on the UI thread.
      CompletableFuture.supplyAsync(() -> {
         ValidationRules rules = new ValidationRules();
         try {
            Document info = connection.getDatabase(databaseName).listCollections().filter(new Document("name", collectionName)).first();
            Document options = info == null ? null : (Document)info.get("options");
            if (options != null) {
               rules.validator = options.get("validator", new Document());
               rules.level = options.getString("validationLevel");
               rules.action = options.getString("validationAction");
            }
         } catch (Exception error) {
            rules.error = error;
         }
         return rules;
      }, this.backgroundExecutor).thenAccept((rules) -> {
         Display.getDefault().asyncExec(() -> {
            callback.apply(rules);
         });
      });
   }

   /**
    * Sets the collection's validator with collMod off the UI thread; onDone gets null or the
    * error on the UI thread.
    */
   public void updateValidator(Connection connection, String databaseName, String collectionName, ValidationRules rules, Consumer<Throwable> onDone) {
      CompletableFuture.runAsync(() -> {
         // Null rules give an empty validator. Level and action are added only when non-empty:
         // level "moderate" with an empty action gives {collMod: name, validator: ...,
         // validationLevel: "moderate"}.
         Document command = new Document("collMod", collectionName).append("validator", rules.validator == null ? new Document() : rules.validator);
         if (!Strings.isNullOrEmpty(rules.level)) {
            command.append("validationLevel", rules.level);
         }
         if (!Strings.isNullOrEmpty(rules.action)) {
            command.append("validationAction", rules.action);
         }
         // A command the server rejects throws here, which completes the future with that error.
         connection.getDatabase(databaseName).runCommand(command);
      }, this.backgroundExecutor).whenComplete((ignored, error) -> {
         // A failure inside runAsync reaches whenComplete wrapped in a CompletionException, so the
         // cause is unwrapped; onDone gets null on success or the underlying exception.
         Throwable cause = error instanceof java.util.concurrent.CompletionException && error.getCause() != null ? error.getCause() : error;
         Display.getDefault().asyncExec(() -> {
            onDone.accept(cause);
         });
      });
   }
}
