package t3.eldanex.gui.sqltab;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.mongodb.client.MongoCursor;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import eldanex.gui.ConnectionTreeActions;
import eldanex.gui.DatabaseInfoBar;
import eldanex.gui.InfoBarBase;
import eldanex.gui.TargetKind;
import t3.eldanex.gui.bookmarks.BookmarkHost;
import t3.eldanex.gui.hints.HintsToolbar;
import t3.eldanex.gui.hints.toggle.HintsRefresher;
import t3.eldanex.gui.bookmark.EditorState;
import t3.eldanex.gui.bookmark.ExpansionState;
import t3.eldanex.gui.bookmark.QueryEditor;
import t3.eldanex.gui.bookmark.ShareResourceDialog;
import t3.eldanex.gui.querycode.CodeContext;
import t3.eldanex.gui.querycode.QueryCodePanel;
import t3.eldanex.gui.store.BookmarkTarget;
import t3.eldanex.gui.store.QueryBookmark;
import t3.eldanex.gui.store.StoreKind;
import t3.eldanex.gui.store.StoreModel;
import t3.eldanex.mongodb.completion.sql.AutoSuggestSource;
import t3.eldanex.mongodb.completion.sql.SqlConnectionSource;
import app.sharing.LockManager;
import t3.utils.DatabaseListener;
import t3.utils.Editor;
import t3.utils.EmptyQueryFilter;
import t3.utils.Feature;
import t3.utils.FeatureGate;
import t3.utils.FileType;
import t3.utils.LinkedItem;
import t3.utils.MenuHost;
import t3.utils.NamedThread;
import t3.utils.ScriptDocument;
import t3.utils.ScriptFiles;
import t3.utils.TabTitles;
import t3.utils.TitleKind;
import t3.utils.bookmark.ui.HistoryBookmarkManagerDialog;
import t3.utils.bookmarks.manager.ui.ManagerAction;
import t3.utils.bookmark.ui.ManagerTab;
import t3.utils.bookmark.ui.TabKind;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsViewKind;
import t3.utils.docsview.QueryResultView;
import t3.utils.docsview.ResultPanel;
import t3.utils.docsview.ResultsView;
import t3.utils.docsview.cursor.CursorResultsView;
import t3.utils.editor.EditorKind;
import t3.utils.editor.code.CodeEditor;
import t3.utils.execution.queries.AggregateQuery;
import t3.utils.execution.queries.ExecutedQuery;
import t3.utils.execution.queries.FindQuery;
import t3.utils.explain.ExplainMode;
import t3.utils.explain.panel.ExplainPanel;
import t3.utils.export.ExportOptions;
import t3.utils.gui.FocusArea;
import t3.utils.gui.MenuItemWithIcon;
import t3.utils.gui.ShortcutHandler;
import t3.utils.gui.TabNavigable;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.notifications.NotificationCenter;
import t3.utils.gui.dialogs.notifications.NotificationLevel;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.conntree.DataSource;
import t3.utils.conntree.DatabaseNode;
import t3.utils.parsing.ParseFailure;
import t3.utils.query.sql.SqlNames;
import t3.utils.query.sql.SqlParser;
import t3.utils.query.sql.SqlStatement;
import t3.utils.query.sql.context.SqlConnectionInfo;
import t3.utils.query.sql.context.SqlConnectionManager;
import t3.utils.query.sql.errors.SqlSyntaxException;
import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingsListener;
import t3.utils.help.HelpSupport;
import t3.utils.help.HelpTopic;
import t3.utils.shortcuts.KeyBinder;
import t3.utils.shortcuts.KeyHandlerSet;
import t3.utils.persistence.PersistedState;
import t3.utils.state.RestoreContext;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.LayoutFactory;
import t3.utils.swt.LoadingPanel;
import t3.utils.swt.ResultTabFolder;
import t3.utils.swt.SashPane;
import t3.utils.widgets.WidgetFactory;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabPanelBase;
import t3.utils.usage.UsageLogger;

public final class SqlTabPanel
    extends TabPanelBase
    implements QueryEditor, BookmarkHost, ScriptDocument, MenuHost, DatabaseListener
      ,
        Editor, ResultsView, TabNavigable, ShortcutHandler
{

  private final String      sqlPrefix          = "SQL: ";

  /**
   * this object provides the functionality of the result tab used to display
   * the results of a query
   */
  protected ResultTabFolder resultTabs;


  private DatabaseInfoBar collectionPanel;

  /**
   * Query items shared by all SQL tabs.
   */
  private static QueryItemsManager   itemsManager  = QueryItemsManager
      .getInstance();

  /**
   * Store for saved queries
   */
  static final BookmarkTarget queryStore = BookmarkTarget.DEFAULT;

  /**
   * Toolbar "New" button
   */
  private ToolItem             newButton;

  /**
   * toolbar "Load" button loads a file or opens the saved query manager
   */
  ToolItem               loadButton;

  /**
   * toolbar "Save" button saves the query or the file
   */
  ToolItem               saveButton;

  /**
   * toolbar history button
   */
  private ToolItem               historyButton;


  final ConnectionTreeActions      appWindow;

  /**
   * The UI to display different versions of query for selected language
   */
  QueryCodePanel queryCodePanel;

  /**
   * A multi line text widget to type the SQL query
   */
  private CodeEditor             sqlEditor;

  /**
   * Tab folder for query results
   */
  private final ResultTabFolder    resultsFolder;

  /**
   * Tab item for query results
   */
  CTabItem            resultTab;

  /**
   * Layout to switch between result panels
   */
  private Composite             stackHost;
  private StackLayout      stackLayout;

  /**
   * Panel to display aggregate results
   */
  private CursorResultsView resultView;

  /**
   * Panel to display find query results
   */
  private QueryResultView queryResultsView;

  /**
   * Host for the aggregate results panel
   */
  private Composite                aggregateHost;

  /**
   * Text area for aggregate query text in the bottom panel query tab
   */
  private CodeEditor                  queryTextView;

  /**
   * Tab for explain panel
   */
  private CTabItem                  explainTab;

  /**
   * Panel to display explain query results
   */
  ExplainPanel       explainPanel;

  /**
   * Current result
   */
  private ExecutedQuery currentResult       = null;

  /**
   * boolean to check if the current query result is rendered
   */
  private boolean         resultRendered;

  /**
   * Start time for aggregate query
   */
  private LocalDateTime            aggregateStart;

  /**
   * Path of the script file linked to this tab, or null.
   */
  private String               scriptPath        = null;

  /**
   * Flag if this tab is linked to a file.
   */
  private boolean                linkedToFile      = false;

  /**
   * Flag if this tab has unsaved modifications
   */
  private boolean                modified          = false;

  /**
   * Flag if we are in explain mode
   */
  boolean       explainMode       = false;

  /**
   * the focus area of the SQL tab
   */
  FocusArea            focusArea         = FocusArea.TOP_LEVEL_TAB;

  /**
   * the text widget of the SQL editor.
   */
  StyledText                       editorText;


  /**
   * toolbar button to run the query in sql runs the complete query if nothing is selected
   */
  private ToolItem                 runButton;


  /**
   * toolbar button to view the explain the complete query if nothing is selected
   */
  private ToolItem                 explainButton;

  /**
   * runnable to refresh the auto-suggest hint.
   */
  private Runnable        hintsRefresher;

  /**
   * Auto suggest source based on SQL queries
   */
  private AutoSuggestSource         autoSuggestSource;

  /**
   * Flag if auto suggest feature is turned on. When editing a document,
   * suggestions will show automatically.
   */
  private boolean                 autoSuggest;

  /**
   * Connection context for the auto suggest source
   */
  private SqlConnectionManager                sqlConnection;

  /**
   * hints bar below the editor with the auto-suggest toggle and the tutorial link.
   */
  private HintsToolbar hintsToolbar;

  /**
   * Query state for bookmarks and history.
   */
  private final EditorState queryState;

    /**
     * A state holding the filter for bookmark/history
     */
    private ExpansionState queryFilter   = new ExpansionState();

  private static final String TAB_TYPE = "SqlTab";


    /**
     * Creates SQL Panel and returns it.
     *
     * @param parent parent composite.
     * @param style composite style.
     * @param conn MongoConnection.
     * @param databaseName database.
     * @param collectionName collection.
     * @param appWindow ApplicationWindow.
     * @param tabItem the tab holding the panel.
     * @return a new SQLPanel instance.
     */
    public static SqlTabPanel create(final Composite parent, final int style, final Connection conn,
            final String databaseName, final String collectionName, final ConnectionTreeActions appWindow,
            final ClosableTab tabItem) {
        final SqlTabPanel tab =
                new SqlTabPanel(parent, style, conn, databaseName, collectionName, appWindow, tabItem);
        tab.completeCreation();
        return tab;
    }

  private SqlTabPanel(final Composite parent, final int style, final Connection conn, final String databaseName,
          final String collectionName, final ConnectionTreeActions appWindow,
      final ClosableTab tabItem) {

    super(parent, style, conn);
    Preconditions.checkNotNull(databaseName, "database");
    Preconditions.checkNotNull( appWindow, "app window");

    // The control must be set before EditorState is built from this tab item.
    tabItem.setControl(this);
    queryState = new EditorState(this, tabItem);
    this.setTitlePrefix(sqlPrefix);

    this.appWindow = appWindow;
    autoSuggest = AppSettings.getInstance().isAutoSuggest();

    /* set layout for main tab */

    this.setLayout( LayoutFactory.builder().margins( 0, 0 ).build() );
    // The tab registers with the shared tab state and unregisters on dispose, so the registry does
    // not keep disposed panels.
    ConnectionTreeActions.getInstance().getTabState().register( this );
    this.addDisposeListener( evt -> ConnectionTreeActions.getInstance().getTabState().unregister( this ) );

    /*create DatabaseInfo Composite at the top */

    initCollectionPanel( this, databaseName, collectionName );
    ItemUtils.setupTab( this );

    buildToolbar( this );

    SashPane vSashPane = new SashPane( this, SWT.VERTICAL | SWT.SMOOTH );
    vSashPane.setLayoutData( GridDataBuilder.builder().grab( true, true ).build() );

    // This must come after initCollectionPanel, because createQuerySource reads the collection
    // name from the info bar. It must also come before buildEditor, which hands the source to the
    // CodeEditor.
    autoSuggestSource = new AutoSuggestSource( createQuerySource(), autoSuggest );

    buildEditor( vSashPane, collectionName );

    final Composite bottomPanel = new Composite( vSashPane, SWT.NONE );

    /* Set GridLayout for bottom panel. */
    bottomPanel
        .setLayout(LayoutFactory.builder()
                    .margins(0, 0)
                    .padding(8, 8, 0, 8)
                    .build() );

    /* Add a tab folder to hold result panels. */
    resultsFolder = createResultTabs( bottomPanel );
    resultsFolder.setLayoutData( GridDataBuilder.builder().grab( true, true ).build() );
    resultsFolder.addSelectionListener( new ResultsSelectionListener( this ) );

    /*
     * Adjust the weights of the editor vs. result panels, 2:3.
     */
    vSashPane.setWeights( new int[] { 2, 3 } );

    /* Focus editor. */
    ItemUtils.runWhenReady( sqlEditor, (Runnable) sqlEditor::setFocus );

    // Building the editor may insert the default query, which fires the modify listener and marks
    // the tab modified. Resetting here makes a new tab start unmodified.
    setModified2( false );
    updateToolbarImages();

    /* refresh the toolbar hints when the shortcut settings change */
    final SettingsListener setLis1 =  list ->
        ItemUtils.runLater(this, (Runnable) ()->{
            if ( list.contains( "shortcutManager" ) )
            {
                updateToolbarImages();
            }
    });
    AppSettings.getInstance().addListener( setLis1 );
    this.addDisposeListener( ee -> AppSettings.getInstance().removeListener( setLis1 ) );
    tabItem.setShowClose( true );
    tabItem.setControl( this );
    finishSetup();
    initHintsAndTutorial();

  }


  private void buildEditor(final Composite parent ,String collectionName){

    Composite editorComposite = new Composite(parent, SWT.NONE);
    editorComposite.setLayout(LayoutFactory.builder()
                                                      .margins(0, 0)
                                                      .spacing(8, 0)
                                                      .build());

    Composite sqlAndTextEditorComposite = new Composite(editorComposite, SWT.NONE);
    sqlAndTextEditorComposite.setLayout(LayoutFactory.builder()
                                                     .margins(0,0)
                                                     .spacing(1, 1)
                                                     .build());
    sqlAndTextEditorComposite.setLayoutData(GridDataBuilder.builder().grab(true, true).build());
    sqlAndTextEditorComposite.addPaintListener(e -> ItemUtils.paintBackground(e.gc, sqlAndTextEditorComposite));

    this.sqlEditor = new CodeEditor( sqlAndTextEditorComposite, SWT.NONE, EditorKind.SQL, 6, autoSuggestSource );
    sqlEditor.setLayoutData( GridDataBuilder.builder().grab( true, true ).build() );
    sqlEditor.addDocumentListener( new EditorDocumentListener( this ) );
    initCollectionPanelName( sqlEditor, "sqlEditor" );

    hintsToolbar = new HintsToolbar( sqlAndTextEditorComposite, sqlEditor, 10 );

    /* add listener for modification of editor text */
    editorText = this.sqlEditor.getViewer().getTextWidget();

    editorText.addModifyListener( modEvent -> {
      this.setModified2( true );
      updateToolbarImages();
    } );

    KeyHandlerSet keyHandlerSet = createKeyHandlers();

    KeyBinder.bind( editorText, keyHandlerSet );

    /* selection events to enable Text Edit context menu. */
    editorText.addSelectionListener( new EditorSelectionListener( this ) );

    if ( !StringUtils.isBlank( collectionName ) )
    {
        /* fill default query in EditorText */
        final String canonicalName = SqlNames.isIdentifier( collectionName ) ? collectionName : "["+collectionName+"]";
        // This setText fires the modify listener, which sets the modified flag. The constructor
        // clears the flag again afterwards.
        this.editorText
                .setText( "select *"+"\n"+"from "+canonicalName+";"+'\n' );
        // The caret goes to offset 8, just after "select *", so the column list can be typed
        // straight away.
        this.editorText.setCaretOffset( "select *".length() );
    }

    Menu contextMenu = sqlEditor.getContextMenu();
    contextMenu.addMenuListener( new EditorMenuListener(this, contextMenu ) );
  }


  private SqlConnectionSource createQuerySource()
  {
    // createQuerySource also assigns sqlConnection. refreshSource relies on that field to decide
    // between updating and rebuilding.
    sqlConnection = new SqlConnectionManager( null );
    sqlConnection.setInfo( new SqlConnectionInfo( getConnection(), getDatabaseName(), collectionPanel.getCollectionName() ) );
    return new SqlConnectionSource( sqlConnection );
  }


  public DatabaseInfoBar getCollectionPanel()
  {
      return this.collectionPanel;
  }

  /**
   * An existing connection manager is updated in place, so the current AutoSuggestSource keeps
   * working. A new source is built only when none exists yet.
   */
  public void refreshSource(){
    if(this.sqlConnection != null) {
      sqlConnection.setInfo( new SqlConnectionInfo( this.getConnection(), this.getDatabaseName(), collectionPanel.getCollectionName() ) );
    } else {
      this.autoSuggestSource = new AutoSuggestSource( createQuerySource(), autoSuggest );
      this.sqlEditor.setSuggestSource(autoSuggestSource);
    }
  }

    /**
     * Creates the SQL panel in a tab from given memento.
     *
     * @param memento saved panel state.
     * @param parameters restore parameters.
     */
    SqlTabPanel(final PanelState memento, final RestoreContext parameters) {
        // The connection is passed as null here and attached later through restoreConnection.
        // whenConnectionRestored then updates the info bar and the suggest context.
        this((Composite) parameters.get("parent"), ((Number) memento.get("style")).intValue(), null,
                (String) memento.get("connectionInfo.database"), (String) memento.get("connectionInfo.collection"),
                (ConnectionTreeActions) parameters.get("appWindow"),
                (ClosableTab) parameters.get("tabItem"));
        markRestored();
        // The memento must hold "selectedResultsTabIndex", as written by saveState. The value is
        // an index into the result tabs, so changing the tab order changes which tab is restored.
        restoreSelectedTab(memento);
        restoreConnection(memento);
        restoreSettings(memento);
        // A memento without "showAutomaticProposals" keeps the app-wide setting read in the
        // constructor.
        if (memento.get("showAutomaticProposals") != null) {
            autoSuggest = (Boolean) memento.get("showAutomaticProposals");
            autoSuggestSource.setEnabled(autoSuggest);
        }
        // This runs again so the hint label shows the restored auto-suggest value instead of the
        // global one.
        hintsRefresher.run();
        whenConnectionRestored(memento, (Consumer<Connection>) cm -> {
            collectionPanel.setConnection2(cm);
            getParent().redraw();
            refreshSource();
        });
    }

  /**
   * update the collection tab title
   */
  @Override
  public void updateTabTitle(final String collectionTitle)
  {
    final ClosableTab tabItem = this.getTabItem();

    if ( ItemUtils.isDisposed( tabItem ) ) return;

    StyledString styledTabTitle = new StyledString(  );

    styledTabTitle.append( this.getTitlePrefix() );
    styledTabTitle.append( Connection.displayName(getConnection(), getDatabaseName()) );

    if(AppSettings.getInstance().isCollectionInTabTitle() && !Strings.isNullOrEmpty(collectionTitle)) {
      styledTabTitle.append(".");
      styledTabTitle.append(Connection.qualifiedName(getConnection(), getDatabaseName(), collectionTitle));
    }

    tabItem.setStyledText( styledTabTitle );
    tabItem.setStyledToolTipText( styledTabTitle );
  }

  /**
   * Creates the database info bar.
   *
   * @param composite        The parent composite.
   * @param databaseName     The database name
   * @param collectionName   the collection name
   */
  private void initCollectionPanel( final Composite composite, final String databaseName, final String collectionName)
  {
    collectionPanel =  DatabaseInfoBar.openBar(composite, this.getConnection(), databaseName, collectionName, TargetKind.COLLECTION, Optional.empty());
  }


  /**
   * Builds the toolbar and adds buttons.
   *
   * @param composite the parent composite
   */
  private void buildToolbar( final Composite composite )
  {

    final Composite toolbar = new Composite( composite, SWT.NONE );

    /*
     * Make the toolbar occupy the entire first row, so it is always visible no
     * matter what size the tab is.
     */
    toolbar.setLayoutData( GridDataBuilder.builder().grab( true, false ).build() );

    toolbar.setLayout(
            LayoutFactory.builder().columns( 6 ).margins( 0, 0 ).spacing( 8, 5 ).build() );

    /* Create the actual toolbar. */

    ToolBar tb = (ToolBar) WidgetFactory.TOOLBAR_FACTORY.create( toolbar );
    tb.setLayoutData( GridDataBuilder.builder().align( SWT.BEGINNING, SWT.CENTER ).build() );

    /* button to run SQL query */

    this.runButton = new ToolItem( tb, SWT.PUSH );
    this.runButton.setText( "Run statement" );

    this.runButton.addSelectionListener( new RunButtonListener( this ) );

    ItemUtils.addSeparator( tb, 4 );

    /* button to view the explain for the query */
    this.explainButton = new ToolItem( tb, SWT.PUSH );
    this.explainButton.setText( "Explain statement" );

    this.explainButton.addSelectionListener( new ExplainButtonListener( this ) );

    addToolbarSeparator( tb );

    /* Toolbar buttons and actions. */
    this.newButton = new ToolItem( tb, SWT.PUSH );
    this.newButton.setText( "New" );
    this.newButton.setImage( IconLoader.load( IconName.DocumentAdd ) );
    HelpSupport.attachHelp( this.newButton, "New query", HelpTopic.SQL_NEW_SCRIPT );
    this.newButton.addSelectionListener( new NewButtonListener( this ) );

    ItemUtils.addSeparator( tb, 4 );

    /*
     * Menu shown by the save button.
     */
    final Menu openSubMenu = new Menu( this.getShell(), SWT.NONE );
    addDisposeListener(e -> openSubMenu.dispose());

    openSubMenu.addMenuListener(new SaveMenuListener(this, openSubMenu));

    /*
     * Menu shown by the load button.
     */
    final Menu historyMenu = new Menu( this.getShell(), SWT.POP_UP );
    // The menu's parent is the shell, so SWT would keep it until the shell is gone. It is disposed
    // together with this panel.
    addDisposeListener( e -> historyMenu.dispose() );

    // Without the history and bookmark manager, the menu gets no listener, and the load button
    // below is a plain push button that loads a file.
    if ( FeatureGate.isEnabled( Feature.HISTORY_BOOKMARK_MANAGER ) )
    {
        historyMenu.addMenuListener( new LoadMenuListener( this, historyMenu ) );
    }

    final boolean isQueryManagerEnabled = FeatureGate.isEnabled(Feature.HISTORY_BOOKMARK_MANAGER);
    this.loadButton = new ToolItem(tb, isQueryManagerEnabled ? SWT.DROP_DOWN : SWT.PUSH);
    this.loadButton.setText(isQueryManagerEnabled ? "Load query" : "Load file");
    this.loadButton.setImage(IconLoader.load(isQueryManagerEnabled ? IconName.Open : IconName.OpenFile));
    this.loadButton.addSelectionListener(new LoadButtonListener(this, tb, historyMenu));
    HelpSupport.attachHelp(this.loadButton, isQueryManagerEnabled ? "Open saved query manager" : "Open file",
            HelpTopic.MAIN_MENU_QUERY_LOAD_QUERY);

    ItemUtils.addSeparator( tb, 4 );

    /*
     * Save button displays a menu for either saving a file or a saved query.
     */

    this.saveButton = new ToolItem( tb, SWT.DROP_DOWN );
    this.saveButton.setText( FeatureGate.isEnabled( Feature.HISTORY_BOOKMARK_MANAGER ) ?
            "Save query" : "Save file" );
    this.saveButton.setImage( IconLoader.load( IconName.Save ) );

    this.saveButton.addSelectionListener( new SaveButtonListener( this, tb, openSubMenu ) );

    HelpSupport.attachHelp( this.saveButton, "Save the current query", HelpTopic.MAIN_MENU_QUERY_SAVE_QUERY);

    if ( FeatureGate.isEnabled( Feature.HISTORY_BOOKMARK_MANAGER ) )
    {
        ItemUtils.addSeparator( tb, 4 );

        this.historyButton = new ToolItem( tb, SWT.NONE );
        this.historyButton.setImage( IconLoader.load( IconName.History ) );
        this.historyButton.setText( "Query history" );
        this.historyButton.setToolTipText( "Search query history" );
        this.historyButton.addSelectionListener( new HistoryButtonListener( this ) );
    }

  }

  /**
   * Adds an item to the specified menu for loading a saved query into the
   * editor. Nothing is added when the history and bookmark manager feature is
   * disabled.
   *
   * @param menu the menu to add the item to
   */
  final void addLoadQueryMenuItem(Menu menu )
  {
    if ( !FeatureGate.isEnabled( Feature.HISTORY_BOOKMARK_MANAGER ) ) return;

    final MenuItemWithIcon item = new MenuItemWithIcon( menu, SWT.NONE );
    item.setText( "&Load query" );
    item.setImage( IconLoader.load( IconName.Open ) );
    item.addListener( SWT.Selection, event -> openLoadQueryDialog() );
    HelpSupport.attachHelp( item, HelpTopic.MAIN_MENU_QUERY_LOAD_QUERY );
  }


  @Override
  public void openLoadQueryDialog()
  {
    this.openBookmarks();
  }

  /**
   * Adds an item to the specified menu for loading a file into the editor.
   *
   * @param menu the menu to add the item to
   */
  final void addLoadFileMenuItem(Menu menu)
  {

    final MenuItemWithIcon item = new MenuItemWithIcon( menu, SWT.NONE );
    item.setText( "&Load file" );
    item.setImage( IconLoader.load( IconName.OpenFile ) );
    item.addListener( SWT.Selection, event -> this.openFile() );
    HelpSupport.attachHelp( item, HelpTopic.MAIN_MENU_FILE_OPEN_FILE);

  }

  /**
   * Opens a file dialog to find and load a file into the editor.
   */
  final void openFile()
  {
    this.focusArea = FocusArea.TOP_LEVEL_TAB;
    this.appWindow.openFiles( (ScriptDocument) this );
  }

  /**
   * Adds an item to the specified menu for saving the current query.
   *
   * @param menu the menu to add the item to
   */
  final void addSaveQueryMenuItem( Menu menu )
  {
    if ( !FeatureGate.isEnabled( Feature.HISTORY_BOOKMARK_MANAGER ) ) return;

    final MenuItemWithIcon item = new MenuItemWithIcon( menu, SWT.NONE );
    item.setText( "&Save query" );
    item.setImage( IconLoader.load( IconName.Save ) );
    item.addListener( SWT.Selection, event -> saveQuery() );
    HelpSupport.attachHelp( item, HelpTopic.MAIN_MENU_QUERY_SAVE_QUERY);
  }

  @Override
  public void saveQuery()
  {
    final SqlItem item = this.currentQueryItem();
    // currentQueryItem returns null when the editor is disposed, and then there is nothing to
    // save.
    if ( item == null ) return;

    final SqlItem loadedItem = (SqlItem) this.queryState.getLoadedItem();
    // A previously loaded query is updated in place. Without one, the save dialog opens for a new
    // entry.
    if ( loadedItem != null )
    {
        updateQuery( loadedItem, item,
                ManagerAction.QUERY_SAVE_BUTTON );
    }
    else
    {
        showQuery(item, false, ManagerAction.QUERY_SAVE_BUTTON );
    }
  }

  /**
   * Adds an item to the specified menu for saving the current query under a
   * new name.
   *
   * @param menu the menu to add the item to
   */
  final void addSaveQueryAsMenuItem(final Menu menu )
  {
    if ( !FeatureGate.isEnabled( Feature.HISTORY_BOOKMARK_MANAGER ) ) return;

    final MenuItemWithIcon item = new MenuItemWithIcon( menu, SWT.NONE );
    item.setText( "&Save query as" );
    item.setImage( IconLoader.load( IconName.SaveAs ) );
    item.addListener( SWT.Selection, event -> this.saveQueryAs() );
    HelpSupport.attachHelp( item, HelpTopic.MAIN_MENU_QUERY_SAVE_QUERY_AS);
  }

  @Override
  public void saveQueryAs()
  {
    final SqlItem item = this.currentQueryItem();
    if ( item == null ) return;

    final SqlItem loadedItem = (SqlItem) this.queryState.getLoadedItem();

    // Save-as offers the loaded query's folder and name as defaults and opens the dialog in viewed
    // mode.
    if ( loadedItem != null )
    {
        item.setFolder( loadedItem.getFolder() );
        item.setName( loadedItem.getName() );
    }
    this.showQuery( item, loadedItem != null, ManagerAction.QUERY_SAVE_AS_BUTTON );
  }

  /**
   * Adds an item to the specified menu for saving the current text to file.
   *
   * @param menu the menu to add the item to
   */
  final void addSaveFileMenuItem( Menu menu )
  {

    final MenuItemWithIcon item = new MenuItemWithIcon( menu, SWT.NONE );
    item.setText( "&Save file" );
    item.setImage( IconLoader.load( IconName.SaveAsFile ) );
    item.addListener( SWT.Selection, event -> saveFile() );
    HelpSupport.attachHelp( item, HelpTopic.MAIN_MENU_FILE_SAVE_FILE);

  }

  /**
   * Saves the text in the code area to the current file.
   */
  final void saveFile()
  {
    this.focusArea = FocusArea.TOP_LEVEL_TAB;
    ConnectionTreeActions.getInstance().saveTab( this );
  }

  /**
   * Adds an item to the specified menu for saving the current text to a new
   * file.
   *
   * @param menu the menu to add the item to
   */
  final void addSaveFileAsMenuItem( Menu menu)
  {
    final MenuItemWithIcon item = new MenuItemWithIcon( menu, SWT.NONE );
    item.setText( "&Save file as" );
    item.setImage( IconLoader.load( IconName.SaveAsFile ) );
    item.addListener( SWT.Selection, event -> saveFileAs() );
    HelpSupport.attachHelp( item, HelpTopic.MAIN_MENU_FILE_SAVE_FILE_AS);

  }

  /**
   * Opens a Save dialog to create a new file for the text in the code area.
   */
  private void saveFileAs()
  {
    this.focusArea = FocusArea.TOP_LEVEL_TAB;
    ConnectionTreeActions.getInstance().saveTabAs( this );
  }

  /**
   * init hints and tutorial shows the autosuggest hint. Once clicked toggles autosuggest
   */
  private void initHintsAndTutorial()
  {
      /* initialise the autosuggest hint */
      initAutoSuggest();
      /* initialise the tutorial link */
      initTutorialLink();
  }

    final void newScript() {
        // canClose lets the result view veto first and then asks to discard unsaved text.
        if (canClose()) {
            sqlEditor.setText("");
            // Clearing the editor fires the modify listener. The link, modified flag and path are
            // reset after it so the blank script starts clean.
            setLinked(false);
            setModified2(false);
            setScriptPath(null);
            getState().clearTarget();
            getState().clearText();
            refreshTabTitle();
            fireStateChanged();
        }
    }

  /**
   * set the text for the hints area, for the tutorial hints
   */
  private void initTutorialLink()
  {
      if ( ItemUtils.isLive( this.hintsToolbar ) )
      {
          this.hintsToolbar.setTutorialText("Quillon SQL Tutorial" );
          this.hintsToolbar.addTutorialListener(SWT.Selection,  (evt)-> Program.launch( LinkedItem.TUTORIAL.url()));
      }
  }

  /**
   * set the text for the hints area, for the auto suggest hint
   * and set the listener that toggles auto suggest when the hint is selected
   */
  void initAutoSuggest()
  {
      if ( ItemUtils.isLive( this.hintsToolbar ) )
      {
          this.hintsToolbar.setHintText( "Use SQL Query to auto-suggest hints as you type" );
          // The refresher reads autoSuggest through a supplier, so each run shows the current
          // value.
          this.hintsRefresher = HintsRefresher.create( this.hintsToolbar.getHintLabel(), () -> this.autoSuggest );
          this.hintsRefresher.run();
          this.hintsToolbar.addHintListener( SWT.Selection, e -> this.toggleAutoSuggest());
      }
  }


  /**
   * add a vertical separator item surrounded by spacing to the toolbar
   * @param tb the toolbar
   */
  private void addToolbarSeparator(ToolBar tb)
  {
    ItemUtils.addSeparator(tb, 4);

    new ToolItem( tb, SWT.SEPARATOR | SWT.VERTICAL );

    ItemUtils.addSeparator( tb, 4 );
  }

  /**
   * toggle the autosuggest on the editor and the hint, and store it in the AppSettings
   */
  private void toggleAutoSuggest(){
    // The toggle is stored in AppSettings, so new tabs start with it. This tab's state listeners
    // are notified for saving.
    this.autoSuggest = !this.autoSuggest;
    AppSettings.getInstance().setAutoSuggest( this.autoSuggest );
    this.autoSuggestSource.setEnabled( this.autoSuggest );
    this.hintsRefresher.run();
    this.fireStateChanged();
  }


  private StoreModel getStoreModel() {
    return new StoreModel(StoreKind.SQLTAB.getStoreKey());
  }

    /**
     * Opens the query history Bookmarks dialog with SQL entries previously
     * entered into the Bookmarks manager. The user can click on an entry to
     * view it in the query panel and move on from there.
     */
    public void openHistory() {
        if (!FeatureGate.confirmEnabled(this.getShell(), Feature.HISTORY_BOOKMARK_MANAGER)) {
            return;
        }
        final HistoryBookmarkManagerDialog dialog = createQueryDialog(true);
        // The dialog's filter state is kept only when open returns a non-negative code, and the
        // next dialog starts with it.
        if (dialog.open() >= 0) {
            queryFilter = dialog.getState();
        }
    }

    /**
     * Opens the history Bookmarks dialog with SQL queries previously entered
     * into the Bookmarks manager. The user can click on an entry to view it in
     * the Bookmarks panel and move on from there.
     */
    public void openBookmarks() {
        if (!FeatureGate.confirmEnabled(this.getShell(), Feature.HISTORY_BOOKMARK_MANAGER)) {
            return;
        }
        final HistoryBookmarkManagerDialog dialog = createQueryDialog(false);
        if (dialog.open() >= 0) {
            queryFilter = dialog.getState();
        }
    }

  /**
   * Creates the managers dialog.
   *
   * @param history true to open the history tab; false to open the saved
   *                  items tab
   */
  private HistoryBookmarkManagerDialog createQueryDialog(final boolean history )
  {
    final HistoryBookmarkManagerDialog dialog = new HistoryBookmarkManagerDialog( this.getShell(),
        ManagerTab.SQL_TAB,
        history ? TabKind.HISTORY : TabKind.BOOKMARK,
        Optional.empty(), SqlTabPanel.itemsManager, SqlTabPanel.queryStore,
        (BiConsumer<QueryBookmark, Boolean>) this::loadQuery, null,
        (BiConsumer<ManagerAction, QueryBookmark>) (action, sideItem) -> {
            // Only SQL items are handled. Other bookmark kinds are ignored.
            if ( sideItem instanceof ResourceSharePayloadC )
            {
                this.showQuery( SqlItem.of( sideItem ), false, action );
            }
    }, this.queryFilter );

    return dialog;
  }


  /**
   * Logs that a loaded query was run.
   */
  public void logExecution()
  {
    final SqlItem loadedQueryItem = (SqlItem) this.queryState.getLoadedItem();

    if ( loadedQueryItem != null )
    {
        /* log whether the query has been changed since it was loaded */
      UsageLogger.INSTANCE.logBookmarkExecuted( ManagerTab.SQL_TAB.getTabName(),
          !loadedQueryItem.sameQuery( this.currentQueryItem() ) );
    }
  }


  /**
   * Loads the given SQL query into the query panel editor. Loading a query does
   * not execute it; the user must do that manually.
   *
   * @param item the query item to load
   * @param isViewed whether the item was opened for viewing
   */
  public void loadQuery( QueryBookmark item, boolean isViewed )
  {
    // A disposed editor or a null item is ignored.
    if ( ItemUtils.isDisposed( this.sqlEditor ) || item == null )
    {
        return;
    }

    // The user may refuse to discard unsaved text, and then nothing is loaded.
    if ( !confirmDiscard() )
    {
      return;
    }
    // setText fires the modify listener. showQuery runs after it so the freshly loaded text ends
    // up unmodified.
    this.sqlEditor.setText( item.toString() );
    final int caretPos = this.sqlEditor.getText().length();
    this.sqlEditor.setSelectedRange( caretPos, caretPos );

    this.showQuery( SqlItem.of( item ), isViewed );
    this.fireStateChanged();
  }

  /**
   * Updates a query in the query manager when the user makes changes to the
   * query and saves it again.
   *
   * @param currentQuery the stored query
   * @param target the query with the new content
   * @param action The action that the user took to trigger the update action.
   */
  private void updateQuery( SqlItem currentQuery, SqlItem target, final ManagerAction action)
  {
      // The new content takes over the id, folder and name of the stored query, so the update
      // replaces that entry instead of adding one.
      target.setId( currentQuery.getId() );
      target.setFolder( currentQuery.getFolder() );
      target.setName( currentQuery.getName() );
      target.setModifiedAt( Instant.now() );

    UsageLogger.INSTANCE.editAndLogBookmark(
        ManagerTab.SQL_TAB,
        action,
        () -> queryStore.update( currentQuery, target ) );
    // After updating, the updated item becomes the loaded item, and the tab is marked unmodified.
    this.showQuery( target, true );

    final String queryName = target.getName();
    final String message = queryName + " has been successfully updated.";
    NotificationCenter.INSTANCE.show( this.getShell(), NotificationLevel.INFO, message );
  }

  /**
   * Opens the save dialog for the given query item and stores it.
   *
   * @param item the query item to show
   */
  private void showQuery( final SqlItem item, final boolean viewed,  final ManagerAction action )
  {

    // If the lock cannot be taken, a warning is shown and nothing is saved.
    if ( !LockManager.INSTANCE.tryAcquireLock( item.getLockKey(), false ) )
    {
      MessageDialogs.showWarning( this.getShell(), "Locked query", "The query item is already locked by another user and cannot be edited." );
      return;
    }

    // The dialog works on an item rebuilt from the document of the given item, not on the item
    // itself. The name, folder and time set below go onto that rebuilt item.
    final SqlItem clone  = SqlItem.fromDocument( item.toDocument(), new AtomicBoolean() );

    final ShareResourceDialog dlg = new ShareResourceDialog( this.getShell(), clone, viewed, ManagerTab.SQL_TAB );
    dlg.setBlockOnOpen( true );
    if ( dlg.open() == Window.OK )
    {
      final String queryName = dlg.getName();
      clone.setName( queryName );
      clone.setFolder( dlg.getFolder() );
      clone.setModifiedAt( Instant.now() );

      UsageLogger.INSTANCE.logBookmarkAdded(ManagerTab.SQL_TAB, action, () -> queryStore.add(clone));

      if ( dlg.getSelectedItem() != null )
      {
        queryStore.refreshItems( List.of( (SqlItem) dlg.getSelectedItem() ) );
      }

      this.showQuery( clone, true );
      final String message = queryName + " has been successfully saved.";
      NotificationCenter.INSTANCE.show( this.getShell(), NotificationLevel.INFO, message );
    }
  }


  /**
   * Marks the given query item as the one shown in the editor.
   *
   * @param item the query item to show
   * @param viewed whether the item was opened for viewing
   */
  private void showQuery( final SqlItem item, final boolean viewed )
  {
      // Loading a saved query unlinks any script file. Otherwise a later file save would write the
      // query over that file.
      this.setLinked( false );
      this.setModified2( false );
      this.setScriptPath( null );
      this.setLoadedItem( item, viewed );
      this.refreshTabTitle();
  }


  /**
   * Creates a SQLItem representing the current query from the editor in the
   * panel. If the editor text is null or disposed, null is returned.
   *
   * @return a {@link SqlItem}.
   */
  private SqlItem currentQueryItem()
  {
    if ( ItemUtils.isDisposed(this.editorText) )
    {
      Logger.warn( "Text edit is null or disposed, cannot create SQLItem" );
      return null;
    }

    return new SqlItem( this.editorText.getText(), Instant.now() );
  }

    /**
     * @return The result tab folder if the focus is set to the Results Tab, else returns null.
     */
    @Override
    public CTabFolder getResultsFolder() {
        // The results folder is offered only while it holds focus and has at least one tab.
        // Otherwise callers get null.
        if (focusArea == FocusArea.RESULTS_TAB) {
            if (resultsFolder.getItemCount() == 0) {
                return null;
            }
            return resultsFolder;
        }
        return null;
    }

  /**
   * Creates and initializes the tab items that hold result and explain panels.
   *
   * @param composite The parent composite.
   * @return The result tab
   */
  private ResultTabFolder createResultTabs(final Composite composite ){
    resultTabs = new ResultTabFolder(composite,true);

    /*
     * Result panel consists of a root composite containing a stack
     * layout, the first top stack item is a composite containing a panel for
     * viewing and browsing results from 'find' queries. The second top
     * stack item is a composite containing a panel for viewing and
     * browsing results from aggregate queries. The panel is reconstructed
     * every time an aggregate query is executed.
     */

    /* Stack host exists to enable layout changes */
    this.stackHost = new Composite( resultTabs, SWT.NONE );
    // The stack holds the find-results view and the aggregate host. The find view is on top first,
    // and renderResult switches between them.
    this.stackLayout = new StackLayout();
    this.stackHost.setLayout(  this.stackLayout );

    queryResultsView = new QueryResultPanel(this, stackHost, DocsViewKind.SQL_QUERY, this.appWindow.getApp(), getConnection(), AppSettings.getInstance().getResultViewMode());

    queryResultsView.setEmbedded(true );
    this.aggregateHost = new Composite( stackHost, SWT.NONE );
    this.aggregateHost.setLayout( LayoutFactory.builder().build() );

    this.stackLayout.topControl = this.queryResultsView;

    // The tabs are created in this order: Result, SQL Query, Query Code, Explain. The saved
    // selected-tab index depends on this order.
    this.resultTab = resultTabs.createTab( "Result", stackHost );

    /* Create a tab item to hold the SQL Query text. */
    this.queryTextView = new CodeEditor(  resultTabs, SWT.BORDER, EditorKind.JAVA_JSON, 5 );
    resultTabs.addTab( "SQL Query", "The SQL query that was run.", queryTextView );

    /*create query code panel and add to Query code tab */
    queryCodePanel = new QueryCodePanel( resultTabs, SWT.NONE, CodeContext.SQL_TAB );
    queryCodePanel.setLayout(
        LayoutFactory.builderNoMargin()
            .columns( 1 )
            .equalWidth( false )
            .margins( 0, 0 )
            .spacing( 0, 0 )
            .padding( 0, 0, 0, 0 )
            .build() );

    queryCodePanel.setLayoutData(
        GridDataBuilder.builderAlt()
            .align( SWT.FILL, SWT.FILL )
            .cells( 1, 1 )
            .grab( true, true )
            .build() );
    queryCodePanel.setContentLayoutData(
        GridDataBuilder.builderAlt()
            .align( SWT.FILL, SWT.FILL )
            .cells( 1, 1 )
            .grab( true, true )
            .build() );
    /* build actual GUI for code panel */
    queryCodePanel.createControls();
    queryCodePanel.createLanguageBar();
    queryCodePanel.refresh();

    /* panel to hold code of selected query in selected language */
    resultTabs.addTab("Query Code", "The equivalent query code in the selected language.",queryCodePanel);

    /* Create a tab item to hold the explain panel. */
    this.explainPanel = new ExplainPanel( resultTabs );
    this.explainTab = resultTabs.createTab( "Explain", this.explainPanel );

    resultTabs.addSelectionListener(  new ResultsFolderSelectionListener( this ));

    // A result tab must be selected from the start, because runQuery reads the selection's text.
    resultTabs.setSelection( resultTab );
    ItemUtils.setupFolder( resultTabs );

    resultTabs.addFocusListener( new ResultsFocusListener( this ) );

    resultTabs.addSelectionListener( new ResultsTabSelectionListener( this ) );


    /*
     * Track whether the results folder holds the focus.
     */
    resultTabs.addListener( SWT.Activate, event ->
    {
      if ( event.type == SWT.Activate )
      {
        this.focusArea = FocusArea.RESULTS_TAB;
      }
    } );

    resultTabs.addListener( SWT.Deactivate, event -> {
      if ( event.type == SWT.Deactivate ) {
        this.focusArea = FocusArea.TOP_LEVEL_TAB;
      }
    });

      return resultTabs;
    }


  private KeyHandlerSet createKeyHandlers()
  {
    final KeyHandlerSet handlers = new KeyHandlerSet();

    handlers.forTopic( HelpTopic.SQL_RUN_SELECTED_OR_STATEMENT_AT_CURSOR ).run( this::runStatement ); /* executes query under cursor or selection */
    handlers.forTopic( HelpTopic.SQL_EXPLAIN_SELECTED_OR_STATEMENT_AT_CURSOR ).run( this::explainStatement );
    handlers.forTopic( HelpTopic.SQL_NEW_SCRIPT ).run( this::newScript);

    return handlers;
  }

  /**
   * Runs the query under the caret or selection.
   */
  final void runStatement()
  {
    final ParsedStatement statement = resolveStatement();
    if ( statement == null )
    {
        Logger.warn( "Selected SQL query is null! Not performing sql operation." );
        return;
    }

    // The statement goes into the shared history before it runs, so failing runs are recorded too.
    itemsManager.add( new SqlItem( statement.sql, Instant.now() ) );

    this.runQuery( statement );
    this.explainMode = false;
    this.queryCodePanel.reset();

    /*
     * if explain tab is selected then refresh the explain tab with the latest
     * query
     */
    if ( this.resultsFolder.getSelection() != null && this.resultsFolder.getSelection().getControl() == this.explainPanel )
    {
      this.explainStatement();
    }
    this.logExecution();

  }

  /**
   * Creates a explain for the query under the caret or selection.
   */
  final void explainStatement()
  {
    final ParsedStatement statement = this.resolveStatement();
    if ( statement != null )
    {
      this.explainQuery( statement );
      this.resultsFolder.setSelection( this.explainTab );
      this.explainMode = true;
    }
  }

  private ParsedStatement resolveStatement()
  {
    // A non-empty selection takes precedence over the statement under the caret.
    final SqlStatement sq = hasSelection() ? this.getSelectedStatement() : this.getStatementAtCaret();
    return ( sq != null ) ? new ParsedStatement( this, sq ) : null;
  }

  /**
   * Parses the selected text into a single SQL Statement.
   *
   * @return The {@link SqlStatement} in the selected text.
   */
  private SqlStatement getSelectedStatement() {
      try {
          final SqlParser parser = SqlParser.parse( this.editorText.getSelectionText() );
        // A selection must hold exactly one statement. Zero or several statements end in an error
        // dialog and a null return.
        if (parser.size() != 1) {
          throw new SqlSyntaxException("Selected text must contain a single SQL query.");
        }

        return parser.get( 0 );

      }
      catch ( ParseFailure e)
      {
          Logger.warn(e);
        MessageDialogs.showError( this.getShell(), "Unable to run SQL query",
            "Failed to parse selected text as SQL query", e );
        // The parse offset is relative to the selected text, so the selection start is added to
        // it. For example, a selection starting at 40 with an error at offset 5 puts the caret at
        // 45.
        this.editorText.setSelection( this.editorText.getSelection().x + e.getOffset() );
        this.updateToolbarImages();
      }
      catch ( Exception e1 )
      {
          Logger.warn( e1 );
        MessageDialogs.showError( this.getShell(), "Unable to run SQL statement",
            "Failed to parse selected text as SQL query", e1 );
      }
    return null;
  }

  /**
   * Parses SQL queries in the editor. Sets the cursor to the location of the
   * parse error.
   *
   * @return The {@link SqlStatement} under the cursor.
   */
  private SqlStatement getStatementAtCaret() {
    try {
        return SqlParser.parse( this.editorText.getText() ).get( this.editorText.getCaretOffset() );
    }
    catch ( ParseFailure e )
    {
        Logger.warn( e );
        MessageDialogs.showError(this.getShell(), "Unable to run SQL query",
                "Failed to parse SQL query at cursor", e);
        // Here the whole editor text was parsed, so the offset is already absolute.
        this.editorText.setSelection( e.getOffset() );
    }
    catch ( Exception e1 )
    {
        Logger.warn( e1 );
        MessageDialogs.showError( this.getShell(), "Unable to run SQL query",
            "Failed to parse SQL query at cursor", e1 );
    }
    return null;
  }


  /**
   * Runs the given query.
   *
   * @param statement The {@link ParsedStatement}.
   */
  private void runQuery( final ParsedStatement statement )
  {

    // This requires a selected result tab. The constructor selects the Result tab, so the
    // selection is not null afterwards.
    UsageLogger.INSTANCE.logExecutedQueryInSqlTab( this.resultsFolder.getSelection().getText(),
                AppSettings.getInstance().getResultViewMode().toString(), this.hasSelection() ? "selection" : "cursor");

    final String query = statement.getStatementText();

    this.queryTextView.setText( query );
    Logger.debug( "Running Query: {0}", query );

    this.currentResult = statement.getExecutedQuery();

    this.resultRendered = false;

    // Results are built only while the Result tab is showing. Otherwise the view is invalidated,
    // and renderResult builds them on a later call, for example from getActiveResultView.
    if ( this.resultsFolder.getSelection() == this.resultTab )
    {
      this.renderResult();
    }
    else
    {
      this.queryResultsView.invalidate();
    }

    this.queryCodePanel.setQuery( this.currentResult );
    this.queryCodePanel.refresh();

    // A blank collection name from the query leaves the current info bar, suggest context and
    // titles unchanged.
    if (!StringUtils.isBlank(this.currentResult.getCollectionName())) {
      // The suggest context follows the collection the last query ran against, so later
      // completions refer to it.
      this.sqlConnection.getInfo().setCollectionName( this.currentResult.getCollectionName() );
      this.collectionPanel.setCollection( this.currentResult.getCollectionName() );
      this.updateTabTitle( this.currentResult.getCollectionName() );
      TabTitles.update( this.getTabItem(), TitleKind.SQL,
          Connection.displayName( this.getConnection(), this.getDatabaseName() ),
          Connection.qualifiedName( this.getConnection(), this.getDatabaseName(), this.currentResult.getCollectionName() ) );
      this.collectionPanel.refreshText();
    }
  }

  /**
   * Explains the given query.
   *
   * @param statement The {@link ParsedStatement}.
   */
  private void explainQuery( final ParsedStatement statement )
  {
    Logger.debug( "Explaining Query: {0}", statement.getStatementText() );
    this.showExplain( statement.getExecutedQuery() );
  }

  /**
   * Renders the currently run result.
   */
  final void renderResult()
  {
    // Rendering happens at most once per run. runQuery clears the flag, so repeated tab switches
    // or export calls do not run the query again.
    if ( resultRendered )
    {
      return;
    }

    if ( this.currentResult == null || this.queryResultsView == null )
    {
        return;
    }

    if ( this.currentResult instanceof FindQuery )
    {
      this.stackLayout.topControl = this.queryResultsView;
      this.stackHost.layout( true, true );

      try
      {
        this.queryResultsView.showResults( this.getConnection(), this.currentResult );
      }
      catch ( final Exception e )
      {
        Logger.warn( e );
          MessageDialogs.showError(this.getShell(), "Unable to run query",
                  "Unable to run query", e);
      }
    } else if(this.currentResult instanceof AggregateQuery )
    {
        // Each aggregate run gets its own cancel flag. The loading panel's cancel action sets only
        // the flag for this run.
        final AtomicBoolean cancelled = new AtomicBoolean( false );
        final LoadingPanel loadingPane = new LoadingPanel( this.stackHost, SWT.NONE, true, true, () -> cancelled.set( true ));
        this.stackLayout.topControl = loadingPane;
        this.stackHost.layout( true, true );
        if ( this.resultView != null )
        {
            // The old aggregate view's filter is cleared before the new run. That view is disposed
            // once new results arrive.
            this.resultView.applyFilter( new EmptyQueryFilter(), true);
        }

        this.aggregateStart = LocalDateTime.now();
        loadingPane.setStartTime( aggregateStart );
        final AggregateQuery aggregateQuery = (AggregateQuery) this.currentResult;
        // The background thread only opens the cursor. Every widget change goes back through
        // runWhenReady, because SWT widgets may be touched only on the UI thread.
        final NamedThread aThread = new NamedThread(
                () -> {
                    final Instant start = Instant.now();
                    try
                    {
                        final MongoCursor cursor = aggregateQuery.openCursor();

                        // Cancelling from the loading panel is checked only after openCursor
                        // returns. A cancelled run still waits for the cursor, but its results are
                        // never shown.
                        if ( cancelled.get() )
                        {
                            return;
                        }
                        // This duration covers only openCursor. Building the result panel
                        // afterwards is not included.
                        final Duration time = Duration.between( start, Instant.now() );
                        ItemUtils.runWhenReady( this, (Runnable) () -> {
                            this.showCursorResults( aggregateQuery, cursor );
                        this.resultView.setQueryDuration( time );
                            this.resultView.getStatusInfo().setStartTime(this.aggregateStart);
                            this.resultView.getStatusInfo().setDuration(time);
                            this.resultView.getStatusInfo().setEndTime( LocalDateTime.now() );
                        });
                    }
                    catch ( final Exception ex )
                    {
                        Logger.warn( ex );
                        ItemUtils.runWhenReady( this, (Runnable) () ->
                            MessageDialogs.showError( this.getShell(), "Aggregate Query Failed", ex ));

                    }
                    finally
                    {
                        // This runs after success, failure and cancel alike, so the loading panel
                        // never stays on top. The stack then shows the aggregate host, which may
                        // still hold the previous panel.
                        ItemUtils.runWhenReady( this, (Runnable) ()-> {
                            this.stackLayout.topControl = this.aggregateHost;
                            this.stackHost.layout( true, true );
                        });
                    }
                },
                "SQL - Run Aggregate Query" );
        aThread.start();
    }

    // This flag is set as soon as the aggregate thread starts, before its results arrive. A second
    // call therefore does not start another thread for the same result.
    resultRendered = true;
  }

    private void showCursorResults(AggregateQuery query,
                                   MongoCursor cursor) {
        // Every aggregate run builds a fresh panel inside aggregateHost. The old one is disposed
        // first so panels do not pile up in the host.
        if (resultView != null) {
            resultView.dispose();
        }

        resultView = new DocumentResultPanel(this, aggregateHost,
                DocsViewKind.SQL_QUERY, query, null, cursor, appWindow.getApp(),
                AppSettings.getInstance().getResultViewMode(), null,
                AppSettings.getInstance().getViewSettings());

        resultView.setConnection(getConnection());
        resultView.setDatabaseName(query.getDatabaseName());
        resultView.setEmbedded(true);
        resultView.setShowToolbar(false);
        resultView.setLayoutData(GridDataBuilder.builder().grab(true, true).build());
    }

  /**
   * Renders the given explain query results in the explain tab.
   *
   * @param query The {@link ExecutedQuery} to explain.
   */
  private void showExplain( final ExecutedQuery query )
  {
      this.explainPanel.explain( query, ExplainMode.QUERY_PLANNER );
  }


  @Override
  public String getDatabaseName()
  {
    return this.collectionPanel.getDatabaseName();
  }


  @Override
  public String getCollectionName()
  {
    return this.collectionPanel.getCollectionName();
  }

    public ResultPanel getActiveResultView() {
        renderResult();
        // Find results live in the embedded query view, and aggregate results in the last built
        // panel. That panel is null before any aggregate run.
        return (currentResult instanceof FindQuery) ? queryResultsView : resultView;
    }


  @Override
  public void exportResults()
  {
      final ResultPanel test = this.getActiveResultView();
      // An error is shown when the active view cannot export or has no results yet.
      if ( !(test instanceof ResultsView) || test.getResults() == null )
      {
        MessageDialogs.showError( this.getShell(), "Export",
            "No exportable results" );
      }
      else
      {
          ((ResultsView) test).exportResults();
      }

  }

  @Override
  public void exportWith( ExportOptions options )
  {
      final ResultPanel test = this.getActiveResultView();
      if (test instanceof ResultsView  )
      {
          ((ResultsView) test).exportWith(options);
      }

      this.appWindow.updateActions();
  }


  /**
   * Updates the title for the tab item.
   *
   * @param filePath path of the linked file, or null
   */
  private void updateTitle( final String filePath)
  {

    // With a file path, the title is the file name. With neither a path nor a linked script, the
    // title is the collection name. When only scriptPath is set, the title is left unchanged.
    if ( filePath != null )
    {

      this.setTitleFromPath( filePath );

    }
    else if ( this.scriptPath == null )
    {
      this.setTabTitle( Strings.nullToEmpty( this.getCollectionName() ));
    }

  }

  /**
   * Sets the tab title based on the file name.
   *
   * @param path the file path
   */
  private void setTitleFromPath( final String path )
  {
    final File file = new File( path );
    this.setTabTitle( file.getName() );
  }

  /**
   * Sets the tab title.
   *
   * @param title the new title
   */
  private void setTabTitle( final String title )
  {
    final CTabItem foundItem = ItemUtils.findTabItem( this );
    if ( foundItem != null && !foundItem.isDisposed() )
    {
        foundItem.setText( title );

    }
  }

  /**
   * Updates the title marker as appropriate.
   *
   * @param isModified <code>true</code> if the document has been modified.
   */
  private void updateTitleMarker( final boolean isModified )
  {

    // A document without a script path has no file name, so no "*" marker is shown. For a linked
    // "query.sql" that is modified, the title becomes "query.sql*".
    if ( this.scriptPath == null )
    {

      /*
       * unless documents are linked to files we don't know the
       * document name, so cannot display the title.
       */
      return;
    }

    /* document has been linked, so we can display the file name. */
    String title = this.getTitleName();
    if ( isModified )
    {
      title = title + "*";
    }
    this.setTabTitle( title );

  }

  @Override
  public void runFromShortcut()
  {
      this.runStatement();
  }

  @Override
  public boolean canClose()
  {
    // The result view may veto closing before the user is asked to discard changes.
    if ( !ItemUtils.isDisposed( this.queryResultsView ) && !this.queryResultsView.canClose() ) return false;

    return this.confirmDiscard();
  }

  private boolean confirmDiscard() {
    return ConnectionTreeActions.getInstance().confirmClose(this);
  }

  @Override
  public FileType getFileType()
  {
    return FileType.SQL;
  }


  @Override
  public String getScriptPath()
  {
    return this.scriptPath;
  }


  @Override
  public void setScriptPath( final String path )
  {
    this.scriptPath = path;
    // For a linked file, the editor state's text becomes the file path and its target is cleared.
    if (this.linkedToFile) {
      this.getDisplay().syncExec(() -> {
        this.queryState.clearTarget();
          this.queryState.setText( this.scriptPath );
      });
    }
    this.getDisplay().syncExec( this::fireStateChanged );

    getStoreModel().storePath(path);
  }

  @Override
  public String getTitleName()
  {
    if ( this.scriptPath != null ) return new File( this.scriptPath ).getName();
    else                           return ScriptDocument.super.getTitleName();
  }


  @Override
  public boolean isLinked()
  {
    return this.linkedToFile;
  }



  @Override
  public void setLinked( final boolean linked )
  {
    this.linkedToFile = linked;
    this.getDisplay().syncExec( this::fireStateChanged );
  }


  @Override
  public boolean hasUnsavedChanges2()
  {
    // A linked file that no longer exists on disk also counts as unsaved, so closing the tab still
    // prompts.
    return this.modified || ( this.linkedToFile && !new File( this.scriptPath ).exists() );
  }


  @Override
  public void setModified2( final boolean b )
  {
    this.modified = b;
    // Only a true value marks the editor state dirty. Passing false does not clear it.
    if ( b )
    {
        this.getDisplay().syncExec( this.queryState::markDirty );
    }
    // syncExec lets this setter be called from threads other than the UI thread.
    this.getDisplay().syncExec( ()->{
      this.fireStateChanged();
      updateTitleMarker(b);
    });
  }


    @Override
    public void reportError(String message, final Exception e) {
        Logger.error( e, message );
        if ( this.isDisposed() ) return;

        // The error is logged even when the panel is disposed. The dialog is queued on the UI
        // thread so this can be called from any thread.
        getDisplay().asyncExec(() ->
                MessageDialogs.showError( this.getShell(), "SQL Query Script Error", message, e )
        );
    }


  @Override
  public boolean isAlive()
  {
    return !this.isDisposed();
  }


  @Override
  public boolean openScript( final String path, final String base64Содержание ) throws Exception
  {
    if ( this.isDisposed() ) return false;

    // The content is decoded before anything else changes. A decoding failure leaves the path and
    // the editor untouched.
    final String содержание = ScriptFiles.readScriptContent( base64Содержание );

    this.setScriptPath(path);

    this.getDisplay().syncExec( () -> {
      // The panel can be disposed between the earlier check and this UI-thread run, so it is
      // checked again.
      if ( this.isDisposed() ) return;
      this.sqlEditor.setText(содержание);
      // Must follow setText, whose modify event marked the freshly opened file as modified.
      this.setModified2( false );
      this.setTitleFromPath( this.scriptPath );

      final ClosableTab item = (ClosableTab) ItemUtils.findTabItem( this );
      item.refresh();
    });

    return true;
  }


  @Override
  public String getContent() throws Exception
  {
    if ( this.isDisposed() ) return null;

    return this.sqlEditor.getText();
  }


  @Override
  public boolean saveScript( final String path, final String base64Содержание ) throws Exception
  {
    if ( this.isDisposed() ) return false;

    ScriptFiles.writeScript( path, base64Содержание );

    // Only the title changes here. The modified flag is left as it was.
    this.getDisplay().syncExec( () -> this.setTitleFromPath( path ) );

    return true;
  }

  @Override
  public void resetFocusArea()
  {
      this.focusArea = FocusArea.TOP_LEVEL_TAB;
  }

  @Override
  public boolean canTraversePrevious()
  {
      if ( this.isDisposed() ) return false;

      if ( this.focusArea == FocusArea.TOP_LEVEL_TAB ) return false;

      if ( this.focusArea == FocusArea.RESULTS_TAB )
      {
          if ( this.resultsFolder.getItemCount() == 0 ) return false;

          this.resultsFolder.traverse( SWT.TRAVERSE_PAGE_PREVIOUS );
      }

    return true;
  }

  @Override
  public boolean canTraverseNext()
  {
      if ( this.isDisposed() ) return false;

      if ( this.focusArea == FocusArea.TOP_LEVEL_TAB ) return false;

    if ( this.focusArea == FocusArea.RESULTS_TAB )
    {
        if ( this.resultsFolder.getItemCount() == 0 ) return false;

        this.resultsFolder.traverse( SWT.TRAVERSE_PAGE_NEXT );
    }

    return true;
  }

    @Override
    public void logOpenedFile( final String filePath)
    {
        UsageLogger.INSTANCE.logOpenedFileInSqlTab( filePath );
    }


  @Override
  public void onCollectionRenamed(
      final Connection conn,
      final DatabaseNode parentNode,
      final DataSource source,
      final String newName)
  {
      final ClosableTab tabItem = this.getTabItem();

      if ( ItemUtils.isDisposed( tabItem ) ) return;

      // Only a rename of the collection shown in this tab is handled, matching on connection key,
      // database and old name. Any null argument is ignored.
      if ( conn == null || parentNode == null || source == null
          || this.getCollectionName() == null
          || !this.getConnection().getUniqueKey().equals(conn.getUniqueKey())
          || !this.getDatabaseName().equals(parentNode.getName())
          || !this.getCollectionName().equals(source.getName()))
      {
          return;
      }

      this.getCollectionPanel().setCollection( newName );
      this.getCollectionPanel().layout( true, true );
      TabTitles.update( tabItem, TitleKind.SQL,
          ScriptFiles.displayName( parentNode.getName(), parentNode.getKind() ),
          ScriptFiles.displayName( newName, source.getKind() ) );
      this.collectionPanel.refreshText();
  }


    @Override
    public void onDatabaseChanged(final Connection conn, final String databaseName,
            final String collectionName) {
        // A null collectionName matches any collection. The connection and database must always
        // match.
        if ( conn == null || this.getConnection() == null || !this.getConnection().getId().equals( conn.getId() )
            || this.getDatabaseName() == null || !this.getDatabaseName().equals(databaseName)
            || ( collectionName != null && (this.getCollectionName() == null || !this.getCollectionName().equals( collectionName )) ) ) {
            return;
        }

        this.refreshTabTitle();

        this.collectionPanel.setDatabase( this.getDatabaseName() );
        this.collectionPanel.setCollection( this.getCollectionName() );
        this.collectionPanel.layout( true, true );
        this.collectionPanel.redraw();
    }


  /**
   * Returns true if there is a not empty selection in the editor.
   *
   * @return whether text is selected
   */
  final boolean hasSelection()
  {
    // Only a non-empty selection counts. A bare caret does not.
    return this.editorText.getSelectionCount() > 0;
  }

  /**
   * Sets appropriate images and help descriptions on toolbar buttons
   */
  final void updateToolbarImages()
  {
    this.runButton.setImage(IconLoader.load(IconName.Run));
    HelpSupport.attachHelp(this.runButton, "Run SQL statement at cursor", HelpTopic.SQL_RUN_SELECTED_OR_STATEMENT_AT_CURSOR, "");
    this.explainButton.setImage(IconLoader.load(IconName.Explain));
    HelpSupport.attachHelp(this.explainButton, "Explain SQL statement at cursor", HelpTopic.SQL_EXPLAIN_SELECTED_OR_STATEMENT_AT_CURSOR, "");
  }


  @Override
  public EditorState getState()
  {
    return this.queryState;
  }


  @Override
  public InfoBarBase getModel()
  {
    return this.collectionPanel;
  }


  /**
   * The given stored query is overwritten with the current editor text, keeping its id, folder and
   * name.
   */
  public void b( SqlItem item )
  {
      updateQuery( item, currentQueryItem(), ManagerAction.QUERY_SAVE_UNSAVED_CHANGES);
  }

  /**
   * Saves the current state of the Panel into a panel state.
   *
   * @return {@link PanelState} containing the state of this panel.
   */
    public final PanelState saveState() {
        final PanelState memento = new PanelState();
        memento.put("showAutomaticProposals", autoSuggest);
        // The style is always saved as 0, so a restored tab is built with style 0.
        memento.put("style", 0);
        saveTabState(memento);
        storeConnection(memento);
        saveSettings(memento);
        saveLayoutState(memento);
        memento.putInfoBar(collectionPanel);

        saveConnection(memento);
        saveSelectedTab(memento);
        return memento;
    }

  /**
   * Stores the database and collection values.
   *
   * @param memento the state to write to
   */
  private void saveConnection( final PanelState memento )
  {
    // Missing names are stored as empty strings, not null.
    memento.put("connectionInfo.database", Strings.nullToEmpty(getDatabaseName()));
    memento.put("connectionInfo.collection", Strings.nullToEmpty(getCollectionName()));
  }

  /**
   * Stores index value of the selected result tab.
   *
   * @param memento the state to write to
   */
  private void saveSelectedTab(final PanelState memento) {
    memento.put("selectedResultsTabIndex", resultsFolder.getSelectionIndex());
  }

  /**
   * Restores index value of the selected result.
   */
  private void restoreSelectedTab(final PanelState memento) {
    final int selectedTabIndex = ((Number) memento.get("selectedResultsTabIndex")).intValue();
    resultsFolder.setSelection(selectedTabIndex);
  }


  @Override
  public PersistedState getState2()
  {
    // Each call builds a new PanelState from the current widgets.
    return this.saveState();
  }

  @Override public void saveQuery( QueryBookmark item )
  {
      this.b( (SqlItem) item );
  }
}
