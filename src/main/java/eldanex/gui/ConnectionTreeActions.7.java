package eldanex.gui;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.functions.StoredFunctionsEditor;
import t3.eldanex.gui.gridfs.BucketEditor;
import t3.eldanex.gui.navigator.ConnectionNavigator;
import t3.eldanex.gui.security.RoleEditor;
import t3.eldanex.gui.security.UserEditor;
import t3.eldanex.gui.shell.ShellQueryType;
import t3.eldanex.gui.views.editors.ViewEditor;
import t3.utils.Feature;
import t3.utils.FeatureGate;
import t3.utils.access.model.RoleDefinition;
import t3.utils.access.model.UserDefinition;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ViewDefinition;
import t3.utils.conntree.BucketNode;
import t3.utils.conntree.CollectionNode;
import t3.utils.conntree.ConnectionNode;
import t3.utils.conntree.DataSource;
import t3.utils.conntree.DatabaseNode;
import t3.utils.conntree.FunctionNode;
import t3.utils.conntree.IndexInfo;
import t3.utils.conntree.IndexNode;
import t3.utils.conntree.RoleNode;
import t3.utils.conntree.SchemaSource;
import t3.utils.conntree.UserNode;
import t3.utils.conntree.folders.FunctionsNode;
import t3.utils.conntree.folders.RolesNode;
import t3.utils.conntree.folders.SystemCollectionsNode;
import t3.utils.conntree.folders.UsersNode;
import t3.utils.events.ShellEventListener;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.usage.UsageLogger;
import t3.utils.widgets.ItemUtils;
import t3.utils.widgets.tabs.ClosableTab;
import t3.utils.widgets.tabs.ConnectionTabContent;
import t3.utils.widgets.tabs.Tab;
import t3.utils.widgets.tabs.TabContent;
import t3.utils.widgets.tabs.TabDocument;
import t3.utils.widgets.tabs.TabFolder;

/**
 * Reacts to shell events by keeping tree nodes, open editor tabs and connection state in step.
 * Every public handler does nothing once the shell is disposed.
 */
public final class ConnectionTreeActions implements ShellEventListener
{
    /**
     * Checked before each handler runs, and used as the parent of error dialogs.
     */
    final Shell                                     shell;

    // the tab folder
    TabFolder                                       tabFolder;

    /**
     * Supplies the session whose tree viewer is refreshed after each change.
     */
    private ConnectionNavigator                     navigator;

    private int[]                                   weights;

    /**
     * Opens the stored functions editor for the database of the given node.
     *
     * @param tn the node
     * @return the editor, or null if no database can be found for the node
     */
    public StoredFunctionsEditor openStoredFunctions(Object tn)
    {
        // A null node or an unsupported type returns null before usage is logged, so only opened
        // editors are counted.
        if (tn == null) return null;

        DatabaseNode dbn;
        // The node types from which a database can be reached. Any other type yields null.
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
        // The document is created first, because both the tab and the editor are built on it. The
        // editor becomes the tab's control before the tab is shown.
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
        // The tab info is built from the connection, database and bucket with the BUCKET type.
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
        // Without a connection or database node no editor can be matched, and the cache is left as
        // is.
        Connection conn = ctn.getConnection();
        if (conn == null) return;

        DatabaseNode dbn = ctn.getDatabaseNode();
        if (dbn == null) return;

        // Every Tab instance is scanned, and null or disposed ones are skipped.
        for (Tab ti : Tab.getInstances())
        {
            if (ti == null || ti.isDisposed())
                continue;

            for (ClosableTab ti2 : ti.getTabs())
            {
                TabContent items = ti2.getContent();

                if (items instanceof CollectionEditor)
                {
                    CollectionEditor fe = (CollectionEditor)items;
                    // Connections are matched by ConnectionInfo equality, not identity, together
                    // with the database and collection names. Editors without a connection never
                    // match.
                    if (fe.getConnection() != null && conn.getConnectionInfo().equals(fe.getConnection().getConnectionInfo())
                        && dbn.getName().equals(fe.getDatabaseName())
                        && ctn.getName().equals(fe.getCollectionName()))
                    {
                        fe.closeEditor();
                    }
                }
            }
        }

        // The cache entry is evicted even when no editor matched.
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
        // Nothing is done once the shell is disposed.
        if (shell.isDisposed()) return;
        // A set, so each database node is refreshed once, even when several removed sources share
        // it.
        Set<DatabaseNode> nodes = new HashSet<>();

        for (DataSource cn : list)
        {
            // get database node
            DatabaseNode dbn = cn.getDatabaseNode();
            if (dbn == null) return;

            // get connection tree node
            ConnectionNode ctn = dbn.getConnectionNode();
            if (ctn == null) return;

            // get connection
            Connection conn = ctn.getConnection();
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

                        // Collection sources close collection tabs and bucket editors, and view
                        // sources close view tabs and view editors. The cast below relies on all
                        // four of these being ConnectionTabContent.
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
                                // Bucket editors are matched by the source's bucket name, all
                                // other tabs by its name. A null name becomes "", so the equals
                                // calls below cannot throw.
                                if (item instanceof BucketEditor)
                                    cname = cn.getBucketName();
                                else
                                    cname = cn.getName();
                                if (cname == null) cname = "";

                                // A view editor closes only when it edits an existing view of this
                                // name, so an editor for a view not yet created stays open.
                                if ((cn instanceof SchemaSource) &&
                                    (items instanceof ViewEditor))
                                {
                                    ViewEditor di = (ViewEditor)item;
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
                    BucketNode
                        fsn = dbn.findBucket(cn.getBucketName());
                    if (fsn != null)
                        fsn.remove();
                }
            }
            else
                // no connection - nothing to do here, just quit
                return;

            // remove collection node
            cn.remove();
        }

        // refresh
        TreeViewer tree = navigator.getSession().getViewer();
        // refresh(…, true) rebuilds the children and their labels. update(…, null) redraws the
        // database node's own label.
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

        for (IndexNode in : indices)
        {
            // get collection node
            CollectionNode cn = in.getCollectionNode();
            // Indices without a collection node are skipped, and the rest are still processed.
            if (cn == null) continue;

            // update
            cn.updateIndex(in);

            // refresh
            DataSession s = navigator.getSession();
            // The collection is refreshed once per index, so indices on the same collection
            // refresh it repeatedly.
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
        if (shell.isDisposed()) return;

        // get collection node
        CollectionNode cn = in.getCollectionNode();

        // update
        cn.refreshIndex(in);

        // refresh
        DataSession s = navigator.getSession();
        // The whole database subtree is refreshed, not just the collection. Only the collection's
        // label is updated.
        s.getViewer().refresh(cn.getDatabaseNode(), true);
        s.getViewer().update(cn, null);
    }


    /**
     * Basic predicate for checking whether the given editor is from the given connection and database.
     */
    private boolean isFromDatabase(ConnectionTabContent fsi, Connection conn, String db)
    {
        // Same matching rule as elsewhere: equal ConnectionInfo and equal database name. An editor
        // without a connection never matches. conn and db must be non-null.
        return fsi.getConnection() != null &&
            conn.getConnectionInfo().equals(fsi.getConnection().getConnectionInfo()) &&
            db.equals(fsi.getDatabaseName());
    }

    /**
     * Returns a stream of all currently open editor items.
     */
    private Stream<TabContent> allEditorItems()
    {
        // The stream is lazy, so it sees the tabs that are open when the terminal operation runs.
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
        // isInstance and cast keep the stream typed as T, so callers can invoke editor-specific
        // methods without casting.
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
        if (shell.isDisposed()) return;
        if (StringUtils.isEmpty(fp)) return;

        // notify opened function editors
        findEditorsOf(StoredFunctionsEditor.class, conn, db)
            .forEach(editor -> editor.functionAdded(fp));

        // get database tree node
        DataSession s = navigator.getSession();
        // Unlike the other handlers, a missing database node returns here without a warning.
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
        // Both the old and the new name are required. Null and empty both count as missing.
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
        // When no node exists under the old name, one is created under the new name. A rename
        // therefore also works as an insert.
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
        // An empty list does nothing. A null list throws on this call.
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
        // The node is updated in place, so the viewer keeps the same element. refreshLabel is
        // needed because the label comes from the user model.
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
        // Closes every collection editor in every window, whatever its connection.
        for (Tab ti : Tab.getInstances())
        {
            if (ti == null || ti.isDisposed()) continue;
            ClosableTab[] tabs = ti.getTabs();

            for (ClosableTab ti2 : tabs)
            {
                TabContent items = ti2.getContent();

                if (items instanceof CollectionEditor)
                {
                    CollectionEditor fe = (CollectionEditor)items;
                    fe.closeEditor();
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
        if (dbn == null) return;

        dbn.getName();

        // get connection tree node
        ConnectionNode ctn = dbn.getConnectionNode();
        if (ctn == null) return;

        // get connection
        Connection conn = ctn.getConnection();
        // Only collections are renamed at the connection. Other sources are renamed in the tree
        // only. With no connection, the tree is left unchanged.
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
        // No dialog is shown once the shell is disposed.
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
        // Nodes are added only when the collections folder is loaded. Otherwise cn stays null, and
        // a tab or shell is still opened.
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
            // The node is revealed after the refresh so that the viewer already has an item for
            // it.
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

        // The database is refreshed whether or not the views folder was loaded.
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
        DatabaseNode dbn = s.findDatabaseNode(conn, db);
        if (dbn == null)
            return;

        // create resolvers
        Consumer<Boolean> succeed = (refresh)  -> {
            // if should refresh, do it
            if (refresh)
                dbn.forEachFolder(node -> {
                    // This may run from the loadViews callback, when the tree can already be gone.
                    // Refreshing a disposed tree is skipped.
                    if (!ItemUtils.isDisposed(s.getViewer().getTree()))
                        s.getViewer().refresh(node, true);
                });

            // get the old schema node
            SchemaSource sn = dbn.findView(mview.name);
            // If no view by this name is in the tree, nothing is replaced at the connection and no
            // tab is opened.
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

        // Shows a fixed message. The throwable itself is not put in the dialog.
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
        // No dialog is shown once the shell is disposed.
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

        // A set, so each connection node is refreshed once, however many of its databases are
        // removed.
        Set<ConnectionNode> nodes = new HashSet<>();
        for (DatabaseNode dtn : list)
        {
            // get connection node
            ConnectionNode ctn = dtn.getConnectionNode();
            if (ctn == null) return;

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

                        // Only collection editors are closed when a database goes. Other tab types
                        // for it stay open.
                        if (items instanceof CollectionEditor)
                        {
                            CollectionEditor fe = (CollectionEditor)items;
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
                // no connection - nothing to do here, just quit
                return;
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

}
