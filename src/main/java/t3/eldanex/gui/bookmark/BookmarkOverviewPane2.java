/*
 * Builds a bookmark tree pane from three parts: a filter bar (with a source combo when team
 * sharing is on), a JFace tree of resource nodes with name, status and last-modified columns, and
 * a preview area under a vertical sash. Double-clicks, the context menu, keyboard shortcuts and
 * drag and drop all lead into methods that edit, add, delete or duplicate bookmarks in the
 * BookmarkStore stores. LockManager locks guard these changes, and selectItems then reselects the
 * affected items. Duplication shares three lists that are cleared before and after each run.
 * Expanded folders are kept in an ExpansionState, written to a JSON file keyed by manager type,
 * and read back by finishCreation.
 */
package t3.eldanex.gui.bookmark;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.gui.aggregation.editor.ResourceSharePayloadB;
import t3.eldanex.gui.shell.ResourceSharePayload;
import t3.eldanex.gui.sqltab.ResourceSharePayloadC;
import t3.eldanex.gui.store.Bookmark;
import t3.eldanex.gui.store.BookmarkFolder;
import t3.eldanex.gui.store.BookmarkStore;
import app.sharing.LockManager;
import app.sharing.SharedFolder;
import app.explorer.resources.ResourceNode;
import app.explorer.resources.LocalResourcesNode;
import app.explorer.resources.ExplorerNode;
import app.explorer.resources.SharedFolderNode;
import app.explorer.resources.TreeNode;
import t3.utils.AppPaths;
import t3.utils.Features;
import t3.utils.PlatformUtils;
import t3.utils.Pluralizer;
import t3.utils.NounForms;
import t3.utils.usage.UsageLogger;
import t3.utils.sharing.ResourceSharePayloadD;
import t3.utils.gui.FilterBar;
import t3.utils.gui.FilterHost;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.gui.theming.Theme;
import t3.utils.manager.bookmark.common.AddSource;
import t3.utils.bookmark.ui.ManagerTab;
import t3.utils.bookmark.ui.SaveOutcome;
import t3.utils.manager.bookmark.common.dialogs.ItemEditDialog;
import t3.utils.manager.bookmark.common.dialogs.QueryEditDialog;
import t3.utils.format.DataFormat;
import t3.utils.help.HelpSupport;
import t3.utils.help.HelpTopic;
import t3.utils.shortcuts.ShortcutBuilder;
import t3.utils.shortcuts.ShortcutManager;
import t3.utils.state.LayoutState;
import t3.utils.state.SavedState;
import t3.utils.state.ShellEventListener;
import t3.utils.state.StateParams;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.LayoutFactory;
import t3.utils.swt.SashPane;
import t3.utils.widgets.WidgetFactory;
import t3.utils.time.TimeFormatter;

/**
 * Package-private fields such as tree, treeViewer, queryContentProvider and the consumers are read
 * by the listener, provider and visitor classes that receive this pane in their constructors. Most
 * public methods therefore assume the constructor has finished building the widgets.
 */
public class BookmarkOverviewPane2 implements SearchablePane, ShellEventListener, FilterHost {

    private static final String PANE_NAME = "BookmarkOverviewPane";
    /**
     * Comes from ManagerTab.getQueryType for the manager tab. It supplies the wording of dialog
     * titles, labels and column headings through sourceLabel, singularName, displayName,
     * countLabel and its own string form.
     */
    final NounForms queryType;
    /**
     * Receives the bookmark whose preview is shown, or null when no bookmark is selected. It is
     * called from handleSelection, updatePreview and searchItems.
     */
    private final Consumer selectResourceConsumer;
    /**
     * Inserted at index 0 of the team combo and selected first, ahead of one entry per root node.
     */
    private final String showAllLabel = "Show All " + "folders";
    /**
     * Typed as Object. Checks against BookmarkTab and ManagerTab decide which columns exist, which
     * shortcuts are enabled and whether the tab is laid out again after a selection change.
     */
    final Object managerTab;
    private final Composite treeComposite;
    private final ConnectionTreeActions appWindow;
    private final Composite contentComposite;
    private final FilterBar filterPane;
    private final SashPane splitter;
    /**
     * Called with null after every recorded expansion change, just before the change is written to
     * the expansion file.
     */
    private final Consumer setNodeCacheParentTabConsumer;
    final BookmarkTreeContentProvider queryContentProvider;
    private final TreeColumnLayout treeColumnLayout;
    final Tree tree;
    final TreeViewer treeViewer;
    /**
     * Receives a fresh SelectionState after each selection change, so listeners re-read the pane
     * rather than keep an old snapshot.
     */
    public Consumer selectStateConsumer;
    final Consumer setDefaultQueryConsumer;
    final Consumer selectItemForTabConsumer;
    /**
     * Created only when TEAM_SHARING is enabled; it stays null otherwise, and its use in the
     * constructor sits behind the same feature check.
     */
    Combo teamCombo;
    /**
     * True after the filter bar being open has forced a full expansion. syncExpandAll reads it to
     * know when the tree must be folded back to the remembered state.
     */
    private boolean allExpanded = false;
    private PreviewPane previewPane;
    private Composite previewHeader;
    /**
     * May be replaced in the constructor by the manager tab's cache when that cache is not empty.
     * This instance is the one that persistExpandCache writes.
     */
    ExpansionState expandCache = new ExpansionState();
    /**
     * Ids of source folders that have already been duplicated in the current run. duplicateItems
     * skips bookmarks that sit directly in one of these folders, because the folder copy has
     * already produced them.
     */
    private List<UUID> skippedIds = new ArrayList<>();
    /**
     * Bookmarks the user selected for the current duplication. Only copies of these end up in
     * createdItems.
     */
    private List<Bookmark> originalItems = new ArrayList<>();
    /**
     * Copies of the selected bookmarks, which selectItems selects once the duplication run ends.
     */
    private List<Bookmark> createdItems = new ArrayList<>();
    /**
     * True only while a runWhileUpdating body is executing.
     */
    private boolean updating = false;

    /**
     * Builds a StateParams from the same key names that the state constructor reads back. If
     * ShellEventListener.find returns a matching pane, that pane is returned as it is; otherwise a
     * new pane is built here.
     */
    public static BookmarkOverviewPane2 obtain(Object managerTab, Composite parent, Composite searchComposite, Consumer selectResourceConsumer, Consumer selectState, Consumer selectItemForTab, Consumer setDefaultQuery, Consumer setNodeCacheParentTab, ExpansionState managerTabCache) {
        var params = new StateParams("managerTab", managerTab, "parent", parent, "searchComposite", searchComposite, "selectResourceConsumer", selectResourceConsumer, "selectState", selectState, "selectItemForTab", selectItemForTab, "setDefaultQuery", setDefaultQuery, "setNodeCacheParentTab", setNodeCacheParentTab, "managerTabCache", managerTabCache);
        BookmarkOverviewPane2 pane = (BookmarkOverviewPane2)ShellEventListener.find(BookmarkOverviewPane2.class, params);
        if(pane == null) {
            pane = new BookmarkOverviewPane2(managerTab, parent, searchComposite, selectResourceConsumer, selectState, selectItemForTab, setDefaultQuery, setNodeCacheParentTab, managerTabCache);
            // Only a newly built pane runs finishCreation here, which restores the remembered
            // expansion and registers the pane. The constructor itself does not call
            // finishCreation.
            pane.finishCreation();
        }
        return pane;
    }

    /**
     * Rebuilds a pane from saved parameters under the same keys obtain uses, then applies the
     * saved expansion state. At that point the content provider already exists, so
     * restoreExpandCache does not skip its restore step.
     */
    BookmarkOverviewPane2(SavedState state,  StateParams params) {
        this(params.get("managerTab"), (Composite)params.get("parent"), (Composite)params.get("searchComposite"),
                (Consumer)params.get("selectResourceConsumer"), (Consumer)params.get("selectState"), (Consumer)params.get("selectItemForTab"),
                (Consumer)params.get("setDefaultQuery"), (Consumer)params.get("setNodeCacheParentTab"), (ExpansionState)params.get("managerTabCache"));
        this.restoreState(state);
    }

    /**
     * The order of steps matters. The widgets come before the viewer, the viewer before its
     * content provider, the provider before populateTeamCombo and the columns, and the preview
     * widgets before collapsePreview reads previewHeader.
     */
    private BookmarkOverviewPane2(Object managerTab, Composite parent, Composite searchComposite, Consumer selectResourceConsumer, Consumer selectState, Consumer selectItemForTab, Consumer setDefaultQuery, Consumer setNodeCacheParentTab, ExpansionState managerTabCache) {
        this.managerTab = managerTab;
        this.queryType = ManagerTab.getQueryType(managerTab);
        this.selectResourceConsumer = selectResourceConsumer;
        this.selectStateConsumer = selectState;
        this.selectItemForTabConsumer = selectItemForTab;
        this.appWindow = ConnectionTreeActions.getInstance();
        this.setDefaultQueryConsumer = setDefaultQuery;
        this.setNodeCacheParentTabConsumer = setNodeCacheParentTab;
        // The filter bar gets a margin of 15 on one side when the team combo follows it, and no
        // margins otherwise.
        this.filterPane = new FilterBar(searchComposite, 0, this, LayoutFactory.newGridLayout().margins(0, Features.TEAM_SHARING.isEnabled() ? 15 : 0, 0, 0).build(), false, false, false, true);
        if (Features.TEAM_SHARING.isEnabled()) {
            // The "Show … from:" label is added only for a BookmarkTab. Other manager tabs get the
            // combo without a caption.
            if (managerTab instanceof BookmarkTab) {
                Label label = new Label(searchComposite, SWT.NONE);
                label.setText(String.format("Show %s from: ", this.queryType.sourceLabel()));
                label.setLayoutData(GridDataBuilder.newBuilder().alignment(SWT.FILL, SWT.CENTER).grab(false, false).build());
            }
            this.teamCombo = (Combo)WidgetFactory.COMBO.create(searchComposite);
            this.teamCombo.setLayout(LayoutFactory.newGridLayout().build());
            this.teamCombo.setLayoutData(GridDataBuilder.newBuilder().alignment(SWT.FILL, SWT.CENTER).build());
        } else {
            // With no label and no combo, the filter bar spans three grid columns so that it takes
            // the space they would have used.
            Object layoutData = this.filterPane.getLayoutData();
            if (layoutData instanceof GridData) {
                ((GridData)layoutData).horizontalSpan = 3;
            }
        }
        this.contentComposite = new Composite(parent, SWT.NONE);
        this.contentComposite.setLayoutData(GridDataBuilder.newBuilder().alignment(SWT.FILL, SWT.FILL).grab(true, true).build());
        this.contentComposite.setLayout(LayoutFactory.newCompactGridLayout().margins(0, 0, 0, 5).spacing(10, 5).build());
        this.splitter = new SashPane(this.contentComposite, SWT.VERTICAL);
        this.splitter.setLayoutData(GridDataBuilder.newBuilder().alignment(SWT.FILL, SWT.FILL).grab(true, true).build());
        this.treeComposite = new Composite(this.splitter, SWT.NONE);
        this.treeComposite.setLayoutData(GridDataBuilder.newFillBuilder().grab(true, true).build());
        this.treeColumnLayout = new TreeColumnLayout();
        this.treeComposite.setLayout(this.treeColumnLayout);
        this.tree = (Tree)WidgetFactory.TREE.create(this.treeComposite);
        this.tree.setLayoutData(GridDataBuilder.newBuilder().alignment(SWT.FILL, SWT.FILL).grab(true, true).build());
        this.tree.addSelectionListener(new BookmarkSelectionListener(this, selectState, managerTab, selectItemForTab));
        this.treeViewer = new BookmarkTreeViewer(this, this.tree);
        // With level 2, the roots and their direct children are open when the input is first set.
        this.treeViewer.setAutoExpandLevel(2);
        // A double-click only acts on elements that have children. Collapsing closes the whole
        // subtree (-1) and records it for the subtree; expanding opens one level and records that
        // node only.
        this.treeViewer.addDoubleClickListener(event -> {
            IStructuredSelection selection = (IStructuredSelection)event.getSelection();
            if (selection != null && !selection.isEmpty()) {
                Object firstElement = selection.getFirstElement();
                this.runWithoutRedraw(() -> {
                    if (((ITreeContentProvider)this.treeViewer.getContentProvider()).hasChildren(firstElement)) {
                        if (this.treeViewer.getExpandedState(firstElement)) {
                            this.treeViewer.collapseToLevel(firstElement, -1);
                            this.recordExpansion((TreeNode)firstElement, false);
                        } else {
                            this.treeViewer.expandToLevel(firstElement, 1);
                            this.expandAndRecord((TreeNode)firstElement);
                        }
                    }

                });
            }

        });
        // The provider gets the filter bar so that the rows it produces depend on the bar's text.
        this.queryContentProvider = new BookmarkTreeContentProvider(this.treeViewer, true, this.filterPane, managerTab, false);
        this.treeViewer.setContentProvider(this.queryContentProvider);
        // The input is set once before the team combo and the columns exist, so populateTeamCombo
        // can read getRoots.
        this.treeViewer.setInput(this.queryContentProvider.getRoots());
        if (Features.TEAM_SHARING.isEnabled()) {
            this.populateTeamCombo();
            this.teamCombo.addSelectionListener(new FilterComboListener(this));
        }
        this.createColumns();
        // The input is set again after createColumns, so the rows are built once every column has
        // its label provider.
        this.treeViewer.setInput(this.queryContentProvider.getRoots());
        // The value 3 combines SWT's DROP_COPY (1) and DROP_MOVE (2), so drags may copy or move.
        // Only text transfer is offered.
        Transfer[] types = new Transfer[]{TextTransfer.getInstance()};
        this.treeViewer.addDragSupport(3, types, this.createDragSourceListener());
        this.treeViewer.addDropSupport(3, types, this.createDropTargetListener());
        // The header bar goes into contentComposite below the sash, and the full preview goes into
        // the sash as its second child. collapsePreview then hides the header.
        this.createCollapsedPreview(this.contentComposite);
        this.createExpandedPreview(this.splitter);
        this.collapsePreview();
        // The sash normally holds the tree and the preview, which get a 60/40 split. The
        // single-child case gives the tree the full height.
        if (this.splitter.getChildren().length == 1) {
            this.splitter.setWeights(new int[]{100});
        } else {
            this.splitter.setWeights(new int[]{60, 40});
        }
        this.addContextMenu(this.tree);
        // Expansion is seeded only when no active ShellEventListener instance exists. The manager
        // tab's cache wins when it has entries. If both caches are empty, the expansion produced
        // by auto-expand level 2 becomes the starting cache.
        if(ShellEventListener.getActiveInstance() == null) {
            this.expandCache = managerTabCache.isEmpty() ? this.expandCache : managerTabCache;
            if (this.expandCache.isEmpty()) {
                this.expandCache.captureExpanded(this.treeViewer);
            } else {
                this.expandCache.restoreExpanded(this.treeViewer);
                this.persistExpandCache();
            }
        }
        this.filterPane.setOpen(true, false);
        this.selectStateConsumer.accept(new SelectionState(this, true));
        this.registerShortcuts();

    }

    /**
     * Flips the node's open state in the viewer only. Nothing is recorded in expandCache or
     * written to the file.
     */
    public void toggleExpandedState(TreeNode node) {
        this.treeViewer.setExpandedState(node, !this.treeViewer.getExpandedState(node));
    }

    public FilterBar getFilterPane() {
        return this.filterPane;
    }

    public ExpansionState getExpandCache() {
        return this.expandCache;
    }

    public BookmarkTreeContentProvider getContentProvider() {
        return this.queryContentProvider;
    }

    /**
     * The finally block turns redrawing back on even if the runnable throws, so the tree cannot be
     * left frozen.
     */
    private void runWithoutRedraw(Runnable runnable) {
        this.tree.setRedraw(false);

        try {
            runnable.run();
        } finally {
            this.tree.setRedraw(true);
        }

    }


    protected DragSourceListener createDragSourceListener() {
        return new DragTextSource(this);
    }

    protected DropTargetListener createDropTargetListener() {
        return new TreeDropTarget(this, this.treeViewer);
    }

    /**
     * Works out the target parent for the copies from content. A shared root gives a UUID derived
     * from the shared folder's id bytes. The local root gives the root folder's id. A folder
     * bookmark gives its own id, and any other bookmark gives its containing folder's id. The
     * selected folders are then written with ignoreSelf false, which goes through replaceItem. New
     * ids are generated only when isShared is true.
     */
    private void duplicateSelectedFolder(TreeNode content, List children) {
        UUID parentId = null;
        boolean isShared = false;
        UUID bookmarkId;
        if (content instanceof ExplorerNode) {
            if (content.getRootNode() instanceof SharedFolderNode) {
                // nameUUIDFromBytes is deterministic, so the same shared folder id always yields
                // the same UUID.
                bookmarkId = UUID.nameUUIDFromBytes(((SharedFolderNode)content.getRootNode()).getSharedFolder().getId().toByteArray());
                isShared = true;
                parentId = bookmarkId;
            } else if (content.getRootNode() instanceof LocalResourcesNode) {
                parentId = BookmarkStore.getRootFolder().getId();
            }
        }

        if (content instanceof ResourceNode) {
            ResourceNode leaf = (ResourceNode)content;
            if (leaf.getRootNode() instanceof SharedFolderNode) {
                isShared = true;
            }

            if (leaf.loadContent().isFolder()) {
                parentId = leaf.loadContent().getId();
            } else {
                bookmarkId = leaf.loadContent().getFolderId();
                parentId = bookmarkId;
            }
        }

        // Clears leftovers from any earlier run before the selected bookmarks are recorded in
        // originalItems.
        this.clearPending();
        this.originalItems.addAll(children);
        List<Bookmark> stillFolders = new ArrayList<Bookmark>(children).stream().filter(Bookmark::isFolder).collect(Collectors.toList());
        // Reads the tree selection rather than children. It also tries the lock on every selected
        // node, folders included.
        List<Bookmark> unlockedDepthFirst = this.getUnlockedSelectedItems(stillFolders);
        if (unlockedDepthFirst == null) {
            // a selected bookmark is locked, so nothing is duplicated
            this.clearPending();
            return;
        }
        // Runs after the lock check, so that a selected folder lying inside another selected
        // folder is copied only once, through its ancestor.
        this.removeNestedItems(stillFolders);
        List<Bookmark> copies = new ArrayList<>(stillFolders);
        UUID finalParent = parentId;
        boolean finalIsShared = isShared;
        copies.forEach((bookmark) -> {
            this.duplicateFolder((BookmarkFolder)bookmark, finalParent, false, finalIsShared);
        });
        this.duplicateItems(unlockedDepthFirst, parentId, false);
        // createdItems must be selected before clearPending empties it.
        this.selectItems(this.createdItems);
        this.clearPending();
    }

    // Returns null when a selected bookmark is locked by another user.
    private List getUnlockedSelectedItems(List allowedItems) {
        List<Bookmark> unlockedSelectedItems = new ArrayList<>();
        TreeItem[] items = this.tree.getSelection();

        for (TreeItem selectedItem : items) {
            Object selected = selectedItem.getData();
            if (selected instanceof ResourceNode) {
                ResourceNode resourceNode = (ResourceNode)selected;
                if (!LockManager.INSTANCE.tryAcquireLock(resourceNode.getResource(), false)) {
                    MessageDialogs.showError(this.tree.getShell(), String.format("Locked %s: '%s'", this.queryType, resourceNode.loadContent().getName()), String.format("The %s is already locked by another user and cannot be cloned.", this.queryType));
                    return null;
                }

                if (!resourceNode.loadContent().isFolder() && !allowedItems.contains(BookmarkStore.QUERY_FOLDERS.findById(resourceNode.loadContent().getFolderId()))) {
                    unlockedSelectedItems.add(resourceNode.loadContent());
                }
            }
        }

        return unlockedSelectedItems;
    }

    /**
     * Looks the id up in QUERY_FOLDERS, DOCUMENTS, SHELL_ITEMS, AGGREGATIONS and SQL_QUERIES in
     * that order. It returns the first hit, or null when no store has the id.
     */
    private Bookmark findByUuid(UUID id) {
        Bookmark stillFolder = BookmarkStore.QUERY_FOLDERS.findById(id);
        if (stillFolder == null) {
            stillFolder = BookmarkStore.DOCUMENTS.findById(id);
        }

        if (stillFolder == null) {
            stillFolder = BookmarkStore.SHELL_ITEMS.findById(id);
        }

        if (stillFolder == null) {
            stillFolder = BookmarkStore.AGGREGATIONS.findById(id);
        }

        if (stillFolder == null) {
            stillFolder = BookmarkStore.SQL_QUERIES.findById(id);
        }

        return stillFolder;
    }

    /**
     * Fills the combo with the root names and then puts showAllLabel in front. Roots named A and B
     * give the entries [Show All folders, A, B], with index 0 selected.
     */
    private void populateTeamCombo() {
        if (this.queryContentProvider != null) {
            this.teamCombo.setItems(this.queryContentProvider.getRoots().stream().map(TreeNode::getName).toArray((size) -> {
                return new String[size];
            }));
        }

        this.teamCombo.add(this.showAllLabel, 0);
        this.teamCombo.select(0);
    }

    /**
     * Gives the same result as isAncestorOf, so a node is never counted as within itself.
     */
    public boolean isWithinFolder(TreeNode folder, TreeNode element) {
        return this.isAncestorOf(folder, element);
    }

    /**
     * Follows getParent() upward from node and compares each step with ancestor; node itself is
     * never compared. Returns false once the chain ends in null.
     */
    public boolean isAncestorOf(TreeNode ancestor, TreeNode node) {
        // The recursion goes one level per ancestor, so its depth equals the node's distance from
        // the top of the tree.
        if (node != null && node.getParent() != null) {
            return Objects.equals(ancestor, node.getParent()) ? true : this.isAncestorOf(ancestor, node.getParent());
        } else {
            return false;
        }
    }

    /**
     * Each time the menu opens, its old items are disposed and the menu is rebuilt for the first
     * selected item only. An empty selection leaves the menu empty.
     */
    private void addContextMenu(Tree tree) {
        final Menu menu = new Menu(tree.getShell(), SWT.POP_UP);
        tree.setMenu(menu);
        menu.addMenuListener(MenuListener.menuShownAdapter((event) -> {
            Arrays.stream(menu.getItems()).forEach(Widget::dispose);
            TreeItem[] items = tree.getSelection();
            if (items != null && items.length != 0) {
                Object selected = items[0].getData();
                if (selected instanceof TreeNode) {
                    this.addMenuItems(menu, (TreeNode)selected);
                } else {
                    Logger.error("Unknown element found in Query Manager: " + selected);
                }

            }
        }));
    }

    /**
     * Marks just this node as expanded. recordExpansion below updates a whole subtree instead.
     * Both notify the parent tab and write the expansion file.
     */
    private void expandAndRecord(TreeNode node) {
        this.expandCache.addExpanded(node);
        this.setNodeCacheParentTabConsumer.accept(null);
        this.persistExpandCache();
    }

    private void recordExpansion(TreeNode node, boolean expanded) {
        this.expandCache.updateSubtree(node, expanded);
        this.setNodeCacheParentTabConsumer.accept(null);
        this.persistExpandCache();
    }

    /**
     * The checks run in a fixed order: null item, user confirmation, then the lock. A refused
     * dialog therefore never touches the lock. The lock is requested with true here, while other
     * callers pass false, and the error text covers the folder and its children.
     */
    private boolean removeFolderItem(BookmarkFolder item) {
        if (item == null) {
            Logger.debug("No item selected");
            return false;
        } else if (!this.confirmDelete(1)) {
            return false;
        } else if (!LockManager.INSTANCE.tryAcquireLock(item.getResource(), true)) {
            MessageDialogs.showError(this.tree.getShell(), String.format("Locked %s", this.queryType.singularName()), "The folder or any of its children is already locked by other users and cannot be removed.");
            return false;
        } else {
            BookmarkStore.QUERY_FOLDERS.deleteItems(List.of(item));
            return true;
        }
    }

    /**
     * Folder bookmarks go to editFolderItem, which opens QueryEditDialog. All other bookmarks go
     * to editQueryItem, which opens ItemEditDialog.
     */
    public SaveOutcome handleEdit(ResourceNode selected) {
        return selected.loadContent() instanceof BookmarkFolder ? this.editFolderItem(selected) : this.editQueryItem(selected);
    }

    // Returns true when the bookmark is locked by another user.
    private boolean checkNotLocked(ResourceNode selected) {
        if (!LockManager.INSTANCE.tryAcquireLock(selected.getResource(), false)) {
            MessageDialogs.showError(this.tree.getShell(), String.format("Locked %s", this.queryType), String.format("The %s is already locked by another user and cannot be edited.", this.queryType));
            return true;
        }

        return false;
    }

    /**
     * After the dialog closes, the bookmark is selected again by id. If the stores no longer hold
     * that id, the selection is cleared.
     */
    private SaveOutcome editFolderItem(ResourceNode selected) {
        if (this.checkNotLocked(selected)) {
            return SaveOutcome.BOOKMARK_LOCKED;
        }

        Bookmark editedItem = selected.loadContent();
        QueryEditDialog dialog = new QueryEditDialog(this.tree.getShell(), editedItem);
        SaveOutcome set = dialog.open();
        this.selectDataItem(editedItem);
        return set;
    }

    /**
     * Follows the same steps as editFolderItem, but opens ItemEditDialog.
     */
    private SaveOutcome editQueryItem(ResourceNode selected) {
        if (this.checkNotLocked(selected)) {
            return SaveOutcome.BOOKMARK_LOCKED;
        }

        Bookmark editedItem = selected.loadContent();
        ItemEditDialog dialog = new ItemEditDialog(this.tree.getShell(), editedItem);
        SaveOutcome set = dialog.open();
        this.selectDataItem(editedItem);
        return set;
    }

    /**
     * Passes the instance found in the stores rather than the edited object, because selectItems
     * matches the loaded content of each tree node against the list.
     */
    public void selectDataItem(Bookmark item) {
        if (this.findByUuid(item.getId()) != null) {
            this.selectItems(Collections.singletonList(this.findByUuid(item.getId())));
        } else {
            this.selectItems(new ArrayList<>());
        }

    }

    public void selectRoot() {
        this.selectNode(this.queryContentProvider.getRootNode());
    }

    /**
     * A null node changes no selection, but the selection state is still sent and the expansion
     * file is still written.
     */
    public void selectNode(TreeNode node) {
        if (node != null) {
            this.treeViewer.setSelection(new StructuredSelection(node));
            this.updatePreview();
            if (this.managerTab instanceof BookmarkTab) {
                ((BookmarkTab)this.managerTab).layout(true, true);
            }
        }

        this.selectStateConsumer.accept(new SelectionState(this, true));
        this.persistExpandCache();
    }

    /**
     * Top nodes get a new folder, resource nodes get a new child through the add dialog, and any
     * other node returns false without a dialog.
     */
    public boolean addNode(TreeNode selectedNode) {
        if (selectedNode instanceof ExplorerNode) {
            return this.createFolder((ExplorerNode)selectedNode);
        } else {
            return selectedNode instanceof ResourceNode ? this.addQuery((ResourceNode)selectedNode) : false;
        }
    }

    /**
     * Only the local root and shared-folder roots have a parent folder to add to; any other
     * ExplorerNode returns false. A dialog outcome of 0 is taken as confirmation, and the new
     * child is then looked up by id and selected.
     */
    public boolean createFolder(ExplorerNode selected) {
        AddQueryDialog dialog = null;
        BookmarkFolder parent = null;
        if (selected instanceof LocalResourcesNode) {
            parent = BookmarkStore.getRootFolder();
        } else if (selected instanceof SharedFolderNode) {
            parent = BookmarkStore.findFolderFor(((SharedFolderNode)selected).getSharedFolder());
        }

        if (parent != null) {
            dialog = new AddQueryDialog(this.tree.getShell(), parent);
            int outcome = dialog.open();
            Bookmark child = null;
            if (outcome == 0) {
                child = dialog.getResult();
            }

            this.selectItems(child == null ? new ArrayList<>() : Collections.singletonList(this.findByUuid(child.getId())));
            return child != null;
        } else {
            return false;
        }
    }

    /**
     * The selected bookmark's content is passed as the parent of the new entry. A cancelled dialog
     * clears the selection and returns false.
     */
    public boolean addQuery(ResourceNode selected) {
        if (!LockManager.INSTANCE.tryAcquireLock(selected.getResource(), false)) {
            MessageDialogs.showError(this.tree.getShell(), String.format("Locked %s", this.queryType), String.format("The %s is already locked by another user and cannot be added.", this.queryType));
            return false;
        } else {
            AddQueryDialog dialog = new AddQueryDialog(this.tree.getShell(), selected.loadContent());
            int outcome = dialog.open();
            Bookmark child = null;
            if (outcome == 0) {
                child = dialog.getResult();
            }

            this.selectItems(child == null ? new ArrayList<>() : Collections.singletonList(this.findByUuid(child.getId())));
            return child != null;
        }
    }

    /**
     * Collapse entries are allowed only for a single selection that is either all eligible or
     * contains the root. The visitor then adds the items that fit the node's type.
     */
    @Override
    public void addMenuItems(Menu menu, TreeNode selected) {
        SelectionState selectionState = new SelectionState(this, true);
        boolean canCollapse = selectionState.singleSelection && (selectionState.allEligible || selectionState.containsRoot);
        selected.accept(new ContextMenuVisitor(this, menu, canCollapse, selectionState));
    }

    /**
     * Each enabledIf predicate builds a new SelectionState every time it is checked, so shortcuts
     * follow the current selection. All actions are bound to the tree.
     */
    private void registerShortcuts() {
        ShortcutBuilder builder = new ShortcutBuilder();
        builder.action(HelpTopic.BOOKMARK_NEW_QUERY).enabledIf(() -> {
            SelectionState selection = new SelectionState(this, true);
            return selection.singleSelection && this.managerTab instanceof BookmarkTab;
        }).run(() -> {
            // Prefers a single selected top node; otherwise it uses the first selected resource
            // node. With nothing selected, the shortcut does nothing.
            TreeNode parent = this.getSingleFolderSelection() != null ? this.getSingleFolderSelection() : (!this.getSelectedItems().isEmpty() ? (TreeNode)this.getSelectedItems().get(0) : null);
            if (parent != null) {
                // Opens the target, or its parent for a plain bookmark, before the dialog, so the
                // new child can be shown once it exists.
                this.expandAll(parent);
                UsageLogger.INSTANCE.logBookmarkAdded(this.getBookmarkType(), AddSource.KEYBOARD_SHORTCUT, () -> {
                    return this.addNode(parent);
                });
            }

        });
        builder.action(HelpTopic.BOOKMARK_NEW_FOLDER).enabledIf(() -> {
            SelectionState selection = new SelectionState(this, true);
            return selection.singleSelection;
        }).run(() -> {
            TreeNode parent = this.getPrimarySelection();
            AtomicReference<BookmarkFolder> created = new AtomicReference<>();
            if (parent != null) {
                this.expandAll(parent);
                // The reference is read right after the call. Only a callback made before
                // showNewFolderDialog returns leads to the new folder being selected.
                BookmarkStore.showNewFolderDialog(parent, this.tree.getShell(), (BiConsumer<Boolean, BookmarkFolder>)(b, folder) -> {
                    if (b) {
                        created.set(folder);
                    }

                });
                if (created.get() != null) {
                    this.selectDataItem(created.get());
                }

            }
        });
        builder.action(HelpTopic.BOOKMARK_EDIT_QUERY).enabledIf(() -> {
            SelectionState selection = new SelectionState(this, true);
            // Editing needs exactly one selected item that is neither the root nor all-eligible.
            return selection.singleSelection && !selection.containsRoot && !selection.allEligible;
        }).run(() -> {
            if (!this.getSelectedItems().isEmpty()) {
                UsageLogger.INSTANCE.editAndLogBookmark(this.getBookmarkType(), AddSource.KEYBOARD_SHORTCUT, () -> {
                    return this.editQueryItem((ResourceNode)this.getSelectedItems().get(0));
                });
            }

        });
        builder.action(HelpTopic.BOOKMARK_RENAME).enabledIf(() -> {
            SelectionState selection = new SelectionState(this, true);
            return selection.singleSelection && !selection.containsRoot;
        }).run(() -> {
            if (!this.getSelectedItems().isEmpty()) {
                UsageLogger.INSTANCE.editAndLogBookmark(this.getBookmarkType(), AddSource.KEYBOARD_SHORTCUT, () -> {
                    // Renaming goes through editFolderItem, which opens QueryEditDialog for any
                    // selected bookmark.
                    return this.editFolderItem((ResourceNode)this.getSelectedItems().get(0));
                });
            }

        });
        builder.action(HelpTopic.BOOKMARK_DELETE).enabledIf(() -> {
            SelectionState selection = new SelectionState(this, true);
            // A BookmarkTab allows deleting any non-root selection. Other manager tabs also refuse
            // when any selected item is eligible.
            if(managerTab instanceof BookmarkTab) {
                return selection.anySelection && !selection.containsRoot;
            } else {
                return selection.anySelection && !selection.containsRoot && !selection.anyEligible;
            }
        }).run(() -> {
            if (!this.getSelectedItems().isEmpty()) {
                Bookmark content;
                // A single selected folder goes through removeFolderItem. Any other selection,
                // including several folders, goes through deleteSelected.
                if (this.getSelectedItems().size() == 1 && (content = ((ResourceNode)this.getSelectedItems().get(0)).loadContent()) instanceof BookmarkFolder) {
                    this.removeFolderItem((BookmarkFolder)content);
                    if (this.managerTab instanceof BookmarkTab) {
                        ((BookmarkTab)this.managerTab).layout(true, true);
                    }
                } else {
                    this.deleteSelected();
                }

                // The root is selected afterwards whether or not anything was deleted.
                this.selectNode(this.getContentProvider().getRootNode());
            }

        });
        builder.action(HelpTopic.BOOKMARK_DUPLICATE).enabledIf(() -> {
            SelectionState selection = new SelectionState(this, true);
            return selection.anySelection && !selection.containsRoot && this.managerTab instanceof BookmarkTab;
        }).run(this::duplicateSelected);
        builder.action(HelpTopic.FIND_REPLACE_OPEN_FIND).run(this.getFilterPane()::focusSearch);
        ShortcutManager.bind(this.tree, builder);
    }

    /**
     * Falls back to BOOKMARK_MANAGER for tabs that are not a ManagerTab. Its name() is the key
     * under which the expansion file stores this pane's folders.
     */
    final ManagerTab getBookmarkType() {
        return this.managerTab instanceof ManagerTab ? (ManagerTab)this.managerTab : ManagerTab.BOOKMARK_MANAGER;
    }

    /**
     * The label depends on the node's current state, and the '&' marks the mnemonic letter. The
     * item is disabled for nodes without children, but still added.
     */
    public MenuItem addExpandCollapseItem(TreeNode selectedNode, Menu menu) {
        MenuItem expandCollapseItem;
        if (this.treeViewer.getExpandedState(selectedNode)) {
            expandCollapseItem = this.createMenuItem(menu, "&Collapse", (event) -> {
                this.treeViewer.setExpandedState(selectedNode, false);
                this.recordExpansion(selectedNode, false);
            });
            HelpSupport.attach(expandCollapseItem, HelpTopic.GENERAL_COLLAPSE);
        } else {
            expandCollapseItem = this.createMenuItem(menu, "&Expand", (event) -> {
                this.treeViewer.setExpandedState(selectedNode, true);
                this.expandAndRecord(selectedNode);
            });
            HelpSupport.attach(expandCollapseItem, HelpTopic.GENERAL_EXPAND);
        }

        if (selectedNode.getChildren().isEmpty()) {
            expandCollapseItem.setEnabled(false);
        }

        return expandCollapseItem;
    }

    /**
     * Only a count of exactly 1 gets "the " before "selected". The noun comes from Pluralizer for
     * the given count.
     */
    boolean confirmDelete(int selectedItemsCount) {
        return MessageDialogs.confirm(this.tree.getShell(), "Confirmation", "Are you sure you would like to delete " + (selectedItemsCount == 1 ? "the " : "") + "selected " + Pluralizer.pluralize("item", selectedItemsCount) + "?");
    }

    /**
     * Passes ignoreSelf as true, so every bookmark under the target parent counts as a taken name,
     * including one equal to the bookmark itself.
     */
    private String uniqueName(BookmarkStore store, Bookmark bookmark, UUID newParentId) {
        return this.uniqueNameIgnoring(store, bookmark, newParentId, true);
    }

    // Appends " (n)" to the name until no sibling under the target parent has it.
    private String uniqueNameIgnoring(BookmarkStore<? extends Bookmark> store, Bookmark bookmark, UUID newParentId, boolean ignoreSelf) {
        UUID parentId = newParentId == null ? bookmark.getFolderId() : newParentId;
        List<String> queryNamesAtDepth = store.getAll().stream().filter((b) -> {
            return Objects.equals(b.getFolderId(), parentId) && (ignoreSelf || !Objects.equals(b, bookmark));
        }).map(Bookmark::getName).toList();
        String checkedName = bookmark.getName();

        for(int i = 0; queryNamesAtDepth.contains(checkedName); ++i) {
            checkedName = bookmark.getName() + String.format(" (%s)", i + 1);
        }

        return checkedName;
    }

    // Copies a folder together with its bookmarks and, recursively, its subfolders.
    public void duplicateFolder(BookmarkFolder bookmark, UUID newParentId, boolean ignoreSelf, boolean childNewIds) {
        BookmarkFolder duplicate = BookmarkFolder.create(bookmark.getFolderData(), new AtomicBoolean());
        if (ignoreSelf || childNewIds) {
            duplicate.setId(UUID.randomUUID());
        }

        if (newParentId != null) {
            duplicate.setParentId(newParentId);
        }

        // Names are made unique among folders only, under the target parent or under the copy's
        // own parent when newParentId is null.
        duplicate.setName(this.uniqueNameIgnoring(BookmarkStore.QUERY_FOLDERS, duplicate, newParentId, ignoreSelf));
        if (!ignoreSelf) {
            SharedFolder sharedFolder = BookmarkStore.findSharedFolder(bookmark);
            // When neither the source nor the copy lies in a shared folder, only the folder entry
            // is replaced and its children stay as they are.
            if (BookmarkStore.findSharedFolder(duplicate) == null && sharedFolder == null) {
                BookmarkStore.QUERY_FOLDERS.replaceItem(bookmark, duplicate);
                if (this.originalItems.contains(bookmark)) {
                    this.createdItems.add(duplicate);
                }
            } else {
                BookmarkStore.QUERY_FOLDERS.replaceItem(bookmark, duplicate);
                if (this.originalItems.contains(bookmark)) {
                    this.createdItems.add(duplicate);
                }

                List<Bookmark> children = this.findChildrenOf(bookmark);
                this.duplicateItems(children, duplicate.getId(), false);
                List<BookmarkFolder> folders = BookmarkStore.QUERY_FOLDERS.getChildItems(bookmark);
                List<BookmarkFolder> copies = new ArrayList<>(folders);
                copies.forEach((b) -> {
                    this.duplicateFolder(b, duplicate.getId(), false, childNewIds);
                });
            }
        } else if (BookmarkStore.QUERY_FOLDERS.saveNew(duplicate)) {
            if (this.originalItems.contains(bookmark)) {
                this.createdItems.add(duplicate);
            }

            List<Bookmark> children = this.findChildrenOf(bookmark);
            this.duplicateItems(children, duplicate.getId(), true);
            List<BookmarkFolder> folders = BookmarkStore.QUERY_FOLDERS.getChildItems(bookmark);
            // The id is added after this folder's own bookmarks are copied, or they would be
            // skipped. It is added before the subfolders recurse. For example, if folder F holds
            // G, G holds Q, and F and Q are both selected, Q is copied with G and skipped by the
            // later duplicateItems call.
            this.skippedIds.add(bookmark.getId());
            if (!folders.isEmpty()) {
                folders.forEach((b) -> {
                    this.duplicateFolder(b, duplicate.getId(), true, childNewIds);
                });
            }
        }

    }

    /**
     * Gathers only the direct non-folder children, from DOCUMENTS, AGGREGATIONS, SQL_QUERIES and
     * SHELL_ITEMS in that order. Subfolders come from QUERY_FOLDERS.getChildItems instead.
     */
    private List findChildrenOf(BookmarkFolder folder) {
        List<Bookmark> children = new ArrayList<>();
        children.addAll(BookmarkStore.DOCUMENTS.getAll().stream().filter((bookmark) -> {
            return folder.getId().equals(bookmark.getFolderId());
        }).toList());
        children.addAll(BookmarkStore.AGGREGATIONS.getAll().stream().filter((bookmark) -> {
            return folder.getId().equals(bookmark.getFolderId());
        }).toList());
        children.addAll(BookmarkStore.SQL_QUERIES.getAll().stream().filter((bookmark) -> {
            return folder.getId().equals(bookmark.getFolderId());
        }).toList());
        children.addAll(BookmarkStore.SHELL_ITEMS.getAll().stream().filter((bookmark) -> {
            return folder.getId().equals(bookmark.getFolderId());
        }).toList());
        return children;
    }

    /**
     * Resets the duplication bookkeeping. Callers run it before a duplication, after it, and when
     * a lock check aborts one.
     */
    private void clearPending() {
        this.skippedIds.clear();
        this.originalItems.clear();
        this.createdItems.clear();
    }

    /**
     * Copies every selected bookmark next to its source with new ids. Because ignoreSelf is true,
     * the source's name counts as taken, so duplicating Q gives Q (1). Nothing runs once the tree
     * is disposed.
     */
    public void duplicateSelected() {
        if (!this.tree.isDisposed()) {
            this.clearPending();
            List<Bookmark> items = Arrays.stream(this.tree.getSelection()).filter((item) -> {
                return item.getData() instanceof ResourceNode;
            }).map((item) -> {
                return ((ResourceNode)item.getData()).loadContent();
            }).collect(Collectors.toList());
            List<Bookmark> stillFolders = new ArrayList<>(items).stream().filter(Bookmark::isFolder).collect(Collectors.toList());
            // Filled before the lock check, so createdItems later holds copies of directly
            // selected items and not of their nested children.
            this.originalItems.addAll(items);
            List<Bookmark> unlockedDepthFirst = this.getUnlockedSelectedItems(stillFolders);
            if (unlockedDepthFirst == null) {
                // a selected bookmark is locked, so nothing is duplicated
                this.clearPending();
                return;
            }
            this.removeNestedItems(stillFolders);
            List<Bookmark> copies = new ArrayList<>(stillFolders);
            copies.forEach((bookmark) -> {
                this.duplicateFolder((BookmarkFolder)bookmark, null, true, false);
            });
            this.duplicateItems(unlockedDepthFirst, null, true);
            this.selectItems(this.createdItems);
            this.clearPending();
            // Sent after clearPending, so listeners see the selection that selectItems left.
            this.selectStateConsumer.accept(new SelectionState(this, true));
        }
    }

    // Drops entries that are already contained in another selected folder.
    private void removeNestedItems(List stillFolders) {
        List<Bookmark> toRemove = new ArrayList<>();
        stillFolders.forEach((Consumer<Bookmark>)(bookmark) -> {
            if (bookmark instanceof BookmarkFolder) {
                BookmarkFolder folder = (BookmarkFolder)bookmark;
                BookmarkStore.QUERY_FOLDERS.getSubItems(folder).forEach((subb) -> {
                    if (stillFolders.contains(subb)) {
                        toRemove.add(subb);
                    }

                });
            }

        });
        stillFolders.removeAll(toRemove);
    }

    /**
     * Each bookmark is matched against the four payload types in a fixed order, and the matching
     * store copies, renames and saves it. Bookmarks whose folder is in skippedIds are passed over.
     * An exception on one bookmark does not stop the rest; all exceptions are collected and shown
     * together in one warning. The returned list fills only when ignoreSelf is true.
     */
    public List duplicateItems(List children, UUID newParentId, boolean ignoreSelf) {
        List<Bookmark> created = new ArrayList<>();
        List<Throwable> exceptions = new ArrayList<>();
        this.runWhileUpdating(() -> {
            children.forEach((Consumer<Bookmark>)(bookmark) -> {
                try {
                    if (!this.skippedIds.contains(bookmark.getFolderId())) {
                        Bookmark duplicate = null;
                        boolean result;
                        if (bookmark instanceof ResourceSharePayloadC) {
                            duplicate = ((ResourceSharePayloadC)bookmark).copy();
                            if (newParentId != null) {
                                duplicate.setParentId(newParentId);
                            }

                            if (ignoreSelf) {
                                duplicate.setId(UUID.randomUUID());
                            }

                            duplicate.setName(this.uniqueName(BookmarkStore.SQL_QUERIES, duplicate, newParentId));
                            // With ignoreSelf, the copy is stored as a new entry; otherwise it
                            // replaces the source entry in the same store.
                            result = ignoreSelf ? BookmarkStore.SQL_QUERIES.saveNew((ResourceSharePayloadC)duplicate) : BookmarkStore.SQL_QUERIES.replaceItem((ResourceSharePayloadC)bookmark, (ResourceSharePayloadC)duplicate).isSaved();
                        } else if (bookmark instanceof ResourceSharePayloadD) {
                            ResourceSharePayloadD document = (ResourceSharePayloadD)bookmark;
                            duplicate = document.copy();
                            if (newParentId != null) {
                                duplicate.setParentId(newParentId);
                            }

                            if (ignoreSelf) {
                                duplicate.setId(UUID.randomUUID());
                            }

                            duplicate.setName(this.uniqueName(BookmarkStore.DOCUMENTS, duplicate, newParentId));
                            result = ignoreSelf ? BookmarkStore.DOCUMENTS.saveNew((ResourceSharePayloadD)duplicate) : BookmarkStore.DOCUMENTS.replaceItem((ResourceSharePayloadD)bookmark, (ResourceSharePayloadD)duplicate).isSaved();
                        } else if (bookmark instanceof ResourceSharePayload) {
                            duplicate = ((ResourceSharePayload)bookmark).copy();
                            if (newParentId != null) {
                                duplicate.setParentId(newParentId);
                            }

                            if (ignoreSelf) {
                                duplicate.setId(UUID.randomUUID());
                            }

                            duplicate.setName(this.uniqueName(BookmarkStore.SHELL_ITEMS, duplicate, newParentId));
                            result = ignoreSelf ? BookmarkStore.SHELL_ITEMS.saveNew((ResourceSharePayload)duplicate) : BookmarkStore.SHELL_ITEMS.replaceItem((ResourceSharePayload)bookmark, (ResourceSharePayload)duplicate).isSaved();
                        } else if (bookmark instanceof ResourceSharePayloadB) {
                            duplicate = ((ResourceSharePayloadB)bookmark).copy();
                            if (newParentId != null) {
                                duplicate.setParentId(newParentId);
                            }

                            if (ignoreSelf) {
                                duplicate.setId(UUID.randomUUID());
                            }

                            duplicate.setName(this.uniqueName(BookmarkStore.AGGREGATIONS, duplicate, newParentId));
                            result = ignoreSelf ? BookmarkStore.AGGREGATIONS.saveNew((ResourceSharePayloadB)duplicate) : BookmarkStore.AGGREGATIONS.replaceItem((ResourceSharePayloadB)bookmark, (ResourceSharePayloadB)duplicate).isSaved();
                        }

                        if (duplicate != null) {
                            duplicate.setLastModified(Instant.now());
                        }

                        Bookmark finalQuery = duplicate;
                        if (ignoreSelf) {
                            // The copy is added to the returned list through the supplier passed
                            // to the usage logger.
                            UsageLogger.INSTANCE.logBookmarkAdded(ManagerTab.BOOKMARK_MANAGER, AddSource.DUPLICATE_QUERY_BUTTON, () -> {
                                return created.add(finalQuery);
                            });
                        }

                        if (this.originalItems.contains(bookmark)) {
                            this.createdItems.add(duplicate);
                        }
                    }
                } catch (Exception exception) {
                    exceptions.add(exception);
                }

            });
        });
        if (!exceptions.isEmpty()) {
            // The title counts the tree selection, not the number of failures.
            MessageDialogs.showWarning(this.tree.getShell(), String.format("Failed to duplicate %s", this.queryType.countLabel(this.tree.getSelection().length)), exceptions.stream().map(Throwable::toString).collect(Collectors.joining("\n")));
        }

        return created;
    }

    /**
     * Shows one error for each locked bookmark and drops it, then deletes the rest one at a time.
     * It stops at the first failed deletion and returns the result of the last attempt. If every
     * selected bookmark was locked, nothing is attempted and false is returned.
     */
    public boolean deleteSelected() {
        List<Bookmark> selected = this.getSelectedQueries();
        if (selected != null && !selected.isEmpty()) {
            if (!this.confirmDelete(selected.size())) {
                return false;
            } else {
                List<Bookmark> toRemove = new ArrayList<>();
                selected.forEach((query) -> {
                    if (!LockManager.INSTANCE.tryAcquireLock(query.getResource(), false)) {
                        MessageDialogs.showError(this.tree.getShell(), String.format("Locked %s", this.queryType.singularName()), String.format("The %s \"%s\" is locked by another user and cannot be removed.", this.queryType, query.getName()));
                        toRemove.add(query);
                    }

                });
                selected.removeAll(toRemove);
                AtomicBoolean removed = new AtomicBoolean(false);
                new ArrayList<>();
                this.runWhileUpdating(() -> {
                    // children of an already removed parent are skipped
                    List<UUID> skippedIds = new ArrayList<>();

                    for (Bookmark query : selected) {
                        BookmarkStore store = query.getStore();
                        if (skippedIds.contains(query.getFolderId())) {
                            skippedIds.add(query.getId());
                        } else {
                            skippedIds.add(query.getId());
                            removed.set(store.deleteItems(Collections.singletonList(query)));
                            if (!removed.get()) {
                                break;
                            }
                        }
                    }

                });
                return removed.get();
            }
        } else {
            Logger.debug("No item selected");
            return false;
        }
    }

    /**
     * Builds a one-line bar with the preview title and a button. Double-clicks on the bar or label
     * and the button go to this pane's listeners.
     */
    protected void createCollapsedPreview(Composite parent) {
        this.previewHeader = new Composite(parent, SWT.BORDER);
        this.previewHeader.setLayout(LayoutFactory.newGridLayout().columns(2).build());
        this.previewHeader.setLayoutData(GridDataBuilder.newBuilder().grab(true, false).alignment(SWT.FILL, SWT.CENTER).build());
        this.previewHeader.addMouseListener(new DoubleClickOpenListener(this));
        Label previewLabel = new Label(this.previewHeader, SWT.NONE);
        previewLabel.setText(String.format("%s preview", this.queryType.displayName()));
        previewLabel.setLayoutData(GridDataBuilder.newBuilder().alignment(SWT.LEFT, SWT.CENTER).grab(true, false).build());
        previewLabel.addMouseListener(new DoubleClickHandler(this));
        ToolBar tb = (ToolBar)WidgetFactory.TOOLBAR.create(this.previewHeader);
        ToolItem ti = new ToolItem(tb, SWT.PUSH);
        ti.setImage(IconLoader.load(IconName.CollapseUp));
        ti.addSelectionListener(new SelectionOpenListener(this));
    }

    /**
     * Clears the sash's maximized control, so the tree and the preview are both shown. The header
     * bar is hidden, and exclude removes it from the grid layout so it takes no height.
     */
    protected void collapsePreview() {
        this.splitter.setMaximizedControl(null);
        GridData gridData = (GridData)this.previewHeader.getLayoutData();
        gridData.heightHint = 0;
        gridData.exclude = true;
        this.previewHeader.setVisible(false);
        this.contentComposite.layout(true, true);
    }

    /**
     * Builds the preview that sits in the sash. A title row (label, double-click listeners,
     * button) is painted with a border in the theme's smooth-border colour, or grey when the theme
     * has none, and the PreviewPane goes below it.
     */
    protected void createExpandedPreview(Composite parent) {
        Composite localComposite = new Composite(parent, SWT.BORDER);
        localComposite.setLayout(LayoutFactory.newGridLayout().padding(0, 0).spacing(0, 0).build());
        localComposite.setLayoutData(GridDataBuilder.newBuilder().grab(true, false).alignment(SWT.FILL, SWT.CENTER).build());
        Composite iconComposite = new Composite(localComposite, SWT.NONE);
        iconComposite.setLayout(LayoutFactory.newGridLayout().columns(2).build());
        iconComposite.setLayoutData(GridDataBuilder.newBuilder().grab(true, false).alignment(SWT.FILL, SWT.CENTER).build());
        iconComposite.addMouseListener(new TreeMouseDoubleClickListener(this));
        iconComposite.addPaintListener((event) -> {
            ItemUtils.drawBorder(event.gc, iconComposite, Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)), false, true, false, false);
        });
        Label previewLabel = new Label(iconComposite, SWT.NONE);
        previewLabel.setText(String.format("%s preview", this.queryType.displayName()));
        previewLabel.setLayoutData(GridDataBuilder.newBuilder().alignment(SWT.LEFT, SWT.CENTER).grab(true, false).build());
        previewLabel.addMouseListener(new TreeDoubleClickListener(this));
        ToolBar tb = (ToolBar)WidgetFactory.TOOLBAR.create(iconComposite);
        ToolItem ti = new ToolItem(tb, SWT.PUSH);
        ti.setImage(IconLoader.load(IconName.ExpandDown));
        ti.addSelectionListener(new TreeSelectionListener(this));
        this.createPreviewPane(localComposite);
    }

    /**
     * Maximizes the tree inside the sash, which hides the preview, and shows the header bar so the
     * preview can be brought back. A heightHint of -1 is SWT.DEFAULT, the natural height.
     */
    protected void expandPreview() {
        this.splitter.setMaximizedControl(this.treeComposite);
        GridData gridData = (GridData)this.previewHeader.getLayoutData();
        gridData.heightHint = -1;
        gridData.exclude = false;
        this.previewHeader.setVisible(true);
        this.contentComposite.layout(true, true);
    }

    private void createPreviewPane(Composite parent) {
        this.previewPane = new PreviewPane(parent, this.managerTab);
    }

    /**
     * The column weights are 4 for the name, 1 for status and 3 for each last-modified column.
     * Without team sharing, the name column gets 4/7 of the width; with it on a BookmarkTab, it
     * gets 4/11.
     */
    private void createColumns() {
        this.createNameColumn();
        if (Features.TEAM_SHARING.isEnabled() && this.managerTab instanceof BookmarkTab) {
            this.createStatusColumn();
        }

        this.createLastModifiedColumn();
        if (Features.TEAM_SHARING.isEnabled() && this.managerTab instanceof BookmarkTab) {
            this.createLastModifiedByColumn();
        }

    }

    private void createNameColumn() {
        TreeViewerColumn nameViewer = new TreeViewerColumn(this.treeViewer, SWT.NONE);
        this.treeColumnLayout.setColumnData(nameViewer.getColumn(), new ColumnWeightData(4));
        nameViewer.getColumn().setText(String.format("%s name", this.queryType.displayName()));
        nameViewer.setLabelProvider(new BookmarkLabelProvider(this));
    }

    private void createStatusColumn() {
        TreeViewerColumn statusViewer = new TreeViewerColumn(this.treeViewer, SWT.NONE);
        this.treeColumnLayout.setColumnData(statusViewer.getColumn(), new ColumnWeightData(1));
        statusViewer.getColumn().setText("Status");
        // The status column starts narrower on Linux and cannot be resized by the user.
        statusViewer.getColumn().setWidth(PlatformUtils.isLinux() ? 30 : 40);
        statusViewer.getColumn().setResizable(false);
        statusViewer.setLabelProvider(new BookmarkIconProvider(this));
    }

    private void createLastModifiedColumn() {
        TreeViewerColumn lastModifiedViewer = new TreeViewerColumn(this.treeViewer, SWT.NONE);
        this.treeColumnLayout.setColumnData(lastModifiedViewer.getColumn(), new ColumnWeightData(3));
        lastModifiedViewer.getColumn().setText("Last modified");
        lastModifiedViewer.setLabelProvider(new ColumnTextProvider(this));
    }

    private void createLastModifiedByColumn() {
        TreeViewerColumn lastModifiedByViewer = new TreeViewerColumn(this.treeViewer, SWT.NONE);
        this.treeColumnLayout.setColumnData(lastModifiedByViewer.getColumn(), new ColumnWeightData(3));
        lastModifiedByViewer.getColumn().setText("Last modified by");
        lastModifiedByViewer.setLabelProvider(new EmptyColumnProvider(this));
    }

    /**
     * A null instant is shown as an empty cell.
     */
    final String formatInstant(Instant instant) {
        return instant == null ? "" : TimeFormatter.format(instant);
    }

    /**
     * A plain click previews the clicked item itself, using updatePreview for a bookmark. Other
     * clicks preview the first selected bookmark through updateSelection. Bookmarks of type
     * "sqlquery" get SQL formatting; all others, and the case with no bookmark, get JAVA_JSON.
     */
    final void handleSelection(SelectionEvent event) {
        if (event != null) {
            // This branch runs only when stateMask equals SWT.BUTTON1 exactly; any held modifier
            // key sends the event to the branch that reads the whole selection.
            if (event.stateMask == SWT.BUTTON1) {
                if (event.item != null && event.item.getData() instanceof ResourceNode) {
                    Bookmark selected = ((ResourceNode)event.item.getData()).loadContent();
                    DataFormat previewFormat = selected != null && "sqlquery".equals(selected.getTypeId()) ? DataFormat.SQL : DataFormat.JAVA_JSON;
                    this.previewPane.setFormat(previewFormat);
                    this.previewPane.updatePreview(selected);
                    this.selectResourceConsumer.accept(selected);
                } else {
                    this.previewPane.updateSelection(null, !this.isEmpty());
                    this.selectResourceConsumer.accept(null);
                }
            } else {
                Bookmark selected = null;
                List<Bookmark> selectedItems = this.getSelectedQueries();
                if (!selectedItems.isEmpty()) {
                    selected = selectedItems.get(0);
                }

                DataFormat previewFormat = selected != null && "sqlquery".equals(selected.getTypeId()) ? DataFormat.SQL : DataFormat.JAVA_JSON;
                this.previewPane.setFormat(previewFormat);
                this.previewPane.updateSelection(selected, !this.isEmpty());
                this.selectResourceConsumer.accept(selected);
            }

        }
    }

    /**
     * Previews the first selected bookmark, or none, and sends it to selectResourceConsumer. It
     * uses the same format rule as handleSelection.
     */
    private void updatePreview() {
        Bookmark selected = null;
        List<Bookmark> selectedItems = this.getSelectedQueries();
        if (!selectedItems.isEmpty()) {
            selected = selectedItems.get(0);
        }

        DataFormat previewFormat = selected != null && "sqlquery".equals(selected.getTypeId()) ? DataFormat.SQL : DataFormat.JAVA_JSON;
        this.previewPane.setFormat(previewFormat);
        this.previewPane.updateSelection(selected, !this.isEmpty());
        this.selectResourceConsumer.accept(selected);
    }

    /**
     * Refreshes the viewer and reapplies the cached expansion. It then walks every tree item,
     * selects those whose bookmark is in items and opens the folders above them. Finally it
     * selects with reveal, updates the preview, notifies listeners and writes the expansion file.
     * An empty list clears the selection.
     */
    public void selectItems(List items) {
        if (this.treeViewer == null) {
            return;
        }
        this.treeViewer.refresh();
        this.expandCache.restoreExpanded(this.treeViewer);
        List<TreeNode> selectedItems = new ArrayList<>();
        // Works as a last-in, first-out stack, so the walk is depth-first. Children are read only
        // after a folder has been opened, so items created by that expansion are visited too.
        Stack<TreeItem> heap = new Stack<>();
        heap.addAll(List.of(this.tree.getItems()));
        // Collapsed folders have no items for their contents yet: the folders above a wanted item
        // are opened on the way down.
        Set<UUID> foldersAbove = new java.util.HashSet<>();
        for (Object wanted : items) {
            UUID folderId = wanted instanceof Bookmark ? ((Bookmark)wanted).getFolderId() : null;
            // add returns false for a folder already collected, which ends the climb early. For Q
            // in G in F, the set becomes {G, F} plus the folders above F.
            while (folderId != null && foldersAbove.add(folderId)) {
                BookmarkFolder folder = BookmarkStore.QUERY_FOLDERS.findById(folderId);
                folderId = folder == null ? null : folder.getFolderId();
            }
        }

        while(!heap.isEmpty()) {
            TreeItem item = heap.pop();
            Object o = item.getData();
            if (o instanceof ResourceNode) {
                ResourceNode node = (ResourceNode)o;
                Bookmark q = node.loadContent();
                if (q == null) {
                    continue;
                }

                ResourceNode added = null;
                if (items.contains(q)) {
                    added = node;
                    selectedItems.add(node);
                }

                // Selected folders are opened as well as the folders on the path to a selected
                // item. Each newly opened folder is added to the cache.
                if ((added != null || foldersAbove.contains(q.getId())) && q.isFolder() && !this.treeViewer.getExpandedState(node)) {
                    this.treeViewer.setExpandedState(node, true);
                    this.expandCache.addExpanded(node);
                }
            }

            if (item.getItems().length != 0) {
                heap.addAll(List.of(item.getItems()));
            }
        }

        // The true flag scrolls the tree so the selection is visible.
        this.treeViewer.setSelection(new StructuredSelection(selectedItems), true);
        this.updatePreview();
        if (this.managerTab instanceof BookmarkTab) {
            ((BookmarkTab)this.managerTab).layout(true, true);
        }

        this.selectStateConsumer.accept(new SelectionState(this, true));
        this.persistExpandCache();
    }

    private void runWhileUpdating(Runnable r) {
        this.updating = true;
        r.run();
        this.updating = false;
    }

    /**
     * True when the tree has no top-level items, or no tree at all.
     */
    public boolean isEmpty() {
        if (this.tree == null) {
            return true;
        } else {
            return this.tree.getItems().length == 0;
        }
    }

    public Tree getTree() {
        return this.tree;
    }

    /**
     * Returns the bookmarks of the selected resource nodes, folders included. Selected top nodes
     * are left out.
     */
    public List getSelectedQueries() {
        if (this.tree == null) {
            return Collections.emptyList();
        } else {
            TreeItem[] items = this.tree.getSelection();
            List<Bookmark> selected = new ArrayList<>();

            for (TreeItem item : items) {
                Object o = item.getData();
                if (o instanceof ResourceNode) {
                    selected.add(((ResourceNode)o).loadContent());
                }
            }

            return selected;
        }
    }

    /**
     * Like getSelectedQueries, but returns the nodes themselves.
     */
    public List getSelectedItems() {
        if (this.tree == null) {
            return Collections.emptyList();
        } else {
            TreeItem[] items = this.tree.getSelection();
            List<ResourceNode> selected = new ArrayList<>();

            for (TreeItem item : items) {
                Object o = item.getData();
                if (o instanceof ResourceNode) {
                    selected.add((ResourceNode)o);
                }
            }

            return selected;
        }
    }

    public void expandAll(TreeNode item) {
        // Expands a single node, not its whole subtree. Roots and folders expand themselves; any
        // other node expands its parent. The assert is checked only when assertions
        // are enabled.
        if (item instanceof ExplorerNode || item instanceof ResourceNode && ((ResourceNode)item).loadContent().isFolder()) {
            if (!this.treeViewer.getExpandedState(item)) {
                this.treeViewer.setExpandedState(item, true);
                // The change is recorded only when the node was closed before, so repeated calls
                // do not rewrite the file.
                this.expandAndRecord(item);
            }
        } else {
            assert item instanceof ResourceNode;

            if (!this.treeViewer.getExpandedState(item.getParent())) {
                this.treeViewer.setExpandedState(item.getParent(), true);
                this.expandAndRecord(item.getParent());
            }
        }

    }

    /** Scrolls the node into view and opens it (a folder or top node) or its parent folder. */
    public void revealItem(TreeNode node) {
        if (node == null) {
            return;
        }
        this.treeViewer.reveal(node);
        this.expandAll(node);
    }

    /**
     * Returns a single selected top node if there is one, otherwise the first selected resource
     * node, otherwise null.
     */
    public TreeNode getPrimarySelection() {
        return this.getSingleFolderSelection() != null ? this.getSingleFolderSelection() : (!this.getSelectedItems().isEmpty() ? (TreeNode)this.getSelectedItems().get(0) : null);
    }

    public ExplorerNode getSingleFolderSelection() {
        ExplorerNode result = null;
        if (this.tree == null) {
            return result;
        } else {
            TreeItem[] items = this.tree.getSelection();
            // Returns a node only when exactly one item is selected and it is a top node; a
            // selected folder bookmark is not returned.
            if (Arrays.stream(items).count() == 1L) {
                for (TreeItem item : items) {
                    Object o = item.getData();
                    if (o instanceof ExplorerNode) {
                        result = (ExplorerNode)o;
                    }
                }
            }

            return result;
        }
    }

    /**
     * While the filter bar is open, every call expands the whole tree. After it closes, the first
     * call collapses everything, reopens two levels, reapplies the cache and writes the file.
     * Later calls do nothing until the filter opens again.
     */
    private void syncExpandAll() {
        if (this.isFilterOpen()) {
            if (!this.allExpanded) {
                this.allExpanded = true;
            }

            this.treeViewer.expandAll();
        } else if (this.allExpanded) {
            this.runWithoutRedraw(() -> {
                this.treeViewer.collapseAll();
                this.treeViewer.expandToLevel(2);
                this.expandCache.restoreExpanded(this.treeViewer);
            });
            this.allExpanded = false;
            this.persistExpandCache();
        }

    }

    /**
     * matchSelection maps the saved keys onto the current roots before they are applied. Without a
     * content provider the restore is skipped, but the file is still written.
     */
    private void restoreExpandCache(LinkedHashMap expandStates) {
        if (this.queryContentProvider != null) {
            this.expandCache.setExpansionMap(ExpansionState.matchSelection(expandStates, this.queryContentProvider.getRoots()));
            this.runWithoutRedraw(() -> {
                this.expandCache.restoreExpanded(this.treeViewer);
            });
        }

        this.persistExpandCache();
    }

    @Override
    public void updateFilter(boolean open, boolean caseSensitive) {
        this.filterPane.setOpen(open, caseSensitive);
        this.filterPane.focusSearch();
    }

    /**
     * Counts resource nodes whose name contains the text; top nodes are walked for their children
     * but never counted. Without matchCase, both sides are lower-cased, so "ord" matches "Orders".
     * The selection is then cleared and the tree refreshed and re-expanded.
     */
    @Override
    public int searchItems(String findValue, boolean matchCase, boolean filter) {
        String filterValue = matchCase ? findValue : findValue.toLowerCase();
        Stack<TreeNode> heap = new Stack<>();
        heap.addAll(this.queryContentProvider.getRoots());
        List<ResourceNode> matches = new ArrayList<>();

        while(!heap.isEmpty()) {
            TreeNode item = heap.pop();
            String name = matchCase ? item.getName() : item.getName().toLowerCase();
            if (name.contains(filterValue) && item instanceof ResourceNode) {
                matches.add((ResourceNode)item);
            }

            if (!item.getChildren().isEmpty()) {
                heap.addAll(item.getChildren());
            }
        }

        this.treeViewer.setSelection(StructuredSelection.EMPTY);
        this.selectResourceConsumer.accept(null);
        // The content provider filters by the bar's text, so the tree is rebuilt for the new text.
        this.treeViewer.refresh();
        this.syncExpandAll();
        return matches.size();
    }

    @Override
    public void hideFilterIfOpen() {
        if (this.filterPane.isOpen()) {
            this.filterPane.close();
        }

    }

    @Override
    public boolean canDelete(int selectionCount) {
        return true;
    }

    @Override
    public void clearSelection() {
        this.treeViewer.setSelection(StructuredSelection.EMPTY);
    }

    @Override
    public boolean hasPendingEdits() {
        return false;
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }

    @Override
    public boolean isFilterOpen() {
        return this.filterPane.isOpen();
    }

    @Override
    public String getSearchText() {
        return "";
    }

    @Override
    public void fillMenu(Menu menu) {
    }

    @Override
    public void refreshTree(boolean preserveExpandState) {
        this.treeViewer.refresh();
        if (!preserveExpandState) {
            this.syncExpandAll();
        }

    }

    @Override
    public boolean isFilterActive() {
        return this.filterPane.isFilterActive();
    }

    @Override
    public boolean isDisposed() {
        return this.treeViewer.getTree().isDisposed();
    }

    /**
     * Restores the expanded folders remembered for this kind of manager (persistExpandCache), then
     * registers the pane.
     */
    @Override
    public void finishCreation() {
        LinkedHashMap<String, Set<String>> remembered = readExpansionFile().get(this.getBookmarkType().name());
        if (remembered != null && !remembered.isEmpty()) {
            this.restoreExpandCache(remembered);
        }
        SearchablePane.super.finishCreation();
    }

    /** Called by the tree viewer when the user expands or collapses a node. */
    void onUserExpansion(TreeNode node, boolean expanded) {
        // A collapse updates the whole subtree, while an expansion records only the node itself.
        if (expanded) {
            this.expandAndRecord(node);
        } else {
            this.recordExpansion(node, false);
        }
    }

    private static Path expansionFile() {
        return AppPaths.resolve("bookmarks", "expansion.json");
    }

    /**
     * Returns an empty map when the file is missing, cannot be read, holds malformed JSON (Gson
     * throws a RuntimeException) or holds JSON null. The map goes from manager name to selection
     * key to a set of strings.
     */
    private static Map<String, LinkedHashMap<String, Set<String>>> readExpansionFile() {
        try {
            if (Files.isRegularFile(expansionFile())) {
                Map<String, LinkedHashMap<String, Set<String>>> map = new Gson().fromJson(Files.readString(expansionFile(), StandardCharsets.UTF_8),
                        new TypeToken<LinkedHashMap<String, LinkedHashMap<String, Set<String>>>>() { }.getType());
                if (map != null) {
                    return map;
                }
            }
        } catch (IOException | RuntimeException e) {
            Logger.warn(e, "Cannot read the remembered folder expansion");
        }
        return new LinkedHashMap<>();
    }

    /**
     * Remembers the expanded folders in the data folder, per kind of manager, so the next Query
     * Manager (also after a restart) opens them again.
     */
    private void persistExpandCache() {
        // Nothing is written once the tree is disposed, so a closing pane does not overwrite the
        // stored state.
        if (this.tree == null || this.tree.isDisposed()) {
            return;
        }
        // The whole file is read, one entry replaced and the file written back. The class lock
        // keeps panes of this class in the same JVM from interleaving and dropping each other's
        // entries.
        synchronized (BookmarkOverviewPane2.class) {
            Map<String, LinkedHashMap<String, Set<String>>> all = readExpansionFile();
            all.put(this.getBookmarkType().name(), this.expandCache.buildSelectionKeys());
            try {
                Files.createDirectories(expansionFile().getParent());
                Files.writeString(expansionFile(), new Gson().toJson(all), StandardCharsets.UTF_8);
            } catch (IOException e) {
                Logger.warn(e, "Cannot remember the folder expansion");
            }
        }
    }

    /**
     * Creates a push item whose action runs on widget selection only.
     */
    private MenuItem createMenuItem(Menu menu, String text, Consumer<SelectionEvent> action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.addSelectionListener(SelectionListener.widgetSelectedAdapter(action));
        return item;
    }

    public static String getSubordinateStateKey() {
        return "bookmarkOverview";
    }

    /**
     * Only the expansion cache is saved, and only when it has entries.
     */
    public SavedState saveState() {
        SavedState state = new SavedState();
        this.saveExpandCache(state);
        return state;
    }

    private void saveExpandCache(SavedState state) {
        if (!this.expandCache.isEmpty()) {
            state.put("expandCache", this.expandCache.buildSelectionKeys());
        }

    }

    /**
     * Reads back what saveExpandCache stored under "expandCache" and applies it through
     * restoreExpandCache.
     */
    private void restoreState(SavedState state) {
        this.restoreExpandCache((LinkedHashMap)state.get("expandCache"));
    }

    /**
     * The layout state is the same SavedState that saveState builds.
     */
    @Override
    public LayoutState getLayoutState() {
        return this.saveState();
    }
}
