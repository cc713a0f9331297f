/*
 * Coordinates the main window's workspace: it opens SQL, IntelliShell, collection, editor, search,
 * compare/sync and schema-explorer tabs in workspace areas, and persists the window's splitter and
 * task-bar layout. Open requests for SQL and IntelliShell go to the connection tree view when that
 * view has focus or preferConnectionTree is set. Otherwise they use the connection content of the
 * active tab, and fall back to the tree when that content is unusable. The SQL path runs
 * openSqlTab, then openSqlQueryTab for the feature check, then createSqlQueryTab. The IntelliShell
 * path runs openIntelliShellForActiveTab, then openIntelliShellTab for the auth check and error
 * wrapping, then createIntelliShellTab on the UI thread. Background jobs go to the app
 * controller's runners, followed by a task-bar update, and a daemon timer refreshes the
 * notification area.
 */
package t3.eldanex.gui;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.common.notifications.NotificationFetcher;
import t3.common.notifications.settings.NotificationSettings;
import t3.compare.ui.CompareSyncHost;
import t3.compare.ui.CompareSyncView;
import eldanex.gui.CollectionTab;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingConfig;
import t3.eldanex.gui.dsl.DslJobConfig;
import t3.eldanex.gui.editor.CollectionEditorTab;
import t3.eldanex.gui.intellishell.HandledShellException;
import t3.eldanex.gui.intellishell.IntelliShellPanel;
import t3.eldanex.gui.intellishell.ShellTemplate;
import t3.eldanex.gui.intellishell.script.source.ScriptHistoryListener;
import t3.eldanex.gui.intellishell.script.source.ScriptSource;
import t3.eldanex.gui.layout.MainLayout;
import t3.eldanex.gui.notifications.NotificationArea;
import t3.eldanex.gui.search.SearchTab;
import t3.eldanex.gui.sql.SqlQueryTab;
import t3.eldanex.mongodb.app.AppController;
import t3.schema.SchemaSource;
import t3.schema.explorer.SchemaExplorerModel;
import t3.schema.explorer.SchemaExplorerTab;
import t3.utils.Feature;
import t3.utils.Product;
import t3.utils.PropertyMap;
import t3.utils.TreeItemFinder;
import t3.utils.actions.JobAction;
import t3.utils.analytics.Analytics;
import t3.utils.codegen.mongoshell.ShellScriptGenerator;
import t3.utils.connman.ConnectAction;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.ReadOnlyMode;
import t3.utils.connman.address.DirectAddress;
import t3.utils.export.ExportJob;
import t3.utils.export.MultiTargetExportJob;
import t3.utils.export.targets.ExportTarget;
import t3.utils.gui.dialogs.Dialogs;
import t3.utils.nodes.CompareSelection;
import t3.utils.nodes.ReplicaMemberNode;
import t3.utils.nodes.TreeNode;
import t3.utils.persistence.PersistentState;
import t3.utils.persistence.PersistentStateOwner;
import t3.utils.preferences.AppPreferences;
import t3.utils.preferences.CollectionViewType;
import t3.utils.query.model.QueryDefinition;
import t3.utils.shell.ShellConfig;
import t3.utils.shell.ShellSource;
import t3.utils.sqlexport.SqlExportConfig;
import t3.utils.ssh.SshSessionException;
import t3.utils.tasks.progress.DefaultProgressReporterFactory;
import t3.utils.tasks.progress.ProgressReporterFactory;
import t3.utils.ui.NotificationPopup;
import t3.utils.ui.SplitPane;
import t3.utils.ui.TabTitleProvider;
import t3.utils.ui.TabUtils;
import t3.utils.widgets.tabs.ConnectionTabContent;
import t3.utils.ui.workspace.WorkspaceArea;
import t3.utils.ui.workspace.WorkspaceManager;
import t3.utils.ui.workspace.WorkspaceTab;
import t3.utils.ui.workspace.WorkspaceTabContent;
import t3.utils.ui.workspace.WorkspaceTabFolder;

public final class MainWindow implements PersistentStateOwner {

    /**
     * Parent for dialogs raised by this window; several methods check whether it is disposed
     * before they touch any UI.
     */
    final Shell shell;
    private AppController appController;
    private SchemaExplorerModel schemaModel;
    private NotificationArea notificationArea;
    /**
     * Supplies the active area and creates and selects the tabs for compare/sync and the schema
     * explorer.
     */
    WorkspaceManager workspaceManager;
    /**
     * Replaced on each call to scheduleNotificationUpdates, which cancels the previous timer first
     * so only one schedule stays live.
     */
    private Timer notificationTimer;
    private SplitPane splitPane;
    private MainLayout mainLayout;
    /**
     * When true, SQL and IntelliShell open requests go to the connection tree even if the tree
     * does not have focus.
     */
    private boolean preferConnectionTree;
    /**
     * Only read by createState, which streams it, so it must be non-null by the time state is
     * saved.
     */
    private int[] expandedWeights;
    /**
     * Insertion-ordered, so fireRefresh runs listeners in the order they were added; adding the
     * same Runnable twice keeps a single entry.
     */
    private final Set<Runnable> refreshListeners = new LinkedHashSet<>();

    public void showDropDatabaseError(Throwable e) {
        // Showing a dialog on a disposed SWT shell throws, so the error is dropped once the window
        // is gone.
        if (shell.isDisposed()) {
            return;
        }
        Dialogs.showError(shell, "Failed to drop database", e);
    }

    /**
     * Opens an SQL tab for the collection of the active tab, or lets the connection tree handle it
     */
    public void openSqlTabForSelection() {
        openSqlTab(workspaceManager.getActiveArea());
    }

    /**
     * Decision order: a focused tree or the preference flag wins first. Then comes active
     * connection content with a valid database name and a connection. Anything else falls back to
     * the tree.
     */
    void openSqlTab(WorkspaceArea area) {
        WorkspaceTabFolder folder = area.getTabFolder();
        // No folder, or a disposed one, means there is nowhere to place a tab, so the request is
        // ignored rather than sent to the tree.
        if (folder == null || folder.isDisposed()) {
            return;
        }

        ConnectionTreeView treeView = mainLayout.getConnectionTreeView();
        if (treeView.isFocused() || preferConnectionTree) {
            treeView.openSqlTab();
            return;
        }

        ConnectionTabContent content = getActiveConnectionContent(folder);
        // For example, an active tab whose content is missing, fails isInvalidDatabaseName, or has
        // no connection sends the request to the tree instead.
        if (content == null || isInvalidDatabaseName(content.getDatabaseName()) || content.getConnection() == null) {
            treeView.openSqlTab();
            return;
        }

        openSqlQueryTab(area, content.getConnection(), content.getDatabaseName(), content.getCollectionName());
    }

    /**
     * Returns null when the area's folder is missing or disposed, or when the SQL feature is
     * unavailable, so callers must handle a null tab.
     */
    public SqlQueryTab openSqlQueryTab(WorkspaceArea area, Connection connection, String dbName, String collectionName) {
        WorkspaceTabFolder folder = area.getTabFolder();
        if (folder == null || folder.isDisposed())
            return null;

        if (!Product.checkFeature(shell, Feature.SQL_QUERY)) {
            // If SQL is configured as the default collection view but the edition lacks it, the
            // preference is switched to the collection view and saved, and the user is told why.
            if (AppPreferences.getInstance().getDefaultCollectionView() == CollectionViewType.SQL) {
                AppPreferences.getInstance().setDefaultCollectionView(CollectionViewType.COLLECTION_VIEW);
                AppPreferences.getInstance().save();
                Dialogs.showInfo(getShell(),
                        "Default View",
                        "You currently have the SQL tab configured as your default collection view.\n\n"
                                + "Unfortunately, the SQL tab is not available in your current edition of "
                                + Product.getName()
                                + ".\n\n"
                                + "We have activated the default collection view tab for you. You can change this setting at any time in the 'General' section of your preferences.");
            }
            return null;
        }

        // Analytics are recorded only after the feature check passes.
        Analytics.INSTANCE.logOpenedSqlTab();

        return createSqlQueryTab(area, connection, dbName, collectionName);
    }

    /**
     * Skips the feature check and analytics. The tab is created first because SqlQueryTab.create
     * receives it, and it is selected only after the content exists.
     */
    private SqlQueryTab createSqlQueryTab(WorkspaceArea area, Connection connection, String dbName, String collectionName) {
        WorkspaceTabFolder folder = area.getTabFolder();
        WorkspaceTab tab = folder.createTab(area);
        SqlQueryTab sqlTab = SqlQueryTab.create(area, 0, connection, dbName, collectionName, this, tab);
        folder.select(tab);
        return sqlTab;
    }

    /**
     * Opens IntelliShell for the collection of the active tab, or lets the connection tree handle it
     */
    public void openIntelliShellForSelection() {
        openIntelliShell(workspaceManager.getActiveArea());
    }

    /**
     * Uses the same routing rules as openSqlTab. Both callbacks are no-ops, and a false result
     * from the active-tab path hands the request to the tree.
     */
    public void openIntelliShell(WorkspaceArea area) {

        ConnectionTreeView treeView = mainLayout.getConnectionTreeView();
        if (treeView.isFocused() || preferConnectionTree) {
            treeView.openIntelliShell();
            return;
        }

        if (!openIntelliShellForActiveTab(area, tab -> {
        }, e -> {
        })) {
            treeView.openIntelliShell();
        }

    }

    /**
     * Returns false when there is no live active tab, or when the database name is invalid, in
     * which case onError receives an IllegalArgumentException first. It returns true otherwise,
     * including when non-connection content is delegated to the tree.
     */
    public boolean openIntelliShellForActiveTab(WorkspaceArea area, Consumer onOpened, Consumer onError) {
        WorkspaceTab tab = area.getActiveTab();
        if (TabUtils.isNullOrDisposed(tab)) {
            return false;
        }

        final WorkspaceTabContent content = tab.getContent();
        if (content instanceof ConnectionTabContent) {
            ConnectionTabContent connectionContent = (ConnectionTabContent) content;
            if (isInvalidDatabaseName(connectionContent.getDatabaseName())) {
                onError.accept(new IllegalArgumentException("Invalid database name: " + connectionContent.getDatabaseName()));
                return false;
            }
            // Opens a new tab with the collection-find template, titled from the active tab. The
            // null composite and panel callback select tab mode rather than embedded mode.
            openIntelliShellTab(area, connectionContent.getConnection(),
                    connectionContent.getDatabaseName(),
                    ShellTemplate.COLLECTION_FIND, connectionContent.getCollectionName(),
                    null,
                    tab::getTitle,
                    onOpened,
                    onError,
                    null,
                    null
            );
        } else {
            mainLayout.getConnectionTreeView().openIntelliShell();
        }
        return true;
    }

    public void openIntelliShellTab(WorkspaceArea area,
                                    Connection connection,
                                    String dbName, ShellTemplate template,
                                    String collectionName,
                                    Supplier scriptSupplier,
                                    TabTitleProvider titleProvider,
                                    Consumer onOpened,
                                    Consumer onError,
                                    Composite composite,
                                    Consumer onPanelCreated) {
        // A missing connection or connection info returns silently; onError is not called in this
        // case.
        if (connection == null || connection.getConnectionInfo() == null) {
            return;
        }

        Logger.debug("Opening IntelliShell on " + connection.getConnectionInfo().getDisplayName() + "...");
        ConnectionInfo connectionInfo = connection.getConnectionInfo();
        // Error dialogs are parented to the embedding composite's shell when one is given,
        // otherwise to the tab folder's shell.
        Consumer<Exception> errorHandler = createShellErrorHandler(onError,
                null != composite ? composite.getShell() : area.getTabFolder().getShell());

        final ShellConfig shellConfig = connectionInfo.getShellConfig();
        // Only a legacy shell type from the bundled source is checked for authentication support;
        // any other shell configuration skips the switch.
        if (shellConfig != null && shellConfig.getShellType().isLegacyShell() && shellConfig.getSource().equals(ShellSource.BUNDLED)) {

            switch (connection.getConnectionInfo().getAuthMode()) {

                case KERBEROS:
                case LDAP:
                    // The bundled shell does not support these authentication methods
                    new LinkMessageDialog(this,
                            null != composite ? composite.getShell() : area.getShell(),
                            "Unsupported Authentication Method",
                            null,
                            "KERBEROS and LDAP authentication methods are not supported by the bundled 'mongo' shell executable.\n\n"
                                    + "You can download the Enterprise 'mongo' shell from",
                            MessageDialog.INFORMATION,
                            new String[]{IDialogConstants.OK_LABEL},
                            0,
                            "https://www.mongodb.com/download-center/enterprise")
                            .open();

                    // After the link dialog closes, this plain Exception reaches the wrapped
                    // handler's generic branch, so onError is called and the "Unable to open
                    // shell" dialog also appears.
                    errorHandler.accept(new Exception("KERBEROS and LDAP authentication methods are not supported by the bundled 'mongo' shell executable.\n\n"
                            + "Please configure " + Product.getName() + " to use the Enterprise 'mongo' shell."));
                    return;

                default:
                    break;
            }
        }

        Analytics.INSTANCE.logOpenedIntelliShell();
        // The wrapped errorHandler, not the caller's raw onError, becomes the panel's error
        // callback.
        createIntelliShellTab(area, connection, dbName, template, collectionName, scriptSupplier, titleProvider, onOpened, errorHandler, composite, onPanelCreated);

    }

    /**
     * Wraps the given error consumer so that shell start-up errors are also reported in a dialog
     */
    public Consumer<Exception> createShellErrorHandler(final Consumer<Exception> onError, final Shell shell) {
        // onError runs first in every case; the dialog is extra. Rethrowing inside the try lets
        // the catch clauses sort the error by type: a HandledShellException shows nothing more,
        // and an SshSessionException gets an SSH-specific message.
        return e -> {
            onError.accept(e);
            final String errMsg = "Unable to open shell";
            String msg = null;

            try {
                if (e instanceof HandledShellException) {
                    return;
                } else {
                    throw e;
                }
            } catch (SshSessionException sessionException) {
                msg = "Unable to open SSH session.\n\n" + sessionException.getMessage() + "\n\n" + "Please select review your connection settings.";
                Logger.error(sessionException);
            } catch (Exception ex) {
                // An error whose cause is an IllegalArgumentException with message "X509" gets an
                // information dialog, on the parameter shell via syncExec, with no error dialog.
                // Every other exception gets the generic message.
                if (ex.getCause() instanceof IllegalArgumentException && "X509".equals(ex.getCause().getMessage())) {
                    this.shell.getDisplay().syncExec(() -> MessageDialog.openInformation(shell, "IntelliShell", ex.getMessage()));
                    Logger.error(ex);
                    return;
                }

                msg = "The shell executable cannot be run due to the following reason:\n\n" + ex.getMessage();
                Logger.error(ex);
            }

            // This dialog uses the window's own shell field, not the shell parameter, which only
            // parents the X509 dialog.
            Dialogs.showErrorMessage(this.shell, errMsg, msg);
        };
    }


    /**
     * The whole body runs through TabUtils.syncExec. A null composite means a new closable
     * workspace tab; a non-null composite embeds the panel there with no tab.
     */
    public void createIntelliShellTab(final WorkspaceArea area, final Connection connection, final String dbName, final ShellTemplate template, final String collectionName, final Supplier scriptSupplier, final TabTitleProvider titleProvider, final Consumer onOpened, final Consumer onError, final Composite composite, final Consumer onPanelCreated) {
        final WorkspaceTabFolder folder = area.getTabFolder();
        TabUtils.syncExec(new Runnable() {
            public void run() {
                // The tab stays null in embedded mode, so every later use of tab sits behind a
                // null-composite check.
                final WorkspaceTab tab = composite == null ? folder.createTab(area) : null;

                final IntelliShellPanel shellPanel = IntelliShellPanel.create(null != composite ? composite : area, tab, connection,
                        dbName, template, collectionName,
                        scriptSupplier, titleProvider,
                        null != composite);

                if (null == composite) {
                    // The rename listener and control are set before initialize, and selection
                    // happens before onOpened, so the callback sees a visible, ready tab.
                    tab.setShowClose(true);
                    tab.addListener("ScriptEditorRename", renamed -> shellPanel.setTitle(renamed.getText()));
                    tab.setControl(shellPanel);
                    shellPanel.initialize();
                    folder.select(tab);
                    onOpened.accept(tab);
                } else {
                    onPanelCreated.accept(shellPanel);
                }

                if (null == composite) {
                    // In tab mode a start failure is reported and the tab is then closed with
                    // close(true); in embedded mode onError is passed straight through and the
                    // panel is laid out.
                    shellPanel.getController().start(() -> {
                    }, e -> {
                        onError.accept(e);
                        tab.close(true);
                    });
                } else {
                    shellPanel.getController().start(() -> {
                    }, onError);
                    shellPanel.layout(true, true);
                }
            }
        });
    }

    /**
     * Generates a shell script from the given query and shows it in the IntelliShell tab
     */
    public void loadQueryIntoIntelliShell(WorkspaceTabFolder folder, WorkspaceTab tab, QueryDefinition query) {
        // The tab's content must be an IntelliShellPanel; this cast sits outside the try, so a
        // mismatch throws to the caller instead of being logged.
        final IntelliShellPanel is = (IntelliShellPanel) tab.getContent();
        folder.select(tab);
        try {
            final String initialPostQueryString = new ShellScriptGenerator().generate(query);
            String scriptString = initialPostQueryString;
            // Removes a leading marker line the generator may emit. For example, "// Requires
            // official MongoShell 3.6+\ndb.c.find()" becomes "db.c.find()" after the cut at the
            // first newline and trim.
            if (scriptString.startsWith("// Requires official MongoShell 3.6+\n")) {
                scriptString = scriptString.substring(scriptString.indexOf("\n") + 1).trim();
            }
            is.getController().setScript(scriptString, true);
        } catch (final Exception e) {
            Logger.error(e, "Failed to open IntelliShell Tab. Possible reason is failure load script from string.");
        }
    }

    /**
     * Loads the given script into the IntelliShell tab
     */
    public void loadScriptIntoIntelliShellTab(WorkspaceTabFolder folder, WorkspaceTab tab, ScriptSource script, Runnable callback) {
        // Same precondition as above: the tab's content must be an IntelliShellPanel, and the cast
        // is outside the try.
        final IntelliShellPanel is = (IntelliShellPanel) tab.getContent();
        folder.select(tab);
        try {
            is.getController().loadScript(script, callback);
        } catch (final Exception e) {
            Logger.error(e, "Failed to open IntelliShell Tab. Possible reason is failure in loading the file.");
        }
    }

    /**
     * Loads the given script into the editor of an IntelliShell panel
     */
    public void loadScriptIntoIntelliShell(IntelliShellPanel is, ScriptSource script, Runnable callback) {
        // Works on an already obtained panel, so it suits embedded panels that have no tab; load
        // failures are only logged.
        try {
            is.getController().loadScript(script, callback);
        } catch (final Exception e) {
            Logger.error(e, "Failed to open IntelliShell Tab. Possible reason is failure in loading the file.");
        }
    }

    /**
     * The copy opens in the original tab's own area when its parent is a WorkspaceArea, otherwise
     * in the active area.
     */
    private CollectionTab duplicateCollectionTab(final CollectionTab p) {
        final String dbname = p.getDatabaseName();
        final String collection = p.getCollectionName();
        final Connection connection = p.getConnection();
        WorkspaceArea parent = workspaceManager.getActiveArea();
        final Composite parentComp = p.getParent();
        if (parentComp instanceof WorkspaceArea) {
            parent = (WorkspaceArea) parentComp;
        }
        return openCollectionTab(parent, dbname, collection, connection);
    }

    /**
     * Reopens the same database and collection in a new editor tab, passing null for the three
     * extra arguments.
     */
    private CollectionEditorTab duplicateEditorTab(final CollectionEditorTab p) {
        final String dbname = p.getDatabaseName();
        final String collection = p.getCollectionName();
        final Connection connection = p.getConnection();
        WorkspaceArea parent = workspaceManager.getActiveArea();
        final Composite parentComp = p.getParent();
        if (parentComp instanceof WorkspaceArea) {
            parent = (WorkspaceArea) parentComp;
        }
        return openCollectionEditorTab(parent, connection, dbname, collection, null, null, null);
    }

    /**
     * Calls createSqlQueryTab directly, so duplicating skips the edition check and analytics of
     * openSqlQueryTab.
     */
    private SqlQueryTab duplicateSqlQueryTab(final SqlQueryTab p) {
        final String dbname = p.getDatabaseName();
        final String collection = p.getCollectionName();
        final Connection connection = p.getConnection();
        WorkspaceArea parent = workspaceManager.getActiveArea();
        final Composite parentComp = p.getParent();
        if (parentComp instanceof WorkspaceArea) {
            parent = (WorkspaceArea) parentComp;
        }
        return createSqlQueryTab(parent, connection, dbname, collection);
    }

    /**
     * Creates the tab before the content because CollectionTab.create receives it, then selects it
     * and moves focus into the new view.
     */
    private CollectionTab openCollectionTab(final WorkspaceArea parent, final String dbname, final String collection, final Connection connection) {
        final WorkspaceTab tab = parent.getTabFolder().createTab(parent);
        final CollectionTab collectionTab = CollectionTab.create(parent, 0, false, connection, dbname, collection, true, this, tab);
        parent.getTabFolder().select(tab);
        collectionTab.setFocus();
        return collectionTab;
    }

    /**
     * Here the SearchTab is built before its tab. init is called only after setControl, and focus
     * follows selection.
     */
    private void openSearchTab(final WorkspaceArea parent, final String dbName, final String collName, final Connection conn) {
        final SearchTab searchTab = SearchTab.create(conn, dbName, collName, parent);
        final WorkspaceTab tab = parent.getTabFolder().addTab(parent, false);
        tab.setShowClose(true);
        tab.setText("Search in: <all collections>");
        tab.setControl(searchTab);
        searchTab.init();
        parent.getTabFolder().select(tab);
        searchTab.setFocus();
    }

    public CompareSyncHost createCompareSyncHost() {
        return new MainWindowCompareSyncHost(this);
    }

    /**
     * Returns false without opening anything when the edition lacks compare/sync. A null
     * connection is allowed and yields a view with null connection info.
     */
    private boolean openCompareSync(final Connection connection, final CompareSelection selection) {
        if (!Product.checkFeature(shell, Feature.COMPARE_AND_SYNC)) {
            return false;
        }

        Analytics.INSTANCE.logOpenedDataCompareAndSync();

        final WorkspaceArea parent = workspaceManager.getActiveArea();
        final WorkspaceTab tab = workspaceManager.addTab(parent, false);
        tab.setShowClose(true);
        tab.setText("Compare/Sync");
        ConnectionInfo connectionInfo = null;
        if (connection != null) {
            connectionInfo = connection.getConnectionInfo();
        }
        final CompareSyncView view = CompareSyncView.create(parent, tab, null, connectionInfo, createCompareSyncHost(), selection);
        tab.setControl(view);
        workspaceManager.select(tab);
        return true;
    }

    /**
     * Every explorer tab opened here shares the window's schemaModel and lands in the currently
     * active area.
     */
    public SchemaExplorerTab openSchemaExplorer(final StyledString tabName, final SchemaSource source) {
        Analytics.INSTANCE.logOpenedSchemaExplorer();

        final WorkspaceArea area = workspaceManager.getActiveArea();
        final SchemaExplorerTab explorer = SchemaExplorerTab.create(area, schemaModel, source);
        final WorkspaceTab tab = workspaceManager.createTab(area);
        tab.setShowClose(true);
        tab.setStyledText(tabName);
        tab.setControl(explorer);
        workspaceManager.select(tab);
        return explorer;
    }

    /**
     * Returns false when TreeItemFinder does not find the node. Otherwise the item is expanded,
     * scrolled into view and selected before the view is activated, which takes focus only when
     * focus is true.
     */
    public boolean selectInConnectionTree(final TreeNode node, final boolean focus) {
        final ConnectionTreeView ex = mainLayout.getConnectionTreeView();
        final Tree tree = ex.getViewer().getTree();
        final TreeItem item = TreeItemFinder.find(tree.getItems(), node);
        if (item == null) {
            return false;
        }
        item.setExpanded(true);
        tree.showItem(item);
        tree.setSelection(item);
        ex.activate(focus);
        return true;
    }

    /**
     * Returns false only when the user declines a close confirmation. Processing stops at that
     * tab, and tabs already disposed stay closed. A disposed shell, a null connection or any
     * exception counts as success.
     */
    public boolean closeConnectionTabs(final Connection connection) {
        if (shell.isDisposed()) {
            return true;
        }
        if (connection == null) {
            return true;
        }
        try {
            for (WorkspaceTab tab : getConnectionTabs()) {
                final ConnectionTabContent content = (ConnectionTabContent) tab.getContent();
                // Matching is by identity, so a tab holding a different Connection object for the
                // same server is left alone.
                if (content.getConnection() != connection) {
                    continue;
                }
                if (content.closesWithConnection()) {
                    if (TabUtils.confirmClose(tab)) {
                        tab.dispose();
                    } else {
                        return false;
                    }
                } else if (content instanceof SchemaExplorerTab) {
                    ((SchemaExplorerTab) content).disconnect();
                }
            }
            return true;
        } catch (Exception ex) {
            Logger.error(ex);
            return true;
        }
    }

    /**
     * Connections are updated before the scan so reconnect sees current state. The connection must
     * be non-null, and only tabs that lost their connection and carry its id are reconnected.
     */
    public void reattachConnectionTabs(final Connection connection) {
        getInstance().getConnectionManager().updateConnections();

        for (WorkspaceTab tab : getConnectionTabs()) {
            if (tab.getContent().isConnectionTab()) {
                final ConnectionTabContent content = (ConnectionTabContent) tab.getContent();
                if (content.getConnection() == null && Objects.equals(content.getConnectionId(), connection.getId())) {
                    content.reconnect();
                }
            }

        }
    }

    /**
     * Gathers connection tabs from every live folder, in folder order and then tab order. With no
     * folders, reduce finds nothing and an empty list is returned.
     */
    private List<WorkspaceTab> getConnectionTabs() {
        return WorkspaceTabFolder.getAll()
                .stream()
                .filter(folder -> folder != null && !folder.isDisposed())
                .map(folder -> Arrays.stream(folder.getTabs()).filter(tab -> tab.getContent() instanceof ConnectionTabContent))
                .reduce(Stream::concat)
                .orElse(Stream.empty())
                .collect(Collectors.toList());
    }


    public void connectToReplicaMember() {
        final TreeItem[] items = mainLayout.getConnectionTreeView().getSelectedItems();
        // Exactly one selected item is required, and it must hold a ReplicaMemberNode.
        if ((items == null) || (items.length != 1)) {
            return; // Only allow this functionality on 1 item
        }

        final TreeItem item = items[0];
        final Object data = item.getData();
        if (!(data instanceof ReplicaMemberNode)) {
            return;
        }

        final ReplicaMemberNode node = (ReplicaMemberNode) data;
        final DirectAddress address = new DirectAddress(node.getAddress());
        // Builds a direct-address copy of the replica set's connection info that keeps the node's
        // color, the credentials and the advanced settings.
        final ConnectionInfo info = node.getConnectionInfo().copyFor(address);
        info.getAppearance().setColor(node.getColor());
        info.setCredentials(node.getConnectionInfo().getCredentials());
        info.getAdvancedSettings().copyFrom(node.getConnectionInfo().getAdvancedSettings());

        final ConnectionOptions options = new ConnectionOptions(this.getShell());
        options.setDescription("Direct connection to Replica Member", node.getAddress().toString());
        // Read-only mode is on only when the edition has the read-only lock feature and the copied
        // info is marked read-only.
        options.setReadOnlyMode(ReadOnlyMode.of((Product.hasFeature(Feature.READ_ONLY_LOCK) && info.isReadOnly())));

        this.appController.connect(info, options, node.getAddress(), ConnectAction.CONNECT);
    }

    private void showNotificationPopup() {
        final NotificationPopup popup = new NotificationPopup(shell, this.notificationArea);
        popup.show(90);
    }

    /**
     * The old timer is cancelled even when notificationArea is null, in which case no new one is
     * made. The new timer is a daemon, first runs after 1000 ms, then repeats every 86,400,000 ms
     * (one day).
     */
    private void scheduleNotificationUpdates() {
        if (this.notificationTimer != null) {
            this.notificationTimer.cancel();
        }
        if (this.notificationArea != null) {
            (this.notificationTimer = new Timer("LegacyLicenseManager: Notifications", true)).scheduleAtFixedRate(
                    new NotificationUpdateTask(this),
                    Duration.of(1, ChronoUnit.SECONDS).toMillis(),
                    Duration.of(1, ChronoUnit.DAYS).toMillis());
        }
    }

    public void updateNotificationArea() {
        // Any Throwable, including errors, is caught and logged, so a failed fetch cannot
        // propagate into refresh or the timer task.
        try {
            NotificationFetcher fetcher = new NotificationFetcher(Product.getVersion(), Product.getEdition(), NotificationSettings.getInstance().getEndpoint());
            fetcher.fetchInto(this.notificationArea);
        } catch (Throwable th) {
            Logger.error(th, "Failed to update the notification area.");
        }
    }

    public void runExport(final ExportJob job, final boolean openInEditor) {
        // Each run gets a fresh progress reporter factory; the task bar is updated after the job
        // is handed to the runner.
        this.appController.getExportRunner().run(job, this.createProgressReporterFactory(), openInEditor);
        mainLayout.updateTaskBar();
    }

    public void runDataMasking(final DataMaskingConfig config, final List ss, final boolean openInEditor) {
        this.appController.getDataMaskingRunner().run(config, ss, openInEditor);
        mainLayout.updateTaskBar();
    }

    public void runDslJob(final DslJobConfig dslJobConfig, final boolean b) {
        this.appController.getDslJobRunner().run(dslJobConfig, b);
    }

    public void runMultiTargetExport(final MultiTargetExportJob export, final boolean openInEditor) {
        // On editor close or show, this reveals the output file of the first target only, posted
        // asynchronously; the export must have at least one target by then.
        final Runnable onCloseEditorOrShow = () -> TabUtils.asyncExec(() -> {
            final ExportTarget slice = (ExportTarget) export.getTargets().get(0);
            this.appController.revealFile(slice.getOutput().getPath());

        });

        this.appController.getExportRunner().run(export, this.createProgressReporterFactory(), onCloseEditorOrShow, openInEditor);
        mainLayout.updateTaskBar();
    }

    public void runSqlExport(final SqlExportConfig export, final boolean openInEditor) {
        this.appController.getJobRunner().runSqlExport(export, openInEditor);
        mainLayout.updateTaskBar();
    }

    public void runAction(final JobAction actionToUse, final boolean openInEditor) throws Exception {
        this.appController.getJobRunner().runAction(actionToUse.getType(), actionToUse, openInEditor);
        mainLayout.updateTaskBar();
    }

    public void runScript(final String jobName, final ScriptHistoryListener historyListener, final boolean openInEditor) {
        this.appController.getScriptRunner().run(jobName, historyListener, openInEditor);
        updateTaskBar();

    }

    /**
     * A new DefaultProgressReporterFactory is created per call; nothing is cached.
     */
    private ProgressReporterFactory createProgressReporterFactory() {
        return new DefaultProgressReporterFactory();
    }

    public void refreshTabs() {
        workspaceManager.refresh();
    }

    public void layoutTabs() {
        workspaceManager.layoutTabs();
    }

    /**
     * Resets the workspace, then refreshes it so the tabs reflect the reset state.
     */
    public void resetTabs() {
        workspaceManager.resetTabs();
        this.refreshTabs();
    }

    /**
     * Tabs are refreshed before the listeners run, so listeners see refreshed tabs.
     */
    public void fireRefresh() {
        refreshTabs();
        refreshListeners.forEach(Runnable::run);
    }

    public void addRefreshListener(Runnable runnable) {
        refreshListeners.add(runnable);
    }

    public void removeRefreshListener(Runnable runnable) {
        refreshListeners.remove(runnable);
    }

    private void onRefresh() {
    }

    /**
     * Order: notifications first, then the tab refresh with listeners, then app components, then
     * secondary windows, and the connection tree viewer last.
     */
    public void refresh() {
        updateNotificationArea();
        onRefresh();
        fireRefresh();
        AppComponents.refresh();
        getSecondaryWindows().forEach(SecondaryWindow::refresh);
        getConnectionTreeView().getViewer().refresh();
    }

    public MainLayout getMainLayout() {
        return this.mainLayout;
    }

    public void setPreferConnectionTree(boolean preferConnectionTree) {
        this.preferConnectionTree = preferConnectionTree;
    }

    public boolean isPreferConnectionTree() {
        return this.preferConnectionTree;
    }

    @Override
    public boolean isStatePersisted() {
        // Always true, so the window's state is always saved under the key below.
        return true;
    }

    @Override
    public String getStateKey() {
        return "AppWindow";
    }

    /**
     * Stores six layout properties. The two int weight arrays are boxed into lists, and
     * expandedWeights must be non-null or Arrays.stream throws.
     */
    public final MainWindowState createState() {
        MainWindowState state = new MainWindowState(this);
        PropertyMap properties = state.getProperties();
        properties.put("window.openConnectionsTree.weights", Arrays.stream(this.splitPane.getWeights()).boxed().collect(Collectors.toList()));
        properties.put("window.openConnectionsTree.expandedWeights", Arrays.stream(this.expandedWeights).boxed().collect(Collectors.toList()));
        properties.put("window.openConnectionsTree.treeViewWeights", this.mainLayout.getTreeViewWeights());
        properties.put("window.openConnectionsTree.collapsed", this.mainLayout.isTreeCollapsed());
        properties.put("window.taskBar.minimized", this.mainLayout.isTaskBarMinimized());
        properties.put("window.taskBar.poppedOut", this.mainLayout.isTaskBarPoppedOut());
        return state;
    }

    @Override
    public PersistentState getState() {
        // Builds a fresh snapshot on each call rather than caching one.
        return createState();
    }
}
