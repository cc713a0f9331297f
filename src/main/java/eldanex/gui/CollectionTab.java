/*
 * Shows one database collection in a closable tab, built either new through create or from a saved
 * CollectionTabState through the package-private constructor. Both paths register the tab for
 * connection events and unregister it on dispose, so rename and connection-change notifications
 * reach only live tabs. saveState gathers each sub-state plus the database and collection names,
 * and the restoring constructor reads those back, repeating part of the restore once its
 * connection callback runs.
 */
package eldanex.gui;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import t3.utils.ConnectionChangeListener;
import t3.utils.NameFormatter;
import t3.utils.TabKind;
import t3.utils.TabTitles;
import t3.utils.connman.Connection;
import t3.utils.editor.NameMapper;
import t3.utils.editor.RemoveUserListener;
import t3.utils.gui.TabContent;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.conntree.DataSource;
import t3.utils.conntree.DatabaseNode;
import t3.utils.settings.AppSettings;
import t3.utils.state.WidgetContext;
import t3.utils.state.WidgetState;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.tabs.ClosableTab;

public final class CollectionTab extends ActivePrototype implements ConnectionChangeListener, TabContent<Object> {
    /**
     * Used by resolveName; assigned at the end of both constructors.
     */
    private NameMapper nameResolver;

    private static final String TAB_TYPE_NAME = "CollectionTab";

    /**
     * Callers outside the class build tabs here, because postCreate has to run after the
     * constructor has completely finished.
     */
    public static CollectionTab create(Composite parent, ConnectionTreeActions appWindow, Connection connection,
                                       ClosableTab tabItem, String type, String name) {
        CollectionTab collectionTab = new CollectionTab(parent, appWindow, connection, tabItem, type,
                name);
        collectionTab.postCreate();
        return collectionTab;
    }

    private CollectionTab(Composite parent, ConnectionTreeActions appWindow, Connection connection,
                          ClosableTab tabItem, String type, String name) {
        super(parent, appWindow, connection, tabItem, type, name);
        // The dispose listener on the next line removes this registration when the tab is
        // disposed.
        ConnectionTreeActions.getInstance().getConnectionEvents().addListener(this);
        addDisposeListener(event -> ConnectionTreeActions.getInstance().getConnectionEvents().removeListener(this));

        updateTabTitle();
        initContent();

        nameResolver = new NameMapper();

        if (AppSettings.getInstance().isAutoLoadEnabled()) {
            // Deferred to a later event-loop turn so the query starts only after construction and
            // postCreate; the tab may already be closed by then, hence the disposed check.
            Display.getCurrent().asyncExec(() -> {
                if (isDisposed()) {
                    return;
                }
                queryDeferred = false;
                runQuery();
            });
        }
    }

    CollectionTab(final CollectionTabState state, final WidgetContext context) {
        // No connection is passed in; the database and collection names come from the keys that
        // saveState writes, and the connection is set up by connect below.
        super((Composite) context.get("parent"), (ConnectionTreeActions) context.get("appWindow"), null,
                (ClosableTab) context.get("tabItem"), (String) state.get("query.database"),
                (String) state.get("query.collection"));
        ConnectionTreeActions.getInstance().getConnectionEvents().addListener(this);
        addDisposeListener(event -> ConnectionTreeActions.getInstance().getConnectionEvents().removeListener(this));
        updateTabTitle();

        pendingConnect = false;
        restoreQueryState(state);
        restoreFilterState(state);
        restoreSettings(state);
        restoreViewState(state);
        restoreLayoutState(state);
        // Once connected, editor, sort and lock state are restored, and query and filter state are
        // applied a second time; finishRestore runs last.
        connect(state, connection -> {
            getParent().redraw();

            runLater(() -> {
                restoreEditorState(state);
                applyReadOnlyLock();
                updateControls();
                restoreQueryState(state);
                restoreSortState(state);
                restoreFilterState(state);

                finishRestore();
            });
        });
        nameResolver = new NameMapper();
    }

    @Override
    protected void updateTabTitle() {
        final ClosableTab tabItem = getTabItem();
        // The tab item may be null or disposed, in which case the title is left alone.
        if (ItemUtils.isNullOrDisposed(tabItem)) {
            return;
        }
        TabTitles.apply(tabItem, TabKind.COLLECTION, Connection.formatDatabaseLabel(getConnection(), databaseName),
                Connection.formatCollectionLabel(getConnection(), databaseName, collectionName));
    }

    @Override
    protected void applyReadOnlyLock() {
        // A missing lock button counts as unlocked.
        setReadOnly(readOnlyLockButton != null && readOnlyLockButton.getSelection(), true);
    }

    @Override
    protected String resolveName(String name) {
        final String parsedName = nameResolver.lookup(name);
        // Names the mapper does not know pass through unchanged, so a null lookup for "users"
        // returns "users".
        return (parsedName == null) ? name : parsedName;
    }

    @Override
    public void refreshLayout(int oldWidth, int oldHeight, boolean rightToLeft) {
        applyPaneLayout(getPaneLayout());
        super.refreshLayout(oldWidth, oldHeight, rightToLeft);
    }

    /**
     * 如果有JSON编辑器存在未保存的修改，显示一个对话框询问用户是否丢弃这些修改；否则交由父类处理。
     */
    @Override
    public boolean confirmDiscardChanges() {
        // The pair holds an editor container with unsaved changes, or null when there is none, and
        // the number of modified editors.
        final Pair<RemoveUserListener, Integer> returnVal = findModifiedEditors();
        final RemoveUserListener container = returnVal.getFirst();
        int modifiedCount = returnVal.getSecond();

        if (container != null) {
            container.bringToFront();
            String jsonStr = "editor has";
            String buttonLabel = "Discard Unsaved Changes";

            // Wording follows the count: 1 gives "1 JSON editor has unsaved changes." with a
            // discard button, while 3 gives "3 JSON editors have unsaved changes." with a
            // discard-all button.
            if (modifiedCount != 1) {
                jsonStr = "editors have";
                buttonLabel = "Discard All Unsaved Changes";
            }
            int result = MessageDialogs.open(container.getShell(), "JSON",
                    modifiedCount + " JSON " + jsonStr + " unsaved changes.", 3,
                    new String[]{buttonLabel, "Cancel Closing"}, 0);
            // Only the first button, index 0, allows closing; cancelling or any other result keeps
            // the tab open.
            return result == 0;
        } else {
            return super.confirmDiscardChanges();
        }
    }

    @Override
    public boolean canClose(boolean abandonChanges) {
        if (abandonChanges) {
            return true;
        } else {
            return confirmDiscardChanges();
        }
    }

    @Override
    public void onCollectionRenamed(Connection connection, DatabaseNode databaseNode, DataSource collection,
                                    String newName) {
        final ClosableTab tabItem = getTabItem();
        if (ItemUtils.isNullOrDisposed(tabItem)) {
            return;
        }
        // The event applies only when connection id, database name and collection name all match
        // this tab; a null argument never matches.
        if (connection != null && databaseNode != null && collection != null
                && getConnection().getId().equals(connection.getId())
                && getDatabaseName().equals(databaseNode.getName())
                && getCollectionName().equals(collection.getName())) {
            setCollectionName(newName);
            // The title is rebuilt from the node's name and alias and the new collection name,
            // then the query target and toolbar follow the new name.
            TabTitles.apply(tabItem, TabKind.COLLECTION,
                    NameFormatter.format(databaseNode.getName(), databaseNode.getAlias()),
                    NameFormatter.format(newName, collection.getAlias()));
            setQueryTarget(databaseNode.getName(), newName);
            refreshToolbar();
        }
    }

    @Override
    public void onConnectionChanged(Connection connection, String type, String name) {
        // Connections are matched by equal settings, and the type argument is compared with this
        // tab's database name.
        if (connection != null && getConnectionSettings() != null
                && getConnectionSettings().equals(connection.getSettings())) {
            // A null name covers every collection in that database, so for type "shop" and a null
            // name any tab on "shop" closes its connection and re-sets its query target.
            if (getDatabaseName() != null && getDatabaseName().equals(type)
                    && (name == null
                    || (getCollectionName() != null && getCollectionName().equals(name)))) {
                closeConnection();
                setQueryTarget(databaseName, collectionName);
            }
        }
    }

    public final CollectionTabState saveState() {
        final CollectionTabState state = new CollectionTabState();
        saveConnectionState(state);
        saveQueryState(state);
        saveFilterState(state);
        saveViewState(state);
        saveEditorState(state);
        saveSortState(state);
        saveSettings(state);
        saveLayoutState(state);
        // Written under the keys the restoring constructor reads back.
        state.put("query.database", getDatabaseName());
        state.put("query.collection", getCollectionName());
        return state;
    }

    @Override
    protected void saveSettings(final WidgetState settings) {
        settings.put("readOnlyLock", readOnlyLockButton != null && readOnlyLockButton.getSelection());
        super.saveSettings(settings);
    }

    @Override
    protected void restoreSettings(final WidgetState settings) {
        super.restoreSettings(settings);
        // States below version 2 carry no readOnlyLock entry, so they skip this step, as do tabs
        // without a live lock button.
        if (settings.getVersion() >= 2 && !ItemUtils.isNullOrDisposed(readOnlyLockButton)) {
            readOnlyLockButton.setSelection((Boolean) settings.get("readOnlyLock"));
        }
    }

    @Override
    public WidgetState getState() {
        // Each call builds a new snapshot through saveState.
        return saveState();
    }
}
