/*
 * Hosts one schema analysis of a database collection or view: the user picks sampling options,
 * watches progress, then views, opens, saves or documents the result. A StackLayout inside
 * cardHolder shows one of three pages: input, progress or results. The toolbar listeners call back
 * into the tab, and showProgress, showResults and showInputAgain keep the toolbar's enabled items
 * in step with the page shown. The MainWindow in source is the shared state that supplies
 * connection, database, collection and color, and it is replaced when results are opened from a
 * file. The tab registers with the tab state on construction and unregisters on dispose, and
 * saveState writes the keys the restore constructor reads.
 */
package t3.e.analysistab;

import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Optional;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import eldanex.gui.ConnectionTreeActions;
import eldanex.gui.DatabaseInfoBar;
import eldanex.gui.TargetKind;
import t3.eldanex.gui.events.DatabaseObjectListener;
import t3.schema.MainWindow;
import t3.schema.result.AnalysisResult;
import t3.utils.widgets.tabs.BaseTab;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.widgets.CollectionChangeListener;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.LayoutFactory;
import t3.utils.widgets.SaveFileDialog;
import t3.utils.widgets.WidgetFactory;
import t3.utils.FileFilters;
import t3.utils.PlatformUtils;
import t3.utils.connman.ConnectionException;
import t3.utils.connman.Connection;
import t3.utils.TextUtils;
import t3.utils.TabTitles;
import t3.utils.TabKind;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.conntree.DataSource;
import t3.utils.conntree.DatabaseNode;
import t3.utils.state.StateContext;

public final class AnalysisTab extends BaseTab implements DatabaseObjectListener, CollectionChangeListener
{
   /**
    * Runs, opens and saves analyses and supplies the connection store; the toolbar listeners reach
    * it directly through this field.
    */
   AnalysisWindow analysisService;
   final Composite cardHolder;
   SchemaInputPanel inputPanel;
   /**
    * Target of the analysis. Readers go through getTargetOptional, so a null value yields null
    * names and connection rather than an exception.
    */
   private MainWindow source;
   final ProgressPanel progressPanel;
   /**
    * Not final because openResults disposes this panel and builds a new one.
    */
   ResultsPanel resultsPanel;
   /**
    * Its topControl decides the page shown, and isInputShowing and onDispose compare against it.
    */
   final StackLayout pageStack;
   DatabaseInfoBar schemaView;
   /**
    * Color of the target at construction; getColor falls back to it when source is null.
    */
   Color defaultColor;

   final FocusListener focusListener = new TabFocusListener(this);

   private ToolItem openItem;
   private ToolItem saveItem;
   private ToolItem runItem;
   private ToolItem docItem;

   /**
    * Constructs the tab and then calls initializeTab; the restore path through AnalysisTabState
    * uses the constructor directly and does not make this call.
    */
   public static AnalysisTab create(Composite parent, AnalysisWindow analysisService, MainWindow source){
      AnalysisTab tab = new AnalysisTab(parent, analysisService, source);
      tab.initializeTab();
      return tab;
   }

   private static final String TAB_TYPE = "AnalysisTab";

   public AnalysisTab(Composite parent, AnalysisWindow analysisService, MainWindow source) {
      // BaseTab receives the target's connection, or null when the target has none.
      super(parent, SWT.NONE, source.getConnectionOptional().isPresent() ? source.getConnectionOptional().get() : null);
      // Registration is paired with the dispose listener below, so a closed tab stops receiving
      // tab-state events.
      eldanex.gui.ConnectionTreeActions.getInstance().getTabState().register(this);
      addDisposeListener(e -> eldanex.gui.ConnectionTreeActions.getInstance().getTabState().unregister(this));
      this.source = source;
      defaultColor = getTargetColor(source);
      this.analysisService = analysisService;
      addFocusListener(focusListener);
      LayoutFactory layoutFactory = LayoutFactory.gridLayout().columns(1).equalWidth(false).spacing(0, 0).margins(0, 0).padding(0, 0, 0, 0);
      setLayout(layoutFactory.build());
      addDisposeListener(e -> onDispose());

      // The schema bar and toolbar are created before cardHolder, so the one-column grid stacks
      // them on top and cardHolder, which grabs both directions, takes the rest. source must
      // already be set here because the getters used by initSchemaView read it.
      initSchemaView(source);

      createToolBar(source);

      cardHolder = new Composite(this, SWT.NONE);
      cardHolder.setLayoutData(GridDataBuilder.gridData().grab(true, true).indent(4, 4).build());
      pageStack = new StackLayout();
      cardHolder.setLayout(pageStack);

      inputPanel = SchemaInputPanel.create(this, source);
      progressPanel = new ProgressPanel(this);
      resultsPanel = new ResultsPanel(this);
      // A new tab always starts on the input page.
      pageStack.topControl = inputPanel;

      layout(true, true);
   }

   /**
    * Restore path: parent and app window come from the context, and the target is rebuilt from the
    * saved database, collection and isView keys. The callback given to restoreState receives a
    * connection and wires it into the schema bar, results panel and target. The saved
    * isConnectionForeignOwned must be present, since unboxing a missing Boolean throws.
    */
   AnalysisTab(AnalysisTabState source, StateContext context) {
      this((Composite)context.get("parent"), ((ConnectionTreeActions) context.get("appWindow")).getScriptEditor(), new MainWindow((String) source.get("database"), (String) source.get("collectionOrView"), (Boolean) source.get("isView")));
      restoreState(source, connection -> {
         schemaView.onConnectionChanged(connection);
         resultsPanel.setConnection(connection);
         attachConnection(connection, (Boolean) source.get("isConnectionForeignOwned"));
         getParent().redraw();
      });
   }

   final Optional<MainWindow> getTargetOptional() {
      return Optional.ofNullable(source);
   }

   /**
    * Opens the info bar as a VIEW or COLLECTION bar, then sets the connection only when the target
    * has one, followed by the database and collection names.
    */
   protected void initSchemaView(MainWindow target) {
      schemaView = DatabaseInfoBar.openBar(this, getConnection(), getDatabaseName(), getCollectionName(), target.isView() ? TargetKind.VIEW : TargetKind.COLLECTION, Optional.empty());
      target.getConnectionOptional().ifPresent(connection -> schemaView.setConnection2(connection));
      schemaView.setDatabase(target.getDatabaseName());
      schemaView.setCollection(target.getCollectionName());
   }

   public DatabaseInfoBar getSchemaView() {
      return schemaView;
   }

   /**
    * Save and documentation start disabled because there is no result yet; 16-pixel separators
    * split the items into open and save, run, and documentation groups.
    */
   private void createToolBar(MainWindow source){
      Composite composite = new Composite(this, SWT.NONE);
      composite.setLayoutData(GridDataBuilder.horizontalFill().grab(true, false).padding(0, 5).build());
      composite.setLayout(LayoutFactory.compactLayout().columns(1).build());

      ToolBar toolBar = (ToolBar) WidgetFactory.TOOLBAR.create(composite);
      toolBar.setLayoutData(GridDataBuilder.horizontalFill().build());
      // Focus on the toolbar activates the tab just like focus on the tab itself.
      toolBar.addFocusListener(new ToolBarFocusListener(this));

      openItem = new ToolItem(toolBar, SWT.PUSH);
      openItem.setImage(IconLoader.load(IconName.Open));
      openItem.setToolTipText("Open an analysis result");
      openItem.addSelectionListener(new OpenResultsListener(this));

      saveItem = new ToolItem(toolBar, SWT.PUSH);
      saveItem.setImage(IconLoader.load(IconName.Save));
      saveItem.setToolTipText("Save the analysis result");
      saveItem.setEnabled(false);
      saveItem.addSelectionListener(new SaveResultsListener(this));
      ItemUtils.addSeparator(toolBar, 16);

      runItem = new ToolItem(toolBar, SWT.PUSH);
      runItem.setImage(IconLoader.load(IconName.Run));
      runItem.setToolTipText("Run analysis");
      runItem.setText("Run analysis");
      runItem.addSelectionListener(new RunAnalysisListener(this));

      ItemUtils.addSeparator(toolBar, 16);
      docItem = new ToolItem(toolBar, SWT.PUSH);
      docItem.setImage(IconLoader.load(IconName.GenerateDocumentation));
      docItem.setToolTipText("Generate documentation");
      docItem.setText(docItem.getToolTipText());
      docItem.setEnabled(false);
      docItem.addSelectionListener(new GenerateDocsListener(this));
   }

   /**
    * Every item is disabled so no second run, open or save can start while one is running.
    * layout(true, true) is needed because changing topControl alone does not redraw the stack.
    */
   final void showProgress(){
      openItem.setEnabled(false);
      saveItem.setEnabled(false);
      runItem.setEnabled(false);
      docItem.setEnabled(false);
      pageStack.topControl = progressPanel;
      layout(true, true);
   }

   private void showResults(){
      openItem.setEnabled(true);
      saveItem.setEnabled(true);
      runItem.setEnabled(true);
      docItem.setEnabled(true);
      pageStack.topControl = resultsPanel;
      layout(true, true);
   }

   /**
    * After a run that failed or was cancelled: the toolbar works again and the page shown before
    * the run comes back (the results when there are some, else the input).
    */
   public void showInputAgain(){
      // May be called after a failed run completes, by which time the tab can already be closed.
      if(isDisposed())
         return;
      boolean hasResult = resultsPanel.analysis != null;
      openItem.setEnabled(true);
      runItem.setEnabled(true);
      saveItem.setEnabled(hasResult);
      docItem.setEnabled(hasResult);
      pageStack.topControl = hasResult ? resultsPanel : inputPanel;
      layout(true, true);
   }

   /**
    * A null file means the dialog was cancelled. The display and shell are taken on the UI thread
    * before the call; the callback then moves its work onto that thread with asyncExec and checks
    * disposal again there, because the tab or shell can close in between.
    */
   final void openResults(){
      File selected = new t3.utils.widgets.OpenFileDialog(getShell(), "Open analysis results").withFilters(FileFilters.ANALYSIS_RESULTS, FileFilters.ALL_FILES).show();
      if(selected == null)
         return;

      Display display = getShell().getDisplay();
      Shell shell = getShell();
      String analysisName = selected.getName();

      analysisService.openResults(selected.getParent(), analysisName, ( result,  error) -> {
         if(isDisposed()) return;
         if (getDisplay().isDisposed()) return;
         display.asyncExec(() -> {
            if(isDisposed() || shell.isDisposed()) return;
            if(result == null)
               MessageDialogs.showError(shell, "Open Results", "Couldn't open analysis results from " + analysisName, error);
            else{
               // The current target is kept because applyResult replaces source before it can
               // fail; on failure the old target is put back.
               Optional target = getTargetOptional();
               try{
                  applyResult(result);
               }
               catch(Exception ex){
                  Logger.error(ex);
                  MessageDialogs.showError(getShell(), "Failed to Open Results", ex.getMessage());
                  source = (MainWindow) target.orElse(null);
                  return;
               }

               // The old results panel is disposed and a fresh one gets the new connection, then
               // the schema bar is pointed at the new target before displayResult fills the panel.
               resultsPanel.dispose();
               resultsPanel = new ResultsPanel(this);
               resultsPanel.setConnection(getConnection());
               schemaView.setDatabase(getDatabaseName());
               schemaView.setCollection(getCollectionName());
               schemaView.onConnectionChanged(getConnection());
               showResults();
               displayResult(result);

               // The title becomes "Schema: " followed by the database label, a dot and the label
               // of the result's collection, both formatted by Connection.
               ClosableTab tabItem = getTabItem();
               StyledString stringBuilder = new StyledString("Schema: ");
               stringBuilder.append(Connection.getDatabaseLabel(getConnection(), getDatabaseName()));
               stringBuilder.append(".");
               stringBuilder.append(Connection.getCollectionLabel(getConnection(), getDatabaseName(), result.getCollectionName()));
               tabItem.setTitle(stringBuilder);
               refreshTitle();
            }
         });
      });
   }

   /**
    * Builds a new target from the result's names and view flag, taking the connection stored in
    * the result or else looking it up by the result's connection id. A missing connection throws
    * after source has already been replaced, which is why openResults restores it. An absent
    * filter or projection becomes an empty string.
    */
   private void applyResult(AnalysisResult result) throws ConnectionException {
      MainWindow target = result.getSource();

      source = new MainWindow(target.getDatabaseName(), target.getCollectionName(), target.isView());

      Connection connection = target.getConnectionOptional().orElseGet(() -> eldanex.gui.ConnectionTreeActions.getInstance().getApp().findConnection(result.getConnectionId()));
      if(connection == null)
         throw new ConnectionException("The connection may be invalid or no longer be saved in the connection manager.");

      source.attachConnection(analysisService.getConnectionStore(), connection, true);
      source.setFilter(target.getFilter().orElse(""));
      source.setProjection(target.getProjection().orElse(""));
   }

   /**
    * A result without a file name gets a default name and no filter path, so database shop and
    * collection orders suggest shop_orders.3tse. Otherwise the dialog opens at the result's
    * directory joined with its name. A null selection cancels, and the chosen path is split into
    * parent directory and name for the service.
    */
   final void saveResults(){
      String fileName = resultsPanel.analysis.getFileName();
      String filePath = null;

      if(fileName.isEmpty()){
         fileName = resultsPanel.analysis.getDatabaseName() + "_" + resultsPanel.analysis.getCollectionName() + ".3tse";
      }
      else
         filePath = resultsPanel.analysis.getDirectory() + System.getProperty("file.separator") + fileName;

      String selected = new SaveFileDialog(getShell(), "Save analysis results")
         .withFilters(FileFilters.ANALYSIS_RESULTS, FileFilters.ALL_FILES)
         .withFileName(fileName)
         .withFilterPath(filePath)
         .open();

      if(selected == null)
         return;

      File targetFile = new File(selected);
      fileName = targetFile.getName();
      String targetPath = targetFile.getParent();

      analysisService.saveResults(resultsPanel.analysis, targetPath, fileName, getShell());
   }

   /**
    * Ignored once the tab or the progress panel is disposed.
    */
   public void reportProgress(int value, long maxValue) {
      if(isDisposed() || ItemUtils.isDisposed(progressPanel))
         return;

      if(value == 0) // Implies some work is being done pre-query
         progressPanel.setMessage("Running query (this may take a while, especially if random documents are sampled) ...");
      else
         progressPanel.setMessage("Progress: " + NumberFormat.getNumberInstance(Locale.US).format(value)
            + " of " + NumberFormat.getNumberInstance(Locale.US).format(maxValue));

      // The bar is left untouched when maxValue is zero or less, which also avoids a division by
      // zero.
      if(maxValue > 0){
         // Multiplying by 100L forces long arithmetic so a large value cannot overflow int; 2500
         // of 10000 gives 25, and results above 100 are cut back to 100.
         int percentage = (int)(value * 100L / maxValue);
         percentage = Math.min(100, percentage);
         progressPanel.setProgress(percentage);
      }
   }

   /**
    * A null result is only logged. Otherwise cancel is disabled, the bar is filled and the result
    * replaces the progress page.
    */
   public void displayResult(AnalysisResult result) {
      if(isDisposed())
         return;

      if(result == null){
         Logger.error("Can't show analysis result - it's null");
         return;
      }

      progressPanel.cancelButton.setEnabled(false);
      progressPanel.progressBar.setSelection(100);
      resultsPanel.showResult(result);
      showResults();

      // Linux gets a pack, a redraw and a deferred relayout of the results parent instead of focus
      // on the results panel.
      if(!PlatformUtils.isLinux())
         resultsPanel.focusTarget.setFocus();
      else {
         resultsPanel.pack();
         resultsPanel.getParent().redraw();
         resultsPanel.getDisplay().asyncExec(() -> resultsPanel.getParent().layout(true, true));
      }
   }

   @Override
   public Color getColor() {
      // Falls back to the color captured at construction when there is no target.
      return (Color)getTargetOptional().map(r -> getTargetColor(r)).orElse(defaultColor);
   }

   public static Color getTargetColor(MainWindow source){
      return source.getColor();
   }

   protected void onActivated(){
      analysisService.onTabActivated();
   }

   /**
    * If the tab closes while the progress page shows, a run is still under way, so the tab is
    * removed from the service.
    */
   private void onDispose(){
      getTargetOptional()
          .ifPresent(r -> r.refreshConnection(analysisService.getConnectionStore()));

      if(pageStack.topControl == progressPanel)
         analysisService.remove(this);
   }

   /**
    * Refreshes the target's connection from the store before the results panel and content area
    * redraw.
    */
   public void refresh(){
      getTargetOptional()
          .ifPresent(r -> r.refreshConnection(analysisService.getConnectionStore()));
      resultsPanel.refresh();
      getContentArea().redraw();
   }

   @Override
   public Connection getConnection() {
      return (Connection)getTargetOptional().map(r -> (Connection)r.getConnectionOptional().orElse(null)).orElse(null);
   }

   @Override
   public boolean isInputShowing() {
      // True while the progress page shows as well as the input page.
      return pageStack.topControl != resultsPanel;
   }

   @Override
   public String getDatabaseName() {
      return (String)getTargetOptional().map(r->r.getDatabaseName()).orElse(null);
   }

   @Override
   public String getCollectionName() {
      return (String)getTargetOptional().map(r->r.getCollectionName()).orElse(null);
   }

   /**
    * Needs a non-null source.
    */
   public void setCollectionName(String collectionName) {
      source.renameCollection(collectionName);
   }

   /**
    * Attaches with no connection store, passing the ownership flag through unchanged.
    */
   private void attachConnection(Connection connection, boolean isConnectionForeignOwned){
      source.attachConnection(null, connection, isConnectionForeignOwned);
   }

   /**
    * Acts only on events for this tab's connection id and database, and on its collection unless
    * the event names none. A null collection stands for a change to the whole database.
    */
   @Override
   public void onTargetChanged(Connection connection, String database, String collectionOrView){
      if(connection == null || getConnectionId() == null || !getConnectionId().equals(connection.getId()))
         return;

      if(getDatabaseName() == null || !getDatabaseName().equals(database))
         return;

      // A null collection means the whole database changed
      if(collectionOrView != null && (getCollectionName() == null || !getCollectionName().equals(collectionOrView)))
         return;

      updateTitle(getCollectionName(), source.isView() ? TargetKind.VIEW : TargetKind.COLLECTION, "Schema: ");
      schemaView.onConnectionChanged(getConnection());
   }

   /**
    * Ignored once the tab item is disposed, when any argument is null, or when connection
    * identity, database or collection differ from this tab's. The title is updated with the new
    * name before the target is renamed, because the checks above compare against the old name.
    */
   @Override
   public void onCollectionRenamed(Connection conn, DatabaseNode database, DataSource coll, String newName) {

      ClosableTab tab = getTabItem();

      if(ItemUtils.isDisposed(tab))
         return;

      if(conn == null || database == null || coll == null)
         return;

      if(getConnection() == null || !getConnection().getIdentity().equals(conn.getIdentity()))
         return;

      if(!getDatabaseName().equals(database.getName()))
         return;

      if(!getCollectionName().equals(coll.getName()))
         return;

      updateTitle(newName, source.isView() ? TargetKind.VIEW : TargetKind.COLLECTION, "Schema: ");

      TabTitles.setTitles(tab,
         TabKind.COLLECTION,
         TextUtils.qualify(database.getName(),
            database.getFullName()),
         TextUtils.qualify(newName, coll.getFullName()));

      setCollectionName(newName);
      schemaView.setCollection(newName);
      schemaView.onConnectionChanged(getConnection());
      refreshTitle();
   }

   /**
    * Keys written here are the ones the restore constructor reads. connectionId is written only
    * while a connection is attached.
    */
   public final AnalysisTabState saveState(){
      AnalysisTabState state = new AnalysisTabState();
      // The schema bar and input panel write their state into the same map as the keys below.
      addSchemaView(state);
      addInputPanel(state);
      state.put("database", source.getDatabaseName());
      state.put("collectionOrView", source.getCollectionName());
      state.put("isView", source.isView());
      state.put("isConnectionForeignOwned", source.isConnectionForeignOwned());
      if (getConnection() != null)
         state.put("connectionId", getConnection().getId().toString());
      return state;
   }

   private void addSchemaView(AnalysisTabState state){
      state.add(schemaView);
   }

   protected void addInputPanel(t3.utils.state.StateMap state){
      state.add(inputPanel);
   }

   /**
    * Same map as saveState, so restoring this state rebuilds the tab through the restore
    * constructor.
    */
   @Override
   public t3.utils.state.StateMap getState(){
      return saveState();
   }
}
