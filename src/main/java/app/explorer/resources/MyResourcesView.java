/*
 * SWT composite that shows the resources tree through a JFace TreeViewer fed by
 * ResourceTreeContentProvider and labelled by ResourceLabelProvider. A double-click hands the
 * selected node to TreeActionHandler, and each time the context menu opens it is emptied and
 * refilled by ContextMenuVisitor for the selected node. The visitors call back into this view for
 * expanding, menu items, renaming shared folders, adding bookmarks and reaching the app
 * controller.
 */
package app.explorer.resources;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.gui.bookmark.AddQueryDialog;
import t3.eldanex.gui.store.BookmarkTarget;
import t3.eldanex.gui.targets.BookmarkTargetProvider;
import t3.eldanex.mongodb.app.AppController;
import t3.sharing.notifications.SharingApi;
import t3.utils.actions.ActionBinder;
import t3.utils.actions.ActionBuilder;
import t3.utils.help.HelpTopic;
import t3.utils.usage.UsageLogger;
import t3.utils.gui.MenuItemWithIcon;
import t3.utils.gui.dialogs.InputDialog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.gui.theming.Theme;
import t3.utils.tracking.bookmark.ui.BookmarkAddSource;
import t3.utils.bookmark.ui.ManagerTab;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.LayoutFactory;
import t3.utils.widgets.WidgetFactory;

public class MyResourcesView extends Composite {

    ConnectionTreeActions appWindow;

    private final TreeViewer viewer;

    private final Tree tree;

    private ResourceTreeContentProvider contentProvider;

    public MyResourcesView(ConnectionTreeActions mainWindow, Composite parent) {
        super(parent, SWT.NONE);
        this.appWindow = mainWindow;
        // Margins of one pixel leave room for the top border drawn by the paint listener below.
        setLayout(LayoutFactory.create().margins(1,1).build());

        tree = (Tree)WidgetFactory.TREE.create(this);
        tree.setLayoutData(GridDataBuilder.create().align(4, 4).grab(true, true).build());
        ActionBuilder actionBuilder = new ActionBuilder();
        actionBuilder.action(HelpTopic.GENERAL_REMOVE_ITEM).onRun(() -> {
        });
        ActionBinder.bind(tree, actionBuilder);

        addPaintListener(e -> ItemUtils.drawBorder(e.gc, this, Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)), true, false, false, false));

        viewer = new TreeViewer(tree);
        // Level 2 shows the top-level nodes together with their category folders when input is
        // set.
        viewer.setAutoExpandLevel(2);

        contentProvider = new ResourceTreeContentProvider(mainWindow, viewer);

        viewer.setLabelProvider(new ResourceLabelProvider());
        viewer.setContentProvider(contentProvider);
        // The input is the provider's own items list, so later changes to that list appear after a
        // refresh without a new input.
        viewer.setInput(contentProvider.getItems());

        tree.addMouseListener(MouseListener.mouseDoubleClickAdapter(e -> {
            // Only button 1 acts, and only the first selected item counts when several are
            // selected.
            if (e.button != 1) return;
            TreeItem [] selection = tree.getSelection();
            if (selection == null || selection.length == 0) return;

            Object o = selection[0].getData();
            if (o instanceof TreeNode) activate((TreeNode)o);
            else Logger.error("Unknown element found in My Resources tree: " + o);
        }));

        // One pop-up menu is reused for every opening, which is why its old items are disposed
        // each time it is shown.
        Menu contextMenu = new Menu(tree.getShell(), SWT.POP_UP);
        tree.setMenu(contextMenu);

        contextMenu.addMenuListener(MenuListener.menuShownAdapter(e -> {
            // Dispose previous context menu items
            Arrays.stream(contextMenu.getItems()).forEach(Widget::dispose);
            TreeItem [] selection = tree.getSelection();
            // With nothing selected the menu is left empty.
            if (selection == null || selection.length == 0) return;

            Object o = selection[0].getData();
            if (o instanceof TreeNode) populateContextMenu(contextMenu, (TreeNode)o);
            else Logger.error("Unknown element found in My Resources tree: " + o);
        }));
    }

    public ResourceTreeContentProvider getContentProvider() {
        return contentProvider;
    }

    public void reload() {
        if (ItemUtils.isDisposed(viewer.getTree())) return;

        // Resetting first leaves only the local node, so reloadItems appends shared folders
        // without duplicates.
        contentProvider.resetItems();
        contentProvider.reloadItems(false);
    }

    public void activate(TreeNode node) {
        // The node picks the matching visit method, so the double-click action depends on the
        // node's concrete type.
        node.accept(new TreeActionHandler(this));
    }

    public void toggleExpanded(TreeNode node) {
        viewer.setExpandedState(node, !viewer.getExpandedState(node));
    }

    final AppController getMongoApp() {
        return appWindow.getApp();
    }

    public void populateContextMenu(Menu menu, TreeNode node) {
        node.accept(new ContextMenuVisitor(this, menu));
    }

    public MenuItem createToggleItem(TreeNode node, Menu menu) {
        // A collapsed node gets an Expand item and an expanded one a Collapse item.
        if (!viewer.getExpandedState(node))
            return addTextItem(menu, "&Expand", e -> viewer.setExpandedState(node, true));

        return addTextItem(menu, "&Collapse", e -> viewer.setExpandedState(node, false));
    }

    // This method sets the text, and also reliably removes the image
    private MenuItem addTextItem(Menu menu, String value, Consumer eventHandler) {
        return addImageItem(menu, value, null, eventHandler);
    }

    /**
     * A null icon clears the image instead of setting one, so an item never shows an image when
     * none is asked for.
     */
    private MenuItemWithIcon addImageItem(Menu menu, String value, IconName iconName, Consumer eventHandler) {
        MenuItemWithIcon item = new MenuItemWithIcon(menu, SWT.PUSH);
        item.setText(value);
        if (iconName == null) item.clearImage();
        else item.setImage(IconLoader.getImage(iconName));
        item.addSelectionListener(SelectionListener.widgetSelectedAdapter(eventHandler));
        return item;
    }

    static void addSeparatorIfNeeded(Menu menu) {
        // No separator is added to an empty menu or after one that is already last, so menus never
        // start with or repeat a separator.
        if (menu.getItemCount() == 0) return;
        MenuItem lastItem = menu.getItem(menu.getItemCount() - 1);
        if ((lastItem.getStyle() & SWT.SEPARATOR) == 0) {
            new MenuItem(menu, SWT.SEPARATOR);
        }
    }

    final void renameSharedFolder(SharedFolderNode sharedFolderNode) {
        InputDialog dialog = new InputDialog(appWindow.getShell(), "Rename shared folder",
            "Type the new name for the shared folder",
            sharedFolderNode.getSharedFolder().getName(), null, false);

        if (dialog.open() != IDialogConstants.OK_ID) {
            // User might have clicked cancel
            return;
        }

        // The lambda can't assign a local variable, so the AtomicBoolean carries its result back
        // out.
        AtomicBoolean success = new AtomicBoolean(true);
        // BusyIndicator runs the call at once and shows a busy cursor until it returns.
        BusyIndicator.showWhile(appWindow.getShell().getDisplay(), () -> {
            if (SharingApi.findFolderByPath(sharedFolderNode.getSharedFolder().getId().toHexString(), dialog.getValue()) == null) {
                success.set(false);
                return;
            }
            success.set(true);
        });

        // A null result from the sharing API shows an error naming the folder's current name.
        if (!success.get()) {
            MessageDialogs.showError(appWindow.getShell(),
                "Renaming Folder Failed",
                "The folder \"" + sharedFolderNode.getSharedFolder().getName() + "\" could not be renamed.");
        }
    }

    public void addBookmark(ExplorerNode selectedFolder) {
        BookmarkTargetProvider target = null;
        // Only local and shared top-level nodes have a bookmark target; any other node adds
        // nothing.
        if (selectedFolder instanceof LocalResourcesNode)
            target = BookmarkTarget.forLocalResources();
        else if (selectedFolder instanceof SharedFolderNode)
            target = BookmarkTarget.forSharedFolder(((SharedFolderNode) selectedFolder).getSharedFolder());

        if (target != null) {
            AddQueryDialog dialog = new AddQueryDialog(appWindow.getShell(), target);
            // The dialog opens only when the usage logger calls the supplier, which reports
            // whether the dialog ended with OK.
            UsageLogger.INSTANCE.logBookmarkAdded(ManagerTab.MY_RESOURCES, BookmarkAddSource.NEW_QUERY_CONTEXT_MENU, () -> (dialog.open() == Window.OK));
        }
    }

    public Tree getTree() {
        return tree;
    }

    /**
     * Searches the items the tree holds level by level and selects the first whose data is the
     * same object as node, then scrolls it into view.
     */
    public void selectItem(TreeNode node) {
        if (node == null) return;
        TreeItem[] treeItems = tree.getItems();
        if (treeItems == null) return;
        // This should be breadth-first, the items in the top levels should be found first.
        Queue<TreeItem> queue = new ArrayDeque<>(Arrays.asList(treeItems));
        while (!queue.isEmpty()) {
            TreeItem item = queue.poll();
            if (item.getData() == node) {
                tree.select(item);
                tree.showItem(item);
                break;
            }
            queue.addAll(Arrays.asList(item.getItems()));
        }
    }

    @Override
    public void setBackground(Color color) {
        // The tree is given the same background so it doesn't show a different colour inside the
        // composite.
        super.setBackground(color);
        tree.setBackground(color);
    }
}
