/*
 * Builds the Query Manager tab: a toolbar of bookmark actions above a split pane that holds the
 * overview controller and an info pane. Each toolbar button gets a listener that holds this tab
 * and reaches the tree through the package-visible controller field. The controller is given
 * updateButtons and showInfo as callbacks, so selection changes can re-enable buttons and fill the
 * info pane. The info pane starts hidden and toggleInfoPane flips it. getState saves the
 * controller's layout as a child state so BookmarkTabState can rebuild the tab.
 */
package t3.eldanex.gui.bookmark;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.eldanex.gui.store.QueryBookmark;
import t3.utils.Feature;
import t3.utils.Refreshable;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.help.HelpSupport;
import t3.utils.help.HelpTopic;
import t3.utils.state.ShellEventListener;
import t3.utils.tabs.TabContext;
import t3.utils.state.TabState;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.LayoutFactory;
import t3.utils.swt.SashPane;
import t3.utils.widgets.WidgetFactory;
import t3.utils.widgets.tabs.BaseTabComposite;

public class BookmarkTab extends BaseTabComposite implements ShellEventListener, Refreshable {

    /**
     * Loaded once, when the class is initialised, and shared by every tab's Load button.
     */
    private static final Image OPEN_ICON = IconLoader.load(IconName.Open);
    
    private final BookmarkInfoPane infoPane;
    private final SashPane splitter;
    
    /**
     * Assigned in createToolBars; newSharedFolderItem and infoItem stay null when team sharing is
     * disabled.
     */
    private ToolItem newQueryItem;
    private ToolItem newSharedFolderItem;
    private ToolItem newFolderItem;
    /**
     * Package-visible so LoadListener can anchor its pop-up menu on this item.
     */
    ToolItem loadItem;
    private ToolItem quickEditItem;
    private ToolItem deleteItem;
    private ToolItem duplicateItem;
    private ToolItem infoItem;

    /**
     * Starts false, so the info pane is created hidden.
     */
    protected boolean infoVisible = false;
    
    /**
     * Set by createController; the listeners check it for null before using it.
     */
    BookmarkOverviewPane2 controller;

    private static final String TYPE_NAME = "BookmarkTab";

    /**
     * Only this factory finishes the tab with createController2; a tab built directly through
     * either constructor makes no selection here.
     */
    public static BookmarkTab create(Composite parent) {
        BookmarkTab tab = new BookmarkTab(parent);
        tab.createController2();

        return tab;
    }

    /**
     * Finishes a new tab: the top folder is selected, so the toolbar shows what can be done there.
     */
    void createController2() {
        // The null check makes this a no-op if no controller was obtained.
        if (controller != null) {
            controller.selectRoot();
        }
    }

    public BookmarkTab(Composite parent) {
        super(parent, SWT.NONE);

        setLayoutData(GridDataBuilder.newFillBuilder().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        setLayout(LayoutFactory.gridLayout().margins(3, 3, 0, 0).spacing(0, 5).build());

        // The toolbar row is created first so it sits above the splitter in this grid.
        Composite toolbar = createToolbar(this);

        // Passed to createController as the composite the controller is built in.
        Composite topBar = new Composite(toolbar, SWT.NONE);
        topBar.setLayoutData(GridDataBuilder.newBuilder().grab(true, false).build());
        topBar.setLayout(LayoutFactory.rowLayout().numColumns(3).equalWidth(false).marginSize(0, 0).spacing(-1, 0).build());

        // The splitter must exist before createController runs, because it is passed to the
        // controller.
        splitter = new SashPane(this, SWT.HORIZONTAL | SWT.SMOOTH);
        splitter.setLayoutData(GridDataBuilder.newBuilder().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        splitter.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        
        createController(topBar);

        // Created after the controller, so it follows whatever the controller placed in the
        // splitter; it starts hidden because infoVisible is false.
        infoPane = new BookmarkInfoPane(splitter);
        infoPane.setVisible(infoVisible);

        // A single child takes the whole splitter; otherwise the first child gets 70 parts and the
        // second 30, e.g. 700 and 300 pixels of 1000.
        if (splitter.getChildren().length == 1) {
            splitter.setWeights(new int[]{100});
        }
        else {
            splitter.setWeights(new int[]{70, 30});
        }
    }

    /**
     * Rebuilds a tab from saved state; the parent comes from the context's "parent" parameter, and
     * the cast throws if that is not a Composite.
     */
    BookmarkTab(BookmarkTabState state, TabContext context) {
        this((Composite) context.getParameter("parent"));
    }

    /**
     * Wraps both toolbars in a composite that fills the width but grabs no vertical space, then
     * applies ItemUtils defaults to it.
     */
    protected Composite createToolbar(Composite parent) {
        Composite fullPane = new Composite(parent, SWT.NONE);
        fullPane.setLayout(LayoutFactory.gridLayout().margins(3, 3, 0, 0).spacing(0, 5).build());
        fullPane.setLayoutData(GridDataBuilder.newFillBuilder().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

        createToolBars(fullPane);

        ItemUtils.applyDefaults(fullPane);

        return fullPane;
    }

    /**
     * Builds a two-column row: leftBar holds the create, load, edit, duplicate and delete buttons
     * in on-screen order, and rightBar holds the info toggle. SWT tool items start enabled until
     * updateButtons runs.
     */
    private void createToolBars(Composite parent) {
        Composite barBox = new Composite(parent, SWT.NONE);
        barBox.setLayout(LayoutFactory.rowLayout().numColumns(2).marginSize(0, 0).build());
        barBox.setLayoutData(GridDataBuilder.newFillBuilder().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

        ToolBar leftBar = (ToolBar) WidgetFactory.TOOLBAR.create(barBox);
        leftBar.setLayoutData(GridDataBuilder.newBuilder().grab(true, false).margin(0, 5).build());

        //
        // New shared folder
        //

        if (Feature.TEAM_SHARING.isEnabled()) {
            // Created only with team sharing enabled, and the same goes for its separator.
            newSharedFolderItem = new ToolItem(leftBar, SWT.PUSH);
            newSharedFolderItem.setImage(IconLoader.load(IconName.TeamSharingAddFolder));
            newSharedFolderItem.setText("New shared folder");
            newSharedFolderItem.addSelectionListener(new NewSharedFolderListener(this));
            new ToolItem(leftBar, SWT.SEPARATOR | SWT.VERTICAL);
        }


        //
        // New query
        //
        
        newQueryItem = new ToolItem(leftBar, SWT.PUSH);
        newQueryItem.setImage(IconLoader.load(IconName.NewQueryIcon));
        newQueryItem.setText("New query");
        newQueryItem.addSelectionListener(new NewQueryListener(this));
        HelpSupport.register(newQueryItem, "Add a new query", HelpTopic.BOOKMARK_NEW_QUERY, "");
        
        
        //
        // New folder
        //

        newFolderItem = new ToolItem(leftBar, SWT.PUSH);
        newFolderItem.setImage(IconLoader.load(IconName.NewBookmarkFolder));
        newFolderItem.setText("New folder");
        newFolderItem.addSelectionListener(new NewFolderListener(this));
        HelpSupport.register(newFolderItem, "Add a new folder", HelpTopic.BOOKMARK_NEW_FOLDER, "");
        
        new ToolItem(leftBar, SWT.SEPARATOR | SWT.VERTICAL);
        
        //
        // Load
        //

        loadItem = new ToolItem(leftBar, SWT.PUSH);
        loadItem.setImage(OPEN_ICON);
        loadItem.setText("Load");
        loadItem.addSelectionListener(new LoadListener(this));
        HelpSupport.register(loadItem, "Load the selected query", HelpTopic.BOOKMARK_OPEN_QUERY, "");


        //
        // Quick edit
        //
        
        quickEditItem = new ToolItem(leftBar, SWT.PUSH);
        quickEditItem.setImage(IconLoader.load(IconName.Edit));
        quickEditItem.setText("Quick edit");
        quickEditItem.addSelectionListener(new QuickEditListener(this));
        HelpSupport.register(quickEditItem, "Quick edit the selected query", HelpTopic.BOOKMARK_EDIT_QUERY, "");
        
        
        //
        // Duplicate
        //

        duplicateItem = new ToolItem(leftBar, SWT.PUSH);
        duplicateItem.setImage(IconLoader.load(IconName.Duplicate));
        duplicateItem.setText("Duplicate");
        duplicateItem.addSelectionListener(new DuplicateListener(this));
        HelpSupport.register(duplicateItem, "Duplicate all selected queries and folders", HelpTopic.BOOKMARK_DUPLICATE, "");


        //
        // Delete
        //
        
        deleteItem = new ToolItem(leftBar, SWT.PUSH);
        deleteItem.setImage(IconLoader.load(IconName.Delete));
        deleteItem.setText("Delete");
        deleteItem.addSelectionListener(new DeleteListener(this));
        HelpSupport.register(deleteItem, "Delete selected folder and queries", HelpTopic.BOOKMARK_DELETE, "");

        ToolBar rightBar = (ToolBar) WidgetFactory.TOOLBAR.create(barBox);
        rightBar.setLayoutData(GridDataBuilder.newBuilder().align(SWT.END, SWT.CENTER).margin(0, 5).build());
        rightBar.setLayout(LayoutFactory.rowLayout().build());
        
        if (Feature.TEAM_SHARING.isEnabled()) {
            // The info toggle exists only with team sharing, so without it the toolbar cannot open
            // the info pane.
            infoItem = new ToolItem(rightBar, SWT.PUSH);
            infoItem.setImage(IconLoader.load(IconName.Info));
            infoItem.setText("Show info pane");
            infoItem.addSelectionListener(new InfoToggleListener(this));
        }
    }

    /**
     * Sets each button from the selection the controller reports. Example: with only the root
     * selected (singleSelection and containsRoot true), New query and New folder are enabled while
     * Load, Quick edit, Duplicate and Delete are disabled. A single non-root item (singleSelection
     * and anySelection true) enables every button, except that Load stays disabled when
     * allEligible is set.
     */
    private void updateButtons(SelectionState selState) {
        ItemUtils.setEnabledState(newSharedFolderItem, Feature.TEAM_SHARING.isEnabled());
       
        // Quick edit needs exactly one item, and it must not be the root.
        boolean anyEditAvailable = selState.singleSelection
                && !selState.containsRoot;
        
        
        //
        // New
        //
        
        ItemUtils.setEnabledState(newQueryItem, selState.singleSelection);
        ItemUtils.setEnabledState(newFolderItem, selState.singleSelection);


        //
        // Open
        //

        ItemUtils.setEnabledState(loadItem, selState.singleSelection
                && !selState.containsRoot
                && !selState.allEligible);

        
        //
        // Quick edit
        //
        
        ItemUtils.setEnabledState(quickEditItem, anyEditAvailable);
        
        
        //
        // Duplicate
        //

        ItemUtils.setEnabledState(duplicateItem, selState.anySelection
                && !selState.containsRoot);
        
        
        //
        // Delete
        //
        
        ItemUtils.setEnabledState(deleteItem, selState.anySelection
                && !selState.containsRoot);
    }

    /**
     * Gives the controller this tab, the splitter, the top bar and two callbacks: showInfo for the
     * info pane and updateButtons for the toolbar. The cast fixes the method reference's target
     * type as Consumer<SelectionState>. The null and the two empty consumers fill the remaining
     * slots with no behaviour.
     */
    private void createController(Composite parent) {
        controller = BookmarkOverviewPane2.obtain(this, splitter, parent,
                this::showInfo,
                (Consumer<SelectionState>) this::updateButtons, null, v -> {}, v -> {},
                new ExpansionState());
    }

    /**
     * Flips infoVisible, relabels the toggle and shows or hides the pane. When the pane is shown,
     * it is filled from the first selected query. Redraw stays off on the splitter for the whole
     * change and is turned back on in finally, even if a step throws.
     */
    public void toggleInfoPane() {
        if (infoPane == null) {
            return;
        }
        splitter.setRedraw(false);
        try {
            infoVisible = !infoVisible;

            if (!ItemUtils.isDisposed(infoItem)) {
                infoItem.setText(infoVisible ? "Hide info pane" : "Show info pane");
            }
            
            // Relays out the toggle's grandparent, the two-column bar box, so the toolbar fits the
            // new label.
            infoItem.getParent().getParent().layout(true, true);
            infoPane.setVisible(infoVisible);

            if (infoVisible && controller != null) {
                QueryBookmark item = null;
                // Only the first selected query is shown; an empty selection passes null, which
                // showInfo turns into the unavailable message.
                List<?> selection = controller.getSelectedQueries();
                if (!selection.isEmpty()) {
                    item = (QueryBookmark) selection.get(0);
                }
                showInfo(item);
            }

            // The splitter is laid out last, after the visibility change, so its children are
            // resized to match.
            splitter.layout(true, true);
        }
        finally {
            splitter.setRedraw(true);
        }
    }


    /**
     * Passed to the controller as a callback and also called by toggleInfoPane. A QueryBookmark is
     * loaded into the pane and refreshed; any other object, null included, shows "Info
     * unavailable". It runs whether or not the pane is visible.
     */
    private void showInfo(Object selection) {
        if (infoPane == null) {
            return;
        }

        splitter.setRedraw(false);

        try {
            if (selection instanceof QueryBookmark) {
                infoPane.setItem((QueryBookmark) selection);
                infoPane.refresh();
            }
            else {
                infoPane.showMessage("Info unavailable");
            }
            splitter.layout(true, true);
        }
        finally {
            splitter.setRedraw(true);
        }

    }


    public boolean isInfoPaneVisible() {
        return infoVisible;
    }


    public static String getSubordinateStateKey() {
        return "bookmarkTab";
    }

    @Override
    public void refreshTree() {

    }

    /**
     * Builds a new state on each call, with the controller added as a child when there is one.
     */
    public BookmarkTabState getState() {
        BookmarkTabState state = new BookmarkTabState();
        state.setController(controller);

        return state;
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public TabState getLayoutInfo() {
        // Returns a fresh state from getState each time.
        return getState();
    }

    /** Public, so that calls reach the state registration instead of SWT's package-private register(). */
    @Override
    public void register() {
        ShellEventListener.super.register();
    }
}
