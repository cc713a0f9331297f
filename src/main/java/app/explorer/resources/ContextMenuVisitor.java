/*
 * Builds the right-click menu of the My Resources tree as a visitor: each node type adds its own
 * items, and most end with the view's toggle item. Local connections, SQL connections, task
 * entries and saved queries also get a "Sync to Shared Folder" submenu when team sharing is
 * enabled and shared folders exist. Each item in that submenu merges the resource into that
 * folder's content list and writes the list back.
 */
package app.explorer.resources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.share.access.SharingWizard2;
import app.sharing.ResourceContent;
import app.sharing.ResourceSynchronizer;
import app.sharing.SharedFolder;
import app.sharing.SharedFolderCache;
import t3.sharing.ui.ShareFolderDialog;
import t3.utils.Feature;
import t3.utils.gui.dialogs.WizardDialog;

/** Fills My Resources' context menu for the node that was right-clicked. */
class ContextMenuVisitor implements NodeVisitor {

    private final MyResourcesView view;
    private final Menu menu;

    ContextMenuVisitor(MyResourcesView view, Menu menu) {
        this.view = view;
        this.menu = menu;
    }

    /**
     * Each item runs its action on selection; the action is a lambda that captures the node it was
     * built for.
     */
    private void item(Menu parent, String text, Runnable action) {
        MenuItem item = new MenuItem(parent, SWT.PUSH);
        item.setText(text);
        item.addListener(SWT.Selection, e -> action.run());
    }

    private void toggle(TreeNode node) {
        // The separator comes first, so the toggle item is set apart from any items added before
        // it.
        MyResourcesView.addSeparatorIfNeeded(menu);
        view.createToggleItem(node, menu);
    }

    /**
     * For a local resource (team sharing licensed): one item per shared folder that copies it
     * there, or updates the folder's copy of it (under a lock).
     */
    private void syncItems(TreeNode node, ResourceContent content) {
        // Only nodes of local resources with content get sync items, and only with TEAM_SHARING
        // enabled.
        if (!node.isLocal() || content == null || !Feature.TEAM_SHARING.isEnabled())
            return;
        Collection<SharedFolder> folders = SharedFolderCache.INSTANCE.getSharedFolders();
        // With no shared folders, no separator or submenu is added at all.
        if (folders.isEmpty())
            return;
        MyResourcesView.addSeparatorIfNeeded(menu);
        MenuItem cascade = new MenuItem(menu, SWT.CASCADE);
        cascade.setText("&Sync to Shared Folder");
        // The submenu is created on the parent menu and attached to the cascade item.
        Menu sub = new Menu(menu);
        cascade.setMenu(sub);
        for (SharedFolder folder : folders)
            item(sub, folder.getName(), () -> BusyIndicator.showWhile(menu.getDisplay(), () -> {
                ResourceSynchronizer sync = new ResourceSynchronizer(content.getType());
                // The folder's current contents are copied into a new list before they are edited.
                List<ResourceContent> contents = new ArrayList<>(sync.listContents(folder));
                // Any entry with the same resource id is dropped, so the folder holds exactly one
                // entry for this resource: the local one added next.
                contents.removeIf(c -> c.getResourceId().equals(content.getResourceId()));
                contents.add(content);
                // The whole merged list is written back, not just the one resource.
                sync.syncContents(folder, contents);
            }));
    }

    @Override
    public void visit(LocalResourcesNode node) {
        item(menu, "New &Query...", () -> view.addBookmark(node));
        // The new-folder item is only offered when team sharing is licensed.
        if (Feature.TEAM_SHARING.isEnabled())
            item(menu, "New Shared &Folder...", () -> new ShareFolderDialog(view.getShell()).open());
        toggle(node);
    }

    @Override
    public void visit(SharedFolderNode node) {
        item(menu, "New &Query...", () -> view.addBookmark(node));
        item(menu, "&Rename...", () -> view.renameSharedFolder(node));
        item(menu, "&Manage Access...", () -> new WizardDialog(view.getShell(), new SharingWizard2(node.getSharedFolder()), true, false).open());
        toggle(node);
    }

    @Override
    public void visit(MongoConnectionsFolder node) {
        toggle(node);
    }

    @Override
    public void visit(SqlConnectionsFolder node) {
        toggle(node);
    }

    @Override
    public void visit(TaskNode node) {
        toggle(node);
    }

    @Override
    public void visit(QueriesNode node) {
        toggle(node);
    }

    @Override
    public void visit(MongoConnectionNode node) {
        // Connection entries that are folders can only be toggled; other entries can be connected
        // to.
        if (node.getResource().getMetadata().isFolder())
            toggle(node);
        else
            item(menu, "&Connect", () -> view.activate(node));
        syncItems(node, node.getConnectionContent());
    }

    @Override
    public void visit(SqlConnectionNode node) {
        // SQL connections get only the sync items.
        syncItems(node, node.getConnectionContent());
    }

    @Override
    public void visit(ResourceFolderNode node) {
        // Opening goes through the view's activate, like the other open items.
        item(menu, "&Open", () -> view.activate(node));
        syncItems(node, node.getResource().getContent());
    }

    @Override
    public void visit(ResourceNode node) {
        item(menu, "&Open...", () -> view.activate(node));
        syncItems(node, node.loadContent());
    }
}
