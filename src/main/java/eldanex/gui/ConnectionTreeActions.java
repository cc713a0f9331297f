package eldanex.gui;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.apache.tika.Tika;
import org.bson.Document;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.admin.users.AddUserListener;
import t3.admin.users.RemoveUserListener;
import t3.analysis.schema.Schema;
import t3.cloud.AtlasCluster;
import t3.common.crash.handling.CrashHandler;
import t3.common.license.LicenseStatus;
import t3.common.license.account.LicenseService;
import t3.common.notifications.FeedNotification;
import t3.common.notifications.NotificationFetcher;
import t3.common.licensing.License;
import t3.common.licensing.dialogs.LicenseDialog;
import t3.common.licensing.dialogs.manager.LicenseManagerDialog;
import t3.common.licensing.model.BasicLicense;
import t3.compare.model.ComparisonRunner;
import t3.e.analysistab.AnalysisTab;
import t3.e.analysistab.AnalysisWindow;
import t3.eldanex.gui.aggregation.editor.AggregationEditor;
import t3.eldanex.gui.bookmark.BookmarkTab;
import t3.eldanex.gui.bookmark.QueryEditor;
import t3.eldanex.gui.collections.CollectionQueries;
import t3.eldanex.gui.collections.NewCollectionDialog;
import t3.eldanex.gui.compat.ServerCapabilities;
import t3.eldanex.gui.currentops.CurrentOpsTab;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingJob;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingTab;
import t3.eldanex.gui.documents.prototype.DocumentPrototype;
import t3.eldanex.gui.documents.tab.DocumentTab;
import t3.eldanex.gui.editor.EditorView;
import t3.eldanex.gui.entries.PrototypeEntry;
import t3.eldanex.gui.functions.StoredFunctionsEditor;
import t3.eldanex.gui.gridfs.BucketEditor;
import t3.eldanex.gui.gridfs.GridFsView;
import t3.eldanex.gui.histogram.HistogramView;
import t3.eldanex.gui.index.IndexTab;
import t3.eldanex.gui.intellishell.IntelliShellView;
import t3.eldanex.gui.intellishell.script.panel.IntelliShellScriptPanel;
import t3.eldanex.gui.mapreduce.MapReduceView;
import t3.eldanex.gui.migrationfromsql.MigrationFromSqlTab;
import t3.eldanex.gui.migrationtosql.MigrationToSqlTab;
import t3.eldanex.gui.modules.ModuleView;
import t3.eldanex.gui.monitor.EditMonitorView;
import t3.eldanex.gui.navigator.Navigator;
import t3.eldanex.gui.notification.DefaultNotificationArea;
import t3.eldanex.gui.notification.NotificationArea;
import t3.eldanex.gui.overview.OverviewPanel;
import t3.eldanex.gui.panels.PanelView;
import t3.eldanex.gui.queries.QueryView;
import t3.eldanex.gui.query.manager.QueryManagerView;
import t3.eldanex.gui.reschema.ReschemaTab;
import t3.eldanex.gui.reschema.ReschemaUnit;
import t3.eldanex.gui.reschema.UnitNameValidator;
import t3.eldanex.gui.reschema.input.UnitNameInput;
import t3.eldanex.gui.search.SearchTab;
import t3.eldanex.gui.security.RoleEditor;
import t3.eldanex.gui.security.UserEditor;
import t3.eldanex.gui.shell.ShellQueryType;
import t3.eldanex.gui.sqltab.SqlTabPanel;
import t3.eldanex.gui.stats.AllStatsTab;
import t3.eldanex.gui.stats.CollectionStatsTab;
import t3.eldanex.gui.stats.DatabaseStatsTab;
import t3.eldanex.gui.stats.StatsTab;
import t3.eldanex.gui.tools.ToolPanel;
import t3.eldanex.gui.tools.ToolView;
import t3.eldanex.gui.users.RolesTab;
import t3.eldanex.gui.users.UsersTab;
import t3.eldanex.gui.validation.ValidatorDialog;
import t3.eldanex.gui.views.CollectionPrototype;
import t3.eldanex.gui.views.IndexPropertiesView;
import t3.eldanex.gui.views.InfoView;
import t3.eldanex.gui.views.ServerInfoView;
import t3.eldanex.gui.views.ServerStatusChartsView;
import t3.eldanex.gui.views.ServerStatusView;
import t3.eldanex.gui.views.ViewResultsView;
import t3.eldanex.gui.views.ViewTab;
import t3.eldanex.gui.views.editors.ViewEditor;
import t3.eldanex.gui.views.tasks.source.SourcePickerDialog;
import t3.eldanex.gui.whatsnew.WhatsNewView;
import t3.eldanex.gui.workspace.WorkspaceAdapter;
import t3.eldanex.mongodb.app.AppController;
import t3.folders.gui.FolderView;
import t3.reports.ReportSource;
import t3.reports.model.ReportTarget;
import t3.sqlnosql.connections.SqlConnection;
import t3.sqlnosql.context.SqlConnectionContext;
import t3.task.BsonFolderImportItem;
import t3.task.ui.ItemType;
import t3.task.ui.ItemTypeDialog;
import t3.tasks.gui.TasksTab;
import t3.utils.BackgroundThread;
import t3.utils.ClosedItems;
import t3.utils.ConnectionSelection;
import t3.utils.DatabaseNameValidator;
import t3.utils.DocumentType;
import t3.utils.Editor;
import t3.utils.ErrorText;
import t3.utils.Feature;
import t3.utils.FeatureGate;
import t3.utils.FileFilter;
import t3.utils.FileType;
import t3.utils.FutureHelper;
import t3.utils.NamedThread;
import t3.utils.Platform;
import t3.utils.PlatformUtils;
import t3.utils.Product;
import t3.utils.PropertyMap;
import t3.utils.ScriptDocument;
import t3.utils.TabType;
import t3.utils.TextUtils;
import t3.utils.UserCancelledException;
import t3.utils.access.model.RoleDefinition;
import t3.utils.access.model.UserDefinition;
import t3.utils.atlas.MongoDbAtlasFind;
import t3.utils.connman.ConnectOptions;
import t3.utils.connman.ConnectSource;
import t3.utils.connman.ConnectTrigger;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionException;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionSettings;
import t3.utils.connman.ConnectionTasks;
import t3.utils.connman.ConnectionUi;
import t3.utils.connman.Driver;
import t3.utils.connman.QuickConnectShortcuts;
import t3.utils.connman.ShellConnectionUi;
import t3.utils.connman.SqlConnectionStore;
import t3.utils.connman.ViewDefinition;
import t3.utils.connman.ViewInfo;
import t3.utils.connman.pool.ConnectionPool;
import t3.utils.connman.shard.ShardServer;
import t3.utils.connman.version.ServerVersion;
import t3.utils.connman.version.Version;
import t3.utils.conntree.BucketNode;
import t3.utils.conntree.CollectionNode;
import t3.utils.conntree.ConnectionNode;
import t3.utils.conntree.ConnectionTreeNode;
import t3.utils.conntree.DataSource;
import t3.utils.conntree.DatabaseNode;
import t3.utils.conntree.FunctionNode;
import t3.utils.conntree.IndexInfo;
import t3.utils.conntree.IndexNode;
import t3.utils.conntree.ReplicaNode;
import t3.utils.conntree.RoleNode;
import t3.utils.conntree.SchemaSource;
import t3.utils.conntree.User;
import t3.utils.conntree.UserNode;
import t3.utils.conntree.folders.BucketsNode;
import t3.utils.conntree.folders.CollectionsNode;
import t3.utils.conntree.folders.FunctionsNode;
import t3.utils.conntree.folders.RolesNode;
import t3.utils.conntree.folders.SystemCollectionsNode;
import t3.utils.conntree.folders.UsersNode;
import t3.utils.conntree.folders.ViewsNode;
import t3.utils.context.panel.PanelController;
import t3.utils.context.panel.TabPanelModel;
import t3.utils.docsview.CopyOperation;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocumentsView;
import t3.utils.document.DocumentColours;
import t3.utils.export.ClashMode;
import t3.utils.export.ImportJob;
import t3.utils.export.units.AppImportContext;
import t3.utils.export.CopyKind;
import t3.utils.export.CopyMode;
import t3.utils.export.CopyOptionsDialog;
import t3.utils.export.DatabaseCopyDialog;
import t3.utils.export.TargetMode;
import t3.utils.export.importing.ImportChoice;
import t3.utils.export.importing.ImportWizardModel;
import t3.utils.export.imports.AccessEditingSupport;
import t3.utils.export.imports.BsonFolderImportPanel;
import t3.utils.export.imports.CollectionImportPanel;
import t3.utils.export.imports.ImportPanel;
import t3.utils.export.imports.JsonImportPanel;
import t3.utils.export.imports.sql.SqlImportPanel;
import t3.utils.export.items.DatabaseExportItem;
import t3.utils.export.items.ExportItem;
import t3.utils.export.sources.ExportCollection;
import t3.utils.export.ExportTarget;
import t3.utils.export.jobs.ExportConfig;
import t3.utils.export.source.ExportSource;
import t3.utils.export.source.ExportSourceFactory;
import t3.utils.export.sources.ExportView;
import t3.utils.export.wizard.model.ExportWizardModel;
import t3.utils.export.wizard.model.dialog.ExportWizardDialog;
import t3.utils.export.ExportFormat;
import t3.utils.export.wizard.ui.ExportPanel;
import t3.utils.gui.dialogs.CollectionPickerDialog;
import t3.utils.gui.dialogs.CrashRecoveryDialog;
import t3.utils.gui.dialogs.InfoDialog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.NoticeDialog;
import t3.utils.gui.dialogs.ServerVersionDialog;
import t3.utils.gui.dialogs.StartupNotices;
import t3.utils.gui.theming.ThemeManager;
import t3.utils.gui.titlebar.DarkTitleBarStyler;
import t3.utils.gui.titlebar.LightTitleBarStyler;
import t3.utils.gui.titlebar.TitleBarStyler;
import t3.utils.gui.titlebar.TitleBarStyles;
import t3.utils.loaders.index.IndexDataLoader;
import t3.utils.mapreduce.MapReduceSource;
import t3.utils.query.QueryTab;
import t3.utils.settings.AppSettings;
import t3.utils.settings.IniSettings;
import t3.utils.settings.Settings;
import t3.utils.shortcuts.GlobalShortcuts;
import t3.utils.shortcuts.Shortcut;
import t3.utils.state.InstanceArgs;
import t3.utils.state.Restorable;
import t3.utils.state.SavedState;
import t3.utils.state.ShellEventListener;
import t3.utils.state.StateNode;
import t3.utils.state.StateStore;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.LayoutFactory;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.UiThread;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.Tab;
import t3.utils.swt.tabs.TabContent;
import t3.utils.swt.tabs.TabDocument;
import t3.utils.tabs.TabContext;
import t3.utils.target.TargetInfo;
import t3.utils.tasks.ProgressMode;
import t3.utils.tasks.Task;
import t3.utils.tasks.TaskHandle;
import t3.utils.tasks.TaskManager;
import t3.utils.tasks.TaskOption;
import t3.utils.tasks.TaskState;
import t3.utils.transfer.mongo.indexes.IndexValidator;
import t3.utils.transfer.mongo.indexes.MainWindow;
import t3.utils.usage.UsageLogger;
import t3.utils.widgets.FileSaveDialog;
import t3.utils.widgets.MultiFileDialog;
import t3.utils.widgets.WeightedSashForm;
import t3.utils.widgets.WidgetUtils;
import t3.utils.widgets.tabs.ConnectionTabContent;
import t3.utils.widgets.tabs.TabArea;
import t3.utils.widgets.tabs.TabAreaState;

/**
 * The main application window: its shell, menus, navigator and tab area.
 * <p>
 * It also saves and closes editor tabs, opens prototypes, starts tasks and switches the menu
 * actions of each shell; opens and creates tabs for views, indexes, users, roles, tasks and stats;
 * copies indexes, collections and views, creates collections, and deletes or toggles tree items;
 * routes tree and menu actions into tabs of the selected document and forwards tab-state calls to
 * the navigator; and reacts to shell events by keeping tree nodes, open editor tabs and connection
 * state in step. Every public handler does nothing once the shell is disposed.
 */
public final class ConnectionTreeActions implements Restorable, ShellEventListener {

    /**
     * The window built by the last getOrCreate call. It stays null until then, so static helpers
     * that read it, such as showTaskDialog and showWhatsNew, must run only after the window
     * exists.
     */
    private static ConnectionTreeActions instance;

    /**
     * The main window's shell. isMainShell compares against it by identity, and most handlers
     * return early once it is disposed.
     */
    final Shell shell;

    /**
     * Menu of the main shell, also stored in shellMenus under that shell. enableAllActions
     * switches its six global flags on whenever an action update targets the main shell.
     */
    private ShellMenu mainMenu;

    /**
     * Controller that does the server work, supplied after construction through setAppService or
     * setAppContext. The quick-connect shortcuts and the notification dismiss listener read it
     * only when they fire, so a null value during construction does no harm, but most tree actions
     * dereference it directly.
     */
    private AppController appService;
    /**
     * Analysis window set through setSchemaProvider. It is handed to every schema explorer tab
     * this class opens.
     */
    private AnalysisWindow schemaProvider;

    /**
     * Set by requestExit before the controller shuts down, so isIdle and isActive report false for
     * the rest of the shutdown.
     */
    private boolean exiting;
    /**
     * Changed only from outside through setSuspended; isIdle is false while it is set.
     */
    private boolean suspended = false;

    // Keep a reference to all the window icons, for later disposal
    final List windowIcons = new ArrayList();

    /**
     * Maps each shell (raw key) to its ShellMenu. initWidgets registers the main shell and the
     * tab-area hook registers every other shell that shows tabs; getShellState reads the map for
     * shortcut handling and for action updates.
     */
    protected HashMap shellMenus = new HashMap();

    private MenuBinder menuBinder;

    /**
     * Strip above the panes that shows keyed messages: the licence notice under LICENSE_NOTICE_ID
     * and feed items under their own ids. It is created before the splitter, so it sits above the
     * panes in the shell's single column.
     */
    private NotificationArea notificationArea;

    /**
     * Our main tabbed folder.
     */
    TabArea tabFolder;

    /**
     * Daemon timer that revalidates the licence every hour; a dispose listener cancels it with the
     * shell.
     */
    private Timer licenseTimer;

    private Label statusLabel = null;

    /**
     * Holds the two panes: index 0 is the navigator, index 1 the tab area. Its weights are
     * relative, so pixel widths, percentages and the million-based values from computeWeights all
     * work as weights.
     */
    private WeightedSashForm splitter;

    /**
     * Left pane with the connection tree, task bar and data session; most tree-driven actions read
     * their selection through it.
     */
    private Navigator navigator;

    /**
     * While busy is true, the open-selection actions ignore the active editor and work from the
     * tree selection only, and openServerStatus only refreshes the data session.
     */
    private boolean busy;

    /**
     * Weights to put back when the navigator expands. They are refreshed on collapse, on a sash
     * drop while collapsed and from the saved state; while the navigator is collapsed, the sash
     * tracker stores these instead of the live, shrunken weights.
     */
    private int[] expandedWeights;

    private int[] weights;

    /** Actions run whenever the task library changes (see runPendingTasks). */
    private final Set<Runnable> pendingTasks = new LinkedHashSet<>();

    /**
     * Carries rename notifications for collections and views; updateRenamedCollection and
     * updateRenamedItem fire through it.
     */
    private final ConnectionEvents connectionEvents = new ConnectionEvents();

    /** The window state taken as the shell closed; saved at exit, when the widgets are gone. */
    private SavedInstance closingState;

    /**
     * Daemon timer that reads the notification feed. scheduleNotificationUpdates cancels the old
     * timer before creating a new one.
     */
    private Timer notificationTimer;

    /**
     * Name-based UUID built from fixed bytes, so it is the same on every run. showLicenseWarning
     * uses it both to show the licence notice and to remove it again.
     */
    private static final UUID LICENSE_NOTICE_ID = UUID.nameUUIDFromBytes("licence-notice".getBytes(StandardCharsets.UTF_8));

    /**
     * Added to the shell only while the navigator is collapsed. Every shell resize then recomputes
     * weights that keep the navigator at its minimum width.
     */
    private Listener sashResizeListener;

    /**
     * The splitter's sash, found asynchronously after the first layout. It is null until then,
     * which is why expandTreeView and collapseTreeView check it before touching sashListener.
     */
    private Sash sash;

    /**
     * The first Selection listener the sash carried when it was found. collapseTreeView detaches
     * it and expandTreeView reattaches it, so while the navigator is collapsed a drag reaches only
     * the MouseUp handler that expands the navigator.
     */
    private Listener sashListener;

    /**
     * Collapsed navigator width in unscaled pixels: 50 on Linux, 42 elsewhere. computeWeights
     * scales it for the display, and five times this value (250 or 210) is the smallest width a
     * sash drop may leave either pane.
     */
    private static final int MIN_PANE_WIDTH = Platform.isLinux() ? 50 : 42;

    /**
     * Prefix of the settings keys under which the shell bounds are saved and restored.
     */
    public static final String SHELL_PREFIX = "AppWindow.shell.";

    private static final int SHELL_TRIM_OFFSET = Platform.isWindows() ? 0 : 4;

    private final Set pendingFiles = new LinkedHashSet();

    /**
     * Name of the state store node that holds this window's saved layout.
     */
    private static final String WINDOW_ID = "AppWindow";

    /**
     * Tries to rebuild the window from the saved node, passing the shell as the argument named
     * "shell". When restore yields nothing, a new window is built and initialize() runs on it; a
     * restored window skips initialize(). Either way the result becomes the static instance.
     */
    public static ConnectionTreeActions getOrCreate(Shell shell) {
        StateNode node = StateStore.getInstance().node(WINDOW_ID);
        InstanceArgs instanceArguments = new InstanceArgs("shell", shell);
        ConnectionTreeActions actions = (ConnectionTreeActions) Restorable.restore(ConnectionTreeActions.class, node, instanceArguments);
        if (actions == null) {
            actions = new ConnectionTreeActions(shell);
            actions.initialize();
        }
        return (instance = actions);
    }

    /**
     * Builds the window in a fixed order: icons first so dialogs and the shell share them, then
     * widgets, then bounds, colours and timers. initWidgets must run before showLicenseWarning and
     * initHook, because both use the notification area that initWidgets creates.
     */
    private ConnectionTreeActions(Shell shell) {
        this.shell = shell;

        // Load the window icons and make them the JFace defaults
        Product.loadWindowIcons(windowIcons);
        Window.setDefaultImages((Image[]) windowIcons.toArray(new Image[0]));

        // Setup window bounds
        Rectangle maxBounds = WidgetUtils.getMonitor(shell).getBounds();
        // The minimum size is a third of the monitor but never under 400 pixels per side. A
        // 1920x1080 monitor gives 640x400, since 1080 / 3 = 360 is raised to 400.
        shell.setMinimumSize(Math.max(maxBounds.width / 3, 400), Math.max(maxBounds.height / 3, 400));
        shell.setImages(Window.getDefaultImages());
        // Receives this window so it can act on it when the shell closes.
        shell.addShellListener(new ShellCloseListener(this));

        // Pick the title bar styler for the current theme
        TitleBarStyler colourThemeHandler = ThemeManager.INSTANCE.isDarkTheme() ? new DarkTitleBarStyler() : new LightTitleBarStyler();
        TitleBarStyles.INSTANCE.setStyler(colourThemeHandler);

        // Development builds get a highlighted title bar; buildTitle tags them as well.
        if (Product.isDevelopmentBuild()) {
            colourThemeHandler.highlight();
        }

        // Initialise the widgets
        initWidgets();

        // Restore the window bounds; without saved ones the window takes most of the monitor,
        // centred.
        shell.setBounds(maxBounds.x + maxBounds.width / 10, maxBounds.y + maxBounds.height / 10,
                maxBounds.width * 4 / 5, maxBounds.height * 4 / 5);
        // Saved bounds, when there are any, replace the default just set. The default is four
        // fifths of the monitor, offset by a tenth: a 1920x1080 monitor at 0,0 gives position
        // 192,108 and size 1536x864.
        WidgetUtils.restoreBounds(shell, SHELL_PREFIX);
        // Document colours are taken from the shell's display.
        DocumentColours.initColours(shell.getDisplay());
        // Starts the hourly licence revalidation on its own daemon timer.
        scheduleLicenseChecks();

        // Shows any licence notice straight away. Later licence changes reach the notice through
        // the listener that initHook installs.
        showLicenseWarning();
        // Adds the toolbar, the notification schedule and the licence listener after the widgets
        // exist, since it moves the toolbar above them and lays the shell out again.
        initHook();

        // React to date display setting changes
        Settings.getInstance().addChangeListener((list) -> {
            // Only time zone or date format changes refresh the displayed nodes.
            if (list.contains("dateDisplayTimeZone") || list.contains("dateDisplayFormat")) {
                refreshTabView();
            }
        });

    }

    /**
     * Restoring constructor: builds a normal window first, then applies the layout values that
     * takeState wrote. An empty property map keeps the defaults. The values are read as List and
     * Boolean, the types takeState stores.
     */
    ConnectionTreeActions(SavedInstance workspace, InstanceArgs arguments) {
        this((Shell) arguments.get("shell"));

        PropertyMap prefs = workspace.getProperties();
        if (prefs.isEmpty()) {
            return;
        }

        // Restore splitter weights
        List tWeights = (List) prefs.get("window.openConnectionsTree.weights");
        // The splitter weights are applied at once. The navigator's inner panes and task bar are
        // handled in runLater, after the current event has finished.
        splitter.setWeights(Ints.toArray(tWeights));

        runLater(() -> {

            // Collapse connections if needed
            if ((Boolean) prefs.get("window.openConnectionsTree.collapsed")) {
                navigator.collapse();
            }

            // Restore expanded widths
            expandedWeights = Ints.toArray((List) prefs.get("window.openConnectionsTree.expandedWeights"));
            // expandedWeights is restored even when the navigator stays expanded, because
            // expandTreeView reads it the next time it runs.
            List treeViewWeights = (List) prefs.get("window.openConnectionsTree.treeViewWeights");
            WeightedSashForm treeSplitter = navigator.getTreeSplitter();
            // Saved tree pane weights are applied only when their count equals the tree splitter's
            // child count, so a layout with a different number of panes ignores stale values.
            if (treeViewWeights.size() == treeSplitter.getChildren().length) {
                navigator.getTreeViewPane().setWeights(Ints.toArray(treeViewWeights));
            }

            // Show the task bar unless it is minimized or popped out
            Boolean minimized = (Boolean) prefs.get("window.taskBar.minimized");
            Boolean poppedOut = (Boolean) prefs.get("window.taskBar.poppedOut");
            // A missing minimized value counts as minimized and a missing popped-out value as not
            // popped out; the task bar is shown only when both end up false. Saved minimized=false
            // with no popped-out value shows it; no values at all keep it hidden.
            boolean isMinimized = minimized == null ? true : minimized.booleanValue();
            if (!(poppedOut == null ? false : poppedOut.booleanValue()) && !isMinimized) {
                navigator.showTaskBar();
            }
        });
    }

    /**
     * Null until getOrCreate has run.
     */
    public static ConnectionTreeActions getInstance() {
        return instance;
    }

    public Shell getShell() {
        return shell;
    }


    public Label getStatusLabel() {
        return statusLabel;
    }


    /**
     * Returns a new connection UI bound to the main shell on every call.
     */
    public ConnectionUi createTreeView() {
        return new ShellConnectionUi(getShell());
    }



    public TabArea getTabFolder() {
        return tabFolder;
    }

    public AppController getApp() {
        return appService;
    }



    public boolean isExiting() {
        return exiting;
    }

    public boolean isSuspended() {
        return suspended;
    }

    /**
     * Idle means neither exiting nor suspended.
     */
    public boolean isIdle() {
        return !isExiting() && !isSuspended();
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * open() makes the shell visible, setActive asks for focus, and forceActive also asks the
     * window manager to bring the shell to the front when another application has focus.
     */
    public void bringToFront() {
        shell.open();
        shell.setActive();
        shell.forceActive();
    }

    /**
     * Show any needed startup dialogs
     */
    public void showStartupDialogs() {
        // Check the user has a valid license first. If User has closed the Licence dialog
        // without a valid licence then the method will return true else false.
        if (!confirmLicense()) {
            // Reached only when the licence check passed. Notices, crash recovery, the startup
            // action and the pending notice follow in that order.
            StartupNotices.show(shell);

            // If last time we had a crash then show the crash dialog
            if (CrashHandler.getInstance().removeCrashFile()) {
                // The crash dialog runs through syncExec, so it has closed before the startup
                // action and the notice are queued.
                shell.getDisplay().syncExec(() -> {
                    CrashRecoveryDialog dialog = new CrashRecoveryDialog(shell);
                    dialog.open();
                });
            }

            if (Settings.getInstance().isStartupActionEnabled()) {
                // Queued with asyncExec, so the startup action runs after this method returns and
                // after any UI work already queued.
                shell.getDisplay().asyncExec(() -> {
                    appService.runStartupAction(true);
                });
            }

            if (Settings.getInstance().isNoticePending()) {
                // The flag is cleared and saved before the dialog is queued, so the notice is
                // shown once even if the application ends while it is open.
                Settings.getInstance().setNoticePending(false);
                Settings.getInstance().save();
                shell.getDisplay().asyncExec(() -> {
                    new NoticeDialog(shell).open();
                });
            }

        }
    }

    /**
     * Returns false when no licence is required or a valid one is in force. Returns true when the
     * shell is already disposed or the user closed the shell from the licence dialog. Response 0
     * opens the licence manager and reloads the licence, response 1 closes the shell, and any
     * other response shows the dialog again.
     */
    private boolean confirmLicense() {
        boolean result = true;
        if (Product.getBuildInfo().isLicenseRequired()) {
            // Each pass reads currentLicense again, so a licence installed through the manager
            // ends the loop on the next check.
            while (!currentLicense().isValid()) {
                if (shell.isDisposed()) {
                    return result;
                }
                // The second argument tells the dialog whether the fallback licence is a
                // BasicLicense.
                LicenseDialog dialog = new LicenseDialog(shell, Product.getFallbackLicense() instanceof BasicLicense);
                int response = dialog.open();
                if (response == 0) {
                    LicenseManagerDialog.open(shell, true);
                    Product.reloadLicense();
                } else if (response == 1) {
                    shell.close();
                    return result;
                }
            }
        }
        result = false;
        return result;
    }

    /**
     * The installed licence when the build reports one, otherwise the product's fallback licence.
     */
    private License currentLicense() {
        if (Product.getBuildInfo().isLicenseInstalled()) {
            return Product.getLicense();
        }
        return Product.getFallbackLicense();
    }

    public void resetLayout() {
        Tab.resetLayout();
    }

    /**
     * Build the menu, toolbar, status bar, editor, etc.
     */
    protected void initWidgets() {

        // One column with no margins or spacing, so the toolbar (moved to the top by initHook),
        // the notification area and the splitter stack directly on each other.
        shell.setLayout(LayoutFactory.create().columns(1).equalWidth(false).margins(0, 0).spacing(0, 0).extendedMargins(0, 0, 0, 0).build());

        // Setup a main menu
        mainMenu = new ShellMenu(this, null, true);
        // Registered under the main shell, so shortcut lookup and action updates find the main
        // menu the same way as any other shell's menu.
        mainMenu.attach(shell);
        shellMenus.put(shell, mainMenu);
        // Initialise all the keyboard shortcuts (on created shells too)
        ShellTracker shellTracker = new ShellTracker();
        // Tracks which shell is active. It is added to the main shell here and to every tab shell
        // by the hook below.
        shell.addShellListener(shellTracker);
        // Resolves the active shell's menu each time a key arrives. It is null when that shell has
        // no registered menu, and then only global shortcuts apply.
        Supplier activeMenuSupplier = () -> {
            Shell activeShell = shellTracker.getActiveShell();
            ShellMenu activeMenu = getShellState(activeShell);
            if (activeMenu == null) {
                Logger.debug("no shell menu found for shell: " + activeShell);
            }
            return activeMenu;
        };
        // Display-wide key filter. Events already cancelled are ignored; otherwise the active
        // shell's shortcut table gets the key first and the global table second, and whichever
        // handles it sets doit to false so no widget receives the key. A key bound in both tables
        // runs only the shell's binding.
        Listener shortcutFilter = (e) -> {
            if (!e.doit) {
                return;
            }
            ShellMenu activeMenu = (ShellMenu) activeMenuSupplier.get();
            if (activeMenu != null && activeMenu.getShortcutTable().handleKeyDown(e.keyCode, e.stateMask)) {
                e.doit = false;
            } else if (GlobalShortcuts.INSTANCE.getShortcutTable().handleKeyDown(e.keyCode, e.stateMask)) {
                e.doit = false;
            }
        };
        // Same precedence as the key filter, for traversal keys, which SWT reports as Traverse
        // events rather than KeyDown.
        Listener traverseFilter = (e) -> {
            if (!e.doit) {
                return;
            }
            ShellMenu activeMenu = (ShellMenu) activeMenuSupplier.get();
            if (activeMenu != null && activeMenu.getShortcutTable().handleTraverse(e.keyCode, e.stateMask)) {
                e.doit = false;
            } else if (GlobalShortcuts.INSTANCE.getShortcutTable().handleTraverse(e.keyCode, e.stateMask)) {
                e.doit = false;
            }
        };
        // Filters on the display see the events of every shell, which is why the handling table is
        // chosen from the active shell.
        shell.getDisplay().addFilter(SWT.KeyDown, shortcutFilter);
        shell.getDisplay().addFilter(SWT.Traverse, traverseFilter);

        MenuBinder.install(this);

        // Each quick-connect shortcut is enabled only while the controller knows targets for it,
        // and triggering it connects every such target. The controller is looked up when the
        // shortcut is used, not now.
        for (Shortcut shortcut : (List<Shortcut>) QuickConnectShortcuts.ALL) {
            GlobalShortcuts.INSTANCE.getShortcutTable().bind(shortcut)
                    .enabledWhen((Predicate<Void>) ignored -> appService.hasTargets(shortcut))
                    .onTrigger(() -> appService.getTargets(shortcut).forEach(target -> appService.connect(target, true, ConnectSource.QUICK_CONNECT)));
        }

        // Created before the splitter, so it sits above the panes in the column layout.
        notificationArea = new DefaultNotificationArea(shell, SWT.NONE);

        // The navigator and then the tab area are created inside it, so the navigator is child 0
        // and the tab area child 1; the sash drop handler reads the children by these indexes.
        splitter = new WeightedSashForm(shell, SWT.NULL);

        // Create the treeview
        navigator = new Navigator(splitter, this);

        // Save the layout state whenever the navigator is resized
        navigator.addListener(SWT.Resize, event -> updateLayout());

        // Set the default widths of the navigator and the editor widgets
        expandedWeights = new int[]{2, 5};

        // Give every shell that shows a tab folder its own menu
        Consumer consumer = (Consumer<Tab>) document -> {
            // The main shell already has its menu (mainMenu) and is tracked; the hook also runs
            // for the main window's own tab area.
            if (document.getShell() == shell) {
                return;
            }
            // Each tab shell other than the main one gets a menu tied to its tab controller,
            // created and registered so getShellState finds it. The shell tracker is added so the
            // key filters resolve this menu while that shell is active.
            ShellMenu menu = new ShellMenu(ConnectionTreeActions.this, document.getController());
            menu.create();
            ConnectionTreeActions.this.shellMenus.put(document.getShell(), menu);
            document.getShell().addShellListener(shellTracker);
        };
        // The hook runs for the tab areas created now and for those opened later, and it is also
        // passed to TabAreaState.restore so restored windows get menus.
        tabFolder = TabArea.create(splitter, consumer);
        // Links the tab area to its owner and the main menu to the tab area; handleTabAction and
        // the menu actions depend on both links.
        tabFolder.setOwner(this);
        mainMenu.setTabArea(tabFolder);

        // Fills the cell in both directions and grabs extra space, so the splitter takes
        // everything below the notification area.
        splitter.setLayoutData(GridDataBuilder.create()
                .align(4, 4)
                .indent(0, 0).span(1, 1)
                .grab(true, true)
                .build());
        // Initial 25/75 split; trackSash may change it from saved values.
        splitter.setWeights(new int[]{25, 75});

        // Keep the navigator at its minimum width while collapsed
        sashResizeListener = event -> splitter.setWeights(computeWeights());

        // Save sash positions
        String sashPrefKeyPrefix = "AppWindow.lhs_rhs_sash.";
        // Saved weights are keyed by the prefix plus the monitor key, so each monitor keeps its
        // own split. The callback stores the weights whenever the sash moves, and ignores calls
        // after the splitter is disposed.
        WidgetUtils.trackSash(shell, sashPrefKeyPrefix, splitter, (e) -> {
            if (splitter.isDisposed()) {
                return;
            }

            // persist the left hand side + right hand side sizes
            if (navigator.isCollapsed()) {
                // Use the cached values to avoid corrupting the LHS width store
                // while the sidebar is collapsed
                Settings.getInstance().getSashWeights().put(sashPrefKeyPrefix + WidgetUtils.getMonitorKey(shell), expandedWeights);
            } else {
                Settings.getInstance().getSashWeights().put(sashPrefKeyPrefix + WidgetUtils.getMonitorKey(shell), splitter.getWeights());
            }
        });

        // Set the default widths
        expandedWeights = splitter.getWeights();
        // Whatever weights the splitter holds after trackSash become the widths to restore on
        // expand, replacing the {2, 5} default.
        splitter.setWeights(expandedWeights);
        // Forces a full layout so the splitter creates and positions its sash before the
        // asynchronous lookup below.
        navigator.layout(true, true);

        // Find the splitter's sash once it has been laid out and hook into it
        shell.getDisplay().asyncExec(() -> {
            // The lookup is queued with asyncExec and then delayed a further 10 ms; both stages
            // stop if the shell is gone by then.
            if (shell.isDisposed())
                return;
            shell.getDisplay().timerExec(10, () -> {
                if (shell.isDisposed())
                    return;
                Control[] controls;
                // The splitter can be disposed between the queued steps. That case returns
                // quietly; any other SWT error is rethrown.
                try {
                    controls = splitter.getChildren();
                } catch (SWTException e1) {
                    if (e1.code == 24) {
                        // widget disposed
                        return;
                    }
                    throw e1;
                }
                for (Control control : controls) {
                    if (control instanceof Sash) {
                        sash = (Sash) control;
                        // Kept so collapseTreeView and expandTreeView can detach and reattach it.
                        sashListener = control.getListeners(SWT.Selection)[0];
                        // Dragging the sash while collapsed expands the navigator to the dropped width
                        control.addListener(SWT.MouseUp, event -> {
                            if (navigator.isCollapsed()) {
                                Control navigatorControl = splitter.getChildren()[0];
                                Control tabFolderControl = splitter.getChildren()[1];
                                Rectangle navigatorBounds = navigatorControl.getBounds();
                                Rectangle tabFolderBounds = tabFolderControl.getBounds();
                                Rectangle sashBounds = control.getBounds();
                                // Neither pane may end up narrower than five times the minimum
                                // pane width, e.g. 210 pixels outside Linux.
                                int spaceMinusSash = MIN_PANE_WIDTH * 5;

                                // The cursor position in the focus control's coordinates; its x
                                // value is taken as the distance the navigator grows.
                                Point cursorLocation = Display.getCurrent().getCursorLocation();
                                Point point = Display.getCurrent().getFocusControl()
                                        .toControl(cursorLocation);

                                // Width from the navigator's left edge to the tab area's right
                                // edge, sash included.
                                int totalSpace = tabFolderBounds.x + tabFolderBounds.width
                                        - navigatorBounds.x;
                                // The navigator widens by the drop offset, and the tab area
                                // shrinks and shifts by the same amount, so the total stays the
                                // same.
                                navigatorBounds.width += point.x;
                                tabFolderBounds.x += point.x;
                                tabFolderBounds.width -= point.x;
                                // A navigator that is too narrow is set to the minimum, and the
                                // tab area starts after it and the sash. Outside Linux, width 42
                                // plus an offset of 100 gives 142, which is raised to 210.
                                if (navigatorBounds.width < spaceMinusSash) {
                                    navigatorBounds.width = spaceMinusSash;
                                    tabFolderBounds.x = navigatorBounds.x + navigatorBounds.width
                                            + sashBounds.width;
                                    tabFolderBounds.width = totalSpace - tabFolderBounds.x;
                                }
                                // A tab area that is too narrow gets the minimum, and the
                                // navigator takes what remains after the sash.
                                if (tabFolderBounds.width < spaceMinusSash) {
                                    navigatorBounds.width = totalSpace - spaceMinusSash
                                            - sashBounds.width;
                                    tabFolderBounds.x = navigatorBounds.x + navigatorBounds.width
                                            + sashBounds.width;
                                    tabFolderBounds.width = spaceMinusSash;
                                }
                                // Pixel widths serve as weights because only their ratio counts;
                                // they are stored before expand() is called.
                                expandedWeights = new int[]{navigatorBounds.width,
                                        tabFolderBounds.width};
                                navigator.expand();
                            }
                        });
                    }
                }
            });
        });

        // Set the initial window title
        updateTitle();

        // keep the window title up to date
        Product.getLicenseEvents().addListener(this::updateTitle);

        // dispose all images when the shell is closed
        shell.addDisposeListener((e) -> {
            // The icons that loadWindowIcons created belong to this window and are released with
            // the shell.
            for (Object o : windowIcons) {
                Image image = (Image) o;
                if (image != null) {
                    image.dispose();
                }
            }
        });

        // Restoring saved tabs waits until the widgets are laid out. What's New is queued after
        // that, so it opens once the restored tabs exist.
        runLater(() -> {

            TabAreaState.restore(ConnectionTreeActions.this.tabFolder, consumer);

            runLater(this::showWhatsNewIfDue);

        });
    }

    /**
     * Due only when this version is not in the seen list, differs from the last recorded version,
     * and the user still wants the view. A user whose last version equals the current one never
     * gets it, even with the setting on.
     */
    private boolean isWhatsNewDue() {
        Version ver = Product.getBuildInfo().getVersion();

        // Don't show if they've already seen this version
        if (Settings.getInstance().getSeenVersions().contains(ver)) {
            return false;
        }

        // Don't show if they last saw this version
        Version lastVer = Settings.getInstance().getLastVersion();
        boolean sameAsLastVersion = lastVer != null && lastVer.isSameAs(ver);

        // Don't show if they don't want to anymore
        boolean showWhatsNew = Settings.getInstance().isShowWhatsNew();

        return !sameAsLastVersion && showWhatsNew;
    }

    private void showWhatsNewIfDue() {
        if (!isWhatsNewDue()) {
            return;
        }

        // Show it
        ConnectionTreeActions.getInstance().showWhatsNew();

    }


    /**
     * Works on the selected document of the main tab area's active folder. An existing What's New
     * tab is reused and selected instead of a second one being made.
     */
    void showWhatsNew() {
        ConnectionTreeActions connectionTreeActions = instance;

        TabArea tabFolder = connectionTreeActions.getTabFolder();
        Tab tabFolderComposite = tabFolder.getActiveFolder();

        // Show the What's New Tab, creating it if there isn't one already there...
        ClosableTab whatsNewTab = WhatsNewView.findTab();
        WhatsNewView whatsNewControl;
        if (whatsNewTab == null) {
            try {
                // The control is created before its tab item; an SWTError from either step is
                // logged and nothing is shown.
                whatsNewControl = WhatsNewView.create(tabFolderComposite);
                // False is passed as the second argument, as in the other openers that create tabs
                // for the selected document.
                whatsNewTab = tabFolderComposite.getController().createTab(tabFolderComposite.getSelectedDocument(), false);
                whatsNewTab.setShowClose(true);
                whatsNewTab.setText("What's New");
            } catch (SWTError swt) {
                Logger.error(swt, "What's New Tab cannot be created");
                return;
            }
        } else {
            whatsNewControl = (WhatsNewView) whatsNewTab.getContent();
        }
        // Both paths end by binding the control to the tab, selecting the tab and focusing the
        // control.
        whatsNewTab.setControl(whatsNewControl);
        tabFolderComposite.setSelection(whatsNewTab);
        whatsNewControl.setFocus();

    }


    protected void setTabsEnabled(boolean enabled) {
        tabFolder.setEnabled(enabled, false);
    }

    /**
     * Update the window title with the product name, edition and target database
     */
    private void updateTitle() {
        // Licence events call this too, so the shell is checked each time before its text is set.
        if (!WidgetUtils.isUnavailable(shell)) {
            shell.setText(buildTitle());
        }
    }

    /**
     * Joins name, edition (left out for trials) and target. A trial gives '<name> for MongoDB -
     * Full product trial', a licensed copy '<name> <edition> for MongoDB'. TargetInfo's database
     * name replaces 'MongoDB' when it is set.
     */
    private String buildTitle() {
        License license = Product.getLicense();

        String title = Product.getName()
                + (license.isTrial() ? "" : " " + license.getEdition().displayString()) + " for ";
        if (TargetInfo.getDatabaseName() != null) {
            title += TargetInfo.getDatabaseName();
        } else {
            title += "MongoDB";
        }

        if (license.isTrial()) {
            title += " - Full product trial";
        }

        // Development builds append the content of ../.git/HEAD, resolved against the working
        // directory, when that file can be read; otherwise only '[development]' is added.
        if (Product.isDevelopmentBuild()) {
            title += " [development";
            File version = new File("../.git/HEAD");
            if (version.canRead()) {
                // Stays as the shown value when reading the file fails.
                String text = "<unknown>";
                try {
                    text = FileUtils.readFileToString(version, "UTF-8").trim();
                } catch (IOException ignored) {
                }

                title += ", " + text;
            }
            title += "]";
        }
        return title;
    }

    /**
     * Puts back the remembered widths, removes the resize listener that pinned the navigator to
     * its minimum, and reattaches the sash's own listener; the steps mirror collapseTreeView.
     */
    public void expandTreeView() {
        splitter.setWeights(expandedWeights);
        shell.removeListener(SWT.Resize, sashResizeListener);
        if (null != sash) {
            sash.addListener(SWT.Selection, sashListener);
        }
        updateLayout();
    }

    public void collapseTreeView() {
        // The current widths are remembered first, so a later expand returns to exactly this
        // split.
        expandedWeights = splitter.getWeights();
        splitter.setWeights(computeWeights());
        shell.addListener(SWT.Resize, sashResizeListener);
        if (null != sash) {
            sash.removeListener(SWT.Selection, sashListener);
        }
        updateLayout();
    }

    // Weights that shrink the navigator to its minimum width
    private int[] computeWeights() {
        // Returns weights summing to 1,000,000 that give the navigator its scaled minimum width.
        // At 100% scale outside Linux with a client width of 1000: 42 x 1,000,000 / 1000 = 42,000
        // for the navigator and 958,000 for the tab area, i.e. 42 of the 1000 pixels.
        int width = shell.getClientArea().width;
        int[] result = splitter.getWeights();
        result[0] = 1000000 * WidgetUtils.scale(MIN_PANE_WIDTH)
                / width;
        result[1] = 1000000 - result[0];
        return result;
    }

    /**
     * Sets the enabled menu actions of the tab's shell from the kind of view its tab area shows.
     * Each find method asks the tab for a view of one class, and the first branch that finds one
     * decides, so the order of the chain is the precedence: an InfoView beats a StatsTab, which
     * beats an AggregationEditor, and so on. Query manager, edit monitor and histogram views
     * update their actions themselves.
     */
    public void handleTabAction(Tab tabFolder) {
        if (tabFolder == null || tabFolder.isDisposed()) {
            return;
        }

        Shell shell = tabFolder.getShell();
        if (WidgetUtils.isUnavailable(shell)) {
            return;
        }

        // These three are looked up before the chain because their branches call the found view
        // itself.
        QueryManagerView queryManager = findQueryManager(tabFolder);
        HistogramView histogram = findHistogram(tabFolder);
        EditMonitorView editMonitor = findEditMonitor(tabFolder);

        // Update the shell's actions for the kind of view shown in the tab folder
        if (findReadOnlyView(tabFolder) != null) {
            enableReadOnlyActions(shell);
        } else if (findBasicView(tabFolder) != null) {
            enableBasicActions(shell);
        } else if (findFormatView(tabFolder) != null) {
            enableFormatActions(shell);
        } else if (findSearchableView(tabFolder) != null) {
            enableFindActions(shell);
        } else if (findIndentView(tabFolder) != null) {
            enableIndentActions(shell);
        } else if (queryManager != null) {
            queryManager.updateActions();
        } else if (findClearableView(tabFolder) != null) {
            clearActions(shell);
        } else if (findResultViewer(tabFolder) != null || findTreeViewer(tabFolder) != null || findTableViewer(tabFolder) != null
                || findJsonViewer(tabFolder) != null || findDiffViewer(tabFolder) != null || findLogViewer(tabFolder) != null) {
            enableViewerActions(shell);
        } else if (findEditorView(tabFolder) != null) {
            enableEditorActions(shell);
        } else if (findEditMonitor(tabFolder) != null) {
            editMonitor.updateActions();
        } else if (findSavableView(tabFolder) != null) {
            enableSaveActions(shell);
        } else if (findResettableView(tabFolder) != null) {
            resetActions(shell);
        } else if (findToggleView(tabFolder) != null) {
            enableToggleActions(shell);
        } else if (findTogglePanel(tabFolder) != null) {
            enableToggleActions(shell);
        } else if (findRunnableView(tabFolder) != null) {
            enableRunActions(shell);
        } else if (findNavigableView(tabFolder) != null) {
            enableNavigationActions(shell);
        } else if (findTextView(tabFolder) != null) {
            enableTextActions(shell);
        } else if (histogram != null) {
            histogram.updateActions();
        } else if (findDebugView(tabFolder) != null) {
            enableDebugActions(shell);
        } else if (findRefreshableView(tabFolder) != null) {
            refreshShell(shell);
        } else if (findCommentableView(tabFolder) != null) {
            enableCommentActions(shell);
        } else if (findNewTabView(tabFolder) != null) {
            enableNewTabActions(shell);
        } else if (findSelectionRunView(tabFolder) != null) {
            enableRunSelectionActions(shell);
        } else if (findOutputView(tabFolder) != null) {
            enableOutputActions(shell);
        } else if (findClosableView(tabFolder) != null) {
            enableCloseActions(shell);
        } else if (findTabView(tabFolder) != null || findTabPanel(tabFolder) != null) {
            enableTabActions(shell);
        } else if (findUndoableView(tabFolder) != null) {
            enableUndoActions(shell);
        } else if (findRefreshedView(tabFolder) != null) {
            clearActionsAfterRefresh(shell);
        } else {
            // No known view was found: an empty action state is applied, the main shell still gets
            // its global actions, and the shell state is refreshed with enabled false, which also
            // turns the multiple-tabs flag off.
            getShellState(shell).apply(new ActionStateBuilder().build());
            if (isMainShell(shell)) {
                enableAllActions();
            }
            refreshShellState(shell, false);
        }
    }


    /**
     * Asks for confirmation when operations are still running in the background.
     *
     * @return true if closing may proceed
     */
    public boolean confirmExit() {
        boolean proceed = true;

        // Counts only tasks that are running, cancellable and started by the user. With none,
        // closing goes ahead without a dialog.
        int runningCount = (int) navigator.getTaskBar().getTasks()
                .stream()
                .filter(task -> task.getState() == TaskState.RUNNING && task.isCancellable() && task.isUserTask())
                .count();
        if (runningCount > 0) {
            // reveal the background operations so the user can see what is running
            navigator.showTaskBar();
            proceed = confirmRunningOperations(runningCount);
        }

        return proceed;
    }

    /**
     * Builds the question in the singular or plural: one task gives 'There is still 1
     * operation...', three give 'There are still 3 operations...'. Returns true when the user
     * picks Exit.
     */
    private boolean confirmRunningOperations(int runningCount) {
        String message;
        if (runningCount == 1) {
            message = "There is still 1 operation running in the background.";
        } else {
            message = String.format("There are still %d operations running in the background.", runningCount);
        }
        message += "\n\nClosing " + Product.getName() +
                " will abort the operations. Do you want to exit anyway?";
        return MessageDialogs.confirm(shell, "Running operations", message, "Exit");
    }



    public void requestExit() {
        // Set before shutdown, so anything the shutdown triggers already sees the window as
        // neither idle nor active.
        exiting = true;
        appService.shutdown();
    }

    /**
     * The listener is registered before close() so it is in place when the shell's close event
     * arrives; what it does with the action is up to CloseThenListener.
     */
    public void closeThen(Runnable action) {
        shell.addShellListener(new CloseThenListener(this, action));
        shell.close();
    }

    /**
     * Lets the user pick files to open into the document of the selected tab
     *
     * @param tab
     */
    public void openFileInTab(Tab tab) {
        // Works on the tab's controller and its selected tab. Only a ScriptDocument can load
        // files; any other content is ignored.
        Tab tabFolder = tab.getController();
        if (tabFolder == null) {
            return;
        }

        ClosableTab tabItem = tabFolder.getSelectedTab();
        if (tabItem != null) {
            TabContent control = tabItem.getContent();
            if (control instanceof ScriptDocument) {
                openFiles((ScriptDocument) control);
            }
        }
    }

    /**
     * Allow a user to search for and load up a file.
     *
     * @param document
     */
    public void openFiles(ScriptDocument document) {
        // Unsaved changes are settled first, and a cancelled prompt stops here. The file dialog
        // then runs on the UI thread and the loading on a background thread.
        if (!confirmClose(document)) {
            return;
        }
        openFilesInBackground(document, pickAndLoadFiles(document));
    }

    /**
     * Opens a file on the specified path.
     *
     * @param document
     * @param path
     */
    public void openPath(ScriptDocument document, String path) {
        if (!confirmClose(document)) {
            return;
        }
        // Wrapped in a mutable ArrayList because openFilesInBackground removes skipped files from
        // the list it is given.
        openFilesInBackground(document, new ArrayList<>(List.of(new File(path))));
    }

    public boolean isTooLarge(File file) {
        try {
            // The limit is 20 x 1024 x 1024 = 20,971,520 bytes; a file of exactly that size still
            // opens, and a file whose size cannot be read counts as too large.
            return Files.size(file.toPath()) > 20 * 1024 * 1024; // 20 MB in Bytes

        } catch (IOException e) {
            return true;
        }
    }

    public Pair detectFileType(File file){
        try {
            Tika tika = new Tika();
            String text = tika.detect(file); // Detect the MIME type
            return new Pair<>(!text.startsWith("text/") && !text.equals("application/javascript"), text);
        } catch (IOException e) {
            return new Pair<>(true, null);
        }
    }

    /**
     * Loads the files one by one on a background thread. The first file goes into the given
     * document and each later file into a new tab opened from it. Oversized files are skipped, and
     * a possibly unsupported type triggers one Yes/No question for the whole batch. Dialogs are
     * sent to the UI thread.
     */
    private void openFilesInBackground(ScriptDocument document, List files) {
        if (files.isEmpty()) {
            return;
        }

        BackgroundThread backgroundTask = new BackgroundThread(() -> {
            ScriptDocument currentDocument = document;

            Map failedFiles = new HashMap<>();

            List failedToFileSizeLimitFiles = new ArrayList<>();
            // Null until the question has been asked, so it is asked at most once per call. After
            // that it holds the negated answer: true means the user chose No.
            Boolean ans = null;
            for (Object item : files) {
                File file = (File) item;
                if(isTooLarge(file)) {
                    failedToFileSizeLimitFiles.add(file);
                    continue;
                }

                Pair fileTypePair = detectFileType(file);

                if((Boolean) fileTypePair.getFirst()) {
                    if (ans == null) {
                        // The wording depends on how many files were selected, not how many look
                        // unsupported; with a single file the message names its detected type.
                        String fileText = files.size() > 1? "Some of the selected files type might not be supported. Do you still want to try open them?": "The selected file is of file type '%s' and might not be supported. Do you still want to try open it?".formatted(fileTypePair.getSecond());
                        // syncCall blocks this thread until the user answers on the UI thread.
                        ans = !(Boolean) shell.getDisplay().syncCall(() -> MessageDialogs.askYesNo(getShell(), TextUtils.pluralize("Unsupported file", files.size()), fileText));
                    }

                    // Declined files join the oversized ones, and both are removed from the list
                    // after the loop.
                    if (ans) {
                        failedToFileSizeLimitFiles.add(file);
                        continue;
                    }
                }

                // After a successful load currentDocument is null, so a new tab is opened from the
                // original document and this thread waits for it.
                if (currentDocument == null) {
                    currentDocument = (ScriptDocument) openPrototypeAndWait((Object) document);
                }
                if (currentDocument != null) {
                    try {
                        currentDocument.openFile(file.getPath());
                        // Cleared after a successful load so the next file gets its own tab. After
                        // a failure it keeps its value, and the next file goes into the same
                        // document.
                        currentDocument = null;
                    } catch (Exception e) {
                        failedFiles.put(file, e);
                    }
                }
            }

            // Example: with two files, one of 25 MB and one plain text, ans stays null, the 25 MB
            // file is dropped from the list and the bigger-than-20MB error is shown, while the
            // text file has already been loaded.
            if (!failedToFileSizeLimitFiles.isEmpty()) {
                final int total = files.size();
                files.removeAll(failedToFileSizeLimitFiles);
                // The size error is shown only when the user did not answer No to the type
                // question; after a No, no size error is shown.
                if (ans == null || !ans) {
                    String fileText = total > 1
                            ? "Some of the selected files are bigger than 20MB and could not be opened."
                            : "The selected file is bigger than 20MB and could not be opened. Please select another file.";
                    shell.getDisplay().asyncExec(() -> {
                        MessageDialog.openError(getShell(), TextUtils.pluralize("Unsupported file", total), fileText);
                    });
                }

                // If nothing is left, the method ends before activating tabs or listing failures.
                if (files.isEmpty()) {
                    return;
                }
            }

            // Non-null here only when a tab opened for a later file kept a failed load; that tab
            // is brought to the front on the UI thread.
            if (currentDocument != null && currentDocument != document) {
                final ScriptDocument activeDocument = currentDocument;
                shell.getDisplay().syncExec(() -> activateTab(activeDocument));
            }
            // Failures are listed together, one line per file, under the name of the document's
            // type.
            if (!failedFiles.isEmpty()) {
                DocumentType change = document.getType();
                shell.getDisplay().asyncExec(() -> {
                    MessageDialogs.showError(getShell(), change.getName() + " Errors", formatFailures(failedFiles));
                });
            }
        }, "Vela::openScript");
        backgroundTask.start();

    }

	/**
	 * Removes the content's item from its tab through takeItems and passes the returned map,
	 * wrapped as ClosedItems, to closeDocument for the content's document.
	 */
	public void closeTab(TabContent content) {
		TabDocument document = content.getDocument();
		Tab tab = document.getTab();
		Map map = tab.takeItems(content.getTabItem(), true);
		tab.closeDocument(document, new ClosedItems(map), false);
	}

	/**
	 * Opens a tab for the prototype on the UI thread and blocks the calling background thread for
	 * at most 30 seconds until the tab reports back. The caller holds the lock from before queuing
	 * until wait() releases it, so the UI thread's notify cannot come before the wait. Timeout,
	 * error or interruption give null. Called on the UI thread it would wait the full 30 seconds,
	 * because the queued runnable runs only after wait returns.
	 */
	private Object openPrototypeAndWait(Object prototype) {
		Object lock = new Object();
		Object result;
		synchronized(lock) {
			final AtomicReference reference = new AtomicReference<>();
			shell.getDisplay().asyncExec(() -> {
				openPrototype(prototype, tabContent -> {
					reference.set(tabContent);
					synchronized(lock) {
						lock.notify();
					}
				},
					(Consumer<Exception>) error -> {
					MessageDialogs.showError(getShell(), "Error Opening View", error);
					synchronized(lock) {
						lock.notify();
					}
				}
				);
			});
			try {
				lock.wait(30000);
			} catch(InterruptedException interrupted) {
				// The interrupt flag is set again so the caller can still see it.
				Thread.currentThread().interrupt();
			}
			result = reference.get();
		}
		return result;
	}

	/**
	 * Picks the kind of tab from the prototype's runtime class and reports the new content through
	 * onOpened; an unknown class goes to onError. Each branch calls one of the two, which is what
	 * wakes the thread waiting in openPrototypeAndWait.
	 */
	private void openPrototype(Object prototype, Consumer onOpened, Consumer onError) {
		if(prototype instanceof CollectionPrototype) {
			// An available collection prototype gets a new collection tab beside its document's
			// selected tab; an unavailable one is handed back unchanged.
			if(((CollectionPrototype)prototype).getState().isAvailable()) {
				openCollectionFind(((CollectionPrototype)prototype).getDocument(),
						(Consumer<ClosableTab>) tabItem -> onOpened.accept(tabItem.getContent()), onError);
			} else {
				onOpened.accept(prototype);
			}
		} else if(prototype instanceof CollectionTab) {
			CollectionTab collectionTab = (CollectionTab)prototype;
			onOpened.accept(openCollectionOf(collectionTab.getDocument().getTab(), collectionTab.getDatabase(), collectionTab.getCollectionName(), collectionTab.getConnection()));
		} else if(prototype instanceof DocumentPrototype) {
			onOpened.accept(openDocumentPrototype((DocumentPrototype)prototype));
		} else if(prototype instanceof PrototypeEntry) {
			onOpened.accept(openPrototypeEntry((PrototypeEntry)prototype));
		} else if(prototype instanceof SqlTabPanel) {
			onOpened.accept(openPrototypeSqlTab((SqlTabPanel)prototype));
		} else if(prototype instanceof IntelliShellView) {
			onOpened.accept(((IntelliShellView)prototype).openSibling());
		} else {
			onError.accept(new Exception((new StringBuilder()).append("Unknown prototype: ").append(prototype).toString()));
		}
	}

	/**
	 * Selects the tab item that shows the given editor, when the editor is a control whose direct
	 * parent is a TabDocument.
	 */
	private static void activateTab(Editor editor) {
		if(editor instanceof Control) {
			TabContent contentTab = (TabContent)editor;
			Composite parent = contentTab.getParent();
			if(parent instanceof TabDocument) {
				TabDocument document = (TabDocument)parent;
				for(ClosableTab tabItem : document.getItems()) {
					if(tabItem.getContent() == contentTab) {
						tabItem.setActive(true);
					}
				}

			}
		}
	}

	/**
	 * Sorts by file, in path order, and joins 'name: message' lines; b.js failing with 'bad' and
	 * a.js failing with 'oops' give 'a.js: oops' and then 'b.js: bad'.
	 */
	private String formatFailures(Map failures) {
		return (String)failures.entrySet().stream().sorted(Comparator.comparing(entry -> (File)((Map.Entry)entry).getKey()))
		.map(entry -> (new StringBuilder()).append(((File)((Map.Entry)entry).getKey()).getName()).append(": ").append(((Exception)((Map.Entry)entry).getValue()).getMessage()).toString())
		.collect(Collectors.joining("\n"));
	}

	/**
	 * Shows a multi-file dialog titled 'Open <type name>' with the editor's file filters, and logs
	 * each chosen path with the editor before returning the list.
	 */
	private List pickAndLoadFiles(Editor editor) {
		FileType fileType = editor.getFileType();
		FileFilter filters[] = fileType.getFilters();
		MultiFileDialog multiFileDialog = (MultiFileDialog)(new MultiFileDialog(getShell(), (new StringBuilder()).append("Open ").append(fileType.getName()).toString())).setFilters(filters);
		List<File> files = multiFileDialog.getFiles();
		files.stream().map(File::getPath).forEach(editor::logOpenedFile);
		return files;
	}

	/**
	 * The save dialog starts at the editor's current script path with 'untitled' as the default
	 * name; returns null when no path is chosen.
	 */
	private File chooseSaveFile(Editor editor) {
		FileFilter filters[] = editor.getFileType().getFilters();
		FileSaveDialog fileSaveDialog = (FileSaveDialog)((FileSaveDialog)((FileSaveDialog)(new FileSaveDialog(getShell(), "Save file")).setDefaultName("untitled")).setFilePath(editor.getScriptPath())).setFilters(filters);
		String path = fileSaveDialog.getSelectedPath();
		return path != null ? new File(path) : null;
	}

	/**
	 * Saves only when the active item holds an Editor; any other content is left alone.
	 */
	public void saveActiveTab(Tab tab) {
		if(tab == null) {
			return;
		}
		ClosableTab item = tab.getActiveItem();
		if(item == null) {
			return;
		}
		TabContent content = item.getContent();
		if(!(content instanceof Editor)) {
			return;
		} else {
			saveTab((Editor)content);
			return;
		}
	}

	/**
	 * Same checks as saveActiveTab, but the editor is saved through the file dialog to a file the
	 * user picks.
	 */
	public void saveActiveTabAs(Tab tab) {
		if(tab == null) {
			return;
		}
		ClosableTab item = tab.getActiveItem();
		if(item == null) {
			return;
		}
		TabContent content = item.getContent();
		if(!(content instanceof Editor)) {
			return;
		} else {
			saveTabAs((Editor)content);
			return;
		}
	}

	/**
	 * Returns true when closing may go ahead. A QueryEditor with unsaved changes decides through
	 * its own prompt. Otherwise an unmodified editor closes at once, Cancel keeps it open, No
	 * discards the changes, and Yes saves and closes only if the save succeeded.
	 */
	public boolean confirmClose(Editor editor) {
		if(editor instanceof QueryEditor) {
			QueryEditor queryEditor = (QueryEditor)editor;
			if(queryEditor.hasUnsavedChanges()) {
				return queryEditor.confirmSaveChanges();
			}
		}
		if(!editor.isModified()) {
			return true;
		}
		Boolean dirty = askToSaveChanges(editor);
		if(dirty == null) {
			return false;
		}
		if(!dirty.booleanValue()) {
			return true;
		} else {
			// Synchronous (async false) because the caller needs the save result before it closes
			// the editor.
			return saveScript(editor, false, false);
		}
	}

	/**
	 * Saves on a background thread; problems are reported through the editor.
	 */
	public void saveTab(Editor editor) {
		saveScript(editor, false, true);
	}

	/**
	 * Returns false when the editor is gone, the user cancels the file choice, or the content
	 * cannot be read. A file is asked for when there is no path, when the editor is not linked to
	 * its file, or when saveAs is set. The content is read on the calling thread before any worker
	 * starts; with async only the write runs in the background.
	 */
	public boolean saveScript(final Editor editor, boolean saveAs, boolean async) {
		final String currentPath = editor.getScriptPath();
		if(!editor.isAlive()) {
			return false;
		}
		String targetPath;
		if(currentPath == null || !editor.isLinked() || saveAs) {
			File file = chooseSaveFile(editor);
			if(file == null) {
				return false;
			}
			targetPath = file.getPath();
		} else {
			targetPath = currentPath;
		}
		final String content;
		try {
			content = editor.getContent();
		} catch(Exception error1) {
			editor.reportError("Failed to serialize script", error1);
			return false;
		}
		// The path, link and modified flag change only after a successful write, so a failed save
		// leaves the editor dirty and pointing where it did before.
		Callable callable = () -> {
			if(content == null) {
				return Boolean.valueOf(false);
			}
			if(editor.saveScript(targetPath, content)) {
				editor.setLinked(true);
				editor.setScriptPath(targetPath);
				editor.setModified2(false);
				return Boolean.valueOf(true);
			} else
			{
				return Boolean.valueOf(false);
			}
		};
		// With async this returns true as soon as the thread starts; the outcome reaches the user
		// only through reportError.
		if(async) {
			new NamedThread(() -> {
				try {
					callable.call();
				} catch(Exception error) {
					editor.reportError("Failed to save script", error);
				}
			}
				, "3T::saveScript").start();
			return true;
		}
		try {
			return ((Boolean)callable.call()).booleanValue();
		} catch(Exception error) {
			editor.reportError("Failed to save script", error);
		}
		return false;
	}

	public void saveTabAs(Editor editor) {
		saveScript(editor, true, true);
	}

	/**
	 * Three-way answer: TRUE to save, FALSE to discard, null to cancel. Editors that are not
	 * controls, or that have no tab item, get FALSE, so closing goes ahead without saving.
	 */
	public Boolean askToSaveChanges(Editor editor) {
		if(editor instanceof Control) {
			Control control = (Control)editor;
			CTabItem item = ItemUtils.tabItemOf(control);
			if(item == null) {
				return Boolean.valueOf(false);
			}
			ItemUtils.clearMarkers(control);
			// Asterisks mark unsaved tabs and are stripped, so a tab 'query.js*' is named Script
			// 'query.js'; a blank title reads 'Current script'.
			String title = item.getText().replaceAll("\\*", "");
			String label = StringUtils.isBlank(title) ? "Current script" : (new StringBuilder()).append("Script '").append(title).append("'").toString();
			StringBuilder builder = new StringBuilder();
			builder.append(label);
			builder.append(" contains unsaved changes.\n\n");
			builder.append("Would you like to save the changes now?\n\n");
			builder.append("(Use ");
			// The hint names the platform's shortcut for closing a tab without this prompt.
			if(PlatformUtils.isWindows()) {
				builder.append("Control+Shift+F4");
			} else
			if(PlatformUtils.isMac()) {
				builder.append("\u2318+Shift+W");
			} else
			{
				builder.append("Control+Shift+W");
			}
			builder.append(" to close a tab without being prompted to save.)");
			// On macOS the editor takes focus before the dialog opens.
			if(PlatformUtils.isMac()) {
				control.setFocus();
			}
			int answer = MessageDialogs.open(editor.getShell(), editor.getFileType().getName(), builder.toString(), MessageDialog.QUESTION,
					new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL }, 0);
			// Button 0 is Yes and 1 is No; Cancel or closing the dialog gives null.
			return answer == 0 ? Boolean.TRUE : answer == 1 ? Boolean.FALSE : null;
		} else
		{
			return Boolean.valueOf(false);
		}
	}

	/**
	 * Null for a shell that ItemUtils reports invalid, or for one with no registered menu.
	 */
	public ShellMenu getShellState(Shell shell) {
		if(ItemUtils.isInvalid(shell)) {
			return null;
		} else
		{
			return (ShellMenu)shellMenus.get(shell);
		}
	}

	/**
	 * The map's live value view, not a copy.
	 */
	public Collection getShellStates() {
		return shellMenus.values();
	}

	/**
	 * Shuts the controller down before closing the connection-bound tabs.
	 */
	private void releaseResources() {
		if(appService != null) {
			appService.shutdown();
		}
		closeAllEditors();
	}

	/**
	 * With the tree focused, the selected nodes become export sources; otherwise null is passed
	 * and startImportTasks lets the user pick a source.
	 */
	public void runIntelliShellScripts() {
		Object provider = null;
		DataSession session = navigator.getSession();
		if(session.isTreeFocused()) {
			List nodes = session.getSelectedNodes();
			startImportTasks(ExportSourceFactory.fromTreeNodes(nodes));
		} else
		{
			startImportTasks((List)null);
		}
	}

	/**
	 * Keeps only collection and view sources. When none remain, a source picker asks for one, and
	 * any result other than 0 stops. A database node alone yields neither kind, so the picker
	 * opens. The chosen sources seed a new IntelliShell script tab.
	 */
	public void startImportTasks(List tasks) {
		List selected = new ArrayList();
		if(CollectionUtils.isNotEmpty(tasks)) {
			for(ExportSource source : (List<ExportSource>)tasks) {
				if(!(source instanceof ExportCollection) && !(source instanceof ExportView)) {
					continue;
				}
				selected.add(source);
			}

		}
		if(CollectionUtils.isEmpty(tasks) || CollectionUtils.isEmpty(selected)) {
			SourcePickerDialog sourcePickerDialog = new SourcePickerDialog(getShell(), null);
			if(sourcePickerDialog.open() != 0) {
				return;
			}
			selected.add(sourcePickerDialog.getSelectedSource());
		}
		openIntelliShellTab(selected);
	}

	/**
	 * With the tree unfocused and the window not busy, a documents view exports its own results
	 * and anything else gets the export wizard: result 0 runs the export as a task, 1 does
	 * nothing, and any other code opens the wizard's result item in an export editor. With the
	 * tree focused or while busy, the data session is only refreshed.
	 */
	public void launchExportWizard() {
		TabContent active = tabFolder.getActiveContent();
		DataSession session = navigator.getSession();
		if(!session.isTreeFocused() && !busy) {
			if(active instanceof DocsView) {
				((DocsView)active).exportResults();
			} else
			{
				ExportWizardModel model = new ExportWizardModel();
				ExportWizardDialog wizard = new ExportWizardDialog(getShell(), model, Set.of(ItemType.EXPORT));
				int result = wizard.open();
				if(result == 0) {
					runExportTask(model.getSource(), model.getTarget(), "T3WizardDialog");
				} else
				if(result != 1) {
					DocumentTabManager.getInstance().openExport((t3.task.ExportItem)wizard.getResultItem());
				}
			}
		} else
		{
			session.refresh();
		}
	}

	public void openTaskDialog() {
		showTaskDialog(getShell());
	}

	/**
	 * Export and IntelliShell scripts have their own entry points; every other type goes through
	 * runTaskFromSelection. A dialog result other than 0 does nothing.
	 */
	public static void showTaskDialog(Shell shell) {
		ItemTypeDialog dialog = new ItemTypeDialog(shell);
		if(dialog.open() == 0) {
			ItemType selectedType = dialog.getSelectedType();
			if(selectedType.equals(ItemType.EXPORT)) {
				getInstance().launchExportWizard();
			} else
			if(selectedType.equals(ItemType.INTELLISHELL_SCRIPT)) {
				getInstance().runIntelliShellScripts();
			} else
			{
				ConnectionTreeActions pr = getInstance();
				pr.runTaskFromSelection(selectedType);
			}
		}

	}

	/**
	 * Opens the tab for an import, migration, compare or masking type. A null selection means no
	 * connection and empty names. The session's selection state is a pair: first a connection,
	 * second a list of (database, collection) pairs. Returns false only when an opener refuses,
	 * e.g. on a failed feature check; every other path returns true.
	 */
	public boolean runTask(ItemType type, ConnectionSelection selection) {
		if(getShell().isDisposed()) {
			return false;
		}
		DataSession session = navigator.getSession();
		Pair pair = session.getSelectionState();
		Connection connection = selection == null ? null : (Connection)selection.connection;
		UUID uuid = connection == null ? null : connection.getUuid();
		String database = selection == null ? "" : (String)selection.database;
		String collection = selection == null ? "" : (String)selection.collection;
		boolean result = true;
		switch(type) {
			case JSON_IMPORT:
				openJsonImportTab(connection, database, collection);
				break;

			case CSV_IMPORT:
				openCsvImportTab(connection, database, collection);
				break;

			case COLLECTION_IMPORT:
				openCollectionImportTab(connection, database, collection);
				break;

			case SQL_IMPORT:
				result = openSqlImportTab(connection, database, collection);
				break;

			case MIGRATION_FROM_SQL:
				result = openMigrationFromSqlTab(uuid, database);
				break;

			case MIGRATION_TO_SQL:
				// Namespaces come from the selection state when there is one; otherwise the
				// migration starts with an empty list.
				List list = Collections.emptyList();
				if(pair != null) {
					list = (List)pair.getSecond();
				}
				result = openMigrationToSqlTab(connection, list);
				break;

			case BSON_ARCHIVE_IMPORT:
				openImportTab(connection, database, collection);
				break;

			case BSON_FOLDER_IMPORT:
				BsonFolderImportItem item = new BsonFolderImportItem("", uuid);
				openBsonFolderImport(item);
				break;

			case DCS:
				// Compare and sync starts from a tree node only when exactly one node is selected.
				List list1 = session.getTreeNodes();
				ConnectionTreeNode node = list1.size() != 1 ? null : (ConnectionTreeNode)list1.get(0);
				result = openCompareAndSync(connection, node);
				break;

			case RESCHEMA:
				// Reschema prefers the first namespace in the selection state and falls back to
				// the given database and collection.
				if(pair != null) {
					List list2 = (List)pair.getSecond();
					if(!list2.isEmpty()) {
						result = openReschemaTab(connection, (String)((Pair)list2.get(0)).getFirst(), (String)((Pair)list2.get(0)).getSecond());
						break;
					}
				}
				result = openReschemaTab(connection, database, collection);
				break;

			case DATA_MASKING:
				// Masking takes the connection and namespaces from the tree when it has focus,
				// otherwise from the given selection as a single (database, collection) pair.
				Connection connection1 = null;
				List newList = new ArrayList();
				if(session.isTreeFocused()) {
					if(pair != null) {
						connection1 = (Connection)pair.getFirst();
						newList = (List)pair.getSecond();
					} else
					{
						List list5 = session.getTreeNodes();
						if(!list5.isEmpty()) {
							ConnectionTreeNode connectionTreeNode = (ConnectionTreeNode)list5.get(0);
							connection1 = connectionTreeNode.getConnection();
						}
					}
				} else
				if(selection != null) {
					connection1 = (Connection)selection.connection;
					newList.add(Pair.create((String)selection.database, (String)selection.collection));
				}
				result = openDataMasking(connection1, newList);
				break;

			default:
				break;
		}
		return result;
	}

	/**
	 * Builds the selection for runTask: the tree's selection when the tree has focus or the window
	 * is busy, the namespace of an active CollectionTab otherwise, and the tree's selection as the
	 * last fallback. An active CollectionTab whose supports check passes for the type's
	 * description makes this return false without running anything.
	 */
	public boolean runTaskFromSelection(ItemType type) {
		if(getShell().isDisposed()) {
			return false;
		}
		ActivePrototype active = findActivePrototype(tabFolder);
		DataSession session = navigator.getSession();
		ConnectionSelection selection;
		if(session.isTreeFocused() || busy) {
			selection = session.getSelectedConnection();
		} else
		if(active != null && active.getClass().equals(CollectionTab.class)) {
			if(active.supports(type.getDescription())) {
				return false;
			}
			selection = new ConnectionSelection(active.getConnection(), active.getDatabase(), active.getCollectionName());
		} else
		{
			selection = session.getSelectedConnection();
		}
		return runTask(type, selection);
	}

	/**
	 * Tree focus is captured before the wizard opens, because the wizard takes focus. If the tree
	 * had focus then but not now, the tree's selection is used directly; otherwise
	 * runTaskFromSelection decides. Results other than 0 and 1 open the wizard's result item in
	 * its editor.
	 */
	void launchImportWizard() {
		ImportWizardModel importSelection = new ImportWizardModel();
		ExportWizardDialog wizard = new ExportWizardDialog(getShell(), importSelection, Set.of(ItemType.JSON_IMPORT, ItemType.CSV_IMPORT, ItemType.SQL_IMPORT, ItemType.BSON_ARCHIVE_IMPORT, ItemType.BSON_FOLDER_IMPORT, ItemType.COLLECTION_IMPORT));
		DataSession session = navigator.getSession();
		boolean treeFocused = session.isTreeFocused();
		int result = wizard.open();
		if(result == 0) {
			ImportChoice importChoice = importSelection.getChoice();
			if(!session.isTreeFocused() && treeFocused) {
				runTask(importChoice.getTaskType(), session.getSelectedConnection());
			} else
			{
				runTaskFromSelection(importChoice.getTaskType());
			}
		} else
		if(result != 1) {
			wizard.getResultItem().openEditor();
		}
	}

	/**
	 * Applies the enabled state; the multiple-editor-tabs flag is set only when enabling and when
	 * the active document holds more than one item.
	 */
	private void refreshShellState(Shell shell, boolean enabled) {
		ShellMenu state = getShellState(shell);
		if(state == null) {
			return;
		} else
		{
			state.applyState(enabled, enabled && hasMultipleEditorTabs());
			return;
		}
	}

	/**
	 * Looks at the main shell's tab area, whichever shell is being updated.
	 */
	private boolean hasMultipleEditorTabs() {
		Tab tab = Tab.fromShell(shell);
		if(tab == null) {
			return false;
		}
		TabDocument document = tab.getActiveDocument();
		if(ItemUtils.isInvalid(document)) {
			return false;
		} else
		{
			return document.getItemCount() > 1;
		}
	}

	/**
	 * Switches close, run, save, refresh, copy and undo on in the main menu, whatever view is
	 * current.
	 */
	public void enableAllActions() {
		getMainShellState().setCloseEnabled(true);
		getMainShellState().setRunEnabled(true);
		getMainShellState().setSaveEnabled(true);
		getMainShellState().setRefreshEnabled(true);
		getMainShellState().setCopyEnabled(true);
		getMainShellState().setUndoEnabled(true);
	}

	ShellMenu getMainShellState() {
		return mainMenu;
	}

	void showInfoDialog(Shell shell) {
		new InfoDialog(shell, FeatureGate.getInstance().getInfo()).open();
	}

	public boolean isMainShell(Shell shell) {
		return shell == this.shell;
	}

	/**
	 * Pattern shared by the enable methods below: apply an action set to the shell's menu, switch
	 * the main menu's global actions on when the shell is the main one, then refresh the shell's
	 * state with enabled true.
	 */
	public void enableFullEditorActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withNew().withOpen().withClose().withRefresh().withRename().withCopy().withRun().withSelection());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void enableEditorActionsNoView(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withNew().withOpen().withClose().withRename().withCopy().withRun());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void enableBasicActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withClose().withEdit());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void enableReadOnlyActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withClose().withEdit());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	/**
	 * Close, selection and save are always in the set; run and debug are added only on request. A
	 * shell without a menu is skipped.
	 */
	public void applyActionSet(Shell shell, boolean withRun, boolean withDebug) {
		ShellMenu state = getShellState(shell);
		if(state == null) {
			return;
		}
		ActionSet actions = (new ActionSet()).withClose().withSelection().withSave();
		if(withRun) {
			actions = actions.withRun();
		}
		if(withDebug) {
			actions = actions.withDebug();
		}
		state.apply(actions);
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	private void clearActions(Shell shell) {
		getShellState(shell).apply(new ActionSet());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	/**
	 * Close, save, rename and delete; with withDebug, debug and run are added on the same builder.
	 * A shell without a menu skips only the apply step.
	 */
	public void applyEditActions(Shell shell, boolean withDebug) {
		ShellMenu state = getShellState(shell);
		ActionSet actions = (new ActionSet()).withClose().withSave().withRename().withDelete();
		if(withDebug) {
			actions.withDebug();
			actions.withRun();
		}
		if(null != state) {
			state.apply(actions);
		}
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void enableSaveActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withUndo().withSave().withRun().withDebug().withSelection());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void enableRunActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withClose().withRun());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void enableNavigationActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withClose().withEdit());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void enableTextActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withClose());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void enableSelectionActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withClose());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	/**
	 * Refresh and save, plus debug on request.
	 */
	public void applyViewActions(Shell shell, boolean withDebug) {
		ShellMenu state = getShellState(shell);
		ActionSet actions = (new ActionSet()).withRefresh().withSave();
		if(withDebug) {
			actions.withDebug();
		}
		state.apply(actions);
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void enableDebugActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withFormat());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	private void refreshShell(Shell shell) {
		refreshShellState(shell, true);
	}

	private void enableRunSelectionActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withRun());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	private void enableCommentActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withRun().withEdit());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void enableFormatActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withClose().withRun());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void enableIndentActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withClose().withRun());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void enableUndoActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withClose());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void enableFindActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withClose().withRun());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void resetActions(Shell shell) {
		getShellState(shell).apply(new ActionSet());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void enableToggleActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withRun());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	private void enableCloseActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withClose().withEdit());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	private void enableTabActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withClose().withEdit());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	/**
	 * Like the other resets, but sets the multiple-editor-tabs flag directly instead of going
	 * through refreshShellState.
	 */
	private void resetActionsWithMulti(Shell shell) {
		ShellMenu state = getShellState(shell);
		if(state != null) {
			state.apply(new ActionSet());
		}
		if(isMainShell(shell)) {
			enableAllActions();
		}
		if(state == null) {
			return;
		} else
		{
			state.setMultipleEditorTabs(hasMultipleEditorTabs());
			return;
		}
	}

	private void enableNewTabActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withClose().withEdit());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	/**
	 * The state is refreshed first and then overwritten with an empty action set, so the shell
	 * ends with no view actions.
	 */
	private void clearActionsAfterRefresh(Shell shell) {
		refreshShellState(shell, true);
		ShellMenu state = getShellState(shell);
		if(state == null) {
			return;
		} else
		{
			state.apply(new ActionSet());
			return;
		}
	}

	/**
	 * Returns the active tab's connection-bound content only when the tree does not have focus;
	 * null sends callers to the tree selection.
	 */
	private ConnectionTabContent resolveEditorAction(Tab tab) {
		return !navigator.getSession().isTreeFocused() ? findTabView(tab) : null;
	}

	/**
	 * Runs against the main tab area's active document.
	 */
	public void refreshActiveDocument() {
		executeScriptFor(tabFolder.getActiveDocument());
	}

	/**
	 * Opens an aggregation editor on the active tab's collection. Without a usable connection,
	 * database and collection, or while busy, the tree's active item is refreshed instead.
	 */
	void executeScriptFor(TabDocument document) {
		Tab tab = document.getTab();
		if(tab == null || tab.isDisposed()) {
			return;
		}
		ConnectionTabContent target = resolveEditorAction(tab);
		Connection connection = null;
		String database = null;
		String collection = null;
		if(target == null || busy) {
		} else
		{
			connection = target.getConnection();
			database = target.getDatabaseName();
			collection = target.getCollectionName();
		}
		if(connection == null || isInvalidTitle(database) || isInvalidTitle(collection)) {
			navigator.getSession().refreshActive();
		} else
		{
			openAggregationEditor(document, connection, database, collection);
		}
	}

    /**
     * Show an aggregation editor for the given connection
     * 根据给定的connection显示聚合编辑器
     */
    public AggregationEditor openAggregationEditor(TabDocument ownerDoc, final Connection connection, String database, String collection) {
    	// 检查权限
        if (FeatureGate.checkAccess(getShell(), Feature.AGGREGATION_EDITOR) == false)
            return null;
        // 返回ownerDoc当前活动(selected)选项卡
        Tab tab = ownerDoc.getTab();
        if (tab == null || tab.isDisposed())
            return null;
        // 服务器版本未知时询问用户
        if (!connection.isServerVersionKnown() && !ensureServerVersion(ownerDoc.getTab().getShell(), connection, "Aggregation Editor")) {
            return null;
        }
        // 记录使用情况
        UsageLogger.INSTANCE.logOpenedAggregationScreen();
        // The editor opens as a new item in the owner document's tab and is returned; the earlier
        // returns give null.
        return createAggregationEditor(ownerDoc, database, collection, connection);
    }

    // 在tab folder中创建create view
    void openCreateView(Connection connection, String database, String collection) {
        if (tabFolder == null || tabFolder.isDisposed())
            return;
        if (!connection.isServerVersionKnown() && !ensureServerVersion(tabFolder.getShell(), connection, "Create View")) {
            return;
        }
        UsageLogger.INSTANCE.logOpenedCreateView();
        // Each create-view editor gets a new document and a new item in the main tab area before
        // the editor is built and shown.
        TabDocument doc = tabFolder.newDocument();
        ClosableTab tab = tabFolder.addTab(doc);
        AggregationEditor.createForView(doc, 0, true, connection, database, collection, true, this, tab);
        tabFolder.showTab(tab);
    }

    // 在tab folder中创建create view
    void openCreateViewFor(SchemaSource parentCollectionNode) {
        // Takes the connection and names from the tree node.
        openCreateView(parentCollectionNode.getConnection(), parentCollectionNode.getDatabaseName(), parentCollectionNode.getCollectionName());
    }

    // 在tab folder中创建edit view
    void openEditView(Connection connection, String database, ViewInfo view) {
        if (tabFolder == null || tabFolder.isDisposed())
            return;
        if (!connection.isServerVersionKnown() && !ensureServerVersion(tabFolder.getShell(), connection, "Create View")) {
            return;
        }
        // Same flow as openCreateView, but the editor is given the existing view to edit.
        UsageLogger.INSTANCE.logOpenedEditView();
        TabDocument doc = tabFolder.newDocument();
        ClosableTab tab = tabFolder.addTab(doc);
        AggregationEditor.createForEditView(doc, 0, connection, database, view, this, tab);
        tabFolder.showTab(tab);
    }
    
    //获得tab item的ClosableTab和其内容组合的pair
    @SuppressWarnings("unchecked")
    public Pair findOpenTabOfClass(Class clazz) {
    	// 找出内容为clazz实例的ClosableTab
        ClosableTab ct = findOpenTab((Function<ClosableTab, Boolean>) openTab ->
            clazz.isInstance(openTab.getContent())
        );
        return ct == null ? null :
                // 构建一个包含两个对象的元组
                new Pair(ct, (TabContent) clazz.cast(ct.getContent()));
    }

    /**
     * Returns the first tab, over every tab folder of every window, for which the test returns
     * true; null after the shell is disposed. Folders that are null or disposed are skipped.
     */
    public ClosableTab findOpenTab(Function test) {
        if (shell.isDisposed()) {
            return null;
        }

        for (Tab folder : (Collection<Tab>) Tab.getAllTabs()) {
            if (folder == null || folder.isDisposed()) {
                continue;
            }
            for (ClosableTab ct : folder.getTabs()) {
                if ((Boolean) test.apply(ct)) {
                    return ct;
                }
            }
        }
        return null;
    }

    /**
     * Finds a tab of the given content class bound to the same connection, database and
     * collection. Matching content is cast to ConnectionTabContent, so clazz must be such a type.
     * Objects.equals lets a null database or collection match only a null name.
     */
    @SuppressWarnings("unchecked")
	private Pair findExistingTab(Class clazz, Connection connection, String database, String collection) {
        if (shell.isDisposed()) {
            return null;
        }

        // Tabs are matched through the connection's internal id, so two connection objects that
        // carry the same id count as the same connection.
        UUID internalId = connection.getConnectionData().getInternalId();
        if (internalId == null) {
            // 没有内部id时没有已知的选项卡
            return null;
        }

        for (Tab panel : (Collection<Tab>) Tab.getAllTabs()) {
            if (panel == null || panel.isDisposed()) {
                continue;
            }
            for (ClosableTab ct : panel.getTabs()) {
                TabContent content = ct.getContent();
                if (clazz.isInstance(content)) {
                    // 找到tab的连接
                    ConnectionTabContent t = (ConnectionTabContent) content;
                    UUID id = null;
                    if (t.getConnection() != null) {
                        id = t.getConnection().getConnectionData().getInternalId();
                    }
                    // With database 'shop' and collection null, a tab showing shop with no
                    // collection matches, while one showing shop.orders does not.
                    if (Objects.equals(id, internalId)
                            && Objects.equals(database, t.getDatabaseName())
                            && Objects.equals(collection, t.getCollectionName())) {
                        return new Pair(ct, t);
                    }
                }
            }
        }
        return null;
    }
    // 打开选中的tree item
    void openSelectedTreeItem() {
        // 当前编辑器(tab)
    	ConnectionTabContent editor = resolveEditorAction(tabFolder);
        Connection connection = null;
        String database = null;
        String name = null;
        if (editor != null && !busy) {
        	// 获得连接
            connection = editor.getConnection();
            // 获得数据库名称
            database = editor.getDatabaseName();
            // 获得collection名称
            name = editor.getCollectionName();
        }
        // Without a usable namespace from the active tab, the tree opens its own selected item.
        if (connection == null || isInvalidTitle(database) || isInvalidTitle(name)) {
            navigator.getConnectionTree().openSelectedItem();
            return;
        }
        // --------------------- 打开 ---------------------
        // 根据连接、数据库名称和collection名称获得view对象
        ViewInfo view = connection.findView(database, name);
        // A name that resolves to a view opens a view tab; anything else opens a collection tab.
        if (view != null) {
            openViewTab(connection, database, view);
        } else {
            // 打开collection tab
            openCollectionTab(connection, database, name);
        }
    }
    // 打开collection tab
    public CollectionTab openCollectionTab(Connection connection, String database, String collection) {
    	// 鉴权
        if (!FeatureGate.checkAccess(getShell(), Feature.COLLECTION_TAB)) {
            return null;
        }
        // 记录使用情况
        UsageLogger.INSTANCE.logOpenedCollectionView();
        
        // With duplicate tabs not allowed, an existing tab on the same connection and namespace is
        // selected and its shell activated instead of opening another.
        if (!AppSettings.getInstance().allowsDuplicateTabs()) {
        	// 找到open tab
            Pair openTab = findExistingTab(CollectionTab.class, connection, database, collection);
            if (openTab != null) {
            	// 有opentab存在
                ((ClosableTab) openTab.getFirst()).getFolder().setSelection((CTabItem) openTab.getFirst());
                SwtUtils.activate(((CollectionTab) openTab.getSecond()).getShell());
                return (CollectionTab) openTab.getSecond();
            }
        }
        // 建立一个collection tab(真实collection表)
        CollectionTab control = createCollectionTab(database, collection, connection);
        // 设置page size
        int pageSize;
        if (connection != null) {
        	// 来源于connection
            pageSize = connection.getConnectionData().getPageSize();
        } else {
        	// 来源于AppSettings
            pageSize = AppSettings.getInstance().getPageSize();
        }
        // Loads the first page, at offset 0, with the page size chosen above.
        control.refreshLayout(pageSize, 0, false);
        return control;
    }
    
    // 打开view tab
	public eldanex.gui.SessionPrototype openViewTab(Connection connection, String database, ViewInfo view) {
		return openViewTabIn(tabFolder, connection, database, view);
	}
	
    // 将打开的view渲染到collection tab上(虚拟collection表)
    eldanex.gui.SessionPrototype openViewTabIn(Tab tabPanel, Connection connection, String database, final ViewInfo view) {
    	// 鉴权
        if (!FeatureGate.checkAccess(getShell(), Feature.COLLECTION_TAB)) {
            return null;
        }
        // 记录使用情况
        UsageLogger.INSTANCE.logOpenedViewView();

        if (!AppSettings.getInstance().allowsDuplicateTabs()) {
        	// 存在打开的tab
            Pair openTab = findExistingTab(SessionPrototype.class, connection, database, view.name);
            // Unlike the collection case, a reused view tab is also refreshed before it is
            // returned.
            if (openTab != null) {
                ((ClosableTab) openTab.getFirst()).getFolder().setSelection((CTabItem) openTab.getFirst());
                SwtUtils.activate(((SessionPrototype) openTab.getSecond()).getShell());
                ((SessionPrototype) openTab.getSecond()).refresh();
                return (SessionPrototype) openTab.getSecond();
            }
        }
        // 建立一个view Tab(虚拟collection表)
        SessionPrototype control = createViewTab(tabPanel, database, view, connection);
        int pageSize;
        if (connection != null) {
        	// 从连接中获得page size
            pageSize = connection.getConnectionData().getPageSize();
        } else {
            pageSize = AppSettings.getInstance().getPageSize();
        }
        // 加载数据
        control.loadData(pageSize, 0, false);
        return control;
    }

    // query by _id
    // 打开reference view(真实collection表)
    public CollectionTab openReferenceView(Connection connection, Object id, String database, String collection) {
        // Opens a collection tab on one document: the query is '{ _id: ' plus the JSON formatter's
        // text for the id plus ' }', and executeQuery(1, 0) asks for one result from offset 0.
        UsageLogger.INSTANCE.logOpenedReferenceView();
        CollectionTab control = createCollectionTab(database, collection, connection);
        control.setQuery("{ _id: " + appService.getServices().getJsonFormatter().format(id).text + " }");
        control.executeQuery(1, 0);
        return control;
    }

    // add/modify index
    // 打开index tab
    IndexTab openIndexTab(Object obj) {
        // A CollectionNode means adding an index (empty name, tab titled 'Add Index'); an
        // IndexNode means modifying that index. Any other object, or a placeholder collection,
        // gives null.
        CollectionNode collectionNode;
        String indexName = "";
        boolean isAdd;

        if (obj instanceof CollectionNode) {
        	// collection 节点
            collectionNode = (CollectionNode) obj;
            isAdd = true;
            // 记录添加索引
            UsageLogger.INSTANCE.logIndexAdd();

        } else if (obj instanceof IndexNode) {
        	// index 节点
            IndexNode idxNode = (IndexNode) obj;
            collectionNode = idxNode.getCollectionNode();
            indexName = idxNode.getIndexName();
            isAdd = false;
            // 记录修改索引
            UsageLogger.INSTANCE.logIndexModify();
        } else {
            return null;
        }

        if (collectionNode.isPlaceholder()) {
            return null;
        }

        String databaseName = collectionNode.getDatabaseName();
        String collName = collectionNode.getName();
        Connection connection = collectionNode.getConnection();
        
        if (!connection.isServerVersionKnown() && !ensureServerVersion(getShell(), connection, "Index Management")) {
            return null;
        }
        
        // 记录打开index tab
        UsageLogger.INSTANCE.logOpenedIndexTab();
        
        // 新建文档
        TabDocument doc = tabFolder.newDocument();
        // 添加一个tab
        ClosableTab tab = tabFolder.addTab(doc);
        // 设置可以被关闭
        tab.setShowClose(true);
        if (isAdd) {
        	// 添加索引操作
            tab.setText("Add Index");
        } else {

            tab.setText(indexName);
        }
        // 创建index tab
        IndexTab indexTab = IndexTab.create(doc, this, isAdd, connection, databaseName, collName, isAdd ? null : indexName, tab);
        // 在UI上的进度条
        indexTab.showProgress();
        // When modifying, the existing definition loads asynchronously into the tab, which shows
        // progress meanwhile.
        if (!isAdd) {
        	// 获得索引定义
            appService.loadIndex(connection, collectionNode.getDatabaseName(), collectionNode.getName(), indexName, definition -> {
                // 加载模型
                indexTab.loadModel(definition);
                return null;
            });
        }
        // 获得page size
        int pageSize;
        if (connection != null) {
        	// 从连接中获得
            pageSize = connection.getConnectionData().getPageSize();
        } else {
            pageSize = AppSettings.getInstance().getPageSize();
        }
        // 加载索引数据
        new IndexDataLoader().load(connection, collectionNode.getDatabaseName(), collectionNode.getName(), pageSize, indexTab);
        // tab设置index tab
        tab.setControl(indexTab);
        // 显示tab
        tabFolder.showTab(tab);
        return indexTab;
    }
    
    // 打开Data Masking Tab
    public boolean openDataMasking(Connection connection, List databases) {
    	// 鉴权
        if (!FeatureGate.checkAccess(shell, Feature.DATA_MASKING)) {
            return false;
        }
        // 打印日志
        UsageLogger.INSTANCE.logDataMaskingOpened();
        // 创建数据mask窗口
        TabDocument doc = tabFolder.newDocument();
        // The tab is added through the new document's own tab, and close actions are enabled for
        // the main shell after it is shown.
        ClosableTab tab = doc.getTab().addTab(doc);
        tab.setShowClose(true);
        tab.setText("Data Masking");
        DataMaskingTab dataMaskingtab = DataMaskingTab.create(doc, tab, connection, databases);
        // 内容设置为DataMaskingTab
        tab.setControl(dataMaskingtab);
        // 选中
        tabFolder.showTab(tab);
        enableCloseActions(getShell());
        return true;
    }

    // 对选中的tree item打开索引tab
    IndexTab selectedIndexTab() {
        // 选中items
        TreeItem[] selTreeItem = navigator.getConnectionTree().getSelectedItems();
        // Only the first selected tree item is used.
        if (selTreeItem == null || selTreeItem.length == 0) {
            return null;
        }
        return openIndexTab(selTreeItem[0].getData());
    }

    // 将选中的适用于collection的validator维护
    void openValidator() {
        // 获得选中的Item
        TreeItem[] treeItems = navigator.getConnectionTree().getSelectedItems();
        if (treeItems == null || treeItems.length == 0) {
            return;
        }
        // 只获得第一个
        Object obj = treeItems[0].getData();
        // Only a collection node that is not a placeholder has a validator to edit.
        if (!(obj instanceof CollectionNode))
            return;
        CollectionNode cn = (CollectionNode) obj;
        if (cn.isPlaceholder()) {
            return;
        }
        String databaseName = cn.getDatabaseName();
        String collectionName = cn.getName();
        Connection connection = cn.getConnection();
        if (connection.isServerVersionKnown() == false
                && ensureServerVersion(getShell(), connection, "Validator") == false) {
            return;
        }
        Shell shell = getShell();
        // 查询validator
        appService.fetchValidationInfo(connection, databaseName, collectionName, g -> {
            // The fetched info arrives in a callback; the shell may have closed by then, and a
            // read error is shown instead of the dialog.
            if (shell.isDisposed()) {
                return null;
            }
            if (g.error != null) {
                MessageDialogs.showError(shell, "Validator", "Could not read validation information", g.error);
                return null;
            }
            ValidatorDialog dlg = new ValidatorDialog(shell, connection, databaseName);
            dlg.setCollectionName(collectionName);
            dlg.setValidationInfo(g);
            // Only OK (0) sends the edited validator back; a failed update is reported in its own
            // dialog.
            int r = dlg.open();
            if (r != 0)
                return null;
            // send updated info
            appService.updateValidator(connection, databaseName, collectionName, dlg.getValidator(),
                    e -> {
                        if (e != null) {
                            MessageDialogs.showError(shell, "Validator", "Could not add validator", e);
                        }
                    });
            return null;
        });
    }
    
    // 询问用户服务器版本
    private boolean ensureServerVersion(Shell shell, Connection connection, String title) {
        if (SwtUtils.cannotShowDialog(shell)) {
            return false;
        }
        // 弹出窗口
        ServerVersionDialog dlg = new ServerVersionDialog(shell, title);
        if (dlg.open() != 0)
            return false;
        connection.setServerVersion(dlg.getSelectedVersion());
        Logger.debug("Server version set to: " + connection.getServerVersion());
        return true;
    }

    // 打开用户tab
    UsersTab openUsersTab(Connection connection, String database, String select) {
    	// 鉴权
        if (!FeatureGate.checkAccess(getShell(), Feature.USERS_TAB)) {
            return null;
        }
        // 记录使用情况
        UsageLogger.INSTANCE.logOpenedUsersTab();
        
        // Null when the feature is locked, there is no connection, the version question is
        // cancelled, or the server is older than 3.0.0; an information dialog explains the last
        // case.
        if (connection == null) {
        	// 没有连接
            return null;
        }
        
        if (!connection.isServerVersionKnown()) {
        	// 服务器版本未知时由用户选择
            if (!ensureServerVersion(getShell(), connection, "User Management")) {
                return null;
            }
        }
        // 查看是否和MongoDB3.0+兼容
        if (!connection.isAtLeast(ServerVersion.of(3, 0, 0))) {
            MessageDialog.openInformation(getShell(), "User Management",
                    "We are very sorry!\n\n" + FeatureGate.getName() + " currently supports user management for MongoDB 3.0 and later.");
            return null;
        }
        // 文档
        TabDocument doc = tabFolder.newDocument();
        // tab添加新文档
        ClosableTab tab = tabFolder.addTab(doc);
        tab.setShowClose(true);
        tab.setText("Users: " + database);
        appService.getRoles();
        // 创建用户页面
        UsersTab usersTab = UsersTab.create(doc, this, connection, database, select);
        // 页面展示
        tab.setControl(usersTab);
        // 显示tab
        tabFolder.showTab(tab);
        // The tab is refreshed after it is shown, so the user list loads into a visible tab.
        usersTab.refresh();
        return usersTab;
    }

    // 对选中的items打开users tab
    UsersTab openUsersTabForSelection() {
    	// Namespace from the active tab, else from the first tree item, which may be a database, a
    	// users folder or a user node. A user name is preselected only when exactly one item is
    	// selected.
    	Connection connection = null;
        String databaseName = null;
        String userName = null;
        // 当前编辑器
        ConnectionTabContent se = resolveEditorAction(tabFolder);
        if (se != null && !busy) {
        	// 获得connection
            connection = se.getConnection();
            // 获得database 名字
            databaseName = se.getDatabaseName();
        }
        // 没有connection或database名字
        if (connection == null || isInvalidTitle(databaseName)) {
            // 连接树
            DataSession dlg = navigator.getConnectionTree();
            // 获得选中的tree items
            TreeItem[] treeItems = dlg.getSelectedItems();
            if (treeItems == null || treeItems.length == 0) {
            	// 弹框提示
                MessageDialogs.showWarning(dlg.getTree().getShell(),
                        "Users Tab", "Please select a database in the connection tree in the left-hand pane.");
                dlg.getTree().setFocus();
                return null;
            }
            // 不为空，则指向第一个元素，所以为选中第一个元素
            Object obj = treeItems[0].getData();
            if (obj instanceof DatabaseNode) {
            	// tree item时database node
                connection = ((DatabaseNode) obj).getConnection();
                databaseName = com.google.common.base.Strings.nullToEmpty(((DatabaseNode) obj).getName());
            } else if (obj instanceof UsersNode) {
            	// tree item是users node
                connection = ((UsersNode) obj).getConnection();
                databaseName = com.google.common.base.Strings.nullToEmpty(((UsersNode) obj).getDatabaseName());
            } else if (obj instanceof User) {
            	// tree item是user node
                connection = ((User) obj).getConnection();
                databaseName = com.google.common.base.Strings.nullToEmpty(((User) obj).getDatabaseName());
                // 只有选中一个时
                if (treeItems.length == 1) {
                    userName = ((User) obj).getName();
                }
            } else {
            	// 提示信息
                MessageDialogs.showWarning(dlg.getTree().getShell(),
                        "Users Tab", "Please select a database or a user in the connection tree in the left-hand pane.");
                dlg.getTree().setFocus();
                return null;
            }
        }
        return openUsersTab(connection, databaseName, userName);
    }
    
    // 打开roles tab
    RolesTab openRolesTab(Connection connection, String database, String selectRoldId) {
    	// 鉴权
        if (!FeatureGate.checkAccess(getShell(), Feature.ROLES_TAB)) {
            return null;
        }
        // 打印信息
        UsageLogger.INSTANCE.logOpenedRolesTab();
        // Same rules as openUsersTab; the controller's role list is passed to the new tab.
        if (connection == null) {
        	// 未连接
            return null;
        }
        if (!connection.isServerVersionKnown()) {
        	// 服务器版本未知时由用户选择
            if (!ensureServerVersion(getShell(), connection, "Roles Management")) {
                return null;
            }
        }
        // 判断是否和3.0+兼容
        if (!connection.isAtLeast(ServerVersion.of(3, 0, 0))) {
            MessageDialog.openInformation(getShell(), "Roles Management",
                    "We are very sorry!\n\n" + FeatureGate.getName() + " currently supports roles management for MongoDB 3.0 and later.");
            return null;
        }
        // 生成文档
        TabDocument doc = tabFolder.newDocument();
        // 添加一个tab
        ClosableTab tab = tabFolder.addTab(doc);
        // 可以关闭
        tab.setShowClose(true);
        tab.setText("Roles: " + database);
        // 创建role界面
        RolesTab rolesTab = RolesTab.create(doc, this, connection, appService.getRoles(), database, selectRoldId);
        // 渲染界面
        tab.setControl(rolesTab);
        // 显示tab
        tabFolder.showTab(tab);
        rolesTab.refresh();
        return rolesTab;
    }
    
    
    // 对选中的items打开roles tab
    RolesTab openRolesTabForSelection() {
    	// 连接
        Connection connection = null;
        // database名字
        String databaseName = null;
        // rolesId
        String roleId = null;
        // 当前编辑器
        ConnectionTabContent se = resolveEditorAction(tabFolder);
        if (se != null && !busy) {
        	// 获得连接
            connection = se.getConnection();
            // 获得数据库名字
            databaseName = se.getDatabaseName();
        }
        // Falls back to the first tree item: a database, roles folder or role node; the $external
        // check below applies only to names taken from the tree.
        if (connection == null || isInvalidTitle(databaseName)) {
            // 树
            DataSession dlg = navigator.getConnectionTree();
            //  选中的treeItems
            TreeItem[] treeItems = dlg.getSelectedItems();
            if (treeItems == null || treeItems.length == 0) {
            	// 弹框提示
                MessageDialogs.showWarning(dlg.getTree().getShell(),
                        "Roles Tab", "Please select a database in the connection tree in the left-hand pane.");
                // 聚焦树
                dlg.getTree().setFocus();
                return null;
            }
            // 选中第一个树节点
            Object obj = treeItems[0].getData();
            if (obj instanceof DatabaseNode) {
            	// database节点
                connection = ((DatabaseNode) obj).getConnection();
                databaseName = com.google.common.base.Strings.nullToEmpty(((DatabaseNode) obj).getName());
            } else if (obj instanceof RolesNode) {
            	// role节点
                connection = ((RolesNode) obj).getConnection();
                databaseName = com.google.common.base.Strings.nullToEmpty(((RolesNode) obj).getDatabaseName());
            } else if (obj instanceof RoleNode) {
            	// role下的子节点
                connection = ((RoleNode) obj).getConnection();
                databaseName = com.google.common.base.Strings.nullToEmpty(((RoleNode) obj).getDatabaseName());
                 if (treeItems.length == 1) {
                    // if selected just one role
                    roleId = ((RoleNode) obj).getName();
                }
            } else {
            	// 提示信息
                MessageDialogs.showWarning(dlg.getTree().getShell(),
                        "Roles Tab", "Please select a database in the connection tree in the left-hand pane.");
                dlg.getTree().setFocus();
                return null;
            }

            if (DatabaseNode.isNonNative(databaseName)) {
            // disable on non-native databases, e.g. $external
                MessageDialogs.showWarning(dlg.getTree().getShell(), "Roles Tab", "This operation is not available on $external.");
                dlg.getTree().setFocus();
                return null;
            }
        }
        return openRolesTab(connection, databaseName, roleId);
    }

    // 打开task tabs
    public TasksTab openTasksTab() {
        // An open Tasks tab in any window is selected and activated instead of a new one being
        // created.
        if (!FeatureGate.checkAccess(getShell(), Feature.TASKS)) {
            return null;
        }
        // 判断task tab是否打开
        Pair openTab = findOpenTabOfClass(TasksTab.class);
        if (openTab != null) {
        	// 找到，则聚焦
            ((ClosableTab) openTab.getFirst()).getFolder().setSelection((CTabItem) openTab.getFirst());
            SwtUtils.activate(((TasksTab) openTab.getSecond()).getShell());
            return (TasksTab) openTab.getSecond();
        }
        // 创建文档
        TabDocument doc = tabFolder.newDocument();
        // 添加一个tab
        ClosableTab tab = tabFolder.createTab(doc, false);
        // 可以关闭该tab
        tab.setShowClose(true);
        // 设置tab的名字
        tab.setText("Tasks");
        // 创建tasks panel
        TasksTab taskPanel = TasksTab.create(doc);

        // 进行tab渲染
        tab.setControl(taskPanel);
        // 显示tab
        tabFolder.showTab(tab);
        return taskPanel;
    }
    // 打开查询管理器tab
    public BookmarkTab openQueryManager() {
        // 判断是否打开
        Pair openTab = findOpenTabOfClass(BookmarkTab.class);
        // An open query manager in any window is reused, and its shell's view actions are cleared;
        // otherwise a new one is created in a new document.
        if (openTab != null) {
        	// 存在，则聚焦
            ((ClosableTab) openTab.getFirst()).getFolder().setSelection((CTabItem) openTab.getFirst());
            // 激活窗口
            SwtUtils.activate(((BookmarkTab) openTab.getSecond()).getShell());
            clearActionsAfterRefresh(getTabFolder().getShell());
            return (BookmarkTab) openTab.getSecond();
        }

        TabDocument doc = tabFolder.newDocument();
        ClosableTab tab = tabFolder.createTab(doc, false);
        tab.setShowClose(true);
        tab.setText("Query Manager");
        BookmarkTab queryManager = BookmarkTab.create(doc);
        tab.setControl(queryManager);
        tabFolder.showTab(tab);

        return queryManager;
    }
    
    // 打开collection stats
    StatsTab openCollectionStats() {
        // Works only on a non-placeholder collection node as the first selection; the tab is
        // titled 'Stats: <db>.<collection>', e.g. 'Stats: shop.orders'.
        TreeItem[] treeItems = navigator.getConnectionTree().getSelectedItems();
        if (treeItems == null || treeItems.length == 0)
            return null;
        Object obj = treeItems[0].getData();
        if (!(obj instanceof CollectionNode))
            return null;
        CollectionNode node = (CollectionNode) obj;
        if (node.isPlaceholder()) {
            return null;
        }
        DatabaseNode db = node.getDatabaseNode();
        Connection cc = node.getConnection();
        StatsTab stats = CollectionStatsTab.create(tabFolder.newDocument(), this, cc);
        addStatsTab("Stats: " + db.getName() + "." + node.getName(), stats);
        stats.setDatabaseName(db.getName());
        stats.setCollectionName(node.getName());
        stats.refresh();
        return stats;
    }

    // 打开数据库stats收集
    StatsTab openDatabaseStats() {
        // A database node, collections folder or collection node all lead to their database; a
        // virtual database gets no stats.
        TreeItem[] treeItems = navigator.getConnectionTree().getSelectedItems();
        if (treeItems == null || treeItems.length == 0)
            return null;
        Object obj = treeItems[0].getData();
        DatabaseNode db;
        if (obj instanceof DatabaseNode) {
            db = (DatabaseNode) obj;
        } else if (obj instanceof CollectionsNode) {
            db = ((CollectionsNode) obj).getDatabaseNode();
        } else if (obj instanceof CollectionNode) {
            db = ((CollectionNode) obj).getDatabaseNode();
        } else {
            return null;
        }
        if (db.isVirtual()) {
            return null;
        }
        StatsTab stats = DatabaseStatsTab.create(tabFolder.newDocument(), this, db.getConnectionNode().getConnection());
        addStatsTab("Stats: " + db.getName(), stats);
        stats.setDatabaseName(db.getName());
        stats.refresh();
        return stats;
    }

    // 所有的stats
    StatsTab openAllStats() {
        // Only a real, non-virtual database node as the first selection.
        TreeItem[] treeItems = navigator.getConnectionTree().getSelectedItems();
        if (treeItems == null || treeItems.length == 0)
            return null;
        Object obj = treeItems[0].getData();
        if (!(obj instanceof DatabaseNode))
            return null;
        DatabaseNode dbn = (DatabaseNode) obj;
        if (dbn.isVirtual()) {
            return null;
        }
        StatsTab stats = AllStatsTab.create(tabFolder.newDocument(), this, dbn.getConnectionNode().getConnection());
        addStatsTab("All Stats: " + dbn.getName(), stats);
        stats.setDatabaseName(dbn.getName());
        stats.refresh();
        return stats;
    }

	/**
	 * Creates view "Current Operations" for the Server. 
	 */
	CurrentOpsTab openCurrentOperations(Tab parent, Connection conn, String db, String coll) {
		// Opens in the parent tab's folder document; null when the parent has none. The view
		// refreshes after its item is selected.
		TabDocument tab = parent.getFolder();
		
		if (tab == null)
			return null;
		
		CurrentOpsTab currentOpsView = CurrentOpsTab.create(tab, this, conn, db, coll);
	
		ClosableTab tabItem = parent.createItem(tab);		
		tabItem.setShowClose(true);
		tabItem.setText("Current Operations");
											
		tabItem.setControl(currentOpsView);
		parent.select(tabItem);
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
	
	/**
	 * Connection from the tree selection, or a dedicated one for the shard server, with the
	 * database fixed to admin; a dispose listener receives the connection and the shard server.
	 */
	InfoView openServerInfo(ShardServer shardServer) {		
		Connection conn = resolveConnection(shardServer);
						
		ServerInfoView serverInfo = 	ServerInfoView.create(tabFolder.getFolder(), this, conn);
		openInTab("Server Info", serverInfo);
		
		serverInfo.setDatabaseName("admin");
		serverInfo.refresh();						
		serverInfo.addDisposeListener(new ServerInfoListener(this, conn, shardServer));
		
		return serverInfo;
	}
	
	/**
	 * Opens the server status charts view for the selected connection.
	 */	
	Composite showServerStatusCharts() {
		return openServerStatusCharts((ShardServer) null);	 
	}
	
	/**
	 * Feature check first, then the same connection lookup as the server info view.
	 */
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
	 * Connection of the first selected tree node, or null when nothing, or a non-connection node,
	 * is selected. With a shard server, the connection's settings are pointed at that shard's host
	 * and port and a pooled connection is opened; if that fails, the error is logged and the
	 * tree's connection is returned.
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
	

	/**
	 * Only index nodes produce a view; anything else returns null.
	 */
	InfoView openIndexProperties(Object treeNode) {
		IndexPropertiesView indexProperties = null;
		
    	if (treeNode instanceof IndexNode) {
    		IndexNode indexNode = (IndexNode) treeNode;
        	CollectionNode collNode = indexNode.getCollection();

        	indexProperties = openIndexPropertiesTab("Index Properties: " + indexNode.getIndexName(), collNode.getConnection(), 
        			indexNode.getDatabaseName(), indexNode.getCollectionName(), indexNode.getIndexName());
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
	
	/**
	 * Asks for the initial page size, pre-filled with the connection's page size or the global
	 * one. Cancel, a non-number or a value of 0 or less gives null: '250' opens the tab and loads
	 * page 0 with 250 documents, while '0' or 'abc' opens nothing.
	 */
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
	

	/**
	 * Same as the collection version, for a view definition.
	 */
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
		// Checks the GridFS feature, then opens the view and loads the bucket's content.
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
	
	/**
	 * Nothing happens when the selection holds no databases.
	 */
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
	
	/**
	 * Views mode takes precedence over collections mode; with neither active, nothing is deleted.
	 */
	void deleteSelectedByMode() {
		DataSession session = navigator.getSession();
		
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
	
	/**
	 * Collects each bucket's files and chunks collections (bucket 'fs' gives 'fs.files' and
	 * 'fs.chunks') before asking, confirms once for all buckets against the first bucket's
	 * connection, then drops each bucket, removes it from the tree and removes the collected
	 * collection nodes.
	 */
	void dropSelectedBuckets() {
		final List<CollectionNode> collections = new ArrayList<CollectionNode>(); //files and chunks collections of the selected buckets
		List<BucketNode> buckets = navigator.getSession().getSelectedBuckets();
		
		for(BucketNode buck : buckets) {
			DatabaseNode db = buck.getDatabase();
			
			if (db == null) //bucket no longer belongs to a database
				continue;
			
			CollectionNode filesColl = db.findCollection(buck.getName() + ".files");
			CollectionNode chunksColl = db.findCollection(buck.getName() + ".chunks");
			
			if (filesColl != null) {
				collections.add(filesColl);
			}
			if (chunksColl != null) { 
				collections.add(chunksColl);
			}
		}
		
		// An empty selection ends here, after the loop found nothing to collect.
		if (buckets.isEmpty())
			return;
		
		Connection connToRemoveFrom = buckets.get(0).getConnection();
		if (connToRemoveFrom == null)
			return;
		
		int dropConfirmation;
		if (buckets.size() == 1) {
			// A single bucket is named by its namespace, several are counted. Drop is button 0, so
			// any other result cancels.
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
		
		if (dropConfirmation != 0) //drop cancelled by user
			return;
		
		//drop each bucket and remove it from the tree
		buckets.forEach(b -> {
			// Each bucket is dropped on its own connection and removed from the tree, one after
			// another on the calling thread.
			b.getConnection().dropBucket(b.getDatabaseName(), b.getName());
			b.remove();
		});
		
		appService.removeCollections(collections);
	}
	
	/**
	 * Read-only collections are skipped.
	 */
	void dropSelectedCollection() {		
		TreeItem selectedItem[] = navigator.getSession().getSelectedItems();
		if (selectedItem == null || selectedItem.length == 0)
			return;
		
		Object selectedNode = selectedItem[0].getData();
		if (selectedNode instanceof CollectionNode) {
			if (((CollectionNode) selectedNode).isReadOnly())
				return;
			
			appService.dropCollection(((CollectionNode) selectedNode));
		}
	}
	
	/**
	 * Same for any SchemaSource node; read-only ones are skipped.
	 */
	void dropSelectedObject() {
		TreeItem selectedItem[] = navigator.getSession().getSelectedItems();
		if (selectedItem == null || selectedItem.length == 0)
			return;
		
		Object selectedNode = selectedItem[0].getData();
		if (selectedNode instanceof SchemaSource) {
			if (((SchemaSource) selectedNode).isReadOnly())
				return;
			
			appService.dropObject(((SchemaSource) selectedNode));
		}
	}
	
	/**
	 * Pastes whole databases onto a connection. Checks run in order: an empty source database
	 * aborts with a warning, a closed target or source aborts, and a database missing on its
	 * source server aborts. Each source is then mapped to a target and copy mode and copied by
	 * mode. A cancel in the prompts ends quietly; any other exception shows one failure dialog and
	 * the remaining databases are not copied.
	 */
	void copyDatabases(ConnectionNode selectedConnectionNode, 
            List<DatabaseNode> copiedDatabases) {
		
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
			// Names the target when it is closed, otherwise the source.
			String description = isTargetClosed.get() ? "target" : "source";
			MessageDialogs.showError(shell, "Copy Database", "Failed to read from " + description + " server.");
	        getTabState().getConnectionState().markDisconnected(); //mark server as disconnected
			return;
		}

		// Union of the database names of all source connections. A source database missing from it
		// is reported, so copying 'sales' when its server lists only 'hr' shows '[sales]'.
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
				return item.getName(); }).collect(Collectors.joining(", ", "[", "]"));
			MessageDialogs.showError(shell, "Copy Database", "Database(s) not found on the source server:" + "\n" + dbNames);
			return;
		}
		try {
			// Iteration follows the HashMap, not the order of the selection.
			Map<CopyTarget, DatabaseNode> targetDatabaseCopyMap = mapTargetDatabases(copiedDatabases, selectedConnectionNode.getConnection());
			for (Map.Entry<CopyTarget, DatabaseNode> entry : targetDatabaseCopyMap.entrySet()) {
				CopyTarget target = entry.getKey();
				DatabaseNode dbNode = entry.getValue();
				String sourceConnectionName = dbNode.getConnection().getSettings().getName();
				// The progress task is built only when the copy asks for it through the supplier.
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

	/**
	 * Drops the target database on a pool thread and waits; success means the name is no longer
	 * listed. Then the tree node is removed, the name is resolved again, and the copy goes into a
	 * new node of that name. A name still listed raises an exception, which copyDatabases shows.
	 */
	private void replaceTargetDatabase(ConnectionNode selectedConnectionNode, CopyTarget target, DatabaseNode dbNode, CopyTask task) 
			throws Exception {
		String targetName = dbNode.getName();
        List<DatabaseNode> dbNods = Arrays.asList(selectedConnectionNode.findChild(targetName));

		Boolean isDeleted = CompletableFuture.runAsync(() -> {
			selectedConnectionNode.getConnection().getDatabase(targetName).drop();
		}).thenApply(value -> !selectedConnectionNode.getConnection().getDatabaseNames(true).contains(targetName)).join();
				
		if (isDeleted) { //remove the dropped database from the tree
			CompletableFuture.runAsync(() -> {
				// The tree change goes through ItemUtils.runInUi, and join waits for that step
				// before the copy starts.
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

	/**
	 * Resolves the chosen name on the server and copies into a new tree node of that name.
	 */
	private void copyIntoNewDatabase(ConnectionNode selectedConnectionNode, CopyTarget target, DatabaseNode dbNode, CopyTask task) 
			throws Exception {
		String targetName = resolveDatabaseName(selectedConnectionNode.getConnection(), target.getTargetName());
		DatabaseNode targetDatabaseNode = new DatabaseNode(targetName, selectedConnectionNode);
		copyDatabase(dbNode, targetDatabaseNode, task);
	}

	/**
	 * Lists the names as '[a]\n[b]' and picks 'is' or 'are' by count.
	 */
	private void showEmptyDatabasesWarning(List<DatabaseNode> emptyCopiedDatabases) {
		String databasesName = emptyCopiedDatabases.stream().map(item -> {
			return item.getName(); }).collect(Collectors.joining("]\n[", "[", "]"));
		String is = (emptyCopiedDatabases.size() == 1 ? " is" : " are");
		String databases = TextUtils.pluralize("database", (emptyCopiedDatabases.size() == 1 )) + is;
		MessageDialogs.showWarning(shell, "Copy/Paste operation", "Operation can't be executed, as " + databases + " empty: \n"  + databasesName);
	}

	/**
	 * Builds the parent task shown while a database copies: progress counts finished child tasks,
	 * the description names source and target, and when it finishes the target connection's nodes
	 * are refreshed on the UI thread.
	 */
	private TaskHandle createCopyProgressTask(Map.Entry<CopyTarget, DatabaseNode> entry,
			Connection copiedDBConncetion, String sourceConnectionName) {
		CopyTarget copyTarget = entry.getKey();
		DatabaseNode copiedDB = entry.getValue();
		String targetConnectionName = copiedDBConncetion.getSettings().getName();
		return navigator.getTaskManager().newTask().name("Copy Database")
				.progressMode(ProgressMode.PROGRESS_AS_NUM_OF_FINISHED_CHILDREN).description(
						new StyledString("Source DB: ").append(copiedDB.getLabel()).append(
								" @ ").append(sourceConnectionName),
						new StyledString("Target DB: ").append(copyTarget.getTargetName())
								.append(" @ ").append(targetConnectionName))
				.onFinish(param -> {
					ItemUtils.runInUi(() -> {
						getApp().refreshNodes(copiedDBConncetion, null);
					});
					return null;
				}).build();
	}
	
	/**
	 * Asks the connection for the database on a pool thread and returns the name it reports; join
	 * makes the call synchronous. Throws when not connected, and IllegalArgumentException on a
	 * null connection or name.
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
	/**
	 * Maps each source database to a copy target. A name free on the target is copied as a new
	 * database of the same name. A clashing name asks the user, unless an earlier answer was
	 * applied to all, which reuses that mode with the source name. Names planned so far go to the
	 * prompt so two new names cannot collide, and a skipped database is left out. Copying a and b
	 * where only b exists gives a as a new 'a' and b by the user's choice.
	 */
	private Map<CopyTarget, DatabaseNode> mapTargetDatabases(
			List<DatabaseNode> copiedDatabases, Connection targetConnection) throws UserCancelledException {
		// With more than one database the dialog is told to use default target names.
		boolean isDefaultTargetName = copiedDatabases.size() > 1 ? true : false;
		boolean isDefaultTargetMode = false;
		boolean isDefaultTargetDrop = true;
		Map<CopyTarget, DatabaseNode> targetDatabaseCopyMap = new HashMap<CopyTarget, DatabaseNode>();
		List<String> targetDatabases = targetConnection.getDatabaseNames(isDefaultTargetDrop);
		CopyTarget lastPrompt = null;
		for (DatabaseNode dbNode : copiedDatabases) {
			if (targetDatabases.contains(dbNode.getName())) {
				if (isDefaultTargetMode && lastPrompt != null) {
					CopyTarget newTarget = new CopyTarget(this, dbNode.getName(), lastPrompt.getCopyMode(),
							lastPrompt.isApplyToAll());
					targetDatabaseCopyMap.put(newTarget, dbNode);
				} else {
					Set<String> nameUsed = targetDatabaseCopyMap.keySet().stream().map(item -> {
						return item.getTargetName();
					}).collect(Collectors.toSet());
					Optional<CopyTarget> copyTarget = promptTargetDatabase(targetConnection, dbNode.getName(),
							dbNode.getConnection(), isDefaultTargetName, nameUsed);
					if (copyTarget.isPresent()) {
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

	/**
	 * The default new name is 'Copy_of_<source>'. OK in create-new mode uses the typed name; other
	 * modes keep the source name. Cancel or abort ends the whole paste with
	 * UserCancelledException; other codes skip this database.
	 */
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
	
	/**
	 * Validator for the new name: a name that exists on the target or is already planned reports
	 * 'This name already exists.'; otherwise DatabaseNameValidator's messages joined by newlines,
	 * and empty when there are none.
	 */
	private Function<String, Optional<String>> validateNewName(List<String> dbNames, Set<String> nameUsed) {
		return item -> {
			if (dbNames.contains(item) || nameUsed.contains(item)) {
				return Optional.of("This name already exists.");
			} else {
				List<String> msgs = DatabaseNameValidator.validate(item);
				return msgs.isEmpty() ? Optional.empty() : Optional.of(String.join("\n", msgs));
			}
		};
	}
	
	/**
	 * Copies every collection, copyable function and view of the source into the destination node;
	 * the same name on the same server is refused. Collection names load asynchronously, and the
	 * callback may run off the UI thread, so the tree work goes back to it through asyncExec.
	 */
	void copyDatabase(DatabaseNode sourceDatabase, DatabaseNode destinationDatabase, final CopyTask task) {		
		if(sourceDatabase == null || destinationDatabase == null) {
			return;
		}
		
		if(sourceDatabase.getConnection() == null || destinationDatabase.getConnection() == null) {
			return;
		}
		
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

				// The folders take the names just loaded (the database may never have been
				// expanded); then the parents and the database itself are refreshed.
				sourceDatabase.load(null);
				sourceDatabase.forEachParent(parent -> {
					if (!ItemUtils.isDisposed(tabState.getTreeViewer().getTree()))
						tabState.getTreeViewer().refresh(parent, true);
				});
				tabState.getTreeViewer().refresh(sourceDatabase, true);

				// Copyable functions travel with the collections; the views follow once the
				// collections have been handled.
				List<CollectionNode> copiedCollections = new ArrayList<CollectionNode>();
				copiedCollections.addAll(sourceDatabase.getCollections());
				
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
			
	  		// isDefaultTargetName false makes copyCollectionsInto pass true as the same-server
	  		// flag, so a clash inside the collection's own database is offered as a copy into
	  		// itself (CopyKind.COPY_INTO_SELF) rather than a duplicate.
	  		copyCollectionsTo(collections, null, collNode.getDatabase(), false, CopyTask.empty());
		}
	}	

	/**
	 * Paste entry point: default target names and no enclosing task, so a clash within the same
	 * database is offered as a duplicate.
	 */
	boolean copyCollections(List<CollectionNode> collections, List<SchemaSource> views, DatabaseNode destinationDatabase) {
		return copyCollectionsTo(collections, views, destinationDatabase, true, CopyTask.empty());
	}
	
	/**
	 * Returns false when the destination is gone, a source connection is closed, validators cannot
	 * be read, or the user declines the validator warning; returns true once loading the
	 * destination's names has started, before any copy runs. The lists are copied before the
	 * asynchronous load.
	 */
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
			
			// The warning appears only when a source has a validator and the destination reports
			// no validation support; a failed capability check counts as supported and skips the
			// warning.
			if (hadSrcValidators
					&& (Boolean) ServerCapabilities.getOrDefault(() -> !ServerCapabilities.supportsDocumentValidation(destinationDatabase.getConnection(), destinationDatabase.getName()), false)
					&& !MessageDialogs.confirmWithToggle(getShell(), 
					"Copy Collection", 
					"Please note that document validator will not be copied.", "CopyCollectionsWithoutDocumentValidator"))
				return false;				
		}		
		
		List<CollectionNode> startingCollections = new ArrayList<CollectionNode>();
		List<SchemaSource> startingViews = new ArrayList<SchemaSource>();
		
		if(collections != null) {
			startingCollections.addAll(collections);
		}
		if(views != null) {
			startingViews.addAll(views);
		}
	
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

				// Views are copied only when the collection step returns true, which it does
				// unless the user cancels its options dialog.
				if(copyCollectionsInto(startingCollections, destinationDatabase, isDefaultTargetName, task)) {
					//views are copied only after the collections
					copyViews(startingViews, destinationDatabase, task);					
				}								
			});
		});
		
		return true;
	}

  /**
   * Copies the selected indexes onto a target collection. The index documents of all source
   * collections are gathered; only those whose name matches a selected index and that pass the
   * validator are created. A closed source connection or a read error shows an error and stops;
   * creation errors are reported, and the index writer is closed either way.
   */
  public void copyIndexes(List<IndexNode> conIndexes, CollectionNode conNewColl)
  {
      if (conIndexes == null || conIndexes.isEmpty())
          return;
      if (conNewColl == null)
          return;

      // A set, so identical index documents read from several collections are created once.
      Set<Document> ixi = new HashSet<>();

      try {
          for (IndexNode ixn : conIndexes) {
              Connection acn = ixn.getDatabaseNode().getConnection();
              if (acn.isClosed())
                  throw new IllegalStateException("Source connection was closed.");

              String tbn = ixn.getDatabaseNode().getName();
              String ixn2 = ixn.getCollectionName();
              MongoCollection<Document> acl = acn.getClient().getDatabase(tbn).getCollection(ixn2);
              acl.listIndexes().into(ixi);
          }
      } 
      catch (Exception ex) {
          MessageDialogs.showError(getShell(), "Failed to acquire index info.", ex);
          return;
      }

      MainWindow irw = new MainWindow(conNewColl.getConnection(), conNewColl.getDatabaseNode().getName(), conNewColl.getName(), ClashMode.ABORT);
      IndexValidator qah = irw.getIndexValidator();
      // All selected indexes are first checked against the target's existing index names; any
      // failure shows its message and nothing is created.
      if (!qah.validateAll(conIndexes, getIndexNames(conNewColl), (Consumer<String>) ext -> MessageDialogs.showFailure(getShell(), "Process failed.", ext)))
          return;

      List<Document> cdi = ixi.stream().filter(dni -> conIndexes.stream().anyMatch(ixn -> dni.getString("name").equals(ixn.getIndexName())))
                                        .filter(dni -> qah.validate(dni, conNewColl, (Consumer<String>) ext -> MessageDialogs.showFailure(getShell(), "Process failed.", ext)))
                                        .collect(Collectors.toList());
      try {
          irw.prepare();
          irw.createIndexes(cdi);
          this.navigator.getDataSession().refresh();
      } 
      catch (Exception ex) {
          MessageDialogs.showError(getShell(), "Process failed.", ex);
      } 
      finally {
          irw.close();
      }
  }
  
  /**
   * Index names of the target: from the tree's index nodes when they are loaded, otherwise read
   * from the server.
   */
  private List getIndexNames(CollectionNode ck)
  {
      if (!ck.areIndexesLoaded()) {
          Set<Document> indexes = new HashSet<>();
          ck.getConnection().getClient().getDatabase(ck.getDatabaseName()).getCollection(ck.getName()).listIndexes().into(indexes);
          return indexes.stream().map(ixi -> ixi.getString("name")).collect(Collectors.toList());
      }
      else 
          return ck.getIndexNodes().stream().map(ixn -> ixn.getIndexName()).collect(Collectors.toList());
  }


  /**
   * Copies collections onto a target collection node through CollectionCopier, and closes the
   * navigator's current tab when that copy reports success. A closed source connection stops with
   * an error.
   */
  public void copyCollections(List<CollectionNode> conColls, CollectionNode conTarget)
  {
      for (CollectionNode ck : conColls) {
          if (ck.getConnection() == null || !ck.getConnection().isConnected()) {
              MessageDialogs.showErrorMessage(getShell(), "Copy Collections", "Source connection has been closed");
              return;
          }
      }

      // When a source has a validator and the target collection cannot be found, the user confirms
      // once that validators are not copied; a failed lookup counts as found and skips the prompt.
      if (conColls.stream().anyMatch(ck -> this.collectionExists(ck))) {
          boolean targetIsSingleView = (Boolean) CollectionQueries.orDefault(() -> !CollectionQueries.hasCollection(conTarget.getConnection(), conTarget.getDatabaseNode().getName(), conTarget.getName()), false);
          if (targetIsSingleView && !MessageDialogs.confirmOnce(this.getShell(), "Copy Collection",
                  "Please note that document validator will not be copied.", "CopyCollectionsWithoutDocumentValidator"))
              return;
      }

      CollectionCopier copyTask = new CollectionCopier(this.getTabContext(), this.getTabState(), 
              this.getApp(), this.getShell(), this.getTabPanelModel());

      if (copyTask.copy(conColls, conTarget))
      	this.closeTab();
  }

  /**
   * True when CollectionQueries finds a validator for the collection on its own connection; a
   * failed lookup counts as none.
   */
  private boolean collectionExists(CollectionNode ck)
  {
      MongoDatabase dbtarget = ck.getConnection().getDatabase(ck.getDatabaseName());
      String tccName = ck.getName();
      Optional<?> tbv = (Optional<?>) CollectionQueries.orDefault(() -> CollectionQueries.findValidator(dbtarget, tccName), Optional.empty());
      if (tbv.isPresent())
        return true;
      else return false;
  }

  /**
   * Plans one copy item per collection, asking about name clashes, then starts one child task per
   * item under a parent 'Copy Collections' task. Null collections, target or target connection
   * count as done and return true; Cancel in the options dialog returns false. fSameServer chooses
   * between copy-into-self and duplicate for clashes inside the same database.
   */
  private boolean copyCollectionsTo(List<CollectionNode> conColls, DatabaseNode conTarget,
          boolean fSameServer, TaskScope tabState)
  {
    if (conColls == null)
      return true;
    if (conTarget == null)
      return true;
    if (conTarget.getConnection() == null)
      return true;

    List<CollectionCopyItem> dcj = new ArrayList<>();

    Connection connDest = conTarget.getConnection();
    // Existing collection names of the target, read once; every clash is checked against this
    // list.
    List<String> dcn = connDest.getCollectionNames(conTarget.getName(), true);

    /* choices kept for the remaining name clashes once they were applied to all */
    boolean applyToAll = false;
    boolean allDup = true;
    boolean allIndx = true;
    ClashMode exso = ClashMode.INSERT_WITH_NEW_ID_ON_CLASH;
    TargetMode eso = TargetMode.APPEND;

    for (int i = 0; i < conColls.size(); i++) {
        CollectionNode ck = conColls.get(i);

        // Defaults for a name with no clash: append into a collection of the same name, give new
        // ids on key clashes, keep duplicates and copy indexes.
        TargetMode mode = TargetMode.APPEND;
        ClashMode clash = ClashMode.INSERT_WITH_NEW_ID_ON_CLASH;
        boolean dup = true;
        boolean indx = true;
        String nnam = ck.getName();

        /* check for a collection with the same name in the target database */
        if (dcn != null && dcn.contains(ck.getName())) {
            if (!applyToAll) {
                DatabaseNode ds2 = ck.getDatabaseNode();
                Connection dcsy = ds2.getConnection();
                // The offered new name skips both names on the target and names already planned.
                String copyName = generateCopyName(dcj, dcn, ck);

                // Functions only offer replace; a collection inside its own database on the same
                // server is offered a copy into itself or a duplicate, depending on fSameServer.
                CopyKind etyp = CopyKind.DEFAULT;
                if (ck instanceof FunctionNode)
                    etyp = CopyKind.REPLACE_ONLY;
                /* copying within the same database on the same server */
                else if (ck.getDatabaseName().equals(conTarget.getName()) && connDest.isSameServer(ck.getConnection()))
                  etyp = (fSameServer) ? CopyKind.COPY_INTO_SELF : CopyKind.DUPLICATE;

                /* check if it's a collection copy to existing target */
                boolean ovrt = (Boolean) CollectionQueries.orDefault(() -> CollectionQueries.hasCollection(connDest, conTarget.getName(), copyName), false);
                // The overwrite case needs both a collection under the offered name on the target
                // and a validator on the source.
                ovrt = ovrt && collectionExists(ck);

                /* ask for the export options */
                CopyOptionsDialog cxo = new CopyOptionsDialog(getShell(), copyName, 
                        i < conColls.size() - 1, true, ovrt, etyp);
                // The dialog shows the source collection and, as the target, the destination
                // database with the source's own collection name.
                cxo.setSourceAndTarget(dcsy, ds2.getName(), ck.getName(), connDest, conTarget.getName(), ck.getName());
                /* single collection copied into its own database */
                if (conColls.size() == 1 && ds2 == conTarget)
                    cxo.setTargetMode(TargetMode.CREATE_NEW_TARGET);

                // Cancel abandons the whole plan; nothing has started yet.
                if (cxo.open() != Window.OK)
                	return false;

                mode = cxo.getTargetMode();
                clash = cxo.getClashMode();
                dup = cxo.isKeepDuplicates();
                indx = cxo.isCopyIndexes();

                // A new target uses the typed name with new-id inserts; replacing forces existing
                // documents to be overwritten.
                if (mode == TargetMode.CREATE_NEW_TARGET) {
                    nnam = cxo.getNewName();
                    clash = ClashMode.INSERT_WITH_NEW_ID_ON_CLASH;
                }
                else if (mode == TargetMode.REPLACE_TARGET)
                	clash = ClashMode.OVERWRITE_EXISTING;

                /* remember the choices for the remaining name clashes */
                if (cxo.isApplyToAll()) {
                  applyToAll = true;
                  eso = mode;
                  exso = clash;
                  allDup = dup;
                  allIndx = indx;
                }
            }
            else {
             // The remembered answers apply; in create-new mode each collection still gets its own
             // generated name.
             mode = eso;
             clash = exso;
             dup = allDup;
             indx = allIndx;
             if (mode == TargetMode.CREATE_NEW_TARGET) 
              nnam = generateCopyName(dcj, dcn, ck);
            }
        }
        // The last argument, false, is the item's createOnly value.
        dcj.add(new CollectionCopyItem(ck, mode, clash, nnam, dup, indx, false));
    }

    if (dcj.isEmpty())
      return true;

    DatabaseNode sourceDatabase = dcj.get(0).collection.getDatabaseNode();
    Connection sourceConnection = sourceDatabase.getConnection();

    // The parent task nests under the scope's running task, or under its parent task when none is
    // running.
    Optional<Task> bg;
    if (tabState.hasRunningTask())
      bg = tabState.getRunningTask();
    else
      bg = tabState.getParentTask();

    TaskManager tabCtx = this.navigator.getTaskManager();
    Task abg = 
      tabCtx.newTask()
            .parent(bg.orElse(null))
            .title("Copy Collections - ")
            .options(TaskOption.PROGRESS_IN_TITLE, TaskOption.ADD_PROGRESS_AT_END)
            .details(new StyledString("Source DB: ").append(sourceDatabase.getStyledLabel()).append(" @ ").append(sourceConnection.getSettings().getName()),
                    new StyledString("Target DB: ").append(conTarget.getStyledLabel()).append(" @ ").append(connDest.getSettings().getName()))
            .build();

    // Shared counter array [done, total] so the lambdas can update it; three items start at 0/3
    // and the third completion finishes the parent task.
    final int[] block = { 0, dcj.size() };
    abg.setProgress(block[0], block[1]);

    for (CollectionCopyItem item : dcj) {
      // Runs on the UI thread for each finished item: counts it, finishes the parent at the total,
      // and refreshes the target database in the tree.
      Function<String, Void> onDone = s -> {
          UiThread.run(() -> {
            block[0]++;
            if (block[0] >= block[1])
              abg.finish();
            else
              abg.setProgress(block[0], block[1]);

            this.navigator.getDataSession().refreshDatabase(conTarget);
          });
          
        return null;
      };
      // A failure also counts as finished, so the parent task still completes.
      Consumer<Throwable> onFail = exf -> {
      	String mssg = ErrorText.describe("", exf);
        onDone.apply(mssg);
      };

      Task cbg = 
      tabCtx.newTask()
            .parent(abg)
            .onDone(onDone)
            .onError(onFail)
            .label(item.collection.getStyledLabel().append(" \u2192 ").append(item.targetName))
            .options(TaskOption.ADD_PROGRESS_AT_END)
            .build();

      // Starts the copy of one collection; the operation is registered with both the item task and
      // the parent task.
      CopyOperation cop =       
          this.appService.getCopyManager()
              .copyCollection(
                  sourceConnection, 
                  sourceDatabase.getName(), 
                  item.collection.getName(),
                  cbg, 
                  connDest,
                  conTarget.getName(), 
                  item.targetName,
                  item.clashMode,
                  item.mode == TargetMode.REPLACE_TARGET,
                  item.keepDuplicates,
                  item.copyIndexes,
                  item.createOnly);

      cbg.addOperation(cop);
      abg.addOperation(cop);
    }

    // The parent task is added to the task panel, which is then shown.
    this.navigator.getTaskPanel().addTask(abg);
    this.navigator.showTaskPanel();
    return true;
  }

  /**
   * Returns the first free name among 'Copy_of_<name>', 'Copy(1)_of_<name>', 'Copy(2)_of_<name>'
   * and so on, free meaning neither on the target nor already planned. A target holding orders and
   * Copy_of_orders gives Copy(1)_of_orders.
   */
  private String generateCopyName(List<CollectionCopyItem> dcj, List<String> dcn,
                                  CollectionNode ck)
  {
    String nuui = "";
    for (int j = 0; j < Integer.MAX_VALUE; j++) {
      if (j == 0)
        nuui = "Copy_of_" + ck.getName();
      else
        nuui = String.format("Copy(%d)_of_%s", j, ck.getName());
      boolean savo = dcn.contains(nuui);
      boolean tpgo = false;
      for (CollectionCopyItem item : dcj)
        if (nuui.equals(item.targetName)) {
          tpgo = true;
          break;
        }
      if (!savo && !tpgo)
        break;
    }
    return nuui;
  }
  
  /**
   * Copies views after their collections, renaming a clashing view with the same name pattern as
   * generateCopyName but checking names with the target node's containsCollection. Each view runs
   * as an indeterminate child task under 'Copy Views', and the navigator's closeTab runs at the
   * end.
   */
  private void copyViews(List<SchemaSource> dcj, DatabaseNode conTarget,
                            TaskScope tabState)
  {
    if (dcj == null)
      return;
    List<ViewCopyItem> dcjvk = new ArrayList<>();

    String nnam;
    Connection connTarget = conTarget.getConnection();
    for (SchemaSource aai : dcj) {
      nnam = aai.getName();
      if (conTarget.containsCollection(aai.getName())) {
        for (int j = 0; j < Integer.MAX_VALUE; j++) {
          if (j == 0)
            nnam = "Copy_of_" + aai.getName();
          else
            nnam = String.format("Copy(%d)_of_%s", j, aai.getName());
          boolean svo = conTarget.containsCollection(nnam);
          boolean tpo = false;
          for (ViewCopyItem item : dcjvk)
            if (nnam.equals(item.targetName)) {
              tpo = true;
              break;
            }
          if (!svo && !tpo)
            break;
        }
      }
      dcjvk.add(new ViewCopyItem(aai, nnam));
    }

    if (dcjvk.isEmpty())
      return;

    DatabaseNode sourceDatabase = dcjvk.get(0).view.getDatabaseNode();
    Connection sourceConnection = sourceDatabase.getConnection();

    Optional<Task> bg;
    if (tabState.hasRunningTask())
      bg = tabState.getRunningTask();
    else
      bg = tabState.getParentTask();

    TaskManager tabCtx = this.navigator.getTaskManager();
    
    Task abg = 
      tabCtx.newTask()
            .parent(bg.orElse(null))
            .title("Copy Views - ")
            .options(TaskOption.PROGRESS_IN_TITLE)
            .details(new StyledString("Source DB: ").append(sourceDatabase.getStyledLabel()).append(" @ ").append(sourceConnection.getSettings().getName()),
                    new StyledString("Target DB: ").append(conTarget.getStyledLabel()).append(" @ ").append(connTarget.getSettings().getName()))
            .build();

    final int[] block = { 0, dcjvk.size() };
    abg.setProgress(block[0], block[1]);

    for (ViewCopyItem item : dcjvk) {
      Function<String, Void> onDone = s -> {
          UiThread.run(() -> {
            block[0]++;
            if (block[0] >= block[1])
              abg.finish();
            else
              abg.setProgress(block[0], block[1]);

            this.navigator.getDataSession().refreshDatabase(conTarget);
          });
          
        return null;
      };
      Consumer<Throwable> onFail = exf -> {
        String mssg = ErrorText.describe("", exf);
        onDone.apply(mssg);
      };
      
      Task cbg = 
      tabCtx.newTask()
            .parent(abg)
            .onDone(onDone)
            .onError(onFail)
            .label(item.view.getStyledLabel().append(" \u2192 ").append(item.targetName))
            .options(TaskOption.INDETERMINATE_PROGRESS, TaskOption.ADD_PROGRESS_AT_END)
            .build();
      CopyOperation cop =       
          this.appService.getCopyManager()
              .copyView(
                  item.view.getDefinition(),
                  cbg, 
                  connTarget,
                  conTarget.getName(), 
                  item.targetName);
              
      cbg.addOperation(cop);
      
      abg.addOperation(cop);
    }

    this.navigator.getTaskPanel().addTask(abg);

    this.closeTab();
  }
  
  /**
   * Takes the database from a database, views folder or collection node. The picker must return
   * exactly one collection, on which the create-view editor opens.
   */
  void addView() {
    TreeItem[] sley = navigator.getDataSession().getSelectedItems();
    if (sley == null || sley.length == 0) {
      return;
    }
    
    Object slv = sley[0].getData();
    
    DatabaseNode ck;
    if (slv instanceof DatabaseNode) {
      ck = (DatabaseNode)slv;
    } else if (slv instanceof ViewsNode) {
      ck = ((ViewsNode)slv).getParentDatabase();
    } else if (slv instanceof CollectionNode) {
      ck = ((CollectionNode)slv).getDatabaseNode();
    } else {
      return;
    }

    CollectionPickerDialog dlg = new CollectionPickerDialog(this.getShell(), ck.getConnection(), ck.getName(), 
            "Add View", "Please enter the collection you want to create a view on:", false);
    if (dlg.open() != Window.OK) {
      return;
    }
    
    List<String> ls = dlg.getSelectedCollections();
    if (ls.size() != 1) {
      return;
    }  
    
    this.openCreateView(ck.getConnection(), ck.getName(), ls.get(0));
  }
  
  /**
   * Creates a collection: from a database or collections folder node, the values of the new
   * collection dialog go to the controller.
   */
  void createReport() {
    TreeItem[] sley = navigator.getDataSession().getSelectedItems();
    if (sley == null || sley.length == 0) {
      return;
    }
    
    Object slv = sley[0].getData();
    
    DatabaseNode ck;
    if (slv instanceof DatabaseNode) {
      ck = (DatabaseNode)slv;
    } else if (slv instanceof CollectionsNode) {
      ck = ((CollectionsNode)slv).getParentDatabase();
    } else {
      return;
    }

    NewCollectionDialog dlg = new NewCollectionDialog(this.getShell(), ck.getConnection(), ck.getName());
    if (dlg.open() != Window.OK) {
      return;
    }
    
    appService.addCollection(ck, dlg.getCollectionName(), dlg.isCapped(), dlg.getSize(), 
            dlg.getMaxDocuments(), dlg.getStorageOptions(), dlg.getValidation(), 
            dlg.getCollation(), dlg.isTimeSeries(), dlg.getExpireAfterSeconds(), dlg.getTimeSeriesOptions());
  }

  /**
   * Does nothing when the navigator has no data session.
   */
  public void selectInTree(Connection conn, DatabaseNode database, DataSource source, String name) {
    DataSession otbv = this.navigator.getDataSession();
    if (otbv == null) {
      return;
    }
    otbv.selectNode(conn, database, source, name);
  }
  
  public void refreshCollections(Connection conn, String dbname) {
    DataSession otbv = this.navigator.getDataSession();
    if (otbv == null) {
      return;
    }
    otbv.reloadDatabase(conn, dbname);
  }

  /**
   * Drops the database of a database node or buckets node; system databases are left alone.
   */
  void deleteSource() {
    TreeItem[] sley = navigator.getDataSession().getSelectedItems();
    if (sley == null || sley.length == 0) {
        return;
    }

    Object slv = sley[0].getData();

    DatabaseNode ck = null;
    if (slv instanceof DatabaseNode) {
        ck = (DatabaseNode) slv;
    }
    else if (slv instanceof BucketsNode) {
        ck = ((BucketsNode) slv).getParentDatabase();
    }

    if (ck == null || ck.isSystemDatabase())
        return;

    appService.dropDatabase(ck);
  }

  /**
   * Removes the selected connection from the tree; other node types are ignored.
   */
  void deleteItem()
  {
      TreeItem[] sley = navigator.getDataSession().getSelectedItems();
      if (sley == null || sley.length == 0)
          return;

      Object slv = sley[0].getData();

      if (slv instanceof ConnectionNode) {
          ConnectionNode ck = (ConnectionNode) slv;
          appService.removeConnection(ck);
      }
  }
  
  /**
   * Empty or mixed-kind selections are ignored.
   */
  void deleteSelection() {
    List conditems = navigator.getDataSession().getSelectedNodes();
    if (conditems.isEmpty() || 
          DataSession.isMixedSelection(conditems))
      return;
    
    appService.deleteItems(conditems);
  }

  /**
   * Same guard; the flag is passed through to the controller.
   */
  void toggleSelection(boolean flag) {
    List conditems = navigator.getDataSession().getSelectedNodes();
    if (conditems.isEmpty() || 
          DataSession.isMixedSelection(conditems))
      return;

    appService.toggleItems(conditems, flag);
  }

  /**
   * Opens compare and sync on the first tree node when no active tab is used (none, or busy) and
   * that node is a connection, database or collection; otherwise it opens with no preset
   * connection.
   */
  void compareAndSyncSelection()
  {
    ConnectionTabContent tstb = getSelectedTab(this.tabFolder);
    if (tstb != null && !this.busy) {
        tstb.getConnection();
        tstb.getDatabaseName();
        tstb.getCollectionName();
    }
    else {
        DataSession otbv = this.navigator.getDataSession();
        TreeItem[] sley = otbv.getSelectedItems();
        if (sley != null && sley.length != 0) {
            Object slv = sley[0].getData();
            if (slv instanceof ConnectionNode ||
                    slv instanceof DatabaseNode ||
                    slv instanceof CollectionNode) {
                ConnectionTreeNode ck = (ConnectionTreeNode)slv;
                this.openCompareAndSync(ck.getConnection(), ck);
                return;
            }
        }
    }
    this.openCompareAndSync((Connection) null, (ConnectionTreeNode) null);  
  }
  
  private boolean isInvalidTitle(String com) {
    return (StringUtils.isBlank(com) ||
            com.contains("<") || com.contains(">"));
  }
  
  /**
   * Builds a report source from the active tab's collection, taking a query tab's filter and
   * projection, or from the first tree node, which must be a collection or view. The title carries
   * the full namespace only for tree nodes.
   */
  void openSchemaExplorer() 
  {
    if (!FeatureGate.isAvailable(this.shell, Feature.SCHEMA_EXPLORER))
      return;

    ConnectionTabContent tstb = getSelectedTab(this.tabFolder);
    DataSource nm1 = null;
    ReportSource rs1;
    if (tstb != null && !this.busy && !isInvalidTitle(tstb.getCollectionName()) && tstb.getConnection() != null) {
      rs1 = ReportSource.forCollection(tstb.getConnection(), true, tstb.getDatabaseName(), tstb.getCollectionName());
      if (tstb instanceof QueryTab) {
        rs1.setFilter(((QueryTab)tstb).getFilter());
        rs1.setProjection(((QueryTab)tstb).getProjection());
      }
    }
    else {
      DataSession otbv = this.navigator.getDataSession();
      final TreeItem[] sley = otbv.getSelectedItems();
      if (sley == null || sley.length == 0) {
        MessageDialogs.showInfo(otbv.getTree().getShell(), "Schema Explorer", 
                "Please select a collection or view in the connection tree in the left-hand pane.");
        otbv.getTree().setFocus();
        return;
      }

      Object slv = sley[0].getData();
      if (!(slv instanceof CollectionNode) && !(slv instanceof SchemaSource)) {
        MessageDialogs.showInfo(otbv.getTree().getShell(), "Schema Explorer", 
                "Please select a collection or view in the connection tree in the left-hand pane.");
        otbv.getTree().setFocus();
        return;
      }

      nm1 = (DataSource)slv;
      if (nm1 instanceof SchemaSource)
        rs1 = ReportSource.forView(nm1.getConnection(), true, nm1.getDatabaseName(), nm1.getName());
      else
        rs1 = ReportSource.forCollection(nm1.getConnection(), true, nm1.getDatabaseName(), nm1.getName());
    }

    StyledString cfm = new StyledString("Schema: ");
    if (nm1 != null)
      cfm.append(Connection.formatNamespace(nm1.getConnection(), nm1.getDatabaseName(), rs1.getSourceName()));
    else
      cfm.append(rs1.getSourceName());
    
    this.openSchemaTab(cfm, rs1).setFocus();
  }
  
  /**
   * Makes sure the connection has loaded the source's views or collections before the report item
   * is created. A non-null result from the load call leads to creating the item at once; the load
   * callback creates it on the UI thread when loading finishes, whether or not it failed.
   */
  private void openSchemaWhenReady(ReportTarget ccs, String mf)
  {
    ReportSource mdev1 = ccs.getSource();
    Connection connection = (Connection)mdev1.getConnection().get();
    if (mdev1.isView()) {
      Object dbc = connection.loadViews(mdev1.getDatabaseName(),
                        (Consumer<Throwable>) (exf) -> {
                          Display.getDefault().asyncExec(() -> {
                            this.createReportItem(ccs, mf); 
                          });
                        });
      if (dbc != null)
       this.createReportItem(ccs, mf);
    }
    else {
      Object bc = connection.loadCollections(mdev1.getDatabaseName(), true,
          (Consumer<Throwable>) (exf) -> {
            Display.getDefault().asyncExec(() -> {
              this.createReportItem(ccs, mf);
            });
          });
      if (bc != null)
        this.createReportItem(ccs, mf); 
    }
  }
  
  /**
   * Opens the report's query in a view or collection tab after checking that the source still
   * exists. A Document query becomes JSON, any other non-null query its string, and no query '{}';
   * the first page loads with the connection's page size.
   */
  private void createReportItem(ReportTarget ccs, String mf)
  {
    ReportSource mdev1 = ccs.getSource();
    Connection connection = (Connection)mdev1.getConnection().get();
    if (mdev1.isView()) {
      List<ViewInfo> views = connection.getViews(mdev1.getDatabaseName());
      ViewInfo aai = 
      views.stream()
           .filter(aai2 -> Objects.equals(aai2.name, mdev1.getSourceName()))
           .findFirst()
           .orElse(null);
      if (aai == null) {
        MessageDialogs.showErrorMessage(this.getShell(), "View could not be found.", 
          "The view '" + mdev1.getDatabaseName() + "." + mdev1.getSourceName() + "' on which this report is based, does no longer exist.");
        return;
      }
      
      SessionPrototype qr1 = this.openViewTab(
              this.tabFolder,
              ccs.getDatabaseName(),
              aai,
              (Connection)mdev1.getConnection().get());
      qr1.setDatabaseName(ccs.getDatabaseName());
      qr1.setCollectionName(ccs.getSourceName());
      
      qr1.setQueryName(mf);
      
      if (ccs.getQuery() instanceof Document)
        qr1.setQueryText(t3.utils.JsonFormat.toJson((Document)ccs.getQuery()));
      else if (ccs.getQuery() != null)
        qr1.setQueryText(ccs.getQuery().toString());
      else qr1.setQueryText("{}");
      
      int pgSize = ((connection != null) ? connection.getSettings().getPageSize() : AppSettings.getInstance().getPageSize());
      qr1.loadPage(pgSize, 0);
    }
    else {
      List<String> saa = 
      connection.getCollectionNames(mdev1.getDatabaseName(), true);
      boolean found = 
      saa.stream()
         .filter(sai -> Objects.equals(sai, mdev1.getSourceName()))
         .findFirst()
         .isPresent();
      if (!found) {
        MessageDialogs.showErrorMessage(this.getShell(), "Collection could not be found.", 
          "The collection '" + mdev1.getDatabaseName() + "." + mdev1.getSourceName() + "' on which this report is based, does no longer exist.");
        return;
      }

      CollectionTab zn = 
      this.openCollectionTab(
              ccs.getDatabaseName(),
              ccs.getSourceName(),
              (Connection)mdev1.getConnection().get());
      zn.setDatabaseName(ccs.getDatabaseName());
      zn.setCollectionName(ccs.getSourceName());
      
      zn.setQueryName(mf);
      if (ccs.getQuery() instanceof Document)
        zn.setQueryText(t3.utils.JsonFormat.toJson((Document)ccs.getQuery()));
      else if (ccs.getQuery() != null)
        zn.setQueryText(ccs.getQuery().toString());
      else zn.setQueryText("{}");
      int pgSize = ((connection != null) ? connection.getSettings().getPageSize() : AppSettings.getInstance().getPageSize());
	    zn.loadPage(pgSize, 0);
    }
  }
  
  /**
   * The adapter lookups delegate to the tab.
   */
  RemoveUserListener getRemoveUserListener(Tab qtab) {
    return (RemoveUserListener)qtab.getAdapter(RemoveUserListener.class);
  }
  
  AddUserListener getAddUserListener(Tab qtab) {
    return (AddUserListener)qtab.getAdapter(AddUserListener.class);
  }
  
  WorkspaceAdapter getWorkspaceAdapter(Tab qtab) {
    return (WorkspaceAdapter)qtab.getAdapter(WorkspaceAdapter.class);
  }

  /**
   * Each find method asks the tab for a view of one class and returns null when it shows none.
   */
  MapReduceView findMapReduceView(Tab data) {
    return (MapReduceView) data.findView(
        MapReduceView.class);
  }

  ActivePrototype findActivePrototype(Tab data) {
    return (ActivePrototype) data.findView(ActivePrototype.class);
  }

  SessionPrototype findSessionPrototype(Tab data) {
    return (SessionPrototype) data.findView(SessionPrototype.class);
  }

  EditorView findEditorView(Tab data) {
    return (EditorView) data.findView(EditorView.class);
  }

  QueryView findQueryView(Tab data) {
    return (QueryView) data.findView(QueryView.class);
  }

  ViewResultsView findViewResultsView(Tab data) {
    return (ViewResultsView) data.findView(ViewResultsView.class);
  }

  DocumentTab findDocumentView(Tab data) {
    return (DocumentTab) data.findView(DocumentTab.class);
  }

  PanelView findPanelView(Tab data) {
    return (PanelView) data.findView(
        PanelView.class);
  }

  JsonImportPanel findJsonImportView(Tab data) {
    return (JsonImportPanel) data.findView(JsonImportPanel.class);
  }

  AccessEditingSupport findAccessEditingSupport(Tab data) {
    return (AccessEditingSupport) data.findView(AccessEditingSupport.class);
  }

  SqlImportPanel findSqlImportView(Tab data) {
    return (SqlImportPanel) data.findView(SqlImportPanel.class);
  }

  ImportPanel findImportView(Tab data) {
    return (ImportPanel) data.findView(ImportPanel.class);
  }

  BsonFolderImportPanel findBsonFolderImportView(Tab data) {
    return (BsonFolderImportPanel) data.findView(BsonFolderImportPanel.class);
  }

  CollectionImportPanel findCollectionImportView(Tab data) {
    return (CollectionImportPanel) data.findView(CollectionImportPanel.class);
  }

  ExportPanel findExportView(Tab data) {
    return (ExportPanel) data.findView(ExportPanel.class);
  }

  IntelliShellView findIntelliShellView(Tab data) {
    return (IntelliShellView) data.findView(IntelliShellView.class);
  }

  SqlTabPanel findSqlTabPanel(Tab data) {
    return (SqlTabPanel) data.findView(SqlTabPanel.class);
  }

  IndexTab findIndexTab(Tab data) {
    return (IndexTab) data.findView(IndexTab.class);
  }

  ToolPanel findToolPanel(Tab data) {
    return (ToolPanel) data.findView(
        ToolPanel.class);
  }

  ToolView findToolView(Tab data) {
    return (ToolView) data.findView(
        ToolView.class);
  }

  AnalysisTab findAnalysisTab(Tab data) {
    return (AnalysisTab) data.findView(AnalysisTab.class);
  }

  OverviewPanel findOverviewPanel(Tab data) {
    return (OverviewPanel) data.findView(
        OverviewPanel.class);
  }

  FolderView findFolderView(Tab data) {
    return (FolderView) data.findView(FolderView.class);
  }

  ReschemaTab findReschemaTab(Tab data) {
    return (ReschemaTab) data.findView(ReschemaTab.class);
  }

  DataMaskingTab findDataMaskingTab(Tab data) {
    // cast and return the DataMaskingTab if available on the Tab data
    return (DataMaskingTab) data.findView(DataMaskingTab.class);
  }

  MigrationToSqlTab findMigrationToSqlTab(Tab data) {
    return (MigrationToSqlTab) data.findView(MigrationToSqlTab.class);
  }

  MigrationFromSqlTab findMigrationFromSqlTab(Tab data) {
    return (MigrationFromSqlTab) data.findView(MigrationFromSqlTab.class);
  }

  ConnectionTabContent findTabView(Tab data) {
    return (ConnectionTabContent) data.findView(ConnectionTabContent.class);
  }

  ModuleView findModuleView(Tab tab) {
    return (ModuleView) tab.findView(ModuleView.class);
  }

  IntelliShellScriptPanel findIntelliShellScriptPanel(Tab data) {
    return (IntelliShellScriptPanel) data.findView(
        IntelliShellScriptPanel.class);
  }

  PanelController findPanelController(Tab data) {
    return (PanelController) data.findView(PanelController.class);
  }

  BookmarkTab findBookmarkTab(Tab data) {
    return (BookmarkTab) data.findView(
        BookmarkTab.class);
  }

  /**
   * Content to act on, in priority order: an active ActivePrototype, a query view, view results,
   * then the documents views inside document, SQL, map-reduce and IntelliShell tabs; null
   * otherwise.
   */
  protected Object findContentView(Tab data) {
    ActivePrototype aeView = findActivePrototype(data);
    QueryView queryView = findQueryView(data);
    ViewResultsView viewResultsView = findViewResultsView(data);
    DocumentTab documentView = findDocumentView(data);
    SqlTabPanel sqlTabPanel = findSqlTabPanel(data);
    IntelliShellView scriptView = findIntelliShellView(data);
    MapReduceView mapReduceView = findMapReduceView(data);

    if (aeView != null && aeView.isActive()) {
      return aeView;
    } else if (queryView != null) {
      return queryView;
    } else if (viewResultsView != null) {
      return viewResultsView;
    } else if (documentView != null) {
      return documentView.getDocumentsView();
    } else if (sqlTabPanel != null) {
      return sqlTabPanel.getActiveResultView();
    } else if (mapReduceView != null) {
      return mapReduceView.getDocumentsView();
    } else if (scriptView != null) {
      return scriptView.getDocumentsView();
    } else {
      return null;
    }
  }


  /**
   * These accessors delegate to the navigator.
   */
  public DataSession getTabState() {
    return navigator.getDataSession();
  }

  public TabContext getTabContext() {
    return navigator.getTabContext();
  }

  public TabPanelModel getTabPanelModel() {
    return navigator.getTabPanelModel();
  }

  public void closeTab() {
    navigator.closeTab();
  }

  public void refreshTab() {
    navigator.refreshTab();
  }

  public Optional getSelection() {
    return navigator.getSelection();
  }

  /**
   * The last code generation language, read from the ini section 'CodeGeneration'.
   */
  public String getLastSelectedLanguage() {
    return IniSettings.getInstance().getSection(
        "CodeGeneration").getValue(
            "lastSelectedLanguage");
  }

  /**
   * Also registers the handler that opens a schema as a report through openSchemaWhenReady.
   */
  public void setSchemaProvider(AnalysisWindow schemaTree) {
    this.schemaProvider = schemaTree;
    this.schemaProvider.setOpenSchemaHandler(
        (BiConsumer<Schema, String>) (schema, schemaName) -> openSchemaWhenReady(schema, schemaName));
  }

  public AnalysisWindow getScriptEditor() {
    return schemaProvider;
  }



  public void setAppService(AppController appService) {
    this.appService = appService;
  }



  /**
   * The list becomes the tree viewer's input.
   */
  public void setTabInput(List input) {
    navigator.getDataSession().getViewer().setInput(input);
  }

  public void setTabEnabled(boolean enabled) {
    navigator.getDataSession().setEnabled(enabled);
  }

  /**
   * The tab is shown before its panel is set; read-only actions then apply to the main shell.
   */
  private void openCsvImportTab(Connection connection, String database,
      String collection) {
    final TabDocument document = tabFolder.getSelectedDocument();
    final ClosableTab tab = document.getTab().openTab(document, false);
    tab.setShowClose(true);
    String name = "CSV Import";
    tab.setText(name);
    tabFolder.showTab(tab);
    tab.setControl(AccessEditingSupport.create(document, tab, null, connection, database, collection));
    enableReadOnlyActions(getShell());
  }

  private void openCollectionImportTab(Connection connection, String database,
      String collection) {
    final TabDocument document = tabFolder.getSelectedDocument();
    final ClosableTab tab = document.getTab().openTab(document, false);
    tab.setShowClose(true);
    String name = "Collection Import";
    tab.setText(name);
    tabFolder.showTab(tab);
    tab.setControl(CollectionImportPanel.create(document, tab, connection,
        database, collection));
    enableReadOnlyActions(getShell());
  }

  /**
   * Like the other import openers, with -1 passed to openTab as its position argument.
   */
  public ImportPanel openImportTab(Connection connection, String database,
      String collection) {
    final TabDocument document = tabFolder.getSelectedDocument();
    final ClosableTab tab = document.getTab().openTab(document, -1, false);
    tab.setShowClose(true);

    tabFolder.showTab(tab);
    final ImportPanel ui = ImportPanel.create(document, tab, connection,
        database, collection);
    tab.setControl(ui);

    // we shall enable the buttons after the view is given its control
    enableReadOnlyActions(getShell());

    return ui;
  }

  public BsonFolderImportPanel openBsonFolderImport(BsonFolderImportItem item) {
    return openBsonFolderImportAt(-1, item);
  }

  /**
   * The item's parent connection, name and folder preset the panel.
   */
  public BsonFolderImportPanel openBsonFolderImportAt(int index, BsonFolderImportItem item) {
    final TabDocument document = tabFolder.getSelectedDocument();
    final ClosableTab tab = document.getTab().openTab(document, index, false);
    tab.setShowClose(true);

    tabFolder.showTab(tab);
    final BsonFolderImportPanel ui = BsonFolderImportPanel.create(document, tab,
        item.getParent().getConnection(), item.getName(),
        item.getFolder());
    tab.setControl(ui);

    // we shall enable the buttons after the view is given its control
    enableReadOnlyActions(getShell());

    return ui;
  }

  /**
   * Opens a new Export tab.
   *
   * @param exportables - the items to export
   * @param targetFormat - the export format
   * @param migrateTo - logged together with the opened tab
   */
  public void openExportTab(List exportables,
      ExportFormat targetFormat, String migrateTo) {

    if (this.getShell().isDisposed()) {
      return;
    }
    // For mongodump exports, opening stops when containsMongodump finds an item whose server
    // lookup returns nothing.
    if (ExportFormat.MONGODUMP.equals(targetFormat) && this.containsMongodump(exportables)) {
      return;
    }


    UsageLogger.INSTANCE.logOpenExportTab(exportables, targetFormat, migrateTo);

    final TabDocument document = tabFolder.getSelectedDocument();
    final ClosableTab tab = document.getTab().addTab(document);
    tab.setShowClose(true);

    final ExportPanel aev = ExportPanel.create(document, tab);

    aev.setExportItems(exportables, targetFormat);
    tab.setText("Export");

    tab.setControl(aev);

    tabFolder.showTab(tab);
    enableBasicActions(getShell());
  }

  /**
   * Every item is treated as a DatabaseExportItem; the first whose server lookup yields null makes
   * this true.
   */
  private boolean containsMongodump(List exportables) {
    boolean containsInvalidItem = false;
    for (ExportItem exportableItem : (List<ExportItem>) exportables) {
      DatabaseExportItem dbItem = (DatabaseExportItem) exportableItem;
      AtlasCluster dbAtlasFind = (AtlasCluster) new MongoDbAtlasFind(AppSettings.getInstance())
          .find(getShell(), dbItem.getServer())
          .get();
      if (dbAtlasFind == null) {
        containsInvalidItem = true;
        break;
      }
    }
    return containsInvalidItem;
  }

  public void openJsonImportTab(Connection conn, String database,
      String collection) {
    final TabDocument document = tabFolder.getSelectedDocument();
    final ClosableTab t = document.getTab().openTab(document, false);
    t.setShowClose(true);
    final JsonImportPanel jv = JsonImportPanel.create(document, t, conn,
        database, collection);

    t.setText("JSON Import");

    t.setControl(jv);
    tabFolder.showTab(t);

    enableReadOnlyActions(getShell());
  }

  /**
   * Feature check, usage log, then the panel; returns false only when the feature is refused.
   */
  private boolean openSqlImportTab(Connection conn, String database,
      String collection) {
    if (!FeatureGate.check(
        this.shell, Feature.SQL_IMPORT)) {
      return false;
    }

    UsageLogger.INSTANCE.logOpenedSqlImportTab();

    final TabDocument document = tabFolder.getSelectedDocument();
    final ClosableTab tab = document.getTab().openTab(document, false);
    tab.setShowClose(true);
    tab.setText("SQL Import");

    tab.setControl(SqlImportPanel.create(document, tab, conn, database,
        collection));
    tabFolder.showTab(tab);

    // we shall enable the buttons after the view is given its control
    enableReadOnlyActions(getShell());
    return true;
  }

  /**
   * After the tab opens, a collection outside system.* leads to a unit name prompt; OK adds that
   * collection as a reschema unit under the given name.
   */
  private boolean openReschemaTab(Connection conn, String database,
      String collection) {
    if (!FeatureGate.check(
        this.shell, Feature.RESCHEMA)) {
      return false;
    }

    final TabDocument document = tabFolder.getSelectedDocument();
    final ClosableTab tab = document.getTab().openTab(document, false);
    tab.setShowClose(true);
    tab.setText("Reschema");

    ReschemaTab reschemaTab = ReschemaTab.create(document, tab);
    tab.setControl(reschemaTab);
    tabFolder.showTab(tab);

    // If a collection is given, ask for a unit name and add the collection as a reschema unit
    if (null != conn && !Strings.isNullOrEmpty(database) && !Strings.isNullOrEmpty(
        collection) && !collection.startsWith("system.")) {

      UnitNameInput askReschemaFrameworkName = new UnitNameInput("Add new reschema unit",
          false, true, true, new UnitNameValidator());

      t3.utils.gui.dialogs.InputDialog dialog = new t3.utils.gui.dialogs.InputDialog(getShell(), askReschemaFrameworkName);

      if (dialog.open() == 0) {
        reschemaTab.addUnit(askReschemaFrameworkName.getValue(),
            new ReschemaUnit(conn.getConnectionConfig().getId(), database, collection));
      }
    }
    return true;
  }

  /**
   * The given items are added to the new script panel before the tab is shown.
   */
  public boolean openIntelliShellTab(List exportables) {
    UsageLogger.INSTANCE.logIntelliShellScriptTabOpened();
    final TabDocument document = tabFolder.getSelectedDocument();
    final ClosableTab tab = tabFolder.openTab(document, false);
    tab.setShowClose(true);
    tab.setText("IntelliShell Script");
    final IntelliShellScriptPanel intelliShell = IntelliShellScriptPanel
        .create(document, tab);
    // add the given items to the editor
    if (CollectionUtils.isNotEmpty(exportables)) {
      for (ExportItem item : (List<ExportItem>) exportables) {
        intelliShell.addItem(item);
      }
    }
    tab.setControl(intelliShell);
    tabFolder.showTab(tab);
    return true;
  }

  /**
   * runTask passes the selected database name as the second argument.
   */
  private boolean openMigrationFromSqlTab(UUID connectionId, String connectionString) {
    if (!FeatureGate.check(
        this.shell, Feature.SQL_MIGRATION)) {
      return false;
    }
    UsageLogger.INSTANCE.logOpenedMigrationFromSqlTab();

    final TabDocument document = tabFolder.getSelectedDocument();
    final ClosableTab tab = tabFolder.openTab(document, false);
    tab.setShowClose(true);
    tab.setText("Migration From SQL");

    MigrationFromSqlTab newTab =
        MigrationFromSqlTab.create(document, tab, connectionId,
            connectionString);
    tab.setControl(newTab);
    tabFolder.showTab(tab);

    // we shall enable the buttons after the view is given its control
    enableTabActions(getShell());
    return true;
  }


  private boolean openMigrationToSqlTab(Connection connection,
      List nodes) {
    if (!FeatureGate.check(
        this.shell, Feature.SQL_MIGRATION)) {
      return false;
    }
    UsageLogger.INSTANCE.logOpenedMigrationToSqlTab();

    final TabDocument document = tabFolder.getSelectedDocument();
    final ClosableTab tab = tabFolder.openTab(document, false);
    tab.setShowClose(true);
    tab.setText("Migration To SQL");
    MigrationToSqlTab newTab = MigrationToSqlTab.create(document, tab, connection, nodes);
    tab.setControl(newTab);
    tabFolder.showTab(tab);
    // Loading goes through runLater so the tab is on screen first.
    ItemUtils.runLater(newTab, newTab::load);

    // we shall enable the buttons after the view is given its control
    enableTabActions(getShell());
    return true;
  }

  /*
   * Given a SQL connection, starts connecting to its server.
   *
   * The returned future completes with the connection context once the
   * connection is complete.
   *
   * Returns null if the connection couldn't even start.
   */
  ListenableFuture connectSql(SqlConnection connection) {
    // Wraps the store's connect future: a null context becomes a NullPointerException, so callers
    // get either a context or an exception. Returns null when connecting could not start.
    SqlConnectionStore connections = SqlConnectionStore.getInstance();
    ConnectionTasks ct = new ConnectionTasks(this.getShell());
    ct.setHandler(connections::handleConnection);

    ct.setConnection(connection);

    ListenableFuture future = connections.connect(connection,
        ConnectTrigger.CONNECT, ct);

    if (future == null) {
      return null;
    }

    final SettableFuture<SqlConnectionContext> ret = SettableFuture.create();

    FutureHelper.whenComplete(future, (Consumer<SqlConnectionContext>) context -> {
      if (context != null) {
        ret.set(context);
      } else {
        // a null context is unexpected, so report it to the caller as an error
        ret.setException(new NullPointerException(
            "Connection is null"));
      }
    }, (Consumer<Throwable>) error -> {
      ret.setException(error);
    });

    return ret;
  }

  /**
   * A null or unknown id logs a warning and calls onFailure with null.
   */
  public void openSqlConnectionById(UUID connectionId, Consumer onSuccess,
      Consumer onFailure) {
    if (connectionId == null) {
      Logger.warn("Tried to open SQL Connection with null UUID.");
      onFailure.accept(null);
      return;
    }

    SqlConnectionStore connections = SqlConnectionStore.getInstance();

    SqlConnection connection = (SqlConnection) connections.find(connectionId);
    if (connection == null) {
      Logger.warn("Tried to open SQL connection with an unknown UUID.");
      onFailure.accept(null);
      return;
    }

    ListenableFuture future = this.connectSql(connection);

    FutureHelper.whenComplete(future, onSuccess, onFailure);
  }

  public CollectionTab openCollectionTabFor(String namespace, String entity,
      Connection server) {
    return this
        .createCollectionTab(this.tabFolder, namespace, entity, server);
  }

  /**
   * Adds a closable item to the tab's selected document and shows it after CollectionTab.create
   * has built the panel.
   */
  private CollectionTab createCollectionTab(Tab tab, String namespace,
      String entity, Connection server) {
    TabDocument document = tab.getSelectedDocument();

    ClosableTab embed = tab.addTab(document);
    embed.setShowClose(true);

    CollectionTab panel = CollectionTab.create(document, this, server, embed,
        namespace, entity);

    tab.showTab(embed);

    return panel;
  }

  /**
   * Same steps as createCollectionTab, for a session tab.
   */
  public SessionPrototype openSessionTab(Tab tab, String namespace,
      Driver driver, Connection connection) {
    TabDocument document = tab.getSelectedDocument();

    ClosableTab embed = tab.addTab(document);
    embed.setShowClose(true);

    SessionPrototype panel = SessionPrototype.create(document, this,
        connection, embed, namespace, driver);

    tab.showTab(embed);

    return panel;
  }

  public NotificationArea getTabContextHolder() {
    return this.notificationArea;
  }

  /**
   * The item is created, the panel built, and then the title set and the tab shown.
   */
  private ViewTab openTitledView(String label, Connection connection,
      String database, String entity, String view) {
    final TabDocument document = tabFolder.getSelectedDocument();
    final ClosableTab tab = tabFolder.openTab(document, false);

    final ViewTab panel = ViewTab.create(document, this,
        connection, database, entity, view, tab);
    tab.setShowClose(true);

    tab.setText(label);
    tabFolder.showTab(tab);
    return panel;
  }


  private ClosableTab createTab(String label, Control control) {
    final TabDocument document = tabFolder.getSelectedDocument();
    final ClosableTab tab = tabFolder.addTab(document);
    tab.setShowClose(true);

    tab.setText(label);
    tab.setControl(control);
    tabFolder.showTab(tab);
    return tab;
  }

  /**
   * Uses the selected document of the main tab area.
   */
  public void refreshCurrentTab() {
    TabDocument document = this.tabFolder.getSelectedDocument();
    openServerStatus(document);
  }

  /**
   * Opens a Map-Reduce tab for the tab's collection, taking map, reduce and output from a
   * MapReduceSource. While the session is locked or the window busy, or without a valid namespace,
   * the tree is refreshed instead; views are refused with a message.
   */
  public void openServerStatus(TabDocument document) {
    Tab tab = document.getTab();
    if (tab == null || tab.isDisposed()) {
      return;
    }

    ConnectionTabContent view = findTabView(tab);
    DataSession manager = navigator.getDataSession();

    if (manager.isLocked() || busy) {
      manager.refresh();
      return;
    }

    if (view == null || this.isInvalidTitle(
        view.getDatabaseName()) || this.isInvalidTitle(
            view.getCollectionName())) {
      manager.refresh();
      return;
    }

    if (view instanceof MapReduceSource) {
      if (view instanceof SessionPrototype) {
        MessageDialogs.showInfo(this.getShell(), "Map-Reduce Tab",
            "Views do not support Map-Reduce operations");
        return;
      }

      MapReduceSource data = (MapReduceSource) view;

      openMapReduceTab(document, view.getConnection(), view.getDatabaseName(), view.getCollectionName(),
          data.getMap(), data.getReduce(), "" + data.getOut());
    } else {
      openMapReduceTab(document, view.getConnection(), view.getDatabaseName(), view.getCollectionName(), null, null,
          null);
    }
  }

  /**
   * Feature check, then the view is created in a new item of the document's tab.
   */
  public MapReduceView openMapReduceTab(TabDocument document,
      Connection connection, String namespace, String entity, final String map,
      final String reduce, final String out) {
    if (!FeatureGate.check(this
        .getShell(), Feature.MAP_REDUCE)) {
      return null;
    }

    UsageLogger.INSTANCE.logOpenedMapReduceScreen();

    Tab tab = document.getTab();
    final ClosableTab embed = tab.addTab(document);
    final MapReduceView mapReduceView =
        MapReduceView.create(document,
            this, connection, namespace, entity, map, reduce,
            out, embed);
    tab.showTab(embed);
    return mapReduceView;
  }


  public void reloadTab() {
    navigator.getDataSession().reload();
  }

  /**
   * Checks the feature and the tab, asks for a server version when the connection reports itself
   * unsupported, then opens the search tab.
   */
  void openValueSearchTab(TabDocument document, Connection server, String namespace,
      String entity) {
    if (!FeatureGate.check(this
        .getShell(), Feature.VALUE_SEARCH)) {
      return;
    }
    Tab tab = document.getTab();
    if (tab == null || tab.isDisposed()) {
      return;
    }
    if (!server.isSupported() && !this.ensureServerVersion(
        document.getTab().getShell(), server, "Search Screen")) {
      return;
    }

    UsageLogger.INSTANCE.logOpenedSearchTab();
    this.openSearchTab(document, namespace, entity, server);
  }

  /**
   * Returns the tab for the first selected tree item, or null if nothing is selected.
   */
  public StoredFunctionsEditor getSelectedTreeTab() {
    TreeItem[] items = navigator.getDataSession().getSelectedItems();
    if (items == null || items.length == 0) {
      return null;
    }
    // The first node goes to openStoredFunctions, which opens the editor in a new tab.
    return this.openStoredFunctions((Object) items[0].getData());
  }




    /**
     * Opens the stored functions editor for the database of the given node.
     *
     * @param tn the node
     * @return the editor, or null if no database can be found for the node
     */
    public StoredFunctionsEditor openStoredFunctions(Object tn)
    {
        if (tn == null) return null;

        DatabaseNode dbn;
        // Database, system collections, collection, functions and function nodes all resolve to
        // their database; anything else yields null.
        if (tn instanceof DatabaseNode)
            dbn = (DatabaseNode)tn;
        else if (tn instanceof SystemCollectionsNode)
            dbn = ((SystemCollectionsNode)tn).getDatabaseNode();
        else if (tn instanceof CollectionNode)
            dbn = ((CollectionNode)tn).getDatabaseNode();
        else if (tn instanceof FunctionsNode)
            dbn = ((FunctionsNode)tn).getDatabaseNode();
        else if (tn instanceof FunctionNode)
            dbn = ((FunctionNode)tn).getDatabaseNode();
        else
            return null;

        // log usage
        UsageLogger.INSTANCE.logOpenedStoredJsManager();

        // create
        Connection conn = dbn.getConnectionNode().getConnection();
        // A new document and tab in the main tab area hold the editor.
        TabDocument holder = tabFolder.createDocument();
        ClosableTab tab = tabFolder.createTab(holder);
        tab.setShowClose(true);
        tab.setText("Stored Functions: " + dbn.getName());
        StoredFunctionsEditor fe = StoredFunctionsEditor.create(holder, this, conn, dbn.getName());
        tab.setControl(fe);
        tabFolder.showTab(tab);

        return fe;
    }

    /**
     * Opens a bucket tab.
     *
     * @param db      the database name
     * @param mbucket the bucket
     * @param conn    the connection
     * @return the bucket editor
     */
    BucketEditor openBucketTab(String db, String mbucket,
                                           Connection conn)
    {
        TabDocument holder = tabFolder.createDocument();
        ClosableTab tab = tabFolder.createTab(holder);

        tab.setShowClose(true);
        // The tab carries tab info of type BUCKET for the database and bucket; no title text is
        // set here.
        tab.setTabInfo(Connection.createTabInfo(conn,
            db, mbucket, TabType.BUCKET));

        BucketEditor fv = BucketEditor.create(
            holder, this, conn, db, mbucket, tab);

        tabFolder.showTab(tab);

        return fv;
    }

    /**
     * Closes all editors associated with the given collection node
     *
     * @param ctn the collection node
     */
    public void closeFunctionEditors(CollectionNode ctn)
    {
        // Matches open connection-bound tabs by connection info, database name and collection
        // name, disposes them, then evicts the collection from the connection's cache.
        Connection conn = ctn.getConnection();
        if (conn == null) return;

        DatabaseNode dbn = ctn.getDatabaseNode();
        if (dbn == null) return;

        for (Tab ti : Tab.getInstances())
        {
            if (ti == null || ti.isDisposed())
                continue;

            for (ClosableTab ti2 : ti.getTabs())
            {
                TabContent items = ti2.getContent();

                if (items instanceof ConnectionTabContent)
                {
                    ConnectionTabContent fe = (ConnectionTabContent)items;
                    if (fe.getConnection() != null && conn.getConnectionInfo().equals(fe.getConnection().getConnectionInfo())
                        && dbn.getName().equals(fe.getDatabaseName())
                        && ctn.getName().equals(fe.getCollectionName()))
                    {
                        ti2.dispose();
                    }
                }
            }
        }

        conn.getCollectionCache().evict(
            dbn.getName(), ctn.getName());
    }

    /**
     * Handles the removal of collections, views or external collection nodes
     *
     * @param list the nodes to remove
     */
    public void removeNodes(List<DataSource> list)
    {
        if (shell.isDisposed()) return;
        // Databases touched by the removal; each is refreshed once at the end.
        Set<DatabaseNode> nodes = new HashSet<>();

        for (DataSource cn : list)
        {
            // get database node
            DatabaseNode dbn = cn.getDatabaseNode();
            if (dbn == null) continue;

            // get connection tree node
            ConnectionNode ctn = dbn.getConnectionNode();
            if (ctn == null) continue;

            // get connection
            Connection conn = ctn.getConnection();
            // Nodes without connection info are skipped entirely, including their removal from the
            // tree.
            if (conn != null && conn.getConnectionInfo() != null)
            {
                nodes.add(dbn);

                // remove from connection
                if (cn instanceof CollectionNode)
                    conn.removeCollection(dbn.getName(), cn.getName());
                else if (cn instanceof SchemaSource)
                    conn.removeView(dbn.getName(), cn.getName());

                // get connection info
                ConnectionInfo info = conn.getConnectionInfo();

                // close all tabs to this collection
                for (Tab ti : Tab.getInstances())
                {
                    if (ti == null || ti.isDisposed())
                        continue;

                    for (ClosableTab ti2 : ti.getTabs())
                    {
                        TabContent items = ti2.getContent();

                        // Collection nodes close collection and bucket tabs; view nodes close view
                        // tabs and view editors.
                        if ((cn instanceof CollectionNode &&
                             (items instanceof CollectionTab  ||
                              items instanceof BucketEditor)) ||
                            (cn instanceof SchemaSource &&
                             (items instanceof ViewTab ||
                              items instanceof ViewEditor)))
                        {
                            ConnectionTabContent item = (ConnectionTabContent)items;
                            if (item.getConnection() != null &&
                                info.equals(item.getConnection().getConnectionInfo()) &&
                                dbn.getName().equals(item.getDatabaseName()))
                            {
                                String cname;
                                // Bucket editors compare with the node's bucket name and all
                                // others with its name; a null name becomes empty.
                                if (item instanceof BucketEditor)
                                    cname = cn.getBucketName();
                                else
                                    cname = cn.getName();
                                if (cname == null) cname = "";

                                if ((cn instanceof SchemaSource) &&
                                    (items instanceof ViewEditor))
                                {
                                    ViewEditor di = (ViewEditor)item;
                                    // Only a view editor showing the existing view is closed; an
                                    // editor for a new view stays open.
                                    if (di.isExistingView() && cname.equals(di.getViewName()))
                                        ti2.dispose();
                                }
                                else if (cname.equals(item.getCollectionName()))
                                    ti2.dispose();
                            }
                        }
                    }
                }

                // GridFS related: remove bucket
                if (cn.isBucket())
                {
                    // A bucket collection also removes its bucket node.
                    BucketNode
                        fsn = dbn.findBucket(cn.getBucketName());
                    if (fsn != null)
                        fsn.remove();
                }
            }
            else
                // no connection - nothing to do for this node, go on with the next
                continue;

            // remove collection node
            cn.remove();
        }

        // refresh
        TreeViewer tree = navigator.getSession().getViewer();
        // Each database node is refreshed with labels and then updated.
        for (DatabaseNode dbn : nodes)
        {
            tree.refresh(dbn, true);
            tree.update(dbn, null);
        }
    }

    /**
     * Updates a list of index nodes
     *
     * @param indices the index nodes
     */
    public void updateItems(List<IndexNode> indices)
    {
        if (shell.isDisposed()) return;

        // Each index's collection node is updated and refreshed; indexes without a collection are
        // skipped.
        for (IndexNode in : indices)
        {
            // get collection node
            CollectionNode cn = in.getCollectionNode();
            if (cn == null) continue;

            // update
            cn.updateIndex(in);

            // refresh
            DataSession s = navigator.getSession();
            s.getViewer().refresh(cn, true);
            s.getViewer().update(cn, null);
        }
    }

    /**
     * Updates an index node
     *
     * @param in the index node
     */
    public void updateNode(IndexNode in)
    {
        // Refreshes the whole database node, then updates the collection's label.
        if (shell.isDisposed()) return;

        // get collection node
        CollectionNode cn = in.getCollectionNode();

        // update
        cn.refreshIndex(in);

        // refresh
        DataSession s = navigator.getSession();
        s.getViewer().refresh(cn.getDatabaseNode(), true);
        s.getViewer().update(cn, null);
    }


    /**
     * Basic predicate for checking whether the given editor is from the given connection and database.
     */
    private boolean isFromDatabase(ConnectionTabContent fsi, Connection conn, String db)
    {
        // Same connection info and database name; content without a connection never matches.
        return fsi.getConnection() != null &&
            conn.getConnectionInfo().equals(fsi.getConnection().getConnectionInfo()) &&
            db.equals(fsi.getDatabaseName());
    }

    /**
     * Returns a stream of all currently open editor items.
     */
    private Stream<TabContent> allEditorItems()
    {
        // Contents of every item of every live tab area.
        return Tab.getInstances().stream()
            .filter(ti -> ti != null && !ti.isDisposed())
            .flatMap(ti -> Arrays.stream(ti.getTabs()))
            .map(ClosableTab::getContent);
    }

    /**
     * Finds all open editors of given class for the given connection and database.
     */
    private <T extends ConnectionTabContent> Stream<T> findEditorsOf(Class<T> type, Connection conn, String db)
    {
        // Open editors of one class bound to the given connection and database.
        return allEditorItems()
            .filter(type::isInstance)
            .map(type::cast)
            .filter(fsi -> isFromDatabase(fsi, conn, db));
    }

    /**
     * Adds a function. Open function editors of the database are notified, then a function node is
     * created under the functions node unless it is already in place.
     *
     * @param conn the connection
     * @param db   the database name
     * @param fp   the function name
     */
    public void addField(Connection conn, String db, String fp)
    {
        // Editors are notified before the tree lookup, so they update even when the tree lacks the
        // database node; a function already in the tree by name is not added twice.
        if (shell.isDisposed()) return;
        if (StringUtils.isEmpty(fp)) return;

        // notify opened function editors
        findEditorsOf(StoredFunctionsEditor.class, conn, db)
            .forEach(editor -> editor.functionAdded(fp));

        // get database tree node
        DataSession s = navigator.getSession();
        DatabaseNode dbtn = s.findDatabaseNode(conn, db);
        if (dbtn == null) return;

        // get functions node
        FunctionsNode fn = dbtn.getFunctionsNode();

        // check if the node is already in place
        if (fn.getChildren().stream().anyMatch(node -> node.getName().equals(fp))) return;

        // insert node
        new FunctionNode(fp, fn);

        // refresh
        s.getViewer().refresh(fn);
    }

    /**
     * Renames a function. Open function editors of the database are notified. Then it tries to find a tree
     * node for the given function - if it exists, it is renamed; otherwise a new function node is created
     * under the functions node.
     *
     * @param conn the connection
     * @param db   the database name
     * @param key  the old function name
     * @param val  the new function name
     */
    public void putField(Connection conn, String db, String key, String val)
    {
        if (shell.isDisposed()) return;
        // Empty old or new names are ignored.
        if (StringUtils.isEmpty(key) || StringUtils.isEmpty(val)) return;

        // notify opened function editors
        findEditorsOf(StoredFunctionsEditor.class, conn, db)
            .forEach(editor -> editor.functionRenamed(key, val));

        // get database tree node
        DataSession s = navigator.getSession();
        DatabaseNode dbtn = s.findDatabaseNode(conn, db);
        if (dbtn == null)
        {
            Logger.warn("Could not find database node for " + db + "@" + conn.getDisplayName());
            return;
        }

        // find the node
        FunctionNode fn = (FunctionNode)dbtn.getFunctionsNode().findChild(key);
        if (fn != null)
        {
            // update name
            fn.setName(val);

            // refresh
            s.getViewer().refresh(fn);
        }
        else
        {
            // create node
            new FunctionNode(val, dbtn.getFunctionsNode());

            // refresh functions node
            s.getViewer().refresh(dbtn.getFunctionsNode());
        }
    }

    /**
     * Removes the functions. Open function editors of the database are notified, then all matching
     * function nodes are removed.
     *
     * @param conn the connection
     * @param db   the database name
     * @param list the list of functions to remove
     */
    public void removeFields(Connection conn, String db, List<String> list)
    {
        if (shell.isDisposed()) return;
        // An empty list is ignored; names without a node are skipped.
        if (list.isEmpty()) return;

        // notify opened function editors
        findEditorsOf(StoredFunctionsEditor.class, conn, db)
            .forEach(editor -> editor.functionsRemoved(list));

        // get database tree node
        DataSession s = navigator.getSession();
        DatabaseNode dbtn = s.findDatabaseNode(conn, db);
        if (dbtn == null)
        {
            Logger.warn("Could not find database node for " + db + "@" + conn.getDisplayName());
            return;
        }

        // get functions node
        FunctionsNode fn = dbtn.getFunctionsNode();

        // find the nodes
        List matches = (List)list.stream()
            .map(fn::findChild)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
        if (matches.isEmpty()) return;

        // remove matching nodes
        matches.forEach((Consumer<FunctionNode>)DataSource::remove);

        // refresh functions node
        s.getViewer().refresh(fn);
    }

    /**
     * Adds a user. Open user editors of the database are notified, then a user node is created under the
     * users node unless it is already in place.
     *
     * @param conn   the connection
     * @param db     the database name
     * @param mindex the user model
     */
    public void addIndex(Connection conn, String db, UserDefinition mindex)
    {
        if (shell.isDisposed()) return;
        // A null model is ignored; a user already present by name is not added twice.
        if (mindex == null) return;

        // notify opened user editors
        findEditorsOf(UserEditor.class, conn, db)
            .forEach(editor -> editor.userAdded(mindex));

        // get database tree node
        DataSession s = navigator.getSession();
        DatabaseNode dbtn = s.findDatabaseNode(conn, db);
        if (dbtn == null)
        {
            Logger.warn("Could not find database node for " + db + "@" + conn.getDisplayName());
            return;
        }

        // get users node
        UsersNode un = dbtn.getUsersNode();

        // check if the node is already in place
        if (un.getChildren().stream().anyMatch(u -> u.getName().equals(mindex.getName())))
            return;

        // insert node
        new UserNode(mindex, un);

        // refresh
        s.getViewer().refresh(un);
    }

    /**
     * Updates a user. Open user editors of the database are notified. Then it tries to find a tree node for
     * the given user - if it exists, it is updated; otherwise a new user node is created under the users node.
     *
     * @param conn   the connection
     * @param db     the database name
     * @param key    the user name
     * @param mindex the user model
     */
    public void putIndex(Connection conn, String db, String key, UserDefinition mindex)
    {
        if (shell.isDisposed()) return;
        // An existing node's user model is updated in place and its label refreshed; otherwise a
        // new node is added.
        if (StringUtils.isEmpty(key) || mindex == null) return;

        // notify opened user editors
        findEditorsOf(UserEditor.class, conn, db)
            .forEach(editor -> editor.userUpdated(key, mindex));

        // get database tree node
        DataSession s = navigator.getSession();
        DatabaseNode dbtn = s.findDatabaseNode(conn, db);
        if (dbtn == null)
        {
            Logger.warn("Could not find database node for " + db + "@" + conn.getDisplayName());
            return;
        }

        // get users node
        UsersNode un = dbtn.getUsersNode();

        // find the node
        UserNode node = (UserNode)un.findChild(key);
        if (node != null)
        {
            // update user model
            node.getUser().update(mindex);
            node.refreshLabel();

            // refresh
            s.getViewer().refresh(node);
        }
        else
        {
            // create node
            new UserNode(mindex, un);

            // refresh users node
            s.getViewer().refresh(un);
        }
    }

    /**
     * Removes the users. Open user editors of the database are notified, then all matching user nodes
     * are removed.
     *
     * @param conn the connection
     * @param db   the database name
     * @param list the list of users to remove
     */
    public void removeIndexes(Connection conn, String db, List<String> list)
    {
        if (shell.isDisposed()) return;
        // An empty list is ignored; users without a node are skipped, and editors are notified
        // first.
        if (list.isEmpty()) return;

        // notify opened user editors
        findEditorsOf(UserEditor.class, conn, db)
            .forEach(editor -> editor.usersRemoved(list));

        // get database tree node
        DataSession s = navigator.getSession();
        DatabaseNode dbtn = s.findDatabaseNode(conn, db);
        if (dbtn == null)
        {
            Logger.warn("Could not find database node for " + db + "@" + conn.getDisplayName());
            return;
        }

        // get users node
        UsersNode un = dbtn.getUsersNode();

        // find the nodes
        List matches = (List)list.stream()
            .map(un::findChild)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
        if (matches.isEmpty()) return;

        // remove matching nodes
        matches.forEach((Consumer<UserNode>)DataSource::remove);

        // refresh users node
        s.getViewer().refresh(un);
    }

    /**
     * Adds a role. Open role editors of the database are notified, then a role node is created under the
     * roles node unless it is already in place.
     *
     * @param conn  the connection
     * @param db    the database name
     * @param mview the role model
     */
    public void addView(Connection conn, String db, RoleDefinition mview)
    {
        if (shell.isDisposed()) return;
        // A null model is ignored; a role already present by name is not added twice.
        if (mview == null) return;

        // notify role editors
        findEditorsOf(RoleEditor.class, conn, db)
                .forEach(editor -> editor.roleAdded(mview));

        // get database tree node
        DataSession s = navigator.getSession();
        DatabaseNode dbtn = s.findDatabaseNode(conn, db);
        if (dbtn == null)
        {
            Logger.warn("Could not find database node for " + db + "@" + conn.getDisplayName());
            return;
        }

        // get roles node
        RolesNode rn = dbtn.getRolesNode();

        // check if the node is already in place
        if (rn.getChildren().stream().anyMatch(u -> u.getName().equals(mview.getName())))
            return;

        // insert node
        new RoleNode(mview, rn);

        // refresh
        s.getViewer().refresh(rn);
    }

    /**
     * Updates a role. Open role editors of the database are notified. Then it tries to find a tree node for
     * the given role - if it exists, it is updated; otherwise a new role node is created under the roles node.
     *
     * @param conn  the connection
     * @param db    the database name
     * @param mview the role model
     */
    public void putView(Connection conn, String db, RoleDefinition mview)
    {
        if (shell.isDisposed()) return;
        // The node is looked up by the role's own name, so only a role keeping its name is updated
        // in place.
        if (mview == null) return;

        // notify opened role editors
        findEditorsOf(RoleEditor.class, conn, db)
                .forEach(editor -> editor.roleUpdated(mview));

        // get database tree node
        DataSession s = navigator.getSession();
        DatabaseNode dbtn = s.findDatabaseNode(conn, db);
        if (dbtn == null)
        {
            Logger.warn("Could not find database node for " + db + "@" + conn.getDisplayName());
            return;
        }

        // get roles node
        RolesNode rn = dbtn.getRolesNode();

        // find the node
        RoleNode node = (RoleNode)rn.findChild(mview.getName());
        if (node != null)
        {
            // update role model
            node.setRole(mview);

            // refresh
            s.getViewer().refresh(node);
        }
        else
        {
            // create node
            new RoleNode(mview, rn);

            // refresh roles node
            s.getViewer().refresh(rn);
        }
    }

    /**
     * Removes the roles. Open role editors of the database are notified, then all matching role nodes
     * are removed.
     *
     * @param conn the connection
     * @param db   the database name
     * @param list the list of roles to remove
     */
    public void removeViews(Connection conn, String db, List<String> list)
    {
        if (shell.isDisposed()) return;
        // An empty list is ignored; roles without a node are skipped, and editors are notified
        // first.
        if (list.isEmpty()) return;

        // notify opened role editors
        findEditorsOf(RoleEditor.class, conn, db)
                .forEach(editor -> editor.rolesRemoved(list));

        // get database tree node
        DataSession s = navigator.getSession();
        DatabaseNode dbtn = s.findDatabaseNode(conn, db);
        if (dbtn == null)
        {
            Logger.warn("Could not find database node for " + db + "@" + conn.getDisplayName());
            return;
        }

        // get roles node
        RolesNode rn = dbtn.getRolesNode();

        // find the nodes
        List matches = (List)list.stream()
                .map(rn::findChild)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        if (matches.isEmpty()) return;

        // remove matching nodes
        matches.forEach((Consumer<RoleNode>)DataSource::remove);

        // refresh roles node
        s.getViewer().refresh(rn);
    }

    /**
     * Closes all open collection editors.
     */
    private void closeAllEditors()
    {
        // Disposes every tab whose content is bound to a connection, in every window.
        for (Tab ti : Tab.getInstances())
        {
            if (ti == null || ti.isDisposed()) continue;
            ClosableTab[] tabs = ti.getTabs();

            for (ClosableTab ti2 : tabs)
            {
                TabContent items = ti2.getContent();

                if (items instanceof ConnectionTabContent)
                {
                    ConnectionTabContent fe = (ConnectionTabContent)items;
                    ti2.dispose();
                }
            }
        }
    }

    /**
     * Renames a collection.
     *
     * @param cn      the collection node
     * @param newName the new name
     */
    public void renameNode(DataSource cn, String newName)
    {
        // quit if the shell is disposed
        if (shell.isDisposed()) return;

        // get database node (return if not found)
        DatabaseNode dbn = cn.getDatabaseNode();
        // Only collection nodes are renamed on the connection; other nodes are renamed in the tree
        // only. Without connection info nothing changes.
        if (dbn == null) return;

        dbn.getName();

        // get connection tree node
        ConnectionNode ctn = dbn.getConnectionNode();
        if (ctn == null) return;

        // get connection
        Connection conn = ctn.getConnection();
        if (conn != null && conn.getConnectionInfo() != null)
        {
            // rename in connection
            if (cn instanceof CollectionNode)
                conn.renameCollection(dbn.getName(), cn.getName(), newName);
        }
        else
        {
            // no connection - nothing to do here, just quit
            return;
        }

        // set new name
        cn.setName(newName);

        // refresh
        DataSession s = navigator.getSession();
        s.getViewer().refresh(cn, true);
        s.getViewer().update(cn, null);
    }

    /**
     * Shows an error dialog when a collection operation failed.
     *
     * @param cause the cause
     */
    public void onCollectionError(Throwable cause)
    {
        // Ignored after the shell is disposed.
        if (shell.isDisposed()) return;

        MessageDialogs.showError(shell,
            "Collection operation failed", cause);
    }

    /**
     * Adds a collection node to the tree.
     *
     * @param dbn    the database node
     * @param col    the collection name
     * @param capped whether it is a capped collection
     * @param list   the index list
     */
    public void addCollection(DatabaseNode dbn, String col, Boolean capped,
                              List<IndexInfo> list)
    {
        // quit if the shell is disposed
        if (shell.isDisposed()) return;

        // add collection node
        final CollectionNode cn;
        // A node is added only when the database's collections are loaded. The new collection then
        // opens in a collection tab, or in IntelliShell when that feature is off, with the colour
        // of the new node or of the database.
        if (dbn.areCollectionsLoaded())
        {
            // add node
            cn = new CollectionNode(col, capped,
                dbn.getCollectionsNode());

            // add indices, create index nodes
            list.forEach(i -> new IndexNode(i, cn));

            // add collection to connection
            Connection conn = dbn.getConnection();

            // refresh and update
            DataSession s = navigator.getSession();
            s.getViewer().refresh(dbn, true);
            s.getViewer().update(dbn, null);
            s.reveal(cn, true);

            // impact connection
            if (conn != null)
                conn.addCollection(
                    dbn.getName(), col, capped, list);
        }
        else
            cn = null;

        // if the collection tab is enabled open it, otherwise open the shell
        if (FeatureGate.isEnabled(Feature.COLLECTION_TAB))
            openCollectionTab(
                dbn.getConnection(), dbn.getName(), col);
        else
            openIntelliShell(getTabFolder().createDocument(),
                dbn.getConnection(), dbn.getName(), ShellQueryType.COLLECTION_FIND, col, null,
                cn == null? dbn::getColor : cn::getColor, ti -> {}, ex -> {}, null, null);
    }

    /**
     * Adds a view node to the tree.
     *
     * @param holder   the tab
     * @param conn     the connection
     * @param db       the database name
     * @param mview    the view model
     * @param showView whether to open view
     */
    public void addViewNode(Tab holder, Connection conn, String db, ViewDefinition mview,
                            boolean showView)
    {
        // quit if the shell is disposed
        if (shell.isDisposed()) return;

        // get database node (return if not found)
        DataSession s = navigator.getSession();
        // A view node is added only when the database's views are loaded; the database is reloaded
        // in the session in either case, then the view opens on request.
        DatabaseNode dbn = s.findDatabaseNode(conn, db);
        if (dbn == null) return;

        // add view node
        if (dbn.areViewsLoaded())
        {
            // add node
            SchemaSource sn = new SchemaSource(
                mview, dbn.getViewsNode());

            // refresh and update
            s.getViewer().refresh(dbn, true);
            s.getViewer().update(dbn, null);
            s.reveal(sn, true);

            // impact connection
            if (conn != null)
                conn.addView(
                    dbn.getName(), mview);
        }

        // The session reloads the database whether or not a node was added.
        s.refreshDatabase(conn, db);

        // open view
        if (showView)
            openViewInTab(holder, conn, db, mview);
    }

    /**
     * Replaces a view node in the tree.
     */
    public void replaceViewNode(Tab holder, Connection conn, String db, ViewDefinition mview,
                                boolean showView)
    {
        // quit if the shell is disposed
        if (shell.isDisposed())
            return;
        // if database not found, quit
        DataSession s = navigator.getSession();
        // Swaps the view node for one built from the new definition and updates the connection's
        // view registry the same way. Views load first when needed, and then the database's
        // folders are refreshed; a missing old node ends the update without a message.
        DatabaseNode dbn = s.findDatabaseNode(conn, db);
        if (dbn == null)
            return;

        // create resolvers
        Consumer<Boolean> succeed = (refresh)  -> {
            // if should refresh, do it
            if (refresh)
                dbn.forEachFolder(node -> {
                    if (!ItemUtils.isDisposed(s.getViewer().getTree()))
                        s.getViewer().refresh(node, true);
                });

            // get the old schema node
            SchemaSource sn = dbn.findView(mview.name);
            if (sn == null)
                return;

            // remove the old node and re-register the view at the connection
            sn.remove();
            conn.removeView(db, mview.name);
            conn.addView(db, mview);

            // create a schema source node, refresh database
            new SchemaSource(mview, dbn.getViewsNode());
            s.getViewer().refresh(dbn, true);
            s.getViewer().update(dbn, null);

            // open view
            if (showView)
                openViewInTab(holder, conn, db, mview);
        };

        // A failed view load is reported with a fixed message, not the cause.
        Consumer<Throwable> failure = th -> MessageDialogs
            .showErrorMessage(getShell(), "Update Operation Failed",
                "Failed to retrieve the view");

        // load the views first unless they are loaded already
        if (dbn.areViewsLoaded())
            succeed.accept(false);
        else
            conn.loadViews(db, (Consumer<Throwable>) th -> {
                if (th != null)
                    failure.accept(th);
                else
                    succeed.accept(true);
            });
    }

    /**
     * Add a bucket to the tree and opens the bucket tab.
     *
     * @param dbn    the database node
     * @param bucket the bucket name
     */
    public void addGridFs(DatabaseNode dbn, String bucket)
    {
        // quit if the shell is disposed
        if (shell.isDisposed()) return;

        // add bucket nodes
        if (dbn.areBucketsLoaded())
        {
            // add to connection
            dbn.getConnection().addBucket(dbn.getName(), bucket);

            // create collection nodes
            new CollectionNode(bucket + ".chunks",
                dbn.getCollectionsNode());
            new CollectionNode(bucket + ".files",
                dbn.getCollectionsNode());

            // create bucket node
            BucketNode sn = new BucketNode(bucket,
                dbn.getBucketsNode());

            // refresh and update
            DataSession s = navigator.getSession();
            // Refreshed after the chunks, files and bucket nodes exist; the GridFS tab below opens
            // whenever that feature is on, whether the buckets were loaded or not.
            s.getViewer().refresh(dbn, true);
            s.getViewer().update(dbn, null);
            s.reveal(sn, true);
        }

        // if GridFS editor is enabled open tab
        if (FeatureGate.isEnabled(Feature.GRIDFS_TAB))
            openGridFsTab(dbn.getConnection(), dbn.getName(), bucket);
    }

    /**
     * Adds a database node to the tree.
     *
     * @param conn the connection node
     * @param db   the database name
     */
    public void addDatabase(ConnectionNode conn, String db)
    {
        // quit if the shell is disposed
        if (shell.isDisposed()) return;

        // register at connection, add node, refresh and update
        if (conn.getConnection() != null)
            conn.getConnection().addDatabase(db);
        // The tree node is added even without a connection; registration with the connection
        // happens only when there is one.
        new DatabaseNode(db, conn);

        DataSession s = navigator.getSession();
        s.getViewer().refresh(conn, true);
        s.getViewer().update(conn, null);
    }

    /**
     * Database could not be add, open failed dialog.
     *
     * @param ex the exception
     */
    public void onAddDatabaseError(Throwable ex)
    {
        if (shell.isDisposed()) return;

        MessageDialogs.showError(shell, "Failed to add database", ex);
    }

    /**
     * Removes a list of databases from the tree.
     *
     * @param list the datase nodes
     */
    public void removeDatabases(List<DatabaseNode> list)
    {
        if (shell.isDisposed()) return;

        // Connection nodes to refresh, each once. Every database's tabs are closed, it is removed
        // from the connection and the tree, and databases without connection info are skipped.
        Set<ConnectionNode> nodes = new HashSet<>();
        for (DatabaseNode dtn : list)
        {
            // get connection node
            ConnectionNode ctn = dtn.getConnectionNode();
            if (ctn == null) continue;

            // get connection
            Connection conn = ctn.getConnection();
            if (conn != null && conn.getConnectionInfo() != null)
            {
                nodes.add(ctn);

                // get connection info
                ConnectionInfo info = conn.getConnectionInfo();

                // close all tabs to this database
                for (Tab mi : Tab.getInstances())
                {
                    if (mi == null || mi.isDisposed())
                        continue;

                    for (ClosableTab mi2 : mi.getTabs())
                    {
                        TabContent items = mi2.getContent();

                        if (items instanceof ConnectionTabContent)
                        {
                            ConnectionTabContent fe = (ConnectionTabContent)items;
                            if (fe.getConnection() != null &&
                                info.equals(fe.getConnection().getConnectionInfo()) &&
                                dtn.getName().equals(fe.getDatabaseName()))
                            {
                                mi2.dispose();
                            }
                        }
                    }
                }

                // remove
                if (ctn.getConnection() != null)
                    ctn.getConnection().removeDatabase(dtn.getName());
                ctn.removeChild(dtn);
            }
            else
            {
                // no connection - nothing to do for this database, go on with the next
                continue;
            }
        }

        // refresh
        TreeViewer tree = navigator.getSession().getViewer();
        for (ConnectionNode ctn : nodes)
        {
            tree.refresh(ctn, true);
            tree.update(ctn, null);
        }
    }

    // ---- Members callers need that none of the slices defined ----

    void runLater(Runnable runnable) {
        // Queues the runnable on the UI thread and skips it if the shell is disposed by then; it
        // can be called from any thread, as asyncExec can.
        shell.getDisplay().asyncExec(() -> {
            if (!shell.isDisposed()) {
                runnable.run();
            }
        });
    }

    /**
     * Builds what the window shows above its panes once the widgets exist: the global toolbar
     * (placed first in the shell's column) and the daily in-app notifications.
     */
    private void initHook() {
        // The toolbar container is moved above all its siblings, which also puts it first in the
        // column layout.
        GlobalToolBar.init(this);
        for (Control control : shell.getChildren()) {
            if (control instanceof ToolBarContainer) {
                control.moveAbove(null);
            }
        }
        // Dismissing a notification is recorded with the controller when it is set.
        if (notificationArea instanceof DefaultNotificationArea) {
            ((DefaultNotificationArea) notificationArea).setDismissListener(id -> {
                if (appService != null) {
                    appService.markDismissed(id);
                }
            });
        }
        // Licence changes refresh the toolbar, the title and the notice; runLater keeps this work
        // on the UI thread whichever thread fires the listener.
        FeatureGate.addLicenseListener(() -> runLater(() -> {
            GlobalToolBar.refreshIfNeeded();
            updateTitle();
            showLicenseWarning();
        }));
        scheduleNotificationUpdates();
        shell.layout(true, true);
    }

    /**
     * The daily in-app notification: fetched a second after start, then once a day, on a daemon
     * timer.
     */
    private void scheduleNotificationUpdates() {
        // An earlier timer is cancelled first, so only one schedule runs. The feed is read one
        // second after start and then every 24 hours (86,400,000 ms) on a daemon thread that stops
        // when the shell is disposed.
        if (notificationTimer != null) {
            notificationTimer.cancel();
        }
        notificationTimer = new Timer("Notifications", true);
        notificationTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateNotificationArea();
            }
        }, Duration.ofSeconds(1).toMillis(), Duration.ofDays(1).toMillis());
        shell.addDisposeListener(e -> notificationTimer.cancel());
    }

    /** Reads the notification feed and shows the notifications the user has not dismissed. */
    public void updateNotificationArea() {
        // The feed is read on the timer thread. Items the controller marks dismissed are skipped,
        // and a non-blank title is joined as 'title: text'. Any failure is logged at info level
        // and nothing is shown.
        try {
            List<FeedNotification> items = NotificationFetcher.fetchNotifications();
            runLater(() -> {
                for (FeedNotification item : items) {
                    if (appService == null || !appService.isDismissed(item.getId())) {
                        String text = item.getTitle() == null || item.getTitle().isBlank() ? item.getText() : item.getTitle() + ": " + item.getText();
                        notificationArea.show(item.getId(), text, item.getLink());
                    }
                }
            });
        } catch (Throwable th) {
            Logger.info("No in-app notifications: {}", th.getMessage());
        }
    }

    /**
     * Asks the licence server again every hour; a changed answer reaches the title and the
     * toolbar through the licence listener.
     */
    private void scheduleLicenseChecks() {
        // The first check runs after one hour and then every 3,600,000 ms, on a daemon thread
        // cancelled with the shell.
        licenseTimer = new Timer("Licence check", true);
        licenseTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                LicenseService.getInstance().validate();
            }
        }, Duration.ofHours(1).toMillis(), Duration.ofHours(1).toMillis());
        shell.addDisposeListener(e -> licenseTimer.cancel());
    }

    /**
     * Shows in the notification area when no licence is in force, or when the licence or trial
     * ends soon or has ended; the notice goes away once a licence is in force.
     */
    private void showLicenseWarning() {
        // A trial with 5 days left shows 'Your trial ends in 5 day(s).'; a status not listed here
        // removes the notice.
        LicenseStatus status = FeatureGate.currentStatus();
        String kind = status.isTrial() ? "trial" : "licence";
        switch (status.getStatus()) {
            case NONE:
                notificationArea.show(LICENSE_NOTICE_ID, "No licence is active: the licensed features are off. Help > Registration activates a licence.", null);
                break;
            case EXPIRING:
                notificationArea.show(LICENSE_NOTICE_ID, "Your " + kind + " ends in " + status.getDaysLeft() + " day(s).", null);
                break;
            case EXPIRED:
                notificationArea.show(LICENSE_NOTICE_ID, "Your " + kind + " has ended: the licensed features are off (Help > Registration).", null);
                break;
            default:
                notificationArea.remove(LICENSE_NOTICE_ID);
                break;
        }
    }

    /** Lays the window out again after its parts changed size or visibility. */
    public void updateLayout() {
        // The notification area refreshes before the shell lays itself out again.
        if (!shell.isDisposed()) {
            notificationArea.refresh();
            shell.layout(true, true);
        }
    }

    /** The layout values the restoring constructor reads. */
    private SavedInstance takeState() {
        // Writes exactly the keys the restoring constructor reads, as lists and booleans.
        SavedInstance state = new SavedInstance();
        PropertyMap prefs = state.getProperties();
        prefs.put("window.openConnectionsTree.weights", Ints.asList(splitter.getWeights()));
        prefs.put("window.openConnectionsTree.collapsed", navigator.isCollapsed());
        prefs.put("window.openConnectionsTree.expandedWeights", Ints.asList(expandedWeights));
        prefs.put("window.openConnectionsTree.treeViewWeights", Ints.asList(navigator.getTreeViewPane().getWeights()));
        prefs.put("window.taskBar.minimized", navigator.isTaskBarMinimized());
        prefs.put("window.taskBar.poppedOut", navigator.isTaskBarPoppedOut());
        return state;
    }

    /** Called as the shell closes, while the widgets still exist. */
    void keepClosingState() {
        // Bounds, layout and session state are taken while the widgets still exist; captureState
        // returns this snapshot after disposal.
        WidgetUtils.saveBounds(shell, SHELL_PREFIX);
        closingState = takeState();
        navigator.getSession().saveState();
    }

    @Override
    public SavedState captureState() {
        // After disposal the snapshot from keepClosingState is returned; it is null if the closing
        // path never ran.
        if (shell.isDisposed() || splitter.isDisposed()) {
            return closingState;
        }
        return takeState();
    }

    public void setAppContext(AppController appController) {
        this.appService = appController;
    }

    /** The list the controller keeps of the tree's top-level nodes becomes the tree's input. */
    public void setNavigatorNodes(List nodes) {
        // Replaces the tree's input.
        navigator.getSession().setInput(nodes);
    }

    public AppSettings getOnlineSettings() {
        return AppSettings.getInstance();
    }

    public void refreshTabView() {
        navigator.getSession().getViewer().refresh();
    }

    /**
     * Refreshes the whole tree, and focuses it on request.
     */
    public void updateNavigator(boolean focus) {
        TreeViewer viewer = navigator.getSession().getViewer();
        viewer.refresh();
        if (focus) {
            viewer.getControl().setFocus();
        }
    }

    /** Shows a newly connected server's databases: its tree node is expanded. */
    public void openConnectionView(Connection connection) {
        // Expands the connection's tree node when it is found.
        ConnectionNode node = navigator.getSession().findConnectionNode(connection);
        if (node != null) {
            navigator.getSession().getViewer().setExpandedState(node, true);
        }
    }

    public void selectConnectionNode(ConnectionNode node, boolean focus) {
        navigator.getSession().reveal(node, focus);
    }

    /**
     * Closes the tabs that work on the connection, asking for each editor with unsaved changes.
     * False when the user keeps one open (the connection then stays).
     */
    public boolean closeConnection(Connection connection) {
        // Tabs are matched by connection identity. All prompts run before any tab is disposed, so
        // refusing one leaves every tab open; items already disposed by then are skipped.
        List<ClosableTab> toClose = new ArrayList<>();
        for (Tab folder : (Collection<Tab>) Tab.getInstances()) {
            if (folder == null || folder.isDisposed()) {
                continue;
            }
            for (ClosableTab item : folder.getTabs()) {
                TabContent content = item.getContent();
                if (content instanceof ConnectionTabContent && ((ConnectionTabContent) content).getConnection() == connection) {
                    if (content instanceof Editor && !confirmClose((Editor) content)) {
                        return false;
                    }
                    toClose.add(item);
                }
            }
        }
        toClose.forEach(item -> {
            if (!item.isDisposed()) {
                item.dispose();
            }
        });
        return true;
    }

    public ConnectOptions getConnectOptions() {
        return new ConnectOptions();
    }

    /** Brings the actions of a shell in line with its active tab. */
    public void enableShell(Shell target) {
        // A shell with a tab area gets the actions for its view; the main shell without one gets
        // its global actions.
        Tab tab = Tab.fromShell(target);
        if (tab != null) {
            handleTabAction(tab);
        } else if (isMainShell(target)) {
            enableAllActions();
        }
    }

    /** Re-evaluates the menu actions for the active tab of the main window. */
    public void updateActions() {
        handleTabAction(tabFolder);
    }

    public void refreshDatabase(Connection connection, String database) {
        navigator.getSession().refreshDatabase(connection, database);
    }

    public void showError(Throwable error) {
        if (!shell.isDisposed()) {
            MessageDialogs.showError(shell, "Error", error);
        }
    }

    public void showWarning(Exception warning) {
        if (!shell.isDisposed()) {
            MessageDialogs.showWarningMessage(shell, "Warning", warning.getMessage());
        }
    }

    public void updateRenamedCollection(Connection connection, DatabaseNode database, CollectionNode collection, String newName) {
        connectionEvents.fireCollectionRenamed(connection, database, collection, newName);
    }

    public void refreshRenamedCollection(CollectionNode collection, String newName) {
        refreshNode(collection);
    }

    public void updateRenamedItem(Connection connection, DatabaseNode database, SchemaSource view, String newName) {
        connectionEvents.fireCollectionRenamed(connection, database, view, newName);
    }

    public void refreshRenamedItem(SchemaSource view, String newName) {
        refreshNode(view);
    }

    /**
     * Skipped when the tree control is disposed.
     */
    private void refreshNode(Object node) {
        TreeViewer viewer = navigator.getSession().getViewer();
        if (!viewer.getControl().isDisposed()) {
            viewer.refresh(node, true);
            viewer.update(node, null);
        }
    }

    public ConnectionEvents getConnectionEvents() {
        return connectionEvents;
    }

    /** Runs the given action each time the task library changes (see runPendingTasks). */
    public void addPendingTask(Runnable task) {
        pendingTasks.add(task);
    }

    public void removePendingTask(Runnable task) {
        pendingTasks.remove(task);
    }

    /** Called when the task library changed: runs the registered actions on the UI thread. */
    public void runPendingTasks() {
        // A snapshot of the set is run, so actions added or removed meanwhile do not affect this
        // run; the set keeps insertion order and ignores duplicates.
        List<Runnable> tasks = new ArrayList<>(pendingTasks);
        runLater(() -> tasks.forEach(Runnable::run));
    }

    /** True until the window starts closing. */
    public boolean isActive() {
        return !exiting && !shell.isDisposed();
    }

    /** Closes every tab of every window. */
    public void clearTabs() {
        // Disposes every live item of every tab area without save prompts.
        for (Tab folder : (Collection<Tab>) Tab.getInstances()) {
            if (folder == null || folder.isDisposed()) {
                continue;
            }
            for (ClosableTab item : folder.getTabs()) {
                if (!item.isDisposed()) {
                    item.dispose();
                }
            }
        }
    }

    /** The window itself; AppLauncher asks it for the registration state. */
    public ConnectionTreeActions getMainWindow() {
        return this;
    }

    /** Whether a licence is in force (registered, trial or account). */
    public boolean isRegistered() {
        // Delegates to FeatureGate's licence status.
        return FeatureGate.getLicenseStatus().isValid();
    }

    /** Forgets the e-mail of an earlier registration attempt. */
    public void resetRegistration() {
        // The cleared e-mail is saved at once.
        AppSettings.getInstance().setUserEmail(null);
        AppSettings.getInstance().save();
    }

    public ComparisonRunner createHandler() {
        return new ComparisonRunner(this);
    }

    /** Runs a data masking job's units; the runner reports in the task bar. */
    public void runDataMasking(DataMaskingJob job, List units, boolean openInEditor) {
        // The controller's data masking runner does the work.
        appService.getDataMasking().run(job, units, openInEditor);
    }

    // ---- Menu actions per kind of view (handleTabAction) ----

    InfoView findReadOnlyView(Tab tab) {
        // Kinds checked by handleTabAction; each asks the tab for a view of one class.
        return (InfoView) tab.findView(InfoView.class);
    }

    StatsTab findBasicView(Tab tab) {
        return (StatsTab) tab.findView(StatsTab.class);
    }

    AggregationEditor findFormatView(Tab tab) {
        return (AggregationEditor) tab.findView(AggregationEditor.class);
    }

    ActivePrototype findSearchableView(Tab tab) {
        return (ActivePrototype) tab.findView(ActivePrototype.class);
    }

    StoredFunctionsEditor findIndentView(Tab tab) {
        return (StoredFunctionsEditor) tab.findView(StoredFunctionsEditor.class);
    }

    QueryManagerView findQueryManager(Tab tab) {
        return (QueryManagerView) tab.findView(QueryManagerView.class);
    }

    CurrentOpsTab findClearableView(Tab tab) {
        return (CurrentOpsTab) tab.findView(CurrentOpsTab.class);
    }

    DocsView findResultViewer(Tab tab) {
        return (DocsView) tab.findView(DocsView.class);
    }

    ViewResultsView findTreeViewer(Tab tab) {
        return (ViewResultsView) tab.findView(ViewResultsView.class);
    }

    DocumentTab findTableViewer(Tab tab) {
        return (DocumentTab) tab.findView(DocumentTab.class);
    }

    GridFsView findJsonViewer(Tab tab) {
        return (GridFsView) tab.findView(GridFsView.class);
    }

    /**
     * The type openCompareAndSync creates for Compare/Sync tabs.
     */
    t3.compare.sync.RemoveUserListener findDiffViewer(Tab tab) {
        return (t3.compare.sync.RemoveUserListener) tab.findView(t3.compare.sync.RemoveUserListener.class);
    }

    TasksTab findLogViewer(Tab tab) {
        return (TasksTab) tab.findView(TasksTab.class);
    }

    EditMonitorView findEditMonitor(Tab tab) {
        return (EditMonitorView) tab.findView(EditMonitorView.class);
    }

    Editor findSavableView(Tab tab) {
        return (Editor) tab.findView(Editor.class);
    }

    ImportPanel findResettableView(Tab tab) {
        return (ImportPanel) tab.findView(ImportPanel.class);
    }

    UsersTab findToggleView(Tab tab) {
        return (UsersTab) tab.findView(UsersTab.class);
    }

    RolesTab findTogglePanel(Tab tab) {
        return (RolesTab) tab.findView(RolesTab.class);
    }

    MapReduceView findRunnableView(Tab tab) {
        return (MapReduceView) tab.findView(MapReduceView.class);
    }

    BookmarkTab findNavigableView(Tab tab) {
        return (BookmarkTab) tab.findView(BookmarkTab.class);
    }

    IntelliShellView findTextView(Tab tab) {
        return (IntelliShellView) tab.findView(IntelliShellView.class);
    }

    HistogramView findHistogram(Tab tab) {
        return (HistogramView) tab.findView(HistogramView.class);
    }

    IntelliShellScriptPanel findDebugView(Tab tab) {
        return (IntelliShellScriptPanel) tab.findView(IntelliShellScriptPanel.class);
    }

    IndexTab findRefreshableView(Tab tab) {
        return (IndexTab) tab.findView(IndexTab.class);
    }

    ExportPanel findCommentableView(Tab tab) {
        return (ExportPanel) tab.findView(ExportPanel.class);
    }

    DataMaskingTab findNewTabView(Tab tab) {
        return (DataMaskingTab) tab.findView(DataMaskingTab.class);
    }

    ReschemaTab findSelectionRunView(Tab tab) {
        return (ReschemaTab) tab.findView(ReschemaTab.class);
    }

    WhatsNewView findOutputView(Tab tab) {
        return (WhatsNewView) tab.findView(WhatsNewView.class);
    }

    MigrationToSqlTab findClosableView(Tab tab) {
        return (MigrationToSqlTab) tab.findView(MigrationToSqlTab.class);
    }

    MigrationFromSqlTab findTabPanel(Tab tab) {
        return (MigrationFromSqlTab) tab.findView(MigrationFromSqlTab.class);
    }

    AnalysisTab findUndoableView(Tab tab) {
        return (AnalysisTab) tab.findView(AnalysisTab.class);
    }

    ViewTab findRefreshedView(Tab tab) {
        return (ViewTab) tab.findView(ViewTab.class);
    }

    /** The content of the tab's active item when it works on a connection. */
    ConnectionTabContent getSelectedTab(Tab tab) {
        return (ConnectionTabContent) tab.findView(ConnectionTabContent.class);
    }

    /**
     * Full editor set: new, open, close, save, run, selection and undo.
     */
    public void enableEditorActions(Shell shell) {
        getShellState(shell).apply((new ActionSet()).withNew().withOpen().withClose().withSave().withRun().withSelection().withUndo());
        if (isMainShell(shell)) {
            enableAllActions();
        }
        refreshShellState(shell, true);
    }

    /**
     * Close and copy.
     */
    public void enableOutputActions(Shell shell) {
        getShellState(shell).apply((new ActionSet()).withClose().withCopy());
        if (isMainShell(shell)) {
            enableAllActions();
        }
        refreshShellState(shell, true);
    }

    /**
     * Close, copy and refresh, for result viewers.
     */
    public void enableViewerActions(Shell shell) {
        getShellState(shell).apply((new ActionSet()).withClose().withCopy().withRefresh());
        if (isMainShell(shell)) {
            enableAllActions();
        }
        refreshShellState(shell, true);
    }

    // ---- Tab openers ----

    private CollectionTab createCollectionTab(String database, String collection, Connection connection) {
        return createCollectionTab(tabFolder, database, collection, connection);
    }

    /** Opens a collection tab; the argument order of the report and tree callers. */
    CollectionTab openCollectionTab(String database, String collection, Connection connection) {
        return openCollectionTab(connection, database, collection);
    }

    private SessionPrototype createViewTab(Tab tabPanel, String database, ViewInfo view, Connection connection) {
        return openSessionTab(tabPanel, database, view, connection);
    }

    /**
     * Resolves the definition to the connection's ViewInfo by name in the database before opening.
     */
    SessionPrototype openViewTab(Tab tabPanel, String database, ViewDefinition view, Connection connection) {
        return openViewTabIn(tabPanel, connection, database, connection.findView(database, view.name));
    }

    private void openViewInTab(Tab holder, Connection connection, String database, ViewDefinition view) {
        // A null holder falls back to the main tab area.
        openViewTab(holder == null ? tabFolder : holder, database, view, connection);
    }

    /**
     * Adds an item to the owner document's tab, binds the editor to it and shows it.
     */
    private AggregationEditor createAggregationEditor(TabDocument ownerDoc, String database, String collection, Connection connection) {
        Tab tab = ownerDoc.getTab();
        ClosableTab item = tab.addTab(ownerDoc);
        item.setShowClose(true);
        AggregationEditor editor = AggregationEditor.create(ownerDoc, connection, database, collection, this, item);
        item.setControl(editor);
        tab.showTab(item);
        return editor;
    }

    /**
     * Reuses the document the stats tab was created in.
     */
    private void addStatsTab(String title, StatsTab stats) {
        TabDocument doc = (TabDocument) stats.getParent();
        ClosableTab tab = tabFolder.addTab(doc);
        tab.setShowClose(true);
        tab.setText(title);
        tab.setControl(stats);
        tabFolder.showTab(tab);
    }

    private ClosableTab openInTab(String title, Control view) {
        return createTab(title, view);
    }

    private IndexPropertiesView openIndexPropertiesTab(String title, Connection connection, String database, String collection, String indexName) {
        TabDocument doc = tabFolder.newDocument();
        ClosableTab tab = tabFolder.addTab(doc);
        tab.setShowClose(true);
        tab.setText(title);
        IndexPropertiesView view = IndexPropertiesView.create(doc, this, connection, database, collection, indexName);
        tab.setControl(view);
        tabFolder.showTab(tab);
        return view;
    }

    private GridFsView openGridFsView(String database, String bucket, Connection connection) {
        TabDocument doc = tabFolder.newDocument();
        ClosableTab tab = tabFolder.addTab(doc);
        tab.setShowClose(true);
        tab.setText("GridFS: " + database + "." + bucket);
        GridFsView view = GridFsView.create(doc, this, connection);
        tab.setControl(view);
        tabFolder.showTab(tab);
        return view;
    }

    /** Opens another collection tab on the collection of the document's selected tab. */
    private void openCollectionFind(TabDocument document, Consumer<ClosableTab> onOpened, Consumer onError) {
        // The document's selected tab must show connection content; otherwise onError receives an
        // IllegalStateException.
        ClosableTab selected = (ClosableTab) document.getSelection();
        TabContent content = selected == null ? null : selected.getContent();
        if (!(content instanceof ConnectionTabContent)) {
            onError.accept(new IllegalStateException("The tab shows no collection"));
            return;
        }
        ConnectionTabContent source = (ConnectionTabContent) content;
        CollectionTab tab = createCollectionTab(document.getTab(), source.getDatabaseName(), source.getCollectionName(), source.getConnection());
        onOpened.accept(tab.getTabItem());
    }

    private CollectionTab openCollectionOf(Tab tab, String database, String collection, Connection connection) {
        // A null tab means the main tab area; the first page loads at offset 0.
        CollectionTab copy = createCollectionTab(tab == null ? tabFolder : tab, database, collection, connection);
        copy.refreshLayout(connection != null ? connection.getConnectionData().getPageSize() : AppSettings.getInstance().getPageSize(), 0, false);
        return copy;
    }

    private Object openDocumentPrototype(DocumentPrototype prototype) {
        return openReferenceView(prototype.getConnection(), prototype.getDocumentId(), prototype.getDatabaseName(), prototype.getCollectionName());
    }

    private Object openPrototypeEntry(PrototypeEntry entry) {
        return openCollectionTab(entry.getConnection(), entry.getDatabaseName(), entry.getCollectionName());
    }

    private Object openPrototypeSqlTab(SqlTabPanel panel) {
        return openSqlEditor(tabFolder.getSelectedDocument(), panel.getConnection(), panel.getDatabaseName(), panel.getCollectionName());
    }

    /** The SQL tab for the active tab's collection, or for the tree selection. */
    public void openSqlTabForSelection() {
        // Prefers the active tab's namespace; after that the tree's first node, where a data
        // source gives its collection and a database node only the database.
        ConnectionTabContent content = resolveEditorAction(tabFolder);
        if (content != null && !busy && content.getConnection() != null && !isInvalidTitle(content.getDatabaseName())) {
            openSqlEditor(tabFolder.getSelectedDocument(), content.getConnection(), content.getDatabaseName(), content.getCollectionName());
            return;
        }
        Object node = firstSelectedNode();
        if (node instanceof DataSource) {
            DataSource source = (DataSource) node;
            openSqlEditor(tabFolder.getSelectedDocument(), source.getConnection(), source.getDatabaseName(), source.getName());
        } else if (node instanceof DatabaseNode) {
            openSqlEditor(tabFolder.getSelectedDocument(), ((DatabaseNode) node).getConnection(), ((DatabaseNode) node).getName(), null);
        } else {
            MessageDialogs.showInfo(getShell(), "SQL", "Please select a database or collection in the connection tree.");
        }
    }

    /**
     * Opens an SQL tab on the collection (or only the database when collection is null). Null
     * when the licence does not include the SQL feature.
     */
    public SqlTabPanel openSqlEditor(TabDocument document, Connection connection, String database, String collection) {
        // Returns null with an information message when no connection or database is given.
        if (!FeatureGate.checkAccess(getShell(), Feature.SQL_QUERY)) {
            return null;
        }
        if (connection == null || database == null) {
            MessageDialogs.showInfo(getShell(), "SQL", "Please select a database or collection in the connection tree.");
            return null;
        }
        UsageLogger.INSTANCE.logOpenedSqlTab();
        Tab tab = document.getTab();
        ClosableTab item = tab.addTab(document);
        item.setShowClose(true);
        SqlTabPanel panel = SqlTabPanel.create(document, SWT.NONE, connection, database, collection, this, item);
        item.setControl(panel);
        tab.showTab(item);
        return panel;
    }

    /** IntelliShell for the active tab's collection, or for the tree selection. */
    public void openIntelliShellForSelection() {
        // Connection from the active tab, or from a data source, database or connection node in
        // the tree; without a connection the user is asked to connect.
        ConnectionTabContent content = resolveEditorAction(tabFolder);
        Connection connection = null;
        String database = null;
        String collection = null;
        if (content != null && !busy) {
            connection = content.getConnection();
            database = content.getDatabaseName();
            collection = content.getCollectionName();
        } else {
            Object node = firstSelectedNode();
            if (node instanceof DataSource) {
                connection = ((DataSource) node).getConnection();
                database = ((DataSource) node).getDatabaseName();
                collection = ((DataSource) node).getName();
            } else if (node instanceof DatabaseNode) {
                connection = ((DatabaseNode) node).getConnection();
                database = ((DatabaseNode) node).getName();
            } else if (node instanceof ConnectionNode) {
                connection = ((ConnectionNode) node).getConnection();
            }
        }
        if (connection == null) {
            MessageDialogs.showInfo(getShell(), "IntelliShell", "Please connect and select a database or collection in the connection tree.");
            return;
        }
        openIntelliShell(tabFolder.getSelectedDocument(), connection, database, ShellQueryType.COLLECTION_FIND, collection, null, null,
                tab -> { }, e -> MessageDialogs.showError(getShell(), "IntelliShell", e), null, null);
    }

    /**
     * Opens IntelliShell on the connection (and database, collection). onOpened gets the tab,
     * onError the failure; memberSupplier names a replica member to use, titleSupplier the colour
     * or title source of the tree node. composite and onPanelCreated embed the shell in another
     * view instead of a tab (null here: a tab is opened).
     */
    public void openIntelliShell(TabDocument document, Connection connection, String database, ShellQueryType template, String collection,
            Supplier memberSupplier, Supplier titleSupplier, Consumer<ClosableTab> onOpened, Consumer<Exception> onError,
            Composite composite, Consumer onPanelCreated) {
        // Returns without a message when there is no connection info or feature access; errors
        // while creating the tab go to onError instead of propagating.
        if (connection == null || connection.getConnectionInfo() == null) {
            return;
        }
        if (!FeatureGate.checkAccess(getShell(), Feature.INTELLISHELL)) {
            return;
        }
        UsageLogger.INSTANCE.logOpenedIntelliShell();
        try {
            Tab tab = document.getTab();
            ClosableTab item = tab.addTab(document);
            item.setShowClose(true);
            IntelliShellView view = IntelliShellView.create(document, this, connection, database, collection, template, item);
            item.setControl(view);
            tab.showTab(item);
            onOpened.accept(item);
        } catch (RuntimeException e) {
            onError.accept(e);
        }
    }

    /** Value search over a database's collections. */
    private void openSearchTab(TabDocument document, String database, String collection, Connection connection) {
        // Titled 'Search in: shop.orders' for a collection, or 'Search in: shop' without one.
        Tab tab = document.getTab();
        ClosableTab item = tab.addTab(document);
        item.setShowClose(true);
        item.setText("Search in: " + (collection == null ? database : database + "." + collection));
        SearchTab view = SearchTab.create(document, this, connection, database, collection, item);
        item.setControl(view);
        tab.showTab(item);
    }

    /** The schema explorer (analysis) tab on a collection or view. */
    private AnalysisTab openSchemaTab(StyledString title, ReportSource source) {
        // The analysis model gets the connection (or null), names, view flag, filter and
        // projection from the source.
        UsageLogger.INSTANCE.logOpenedSchemaExplorer();
        TabDocument doc = tabFolder.getSelectedDocument();
        ClosableTab item = tabFolder.addTab(doc);
        item.setShowClose(true);
        item.setText(title.getString());
        Connection connection = source.getConnection().orElse(null);
        AnalysisTab tab = AnalysisTab.create(doc, schemaProvider,
                new t3.schema.MainWindow(connection, source.getDatabaseName(), source.getSourceName(), source.isView(), source.getFilter(), source.getProjection()));
        item.setControl(tab);
        tabFolder.showTab(item);
        return tab;
    }

    /** Data compare; the connection (may be null) is offered as the first source. */
    private boolean openCompareAndSync(Connection connection, ConnectionTreeNode node) {
        // The given connection, when present, is the only preloaded source.
        if (!FeatureGate.checkAccess(getShell(), Feature.COMPARE_AND_SYNC)) {
            return false;
        }
        UsageLogger.INSTANCE.logOpenedDataCompareAndSync();
        TabDocument doc = tabFolder.getSelectedDocument();
        ClosableTab item = tabFolder.addTab(doc);
        item.setShowClose(true);
        item.setText("Compare/Sync");
        t3.compare.sync.RemoveUserListener view = t3.compare.sync.RemoveUserListener.create(doc, item, "Compare/Sync", createHandler(), false);
        List<Connection> sources = new ArrayList<>();
        if (connection != null) {
            sources.add(connection);
        }
        view.loadConnections(sources, new ArrayList<>(), null);
        item.setControl(view);
        tabFolder.showTab(item);
        return true;
    }

    /** Runs an export of the wizard's sources to its target as a task. */
    private void runExportTask(List<ExportSource> sources, ExportTarget target, String origin) {
        // Logs the origin, then runs the export item with false as its argument.
        Logger.info("Export started from {}", origin);
        new t3.task.ExportItem("Export", ExportConfig.of(sources, target)).run(false);
    }

    /** Whether the collection has a document validator (read from its options). */
    private boolean hasDocumentValidator(CollectionNode collection) {
        // Reads the collection's options.validator through listCollections filtered by name. A
        // missing collection, missing options or an empty validator document all count as none, so
        // options {validator: {}} give false.
        Document info = collection.getConnection().getDatabase(collection.getDatabaseName()).listCollections()
                .filter(new Document("name", collection.getName())).first();
        Document options = info == null ? null : (Document) info.get("options");
        Document validator = options == null ? null : (Document) options.get("validator");
        return validator != null && !validator.isEmpty();
    }

    /**
     * Copies the collections into the database (the target names asked for on a clash; with
     * isDefaultTargetName a copy within its own database is offered as a duplicate).
     */
    private boolean copyCollectionsInto(List<CollectionNode> collections, DatabaseNode destination, boolean isDefaultTargetName, CopyTask task) {
        return copyCollectionsTo(collections, destination, !isDefaultTargetName, task);
    }

    /**
     * Data of the first selected tree item, or null.
     */
    private Object firstSelectedNode() {
        TreeItem[] items = navigator.getSession().getSelectedItems();
        return items == null || items.length == 0 ? null : items[0].getData();
    }

    /** Opens a direct connection to the selected replica-set member. */
    void connectToReplicaMember() {
        // Only for a replica member node: its connection info is copied for the member's address
        // and connected with default options.
        Object node = firstSelectedNode();
        if (!(node instanceof ReplicaNode)) {
            return;
        }
        ReplicaNode member = (ReplicaNode) node;
        ConnectionInfo info = member.getConnectionInfo().copyFor(member.getAddress());
        appService.connectWithOptions(info, getConnectOptions(), null, ConnectTrigger.CONNECT);
    }

    /**
     * Runs an import job off the UI thread, or on the calling thread with forceSync (a task run
     * by the scheduler). The result lines are logged, and shown when the job ran in the
     * background.
     */
    public void runTask(ImportJob job, boolean forceSync) {
        Runnable work = () -> {
            try {
                // The cancel check always answers false, so the job runs to the end; the result
                // lines go to the log and are also shown when the job ran in the background.
                List<String> lines = job.run(new AppImportContext(), () -> false);
                lines.forEach(Logger::info);
                if (!forceSync) {
                    runLater(() -> MessageDialogs.showInfo(getShell(), "Import", String.join("\n", lines)));
                }
            } catch (Exception e) {
                Logger.error(e, "Import failed");
                if (!forceSync) {
                    runLater(() -> MessageDialogs.showError(getShell(), "Import", e));
                }
            }
        };
        if (forceSync) {
            work.run();
        } else {
            new NamedThread(work, "import").start();
        }
    }
}
