/*
 * Builds a filter bar above a tree that has one editable name column, fed by a bookmark content
 * provider. An ExpansionState tracker records what the user has expanded. ExpandAwareTreeViewer
 * updates it on widget events, and the double-click handler and revealItem update it directly.
 * While a filter is active the whole tree is expanded. When the filter is cleared, the tracked
 * expansion is restored. revealItem opens the path to a folder, selects it, and can start an
 * inline rename.
 */
package t3.eldanex.gui.bookmark;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Stack;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import app.explorer.resources.TreeNode;
import app.explorer.resources.ResourceNode;
import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.gui.store.BookmarkFolder;
import t3.eldanex.gui.store.BookmarkTarget;
import t3.eldanex.gui.store.QueryBookmark;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.LayoutFactory;
import t3.utils.widgets.WidgetFactory;
import t3.utils.bookmark.ui.ManagerTab;
import t3.utils.gui.FilterBar;
import t3.utils.gui.FilterableView;
import t3.utils.gui.ViewerEditorConfig;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Renders folder bookmarks with optional filtering and expansion management.
 */
public class FolderTreePanel implements FilterableView {

    // -------------------------------------------------------
    // Widgets
    // -------------------------------------------------------

    private final Tree tree;
    final TreeViewer viewer;
    private final TreeColumnLayout columnLayout;

    private final FilterBar filterBar;

    ColumnViewerEditorActivationStrategy editorActivation;
    TreeViewerColumn nameColumn;

    // -------------------------------------------------------
    // Data / state
    // -------------------------------------------------------

    private Object[] elements = null;

    /**
     * Records that a filter forced expandAll, so clearing the filter restores the tracked
     * expansion once rather than on every later refresh.
     */
    private boolean autoExpanded = false;
    // -------------------------------------------------------
    // Dependencies
    // -------------------------------------------------------

    private ManagerTab folderSource;
    private final BookmarkTreeContentProvider contentProvider;
    /**
     * Package-visible because ExpandAwareTreeViewer updates it through its owner reference.
     */
    final ExpansionState expansionTracker = new ExpansionState();

    public FolderTreePanel(final Composite parent, final ManagerTab source) {
        folderSource = source;

        GridLayout flayout = LayoutFactory.create().margins(0, 0, 5, 5).build();
        // Created before the tree panel, so it comes first among the parent's children.
        filterBar = new FilterBar(parent, SWT.NONE, this, flayout, false, false, false, true);

        Composite treePanel = new Composite(parent, SWT.NONE);
        treePanel.setLayoutData(GridDataBuilder.fillBoth()
                .grab(true, true)
                .build());
        // A TreeColumnLayout must be the layout of the composite that directly holds the tree,
        // which is why the tree gets its own panel.
        columnLayout = new TreeColumnLayout();
        treePanel.setLayout(columnLayout);

        tree = (Tree) WidgetFactory.TREE.create(treePanel);
        tree.setLayoutData(GridDataBuilder.create()
                        .align(SWT.FILL, SWT.FILL)
                        .grab(true, true)
                        .build());
        viewer = new ExpandAwareTreeViewer(this, tree);
        // Double-click toggles a node that has children. An expanded node collapses at every level
        // and its subtree is cleared in the tracker. A collapsed node opens one level and is
        // recorded. These programmatic changes do not pass through handleTreeExpand or
        // handleTreeCollapse, so the tracker is updated here.
        viewer.addDoubleClickListener(event -> {
            IStructuredSelection selection = (IStructuredSelection) event.getSelection();
            if (selection == null || selection.isEmpty()) {
                return;
            }

            Object element = selection.getFirstElement();
            withRedrawSuspended(() -> {
                ITreeContentProvider provider = (ITreeContentProvider) viewer.getContentProvider();
                if (provider.hasChildren(element)) {
                    if (viewer.getExpandedState(element)) {
                        viewer.collapseToLevel(element, TreeViewer.ALL_LEVELS);
                        // The cast relies on the content provider only yielding TreeNode elements.
                        expansionTracker.updateSubtree((TreeNode) element, false);
                    }
                    else {
                        viewer.expandToLevel(element, 1);
                        expansionTracker.addExpanded((TreeNode) element);
                    }
                }
            });
        });
        // With level 2, new input shows the roots expanded one level.
        viewer.setAutoExpandLevel(2);

        contentProvider = new BookmarkTreeContentProvider(viewer, true, filterBar, source, false);
        createNameColumn();
        nameColumn.setEditingSupport(new NameEditingSupport(this, viewer));

        editorActivation = new ViewerEditorConfig(viewer, SWT.F2);
        TreeViewerEditor.create(viewer, null, editorActivation, 40);

        // The content provider must be set before setInput, because JFace needs it to resolve the
        // input.
        viewer.setContentProvider(contentProvider);
        viewer.setInput(contentProvider.getRoots());
        viewer.addSelectionChangedListener((event) -> onSelectionChanged());

        // Snapshots the initial expansion, including the auto-expanded roots, as the tracker's
        // baseline.
        expansionTracker.captureExpanded(viewer);

        filterBar.setShown(true, false);
        treePanel.pack();
    }

    /**
     * Returns false after showing an error when the name is blank or another bookmark in the same
     * folder has that name. Renaming a folder to its own current name finds the folder itself, and
     * the ids match, so it passes.
     */
    private boolean validateFolderName(final String value, final QueryBookmark bookmark) {
        QueryBookmark existing = BookmarkTarget.FOLDERS.findByName(value, bookmark.getFolderId());
        if (value.trim().isEmpty()) {
            MessageDialogs.showError(ConnectionTreeActions.getInstance().getShell(),
                "Empty folder name", "Empty folder name is provided. Please enter a valid folder name.");
            return false;
        }

        if (existing != null && !Objects.equals(existing.getId(), bookmark.getId())) {
            MessageDialogs.showError(ConnectionTreeActions.getInstance().getShell(),
                "Folder name exists", "A folder with the same name already exists. Please enter another name.");
            return false;
        }
        return true;
    }

    private void onSelectionChanged() {
        IStructuredSelection selection = viewer.getStructuredSelection();
    }

    private void createNameColumn() {
        nameColumn = new TreeViewerColumn(viewer, SWT.NONE);
        columnLayout.setColumnData(nameColumn.getColumn(), new ColumnWeightData(1));
        nameColumn.setLabelProvider(new FolderLabelProvider(this));
    }

    /**
     * Returns false only for a null tree or item. Otherwise it returns true, even when the target
     * is not found. The tracked expansion is restored first, then the parent folder and the target
     * are expanded and recorded, and the target is selected and scrolled into view.
     */
    public boolean revealItem(final BookmarkFolder item, final boolean editable) {
        if (tree == null || item == null) {
            return false;
        }

        expansionTracker.restoreExpanded(viewer);

        TreeNode parentNode = BookmarkTarget.findNode(item.getFolderId(), tree);
        if (parentNode != null && !viewer.getExpandedState(parentNode)) {
            viewer.setExpandedState(parentNode, true);
            expansionTracker.addExpanded(parentNode);
        }

        // The parent is expanded before the target is looked up.
        TreeNode target =  BookmarkTarget.findNode(item.getId(), tree);
        if (target != null) {
            viewer.setExpandedState(target, true);
            expansionTracker.addExpanded(target);
            viewer.setSelection(new StructuredSelection(target), true);
            if (!viewer.isCellEditorActive() && editable) {
                // Editing is queued with asyncExec so it starts after the selection and reveal are
                // processed. It is skipped if a cell editor is already open.
                ItemUtils.asyncExec((Runnable) () -> viewer.editElement(target, 0));
            }
        }
        return true;
    }

    public void refreshTree() {
        if (viewer != null) {
            viewer.refresh();
        }
    }

    /**
     * Yields a node only when exactly one item is selected and its data is a TreeNode. No
     * selection or a multi-selection gives null.
     */
    public TreeNode getSelectedNode() {
        if (tree == null) {
            return null;
        }
        TreeItem[] items = tree.getSelection();
        TreeNode result = null;
        if (Arrays.stream(items).count() == 1) {
            for (TreeItem item : items) {
                Object data = item.getData();
                if (data instanceof TreeNode) {
                    result = (TreeNode) item.getData();
                }
            }
        }
        return result;
    }

    // -------------------------------------------------------
    // FilterableView
    // -------------------------------------------------------

    @Override
    public void setFilterShown(boolean visible, boolean fading) {
        filterBar.setShown(visible, fading);
        filterBar.relayout();
    }

    @Override
    public int applyFilter(String filterText, boolean exactMatch, boolean recursive) {
        // Without exactMatch both sides are lower-cased, so "rep" matches "Reports". With
        // exactMatch the match is a case-sensitive substring test, not whole-name equality.
        String searchText = exactMatch ? filterText : filterText.toLowerCase();

        // A depth-first walk over every node reachable from the roots, whether or not it is
        // visible. Only ResourceNode matches are counted, and that count is the return value.
        Stack<TreeNode> stack = new Stack<>();
        stack.addAll(contentProvider.getRoots());

        List<ResourceNode> found = new ArrayList<>();

        while (!stack.isEmpty()) {
            TreeNode node = stack.pop();
            String nodeName = exactMatch ? node.getName() : node.getName().toLowerCase();
            if (nodeName.contains(searchText) && node instanceof ResourceNode) {
                found.add((ResourceNode) node);
            }

            if (!node.getChildren().isEmpty())
                stack.addAll(node.getChildren());
        }
        // Selection is cleared before the expansion is adjusted for the new filter state.
        viewer.setSelection(StructuredSelection.EMPTY);
        applyExpandState();

        return found.size();
    }

    /**
     * Redraw is re-enabled in finally so an exception cannot leave the tree frozen.
     */
    private void withRedrawSuspended(Runnable action) {
        tree.setRedraw(false);
        try {
            action.run();
        }
        finally {
            tree.setRedraw(true);
        }
    }

    @Override
    public void reapplyFilter() {
        // Does nothing when no filter is active.
        if (filterBar.isActive()) {
            filterBar.reapply();
        }
    }

    @Override
    public boolean moveSelection(final int adjust) { return true; }
    @Override
    public void selectFirst() {}
    @Override
    public boolean canCopy() { return false; }
    @Override
    public void copySelection() {}
    @Override
    public void clearSelection() {}

    @Override
    public boolean isFilterActive() {
        return filterBar.isActive();
    }
    @Override
    public String getStatusText() {
        return "";
    }

    @Override
    public void fillContextMenu(final Menu contextMenu) {}
    @Override
    public void refreshView(boolean autoAdjust) {
        // When autoAdjust is false, the filter-driven expansion is reapplied after the refresh.
        viewer.refresh();
        if (!autoAdjust) {
            applyExpandState();
        }
    }
    @Override
    public boolean isFilterShown() {
        return filterBar.isShown();
    }
    @Override
    public boolean isDisposed() {
        return viewer.getTree().isDisposed();
    }

    // Expands everything while a filter is active and restores the tracked expansion afterwards.
    private void applyExpandState() {
        if (isFilterActive()) {
            if (!autoExpanded) {
                autoExpanded = true;
            }
            // Runs on every call while a filter is active, so nodes added by a refresh are
            // expanded too.
            viewer.expandAll();
        }
        else if (autoExpanded) {
            // Restoring many items with redraw suspended avoids repainting after each expansion.
            withRedrawSuspended(() -> expansionTracker.restoreExpanded(viewer));
            autoExpanded = false;
        }
    }

}
