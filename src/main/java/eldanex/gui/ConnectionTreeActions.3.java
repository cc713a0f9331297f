package eldanex.gui;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;
import t3.eldanex.gui.aggregation.editor.AggregationEditor;
import t3.eldanex.gui.bookmark.BookmarkTab;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingTab;
import t3.eldanex.gui.index.IndexTab;
import t3.eldanex.gui.stats.AllStatsTab;
import t3.eldanex.gui.stats.CollectionStatsTab;
import t3.eldanex.gui.stats.DatabaseStatsTab;
import t3.eldanex.gui.stats.StatsTab;
import t3.eldanex.gui.tree.ConnectionTreePane;
import t3.eldanex.gui.users.RolesTab;
import t3.eldanex.gui.users.UsersTab;
import t3.eldanex.gui.validation.ValidatorDialog;
import t3.eldanex.mongodb.app.AppController;
import t3.tasks.gui.TasksTab;
import t3.utils.Feature;
import t3.utils.FeatureGate;
import t3.utils.connman.Connection;
import t3.utils.connman.ViewInfo;
import t3.utils.connman.version.ServerVersion;
import t3.utils.conntree.CollectionNode;
import t3.utils.conntree.DatabaseNode;
import t3.utils.conntree.IndexNode;
import t3.utils.conntree.RoleNode;
import t3.utils.conntree.SchemaSource;
import t3.utils.conntree.User;
import t3.utils.conntree.folders.CollectionsNode;
import t3.utils.conntree.folders.RolesNode;
import t3.utils.conntree.folders.UsersNode;
import t3.utils.events.ShellEventListener;
import t3.utils.gui.dialogs.Dialogs;
import t3.utils.gui.dialogs.ServerVersionDialog;
import t3.utils.loaders.index.IndexDataLoader;
import t3.utils.settings.AppSettings;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.MainTab;
import t3.utils.swt.tabs.Tab;
import t3.utils.swt.tabs.TabContent;
import t3.utils.swt.tabs.TabContext;
import t3.utils.swt.tabs.TabDocument;
import t3.utils.usage.UsageLogger;

// Opens and creates tabs for views, indexes, users, roles, tasks and stats.
public final class ConnectionTreeActions implements ShellEventListener {

    final Shell	shell;
    private AppController		appService;
    private ConnectionTreePane		navigator;

    MainTab tabFolder;
    /**
     * While busy is true, the open-selection actions ignore the active editor and work from the
     * tree selection only.
     */
    private boolean	busy;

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
        // Return null when the owner document has no live tab. The server-version prompt below is
        // parented on that tab's shell.
        if (tab == null || tab.isDisposed())
            return null;
        // 服务器版本未知时询问用户
        if (!connection.isServerVersionKnown() && !ensureServerVersion(ownerDoc.getTab().getShell(), connection, "Aggregation Editor")) {
            // Returns null when the server version is unknown and the prompt is cancelled or
            // cannot be shown.
            return null;
        }
        // 记录使用情况
        UsageLogger.INSTANCE.logOpenedAggregationScreen();
        return createAggregationEditor(ownerDoc, database, collection, connection);
    }

    // 在tab folder中创建create view
    void openCreateView(Connection connection, String database, String collection) {
        if (tabFolder == null || tabFolder.isDisposed())
            return;
        // A view needs a known server version. If the user cancels the prompt, no tab is created.
        if (!connection.isServerVersionKnown() && !ensureServerVersion(tabFolder.getShell(), connection, "Create View")) {
            return;
        }
        UsageLogger.INSTANCE.logOpenedCreateView();
        TabDocument doc = tabFolder.newDocument();
        ClosableTab tab = tabFolder.addTab(doc);
        AggregationEditor.createForView(doc, 0, true, connection, database, collection, true, this, tab);
        tabFolder.showTab(tab);
    }

    // 在tab folder中创建create view
    void openCreateViewFor(SchemaSource parentCollectionNode) {
        // Opens the create-view tab for the node's own connection, database and collection.
        openCreateView(parentCollectionNode.getConnection(), parentCollectionNode.getDatabaseName(), parentCollectionNode.getCollectionName());
    }

    // 在tab folder中创建edit view
    void openEditView(Connection connection, String database, ViewInfo view) {
        if (tabFolder == null || tabFolder.isDisposed())
            return;
        // Same rule as for creating a view: no tab is added unless the server version is known or
        // the user picks one.
        if (!connection.isServerVersionKnown() && !ensureServerVersion(tabFolder.getShell(), connection, "Create View")) {
            return;
        }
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
        // Yields (tab, content) for the first open tab whose content is an instance of clazz, or
        // null when there is none.
        return ct == null ? null :
                // 构建一个包含两个对象的元组
                new Pair(ct, (TabContent) clazz.cast(ct.getContent()));
    }

    /**
     * Scans every Tab folder from Tab.getAllTabs(), skipping null and disposed ones, and returns
     * the first ClosableTab the test accepts. The test must return a non-null Boolean because the
     * result is unboxed. Returns null once the shell is disposed.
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
     * collection. Matching content is cast to DataTab, so clazz must be a DataTab type.
     * Objects.equals lets a null database or collection match only a null name.
     */
    @SuppressWarnings("unchecked")
	private Pair findExistingTab(Class clazz, Connection connection, String database, String collection) {
        if (shell.isDisposed()) {
            return null;
        }

        UUID internalId = connection.getConnectionData().getInternalId();
        // A tab with no connection gets id null. Returning here keeps such tabs from matching
        // through Objects.equals(null, null).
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
                    DataTab t = (DataTab) content;
                    UUID id = null;
                    if (t.getConnection() != null) {
                        id = t.getConnection().getConnectionData().getInternalId();
                    }
                    // The connection is compared by internal id, so two Connection objects for the
                    // same saved connection count as one.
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
    	TabContext editor = resolveEditorAction(tabFolder);
        Connection connection = null;
        String database = null;
        String name = null;
        // The editor context is only used when not busy. Otherwise all three values stay null and
        // the tree handles the open.
        if (editor != null && !busy) {
        	// 获得连接
            connection = editor.getConnection();
            // 获得数据库名称
            database = editor.getDatabaseName();
            // 获得collection名称
            name = editor.getCollectionName();
        }
        // With no usable connection, database or name from the editor, the connection tree opens
        // its own selected item.
        if (connection == null || isInvalidTitle(database) || isInvalidTitle(name)) {
            navigator.getConnectionTree().openSelectedItem();
            return;
        }
        // --------------------- 打开 ---------------------
        // 根据连接、数据库名称和collection名称获得view对象
        ViewInfo view = connection.findView(database, name);
        // A name that resolves to a view opens a view tab. Any other name is treated as a real
        // collection.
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
        
        // When duplicate tabs are disallowed, an existing tab for the same connection, database
        // and collection is selected in its folder. Its shell is activated, which may be another
        // window, and that tab is returned instead of a new one.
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
        // The connection's page size takes precedence. The application-wide setting applies only
        // when there is no connection.
        if (connection != null) {
        	// 来源于connection
            pageSize = connection.getConnectionData().getPageSize();
        } else {
        	// 来源于AppSettings
            pageSize = AppSettings.getInstance().getPageSize();
        }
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
        // Same page-size rule as for collection tabs: the connection's value first, then the
        // global setting.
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
        // Neither the feature gate nor the duplicate-tab setting is checked here, so every call
        // creates a tab.
        UsageLogger.INSTANCE.logOpenedReferenceView();
        CollectionTab control = createCollectionTab(database, collection, connection);
        // The query selects a single document by _id. The id text comes from the application's
        // JSON formatter.
        control.setQuery("{ _id: " + appService.getServices().getJsonFormatter().format(id).text + " }");
        control.executeQuery(1, 0);
        return control;
    }

    // add/modify index
    // 打开index tab
    IndexTab openIndexTab(Object obj) {
        CollectionNode collectionNode;
        String indexName = "";
        boolean isAdd;

        // A collection node means adding an index. An index node means modifying the named index.
        // Any other object returns null before anything is logged.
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

        // Placeholder collection nodes open no tab.
        if (collectionNode.isPlaceholder()) {
            return null;
        }

        String databaseName = collectionNode.getDatabaseName();
        String collName = collectionNode.getName();
        Connection connection = collectionNode.getConnection();
        
        // Index management aborts if the server version stays unknown.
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

            // An existing index's tab is titled with the index name. A new one is titled "Add
            // Index".
            tab.setText(indexName);
        }
        // 创建index tab
        IndexTab indexTab = IndexTab.create(doc, this, isAdd, connection, databaseName, collName, isAdd ? null : indexName, tab);
        // 在UI上的进度条
        indexTab.showProgress();
        if (!isAdd) {
        	// 获得索引定义
            appService.fetchIndexDefinition(connection, collectionNode.getDatabaseName(), collectionNode.getName(), indexName, definition -> {
                // 加载模型
                indexTab.loadModel(definition);
                // The callback's return value is not used; null only satisfies the function type.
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
        // The tab is added to the folder that owns the new document.
        ClosableTab tab = doc.getTab().addTab(doc);
        tab.setShowClose(true);
        tab.setText("Data Masking");
        DataMaskingTab dataMaskingtab = DataMaskingTab.create(doc, tab, connection, databases);
        // 内容设置为DataMaskingTab
        tab.setControl(dataMaskingtab);
        // 选中
        tabFolder.showTab(tab);
        // Close actions are enabled only after the tab is shown.
        enableCloseActions(getShell());
        return true;
    }

    // 对选中的tree item打开索引tab
    IndexTab selectedIndexTab() {
        // 选中items
        TreeItem[] selTreeItem = navigator.getConnectionTree().getSelectedItems();
        if (selTreeItem == null || selTreeItem.length == 0) {
            return null;
        }
        // Only the first selected tree item is used. With an empty selection nothing opens.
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
        // Validators apply only to real collection nodes, not placeholders or other node types.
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
        // The shell is captured before the asynchronous fetch. The callback checks for disposal
        // first because the window may close before the result arrives.
        Shell shell = getShell();
        // 查询validator
        appService.fetchValidationInfo(connection, databaseName, collectionName, g -> {
            if (shell.isDisposed()) {
                return null;
            }
            // A read error is shown and the dialog does not open.
            if (g.error != null) {
                Dialogs.showError(shell, "Validator", "Could not read validation information", g.error);
                return null;
            }
            ValidatorDialog dlg = new ValidatorDialog(shell, connection, databaseName);
            dlg.setCollectionName(collectionName);
            dlg.setValidationInfo(g);
            int r = dlg.open();
            // JFace returns 0 (OK) when the dialog is confirmed. Any other code cancels without
            // sending an update.
            if (r != 0)
                return null;
            // send updated info
            appService.updateValidator(connection, databaseName, collectionName, dlg.getValidator(),
                    e -> {
                        // The update reports its result asynchronously. Only a failure produces a
                        // message.
                        if (e != null) {
                            Dialogs.showError(shell, "Validator", "Could not add validator", e);
                        }
                    });
            return null;
        });
    }
    
    // 询问用户服务器版本
    private boolean ensureServerVersion(Shell shell, Connection connection, String title) {
        // When no dialog can be shown, this counts as a cancel and every caller aborts.
        if (SwtUtils.cannotShowDialog(shell)) {
            return false;
        }
        // 弹出窗口
        ServerVersionDialog dlg = new ServerVersionDialog(shell, title);
        if (dlg.open() != 0)
            return false;
        // The chosen version is stored on the connection. Callers prompt only while
        // isServerVersionKnown() is false.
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
        
        // Usage is logged before the null-connection check, so a call with no connection is still
        // counted.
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
            // Servers older than 3.0 get an informational message and no tab. This check runs only
            // after the version is known or chosen.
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
        // The user list is refreshed last, after the tab is attached and shown.
        usersTab.refresh();
        return usersTab;
    }

    // 对选中的items打开users tab
    UsersTab openUsersTabForSelection() {
    	Connection connection = null;
        String databaseName = null;
        String userName = null;
        // 当前编辑器
        TabContext se = resolveEditorAction(tabFolder);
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
            // An empty tree selection shows a warning and returns focus to the tree.
            if (treeItems == null || treeItems.length == 0) {
            	// 弹框提示
                Dialogs.showWarning(dlg.getTree().getShell(),
                        "Users Tab", "Please select a database in the connection tree in the left-hand pane.");
                dlg.getTree().setFocus();
                return null;
            }
            // 不为空，则指向第一个元素，所以为选中第一个元素
            Object obj = treeItems[0].getData();
            if (obj instanceof DatabaseNode) {
            	// tree item时database node
                connection = ((DatabaseNode) obj).getConnection();
                // A missing name becomes "", so the tab title reads "Users: " rather than "Users:
                // null".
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
                Dialogs.showWarning(dlg.getTree().getShell(),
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
            // Roles follow the same 3.0 minimum as users.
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
        // Roles are refreshed after the tab is shown, just as users are.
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
        TabContext se = resolveEditorAction(tabFolder);
        if (se != null && !busy) {
        	// 获得连接
            connection = se.getConnection();
            // 获得数据库名字
            databaseName = se.getDatabaseName();
        }
        if (connection == null || isInvalidTitle(databaseName)) {
            // 树
            DataSession dlg = navigator.getConnectionTree();
            //  选中的treeItems
            TreeItem[] treeItems = dlg.getSelectedItems();
            if (treeItems == null || treeItems.length == 0) {
            	// 弹框提示
                Dialogs.showWarning(dlg.getTree().getShell(),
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
                 // A role is preselected only for a single selection.
                 if (treeItems.length == 1) {
                    // if selected just one role
                    roleId = ((RoleNode) obj).getName();
                }
            } else {
            	// 提示信息
                Dialogs.showWarning(dlg.getTree().getShell(),
                        "Roles Tab", "Please select a database in the connection tree in the left-hand pane.");
                dlg.getTree().setFocus();
                return null;
            }

            // The non-native database check runs only on the tree-selection path. Names taken from
            // the active editor go straight to openRolesTab.
            if (DatabaseNode.isNonNative(databaseName)) {
            // disable on non-native databases, e.g. $external
                Dialogs.showWarning(dlg.getTree().getShell(), "Roles Tab", "This operation is not available on $external.");
                dlg.getTree().setFocus();
                return null;
            }
        }
        return openRolesTab(connection, databaseName, roleId);
    }

    // 打开task tabs
    public TasksTab openTasksTab() {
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
        // An open Query Manager is reused. Close actions are cleared on the main tab folder's
        // shell only on this reuse path.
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
        TreeItem[] treeItems = navigator.getConnectionTree().getSelectedItems();
        if (treeItems == null || treeItems.length == 0)
            return null;
        Object obj = treeItems[0].getData();
        if (!(obj instanceof CollectionNode))
            return null;
        CollectionNode node = (CollectionNode) obj;
        // Placeholder collections have no stats.
        if (node.isPlaceholder()) {
            return null;
        }
        DatabaseNode db = node.getDatabaseNode();
        Connection cc = node.getConnection();
        // Stats tabs are not reused. Each call opens a new tab titled "Stats: db.collection", for
        // example "Stats: shop.orders".
        StatsTab stats = CollectionStatsTab.create(tabFolder.newDocument(), this, cc);
        addStatsTab("Stats: " + db.getName() + "." + node.getName(), stats);
        stats.setDatabaseName(db.getName());
        stats.setCollectionName(node.getName());
        stats.refresh();
        return stats;
    }

    // 打开数据库stats收集
    StatsTab openDatabaseStats() {
        TreeItem[] treeItems = navigator.getConnectionTree().getSelectedItems();
        if (treeItems == null || treeItems.length == 0)
            return null;
        Object obj = treeItems[0].getData();
        DatabaseNode db;
        // Database stats accept a database node, a collections folder, or a collection node. Each
        // resolves to its database node.
        if (obj instanceof DatabaseNode) {
            db = (DatabaseNode) obj;
        } else if (obj instanceof CollectionsNode) {
            db = ((CollectionsNode) obj).getDatabaseNode();
        } else if (obj instanceof CollectionNode) {
            db = ((CollectionNode) obj).getDatabaseNode();
        } else {
            return null;
        }
        // Virtual databases have no stats, so no tab opens.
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
        TreeItem[] treeItems = navigator.getConnectionTree().getSelectedItems();
        if (treeItems == null || treeItems.length == 0)
            return null;
        Object obj = treeItems[0].getData();
        // All stats opens only from a database node itself, not from its folders or collections.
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
}
