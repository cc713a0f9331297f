package eldanex.gui;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.commons.collections.CollectionUtils;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.e.analysistab.AnalysisTab;
import t3.e.analysistab.AnalysisWindow;
import t3.analysis.schema.Schema;
import t3.cloud.AtlasCluster;
import t3.eldanex.gui.bookmark.BookmarkTab;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingTab;
import t3.eldanex.gui.documents.tab.DocumentTab;
import t3.eldanex.gui.editor.EditorView;
import t3.eldanex.gui.index.IndexTab;
import t3.eldanex.gui.intellishell.IntelliShellView;
import t3.eldanex.gui.intellishell.script.panel.IntelliShellScriptPanel;
import t3.eldanex.gui.mapreduce.MapReduceView;
import t3.eldanex.gui.migrationfromsql.MigrationFromSqlTab;
import t3.eldanex.gui.migrationtosql.MigrationToSqlTab;
import t3.eldanex.gui.modules.ModuleView;
import t3.eldanex.gui.navigator.AccessLabelProvider;
import t3.eldanex.gui.notifications.NotificationArea;
import t3.eldanex.gui.overview.OverviewPanel;
import t3.eldanex.gui.panels.PanelView;
import t3.eldanex.gui.queries.QueryView;
import t3.eldanex.gui.reschema.ReschemaTab;
import t3.eldanex.gui.reschema.ReschemaUnit;
import t3.eldanex.gui.reschema.UnitNameValidator;
import t3.eldanex.gui.reschema.input.UnitNameInput;
import t3.eldanex.gui.sqltab.SqlTabPanel;
import t3.eldanex.gui.tools.ToolPanel;
import t3.eldanex.gui.tools.ToolView;
import t3.eldanex.gui.treeitems.TreeItemTab;
import t3.eldanex.gui.views.ViewResultsView;
import t3.eldanex.gui.views.ViewTab;
import t3.eldanex.mongodb.app.AppController;
import t3.task.BsonFolderImportItem;
import t3.folders.gui.FolderView;
import t3.sqlnosql.connections.SqlConnection;
import t3.sqlnosql.context.SqlConnectionContext;
import t3.utils.Feature;
import t3.utils.FeatureGate;
import t3.utils.FutureHelper;
import t3.utils.analytics.UsageLogger;
import t3.utils.atlas.MongoDbAtlasFind;
import t3.utils.connman.ConnectTrigger;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionTasks;
import t3.utils.connman.Driver;
import t3.utils.connman.SqlConnectionStore;
import t3.utils.context.TabContext;
import t3.utils.context.panel.PanelController;
import t3.utils.context.panel.TabPanelModel;
import t3.utils.docsview.DocumentsView;
import t3.utils.export.imports.AccessEditingSupport;
import t3.utils.export.imports.BsonFolderImportPanel;
import t3.utils.export.imports.CollectionImportPanel;
import t3.utils.export.imports.ImportPanel;
import t3.utils.export.imports.JsonImportPanel;
import t3.utils.export.imports.sql.SqlImportPanel;
import t3.utils.export.items.DatabaseExportItem;
import t3.utils.export.items.ExportItem;
import t3.utils.export.wizard.model.formats.ExportFormat;
import t3.utils.export.wizard.ui.ExportPanel;
import t3.utils.gui.input.InputDialog;
import t3.utils.gui.messages.MessageBoxes;
import t3.utils.listeners.ShellEventListener;
import t3.utils.mapreduce.MapReduceSource;
import t3.utils.settings.AppSettings;
import t3.utils.settings.IniSettings;
import t3.utils.tabs.ItemUtils;
import t3.utils.tabs.folder.ClosableTab;
import t3.utils.tabs.folder.Tab;
import t3.utils.tabs.folder.TabContent;
import t3.utils.tabs.folder.TabControl;
import t3.utils.tabs.folder.TabDocument;
import t3.utils.tabs.folder.TabFolder;

/**
 * Routes tree and menu actions into tabs of the selected document in tabFolder, and forwards
 * tab-state calls to the navigator.
 */
public final class ConnectionTreeActions implements ShellEventListener {

  final Shell shell;

  private AppController appService;

  private AnalysisWindow schemaProvider;

  private NotificationArea notificationArea;

  TabFolder tabFolder;

  private AccessLabelProvider navigator;

  /**
   * When true, openServerStatus only refreshes the data session and opens no tab.
   */
  private boolean busy;

  /**
   * Each find method casts whatever findView returns for the requested class; a null result stays
   * null, so callers must check before use.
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

  TabContent findTabView(Tab data) {
    return (TabContent) data.findView(TabContent.class);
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
   * The checks run in a fixed order, and the first match wins: an active ActivePrototype, then
   * QueryView, ViewResultsView, DocumentTab, SqlTabPanel, MapReduceView, then IntelliShellView.
   * Returns null when the tab holds none of these.
   */
  protected DocumentsView findContentView(Tab data) {
    ActivePrototype aeView = findActivePrototype(data);
    QueryView queryView = findQueryView(data);
    ViewResultsView viewResultsView = findViewResultsView(data);
    DocumentTab documentView = findDocumentView(data);
    SqlTabPanel sqlTabPanel = findSqlTabPanel(data);
    IntelliShellView scriptView = findIntelliShellView(data);
    MapReduceView mapReduceView = findMapReduceView(data);

    // An ActivePrototype that is present but not active is passed over, so a query or other view
    // in the same tab takes precedence.
    if (aeView != null && aeView.isActive()) {
      return aeView;
    } else if (queryView != null) {
      return queryView;
    } else if (viewResultsView != null) {
      return viewResultsView;
    } else if (documentView != null) {
      // From here on, the documents view is taken from inside the panel rather than the panel
      // itself.
      return documentView.getDocumentsView();
    } else if (sqlTabPanel != null) {
      return sqlTabPanel.getDocumentsView();
    } else if (mapReduceView != null) {
      return mapReduceView.getDocumentsView();
    } else if (scriptView != null) {
      return scriptView.getDocumentsView();
    } else {
      return null;
    }
  }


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

  public String getLastSelectedLanguage() {
    return IniSettings.getInstance().getSection(
        "CodeGeneration").getValue(
            "lastSelectedLanguage");
  }

  /**
   * The handler is installed on the given window straight away, so a null argument fails here.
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



  public void setTabInput(List input) {
    navigator.getDataSession().getViewer().setInput(input);
  }

  public void setTabEnabled(boolean enabled) {
    navigator.getDataSession().setEnabled(enabled);
  }

  private void openCsvImportTab(Connection connection, String database,
      String collection) {
    final TabDocument document = tabFolder.getSelectedDocument();
    final ClosableTab tab = document.getTab().openTab(document, false);
    tab.setShowClose(true);
    String name = "CSV Import";
    tab.setText(name);
    tabFolder.showTab(tab);
    tab.setControl(AccessEditingSupport.create(document, tab, null, connection, database, collection));
    // Actions are enabled only after the control is set, as in the other import tabs.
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

  public ImportPanel openImportTab(Connection connection, String database,
      String collection) {
    final TabDocument document = tabFolder.getSelectedDocument();
    // Passes -1 as the index, the same value openBsonFolderImport forwards to
    // openBsonFolderImportAt.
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

    // Nothing is logged or opened once the shell is gone.
    if (this.getShell().isDisposed()) {
      return;
    }
    // For MONGODUMP, the tab is not opened when containsMongodump reports true. The usage log
    // below is then skipped as well.
    if (ExportFormat.MONGODUMP.equals(targetFormat) && this.containsMongodump(exportables)) {
      return;
    }


    // Logged only after both early returns, so the log matches tabs that actually open.
    UsageLogger.INSTANCE.logOpenExportTab(exportables, targetFormat, migrateTo);

    final TabDocument document = tabFolder.getSelectedDocument();
    final ClosableTab tab = document.getTab().addTab(document);
    tab.setShowClose(true);

    final ExportPanel aev = ExportPanel.create(document, tab);

    // Items and format are set before the panel becomes the tab's control and the tab is shown.
    aev.setExportItems(exportables, targetFormat);
    tab.setText("Export");

    tab.setControl(aev);

    tabFolder.showTab(tab);
    enableBasicActions(getShell());
  }

  /**
   * Every element must be a DatabaseExportItem, or the cast throws. The lookup runs per item in
   * list order and stops at the first item whose result is null; an empty list returns false.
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
   * Returns false without opening anything when the SQL_IMPORT feature check fails; otherwise
   * returns true.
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

    tab.setControl(SqlImportPanel.create(document, tab, conn, database,
        collection));
    tabFolder.showTab(tab);

    // we shall enable the buttons after the view is given its control
    enableReadOnlyActions(getShell());
    return true;
  }

  /**
   * Returns false when the RESCHEMA feature check fails. The tab is created and shown before any
   * prompt, so it stays open even if the dialog is cancelled.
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

      InputDialog dialog = new InputDialog(getShell(), askReschemaFrameworkName);

      // The unit is added only when open() returns 0; any other result leaves the tab empty.
      if (dialog.open() == 0) {
        reschemaTab.addUnit(askReschemaFrameworkName.getValue(),
            new ReschemaUnit(conn.getConnectionConfig().getId(), database, collection));
      }
    }
    return true;
  }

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
   * Returns false when the SQL_MIGRATION feature check fails; the usage log and the tab come only
   * after it passes.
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
    // load is handed to ItemUtils.runLater instead of being called directly. This happens after
    // the control is set and the tab is shown.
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
    SqlConnectionStore connections = SqlConnectionStore.getInstance();
    ConnectionTasks ct = new ConnectionTasks(this.getShell());
    ct.setHandler(connections::handleConnection);

    ct.setConnection(connection);

    ListenableFuture future = connections.connect(connection,
        ConnectTrigger.CONNECT, ct);

    // A null from the store means no connection attempt was started, and callers receive null.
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
   * Both the null-id and unknown-id cases call onFailure with null rather than an exception, and
   * neither logs more than a warning.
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
   * The container is the given Tab, not necessarily tabFolder; openCollectionTabFor passes
   * tabFolder.
   */
  private CollectionTab createCollectionTab(Tab tab, String namespace,
      String entity, Connection server) {
    TabDocument document = tab.getSelectedDocument();

    // addTab is used here instead of openTab, and the new tab is shown only after
    // CollectionTab.create has built its content.
    ClosableTab embed = tab.addTab(document);
    embed.setShowClose(true);

    CollectionTab panel = CollectionTab.create(document, this, server, embed,
        namespace, entity);

    tab.showTab(embed);

    return panel;
  }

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

  private ViewTab openTitledView(String label, Connection connection,
      String database, String entity, String view) {
    final TabDocument document = tabFolder.getSelectedDocument();
    final ClosableTab tab = tabFolder.openTab(document, false);

    // The panel is created before the close button and label are set.
    final ViewTab panel = ViewTab.create(document, this,
        connection, database, entity, view, tab);
    tab.setShowClose(true);

    tab.setText(label);
    tabFolder.showTab(tab);
    return panel;
  }


  private ClosableTab createTab(String label, TabControl control) {
    final TabDocument document = tabFolder.getSelectedDocument();
    final ClosableTab tab = tabFolder.addTab(document);
    tab.setShowClose(true);

    tab.setText(label);
    tab.setControl(control);
    tabFolder.showTab(tab);
    return tab;
  }

  /**
   * Acts on the currently selected document through openServerStatus.
   */
  public void refreshCurrentTab() {
    TabDocument document = this.tabFolder.getSelectedDocument();
    openServerStatus(document);
  }

  /**
   * Opens a map-reduce tab for the content of the document's tab. In the locked, busy or
   * invalid-title cases it refreshes the data session instead.
   */
  public void openServerStatus(TabDocument document) {
    Tab tab = document.getTab();
    // A missing or disposed tab is ignored without refreshing.
    if (tab == null || tab.isDisposed()) {
      return;
    }

    TabContent view = findTabView(tab);
    DataSession manager = navigator.getDataSession();

    // The lock and busy checks come before the content checks, so a locked session is refreshed
    // even when the view is valid.
    if (manager.isLocked() || busy) {
      manager.refresh();
      return;
    }

    if (view == null || this.isInvalidTitle(
        view.getNamespace()) || this.isInvalidTitle(
            view.getEntity())) {
      manager.refresh();
      return;
    }

    if (view instanceof MapReduceSource) {
      // A SessionPrototype that is also a MapReduceSource only gets an info message and no tab.
      if (view instanceof SessionPrototype) {
        MessageBoxes.showInfo(this.getShell(), "Map-Reduce Tab",
            "Views do not support Map-Reduce operations");
        return;
      }

      MapReduceSource data = (MapReduceSource) view;

      openMapReduceTab(document, view.getConnection(), view.getNamespace(), view.getEntity(),
          data.getMap(), data.getReduce(), "" + data.getOut());
    } else {
      // Content that is not a MapReduceSource opens an empty map-reduce tab for the same namespace
      // and entity.
      openMapReduceTab(document, view.getConnection(), view.getNamespace(), view.getEntity(), null, null,
          null);
    }
  }

  /**
   * Returns null when the MAP_REDUCE feature check fails, so callers must allow for no view.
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

  void openValueSearchTab(TabDocument document, Connection server, String namespace,
      String entity) {
    if (!FeatureGate.check(this
        .getShell(), Feature.VALUE_SEARCH)) {
      return;
    }
    // The feature check comes first, so a blocked feature returns even for a disposed tab.
    Tab tab = document.getTab();
    if (tab == null || tab.isDisposed()) {
      return;
    }
    // The version check runs only for servers that report themselves unsupported, and it can stop
    // the search tab from opening.
    if (!server.isSupported() && !this.ensureServerVersion(
        document.getTab().getShell(), server, "Search Screen")) {
      return;
    }

    // Logged only after all three checks pass.
    UsageLogger.INSTANCE.logOpenedSearchTab();
    this.openSearchTab(document, namespace, entity, server);
  }

  /**
   * Returns the tab for the first selected tree item, or null if nothing is selected.
   */
  public TreeItemTab getSelectedTreeTab() {
    TreeItem[] items = navigator.getDataSession().getSelectedItems();
    if (items == null || items.length == 0) {
      return null;
    }
    // Only the first selected item is used, even when several are selected.
    return this.openStoredFunctions((Object) items[0].getData());
  }



}
