package eldanex.gui;

import com.google.common.primitives.Ints;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import org.apache.commons.io.FileUtils;
import org.apache.commons.math3.util.Pair;
import org.apache.tika.Tika;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.e.analysistab.AnalysisWindow;
import t3.common.crash.handling.CrashHandler;
import t3.common.licensing.License;
import t3.common.licensing.dialogs.LicenseDialog;
import t3.common.licensing.dialogs.manager.LicenseManagerDialog;
import t3.common.licensing.model.BasicLicense;
import t3.eldanex.gui.histogram.HistogramView;
import t3.eldanex.gui.monitor.EditMonitorView;
import t3.eldanex.gui.navigator.Navigator;
import t3.eldanex.gui.notification.DefaultNotificationArea;
import t3.eldanex.gui.notification.NotificationArea;
import t3.eldanex.gui.query.manager.QueryManagerView;
import t3.eldanex.gui.whatsnew.WhatsNewView;
import t3.eldanex.mongodb.app.AppService;
import t3.utils.BackgroundThread;
import t3.utils.DocumentType;
import t3.utils.Platform;
import t3.utils.Product;
import t3.utils.PropertyMap;
import t3.utils.ScriptDocument;
import t3.utils.TextUtils;
import t3.utils.connman.ConnectSource;
import t3.utils.connman.ConnectionUi;
import t3.utils.connman.QuickConnectShortcuts;
import t3.utils.connman.ShellConnectionUi;
import t3.utils.connman.version.Version;
import t3.utils.document.DocumentColours;
import t3.utils.gui.dialogs.CrashRecoveryDialog;
import t3.utils.gui.dialogs.Dialogs;
import t3.utils.gui.dialogs.NoticeDialog;
import t3.utils.gui.dialogs.StartupNotices;
import t3.utils.gui.theming.ThemeManager;
import t3.utils.gui.titlebar.DarkTitleBarStyler;
import t3.utils.gui.titlebar.LightTitleBarStyler;
import t3.utils.gui.titlebar.TitleBarStyler;
import t3.utils.gui.titlebar.TitleBarStyles;
import t3.utils.settings.Settings;
import t3.utils.shortcuts.GlobalShortcuts;
import t3.utils.shortcuts.Shortcut;
import t3.utils.state.InstanceArgs;
import t3.utils.state.Restorable;
import t3.utils.state.StateNode;
import t3.utils.state.StateStore;
import t3.utils.target.TargetInfo;
import t3.utils.tasks.TaskState;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.GridLayoutBuilder;
import t3.utils.widgets.WeightedSashForm;
import t3.utils.widgets.WidgetUtils;
import t3.utils.widgets.tabs.Tab;
import t3.utils.widgets.tabs.TabArea;
import t3.utils.widgets.tabs.TabAreaState;
import t3.utils.widgets.tabs.TabContent;
import t3.utils.widgets.tabs.TabFolder;
import t3.utils.widgets.tabs.TabFolderController;

/**
 * The main application window: its shell, menus, navigator and tab area.
 */
public final class ConnectionTreeActions implements Restorable {

    private static ConnectionTreeActions instance;

    final Shell shell;

    private ShellMenu mainMenu;

    private AppService appService;
    private AnalysisWindow schemaProvider;

    private boolean exiting;
    private boolean suspended = false;

    // Keep a reference to all the window icons, for later disposal
    final List windowIcons = new ArrayList();

    /**
     * Maps each shell to its ShellMenu: the main shell plus every tab folder shell.
     */
    protected HashMap shellMenus = new HashMap();

    private MenuBinder menuBinder;

    private NotificationArea notificationArea;

    /**
     * Our main tabbed folder.
     */
    TabArea tabFolder;

    private Timer licenseTimer;

    private Label statusLabel = null;

    private WeightedSashForm splitter;

    private Navigator navigator;

    private boolean busy;

    private int[] expandedWeights;

    private Listener sashResizeListener;

    private Sash sash;

    private Listener sashListener;

    /**
     * Used both for the collapsed width and for the drag clamp.
     */
    private static final int MIN_PANE_WIDTH = Platform.isLinux() ? 50 : 42;

    public static final String SHELL_PREFIX = "AppWindow.shell.";

    private static final int SHELL_TRIM_OFFSET = Platform.isWindows() ? 0 : 4;

    private final Set pendingFiles = new LinkedHashSet();

    private static final String WINDOW_ID = "AppWindow";

    public static ConnectionTreeActions getOrCreate(Shell shell) {
        StateNode node = StateStore.getInstance().node(WINDOW_ID);
        InstanceArgs instanceArguments = new InstanceArgs("shell", shell);
        // A restored window is used as it is. Only a newly built one is initialized. Either way it
        // becomes the shared instance.
        ConnectionTreeActions actions = (ConnectionTreeActions) Restorable.restore(ConnectionTreeActions.class, node, instanceArguments);
        if (actions == null) {
            actions = new ConnectionTreeActions(shell);
            actions.initialize();
        }
        return (instance = actions);
    }

    private ConnectionTreeActions(Shell shell) {
        this.shell = shell;

        // Load the window icons and make them the JFace defaults
        Product.loadWindowIcons(windowIcons);
        // Later JFace windows take these icons as their defaults.
        Window.setDefaultImages((Image[]) windowIcons.toArray(new Image[0]));

        // Setup window bounds
        Rectangle maxBounds = WidgetUtils.getMonitor(shell).getBounds();
        // The minimum size is a third of the monitor, but no less than 400 on either side. For
        // example, 1920x1080 gives 640x400.
        shell.setMinimumSize(Math.max(maxBounds.width / 3, 400), Math.max(maxBounds.height / 3, 400));
        shell.setImages(Window.getDefaultImages());
        shell.addShellListener(new ShellCloseListener(this));

        // Pick the title bar styler for the current theme
        TitleBarStyler colourThemeHandler = ThemeManager.INSTANCE.isDarkTheme() ? new DarkTitleBarStyler() : new LightTitleBarStyler();
        TitleBarStyles.INSTANCE.setStyler(colourThemeHandler);

        if (Product.isDevelopmentBuild()) {
            colourThemeHandler.highlight();
        }

        // Initialise the widgets
        initWidgets();

        // Restore the window bounds
        WidgetUtils.restoreBounds(shell, SHELL_PREFIX);
        DocumentColours.initColours(shell.getDisplay());
        scheduleLicenseChecks();

        showLicenseWarning();
        initHook();

        // React to date display setting changes
        Settings.getInstance().addChangeListener((list) -> {
            // Only time zone or date format changes release resources.
            if (list.contains("dateDisplayTimeZone") || list.contains("dateDisplayFormat")) {
                releaseResources();
            }
        });

    }

    ConnectionTreeActions(SavedInstance workspace, InstanceArgs arguments) {
        this((Shell) arguments.get("shell"));

        PropertyMap prefs = workspace.getProperties();
        // With no saved properties, the defaults set up by the main constructor stay as they are.
        if (prefs.isEmpty()) {
            return;
        }

        // Restore splitter weights
        List tWeights = (List) prefs.get("window.openConnectionsTree.weights");
        splitter.setWeights(Ints.toArray(tWeights));

        runLater(() -> {

            // Collapse connections if needed
            if ((Boolean) prefs.get("window.openConnectionsTree.collapsed")) {
                navigator.collapse();
            }

            // Restore expanded widths
            expandedWeights = Ints.toArray((List) prefs.get("window.openConnectionsTree.expandedWeights"));
            List treeViewWeights = (List) prefs.get("window.openConnectionsTree.treeViewWeights");
            WeightedSashForm treeSplitter = navigator.getTreeSplitter();
            // Weights are applied only when there is one per child. A count saved from another
            // layout is ignored.
            if (treeViewWeights.size() == treeSplitter.getChildren().length) {
                navigator.getTreeViewPane().setWeights(Ints.toArray(treeViewWeights));
            }

            // Show the task bar unless it is minimized or popped out
            Boolean minimized = (Boolean) prefs.get("window.taskBar.minimized");
            Boolean poppedOut = (Boolean) prefs.get("window.taskBar.poppedOut");
            // A missing minimized flag counts as minimized and a missing popped-out flag counts as
            // not popped out. So the task bar shows only when both were stored as false.
            boolean isMinimized = minimized == null ? true : minimized.booleanValue();
            if (!(poppedOut == null ? false : poppedOut.booleanValue()) && !isMinimized) {
                navigator.showTaskBar();
            }
        });
    }

    public static ConnectionTreeActions getInstance() {
        return instance;
    }

    public Shell getShell() {
        return shell;
    }


    public Label getStatusLabel() {
        return statusLabel;
    }


    public ConnectionUi createTreeView() {
        return new ShellConnectionUi(getShell());
    }



    public TabArea getTabFolder() {
        return tabFolder;
    }

    public AppService getApp() {
        return appService;
    }



    public boolean isExiting() {
        return exiting;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public boolean isIdle() {
        return !isExiting() && !isSuspended();
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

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
            // The notices below run only when licensing passed.
            StartupNotices.show(shell);

            // If last time we had a crash then show the crash dialog
            if (CrashHandler.getInstance().removeCrashFile()) {
                // syncExec waits until the crash dialog closes. The startup action and the notice
                // are queued asynchronously, so they come after it.
                shell.getDisplay().syncExec(() -> {
                    CrashRecoveryDialog dialog = new CrashRecoveryDialog(shell);
                    dialog.open();
                });
            }

            if (Settings.getInstance().isStartupActionEnabled()) {
                shell.getDisplay().asyncExec(() -> {
                    appService.runStartupAction(true);
                });
            }

            if (Settings.getInstance().isNoticePending()) {
                // The flag is cleared and saved before the dialog opens, so the notice shows only
                // once even if it is never dismissed.
                Settings.getInstance().setNoticePending(false);
                Settings.getInstance().save();
                shell.getDisplay().asyncExec(() -> {
                    new NoticeDialog(shell).open();
                });
            }

        }
    }

    private boolean confirmLicense() {
        boolean result = true;
        if (Product.getBuildInfo().isLicenseRequired()) {
            // Returns true only when the user gives up, either by closing the shell or by choosing
            // to quit. A valid or unneeded license returns false. Any response other than 0 or 1
            // shows the dialog again.
            while (!currentLicense().isValid()) {
                if (shell.isDisposed()) {
                    return result;
                }
                LicenseDialog dialog = new LicenseDialog(shell, Product.getFallbackLicense() instanceof BasicLicense);
                int response = dialog.open();
                // Response 0 opens the license manager and reloads, and the loop checks the new
                // license. Response 1 closes the shell and ends startup.
                if (response == 0) {
                    LicenseManagerDialog.open(shell, true);
                    Product.reloadLicense();
                } else if (response == 1) {
                    shell.close();
                    return result;
                }
            }
        }
        // Reached only once the license is valid or none is required.
        result = false;
        return result;
    }

    private License currentLicense() {
        if (Product.getBuildInfo().isLicenseInstalled()) {
            return Product.getLicense();
        }
        return Product.getFallbackLicense();
    }

    public void resetLayout() {
        TabFolderController.resetLayout();
    }

    /**
     * Build the menu, toolbar, status bar, editor, etc.
     */
    protected void initWidgets() {

        shell.setLayout(GridLayoutBuilder.create().columns(1).equalWidth(false).margins(0, 0).spacing(0, 0).extendedMargins(0, 0, 0, 0).build());

        // Setup a main menu
        mainMenu = new ShellMenu(this, null, true);
        mainMenu.attach(shell);
        shellMenus.put(shell, mainMenu);
        // Initialise all the keyboard shortcuts (on created shells too)
        ShellTracker shellTracker = new ShellTracker();
        shell.addShellListener(shellTracker);
        // Looked up on every key event. It yields null for shells without a menu, such as dialogs,
        // and then only the global shortcuts apply.
        Supplier activeMenuSupplier = () -> {
            Shell activeShell = shellTracker.getActiveShell();
            ShellMenu activeMenu = getShellState(activeShell);
            if (activeMenu == null) {
                Logger.debug("no shell menu found for shell: " + activeShell);
            }
            return activeMenu;
        };
        // The active shell's own shortcut table is tried before the global table. Setting doit to
        // false consumes the key, and events that are already consumed are left alone.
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
        // Same order as the key filter, applied to traversal keys.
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
        shell.getDisplay().addFilter(SWT.KeyDown, shortcutFilter);
        shell.getDisplay().addFilter(SWT.Traverse, traverseFilter);

        MenuBinder.install(this);

        // A quick-connect shortcut is enabled only when it has targets. Triggering it connects to
        // every target.
        for (Shortcut shortcut : (List<Shortcut>) QuickConnectShortcuts.ALL) {
            GlobalShortcuts.INSTANCE.getShortcutTable().bind(shortcut)
                    .enabledWhen((Predicate<Void>) ignored -> appService.hasTargets(shortcut))
                    .onTrigger(() -> appService.getTargets(shortcut).forEach(target -> appService.connect(target, true, ConnectSource.QUICK_CONNECT)));
        }

        notificationArea = new DefaultNotificationArea(shell, SWT.NONE);

        splitter = new WeightedSashForm(shell, SWT.NULL);

        // Create the treeview
        navigator = new Navigator(splitter, this);

        // Save the layout state whenever the navigator is resized
        navigator.addListener(SWT.Resize, event -> updateLayout());

        // Set the default widths of the navigator and the editor widgets
        expandedWeights = new int[]{2, 5};

        // Give every shell that shows a tab folder its own menu
        Consumer consumer = (Consumer<TabFolder>) document -> {
            // Each shell that shows a tab folder gets its own menu and is tracked for activation,
            // so shortcuts follow the focused shell.
            ShellMenu menu = new ShellMenu(ConnectionTreeActions.this, document.getController());
            menu.create();
            ConnectionTreeActions.this.shellMenus.put(document.getShell(), menu);
            document.getShell().addShellListener(shellTracker);
        };
        tabFolder = TabArea.create(splitter, consumer);
        mainMenu.setTabArea(tabFolder);

        splitter.setLayoutData(GridDataBuilder.create()
                .align(4, 4)
                .indent(0, 0).span(1, 1)
                .grab(true, true)
                .build());
        // Default split of a quarter for the navigator and three quarters for the tabs.
        splitter.setWeights(new int[]{25, 75});

        // Keep the navigator at its minimum width while collapsed
        sashResizeListener = event -> splitter.setWeights(computeWeights());

        // Save sash positions
        String sashPrefKeyPrefix = "AppWindow.lhs_rhs_sash.";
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
        splitter.setWeights(expandedWeights);
        navigator.layout(true, true);

        // Find the splitter's sash once it has been laid out and hook into it
        shell.getDisplay().asyncExec(() -> {
            if (shell.isDisposed())
                return;
            // The short timer runs after the pending layout, by which time the splitter has
            // created its sash. The splitter can be disposed before the timer fires, so that error
            // ends quietly and any other SWT error is rethrown.
            shell.getDisplay().timerExec(10, () -> {
                if (shell.isDisposed())
                    return;
                Control[] controls;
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
                        // The sash's first selection listener is kept so collapse can detach it
                        // and expand can re-attach it. While it is detached, dragging does not
                        // resize the collapsed navigator.
                        sashListener = control.getListeners(SWT.Selection)[0];
                        // Dragging the sash while collapsed expands the navigator to the dropped width
                        control.addListener(SWT.MouseUp, event -> {
                            if (navigator.isCollapsed()) {
                                Control navigatorControl = splitter.getChildren()[0];
                                Control tabFolderControl = splitter.getChildren()[1];
                                Rectangle navigatorBounds = navigatorControl.getBounds();
                                Rectangle tabFolderBounds = tabFolderControl.getBounds();
                                Rectangle sashBounds = control.getBounds();
                                // Each pane is kept at least five times the minimum pane width
                                // when the navigator is expanded by a drag: 210 px here, or 250 px
                                // on Linux.
                                int spaceMinusSash = MIN_PANE_WIDTH * 5;

                                Point cursorLocation = Display.getCurrent().getCursorLocation();
                                Point point = Display.getCurrent().getFocusControl()
                                        .toControl(cursorLocation);

                                // The full span from the navigator's left edge to the tab folder's
                                // right edge, sash included. The clamps below split this span.
                                int totalSpace = tabFolderBounds.x + tabFolderBounds.width
                                        - navigatorBounds.x;
                                // The drop position, relative to the focus control, is taken as
                                // how far the sash moved. It is added to the navigator and taken
                                // from the tab folder.
                                navigatorBounds.width += point.x;
                                tabFolderBounds.x += point.x;
                                tabFolderBounds.width -= point.x;
                                // A navigator that is too narrow is widened to the minimum, and
                                // the tab folder is placed after it and the sash.
                                if (navigatorBounds.width < spaceMinusSash) {
                                    navigatorBounds.width = spaceMinusSash;
                                    tabFolderBounds.x = navigatorBounds.x + navigatorBounds.width
                                            + sashBounds.width;
                                    tabFolderBounds.width = totalSpace - tabFolderBounds.x;
                                }
                                // This clamp runs second, so when both panes are short the tab
                                // folder's minimum wins and the navigator takes the rest.
                                if (tabFolderBounds.width < spaceMinusSash) {
                                    navigatorBounds.width = totalSpace - spaceMinusSash
                                            - sashBounds.width;
                                    tabFolderBounds.x = navigatorBounds.x + navigatorBounds.width
                                            + sashBounds.width;
                                    tabFolderBounds.width = spaceMinusSash;
                                }
                                // Pixel widths are stored as weights. Only their ratio matters
                                // when expandTreeView applies them.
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
            // Null entries in the icon list are skipped.
            for (Object o : windowIcons) {
                Image image = (Image) o;
                if (image != null) {
                    image.dispose();
                }
            }
        });

        runLater(() -> {

            // Tab state is restored later with the same per-shell menu hook. What's New is queued
            // after that, so it opens into the restored folders.
            TabAreaState.restore(ConnectionTreeActions.this.tabFolder, consumer);

            runLater(this::showWhatsNewIfDue);

        });
    }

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


    void showWhatsNew() {
        ConnectionTreeActions connectionTreeActions = instance;

        TabArea tabFolder = connectionTreeActions.getTabFolder();
        TabFolder tabFolderComposite = tabFolder.getActiveFolder();

        // Show the What's New Tab, creating it if there isn't one already there...
        Tab whatsNewTab = WhatsNewView.findTab();
        WhatsNewView whatsNewControl;
        if (whatsNewTab == null) {
            // The view is created before the tab. An SWT error is logged and nothing is shown.
            try {
                whatsNewControl = WhatsNewView.create(tabFolderComposite);
                whatsNewTab = tabFolderComposite.getController().createTab(tabFolderComposite, false);
                whatsNewTab.setShowClose(true);
                whatsNewTab.setText("What's New");
            } catch (SWTError swt) {
                Logger.error(swt, "What's New Tab cannot be created");
                return;
            }
        } else {
            whatsNewControl = (WhatsNewView) whatsNewTab.getContent();
        }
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
        if (!WidgetUtils.isUnavailable(shell)) {
            shell.setText(buildTitle());
        }
    }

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

        if (Product.isDevelopmentBuild()) {
            title += " [development";
            // Resolved against the working directory. A read error leaves "<unknown>" in the
            // title.
            File version = new File("../.git/HEAD");
            if (version.canRead()) {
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

    public void expandTreeView() {
        splitter.setWeights(expandedWeights);
        // Undoes collapseTreeView. The sash is null until the deferred lookup in initWidgets has
        // run.
        shell.removeListener(SWT.Resize, sashResizeListener);
        if (null != sash) {
            sash.addListener(SWT.Selection, sashListener);
        }
        updateLayout();
    }

    public void collapseTreeView() {
        // The current weights are saved so expanding restores them. The resize listener keeps the
        // navigator at its minimum width as the shell changes size.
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
        int width = shell.getClientArea().width;
        int[] result = splitter.getWeights();
        // Weights are on a scale of one million, so the navigator's share is its scaled minimum
        // width over the client width. For example, a 1000 px client area and a scaled width of 42
        // give 42000 and 958000.
        result[0] = 1000000 * WidgetUtils.scale(MIN_PANE_WIDTH)
                / width;
        result[1] = 1000000 - result[0];
        return result;
    }

    public void handleTabAction(TabFolderController tabFolder) {
        // The first matching view kind decides the shell's actions, so the order of the checks
        // sets the priority.
        if (tabFolder == null || tabFolder.isDisposed()) {
            return;
        }

        Shell shell = tabFolder.getShell();
        if (WidgetUtils.isUnavailable(shell)) {
            return;
        }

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
            // No known view: all actions are reset, and only the main shell re-enables everything.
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

        // Counts only running tasks that are cancellable and started by the user.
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

    private boolean confirmRunningOperations(int runningCount) {
        String message;
        if (runningCount == 1) {
            message = "There is still 1 operation running in the background.";
        } else {
            message = String.format("There are still %d operations running in the background.", runningCount);
        }
        message += "\n\nClosing " + Product.getName() +
                " will abort the operations. Do you want to exit anyway?";
        return Dialogs.confirm(shell, "Running operations", message, "Exit");
    }



    public void requestExit() {
        // Set before shutdown so isIdle reports false while shutting down.
        exiting = true;
        appService.shutdown();
    }

    public void closeThen(Runnable action) {
        // The listener is added before close so it sees this close.
        shell.addShellListener(new CloseThenListener(this, action));
        shell.close();
    }

    /**
     * Lets the user pick files to open into the document of the selected tab
     *
     * @param tab
     */
    public void openFileInTab(TabFolder tab) {
        TabFolderController tabFolder = tab.getController();
        if (tabFolder == null) {
            return;
        }

        Tab tabItem = tabFolder.getSelectedTab();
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
        openFilesInBackground(document, List.of(new File(path)));
    }

    public boolean isTooLarge(File file) {
        try {
            // The limit is 20 * 1024 * 1024 = 20,971,520 bytes. A size that cannot be read counts
            // as too large.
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

    private void openFilesInBackground(ScriptDocument document, List files) {
        if (files.isEmpty()) {
            return;
        }

        // Runs off the UI thread. Every dialog and tab change goes through the display.
        BackgroundThread backgroundTask = new BackgroundThread(() -> {
            ScriptDocument currentDocument = document;

            Map failedFiles = new HashMap<>();

            List failedToFileSizeLimitFiles = new ArrayList<>();
            Boolean ans = null;
            for (Object item : files) {
                File file = (File) item;
                if(isTooLarge(file)) {
                    failedToFileSizeLimitFiles.add(file);
                    continue;
                }

                Pair fileTypePair = detectFileType(file);

                if((Boolean) fileTypePair.getFirst()) {
                    // Asked once for the whole batch. ans holds the negated answer, so true means
                    // the user said no and every unsupported file is skipped.
                    if (ans == null) {
                        String fileText = files.size() > 1? "Some of the selected files type might not be supported. Do you still want to try open them?": "The selected file is of file type '%s' and might not be supported. Do you still want to try open it?".formatted(fileTypePair.getSecond());
                        ans = !(Boolean) shell.getDisplay().syncCall(() -> Dialogs.askYesNo(getShell(), TextUtils.pluralize("Unsupported file", files.size()), fileText));
                    }

                    if (ans) {
                        failedToFileSizeLimitFiles.add(file);
                        continue;
                    }
                }

                // The first file goes into the given document. Later files each get a new
                // document.
                if (currentDocument == null) {
                    currentDocument = (ScriptDocument) openPrototypeAndWait((Object) document);
                }
                if (currentDocument != null) {
                    try {
                        currentDocument.openFile(file.getPath());
                        // Cleared after success, so the next file opens in a fresh document.
                        currentDocument = null;
                    } catch (Exception e) {
                        failedFiles.put(file, e);
                    }
                }
            }

            if (!failedToFileSizeLimitFiles.isEmpty()) {
                // The count is taken before the skipped files are removed, to choose the singular
                // or plural message.
                final int total = files.size();
                files.removeAll(failedToFileSizeLimitFiles);
                // The size message is left out when the user already declined unsupported files.
                if (ans == null || !ans) {
                    String fileText = total > 1
                            ? "Some of the selected files are bigger than 20MB and could not be opened."
                            : "The selected file is bigger than 20MB and could not be opened. Please select another file.";
                    shell.getDisplay().asyncExec(() -> {
                        MessageDialog.openError(getShell(), TextUtils.pluralize("Unsupported file", total), fileText);
                    });
                }

                if (files.isEmpty()) {
                    return;
                }
            }

            if (currentDocument != null && currentDocument != document) {
                final ScriptDocument activeDocument = currentDocument;
                shell.getDisplay().syncExec(() -> activateTab(activeDocument));
            }
            if (!failedFiles.isEmpty()) {
                // The error dialog is titled by the type of the original document.
                DocumentType change = document.getType();
                shell.getDisplay().asyncExec(() -> {
                    Dialogs.showError(getShell(), change.getName() + " Errors", formatFailures(failedFiles));
                });
            }
        }, "Vela::openScript");
        backgroundTask.start();

    }
}
