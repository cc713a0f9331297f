/*
 * Builds and drives the editor page for creating or re-creating one index on a collection, with a
 * title bar for the target, a name row with the create button, a folder of option sub-tabs and a
 * status row. Typing in the name field writes into the shared IndexDefinition model, loadModel
 * refills that model from an existing definition, and refreshFields pushes it back into the
 * widgets through each sub-tab's loadValue. A new page goes through create, which runs the
 * constructor and then afterCreate. A saved IndexTabFactory map rebuilds the page, reconnects,
 * re-selects the saved sub-tab and then starts a schema scan whose result replaces the schema
 * returned by getSchema. Build results come back through onIndexBuilt or onBuildError, which
 * update the status row, the button label and the tab title.
 */
package t3.eldanex.gui.index;

import com.google.common.base.Strings;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;

import eldanex.gui.ConnectionTreeActions;
import eldanex.gui.DatabaseInfoBar;
import eldanex.gui.TargetKind;
import t3.eldanex.gui.index.model.IndexDefinition;
import t3.eldanex.gui.index.types.IndexFieldType;
import t3.utils.TabDecorator;
import t3.utils.TabType;
import t3.utils.analysis.sampling.SamplingSchemaScanner;
import t3.utils.connman.Connection;
import t3.utils.connman.session.Session;
import t3.utils.document.DocumentField;
import t3.utils.document.FieldType;
import t3.utils.document.RootDocument;
import t3.utils.gui.FocusArea;
import t3.utils.gui.FocusCycler;
import t3.utils.gui.Layouts;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.schema.SchemaScanListener;
import t3.utils.schema.SchemaScanner;
import t3.utils.settings.AppSettings;
import t3.utils.state.RestoreContext;
import t3.utils.state.TabState;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.LayoutFactory;
import t3.utils.widgets.SubTabFolder;
import t3.utils.widgets.TargetInfo;
import t3.utils.widgets.WidgetFactory;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.widgets.tabs.ConnectionTab;

/**
 * Index tab page.
 * Uses several specialized helper classes.
 */
public final class IndexTab extends ConnectionTab implements SchemaScanListener, TargetInfo, FocusCycler {

   /**
    * Button text while isAddNew is true; otherwise RECREATE_INDEX_LABEL is used, and onIndexBuilt
    * later switches to the same re-create wording.
    */
   private static final String CREATE_INDEX_LABEL = "Create Index";
   private static final String RECREATE_INDEX_LABEL = "Re-create Index";
   /**
    * Type key returned by IndexTabFactory.getType, so saved state of this kind is restored as an
    * IndexTab.
    */
   static final String TAB_KEY = "IndexTab";

   /**
    * activateStages uses this to reset the window's actions whenever focus moves into the sub-tab
    * area.
    */
   final ConnectionTreeActions appWindow;
   /**
    * Swapped by the replacement listener registered in the constructor, so decoration and title
    * changes reach whichever ClosableTab currently hosts this page.
    */
   private ClosableTab tabItem;

   /**
    * Schema of target collection.
    */
   private RootDocument schema = new RootDocument();

   /** Gathered index info from GUI elements */
   final IndexDefinition model = new IndexDefinition();

   /**
    * Three-column row for the name label, the name text and the create button; re-laid-out after a
    * build changes the button text.
    */
   private Composite nameRow;
   /**
    * Name the index had when loaded or last built; captureState saves it as an empty string when
    * null, and the restore constructor passes it back in as the name.
    */
   String originalName;
   /**
    * Cleared by onIndexBuilt, so once an index exists every later build is treated as a
    * re-creation.
    */
   boolean isAddNew;
   private Text nameText;
   /**
    * Title bar that holds the database, collection and index names; getDatabaseName,
    * getCollectionName and getColor all read from it.
    */
   DatabaseInfoBar target;
   private Button createButton;
   private Composite statusRow;
   Label statusLabel;
   /**
    * statusIcon is the single child of statusHolder; each show method disposes it and puts a
    * progress bar, tick label or warning label in its place.
    */
   private Composite statusHolder;
   private Control statusIcon;
   
   SubTabFolder tabFolder;
   /**
    * Last accepted sub-tab; the folder selection adapter snaps back to it first and only leaves it
    * once the JSON sub-tab's options validate.
    */
   Composite activeTab;
   /**
    * With TOP_LEVEL_TAB, focusNext and focusPrevious return false; with STAGES they page through
    * the sub-tab folder.
    */
   FocusArea focusArea = FocusArea.TOP_LEVEL_TAB;
   // Subtab references
   private IndexFieldsTab fieldsTab;
   private IndexOptionsSubTab optionsTab;
   /**
    * The field names differ from the classes they hold: wildcardTab holds the GeoOptionsSubTab,
    * advancedTab the partial index options and storageTab the JSON sub-tab.
    */
   private GeoOptionsSubTab wildcardTab;
   private PartialIndexOptionsSubTab advancedTab;
   private IndexJsonSubTab storageTab;
   private CollationSubTab collationTab;
   
   /** Moves the focus handling to the sub tabs. */
   private final FocusListener focusListener = new IndexTabFocusAdapter(this);

   /**
    * Entry point for a new page; afterCreate runs only after the constructor has built the whole
    * widget tree.
    */
   public static IndexTab create(Composite parent, ConnectionTreeActions appWindow, boolean isAdd, Connection conn, String db, String coll, String name, final ClosableTab tab) {
      IndexTab instance = new IndexTab(parent, appWindow, isAdd, conn, db, coll, name, tab);
      instance.afterCreate();
      return instance;
   }
   
   /**
    * buildLayout must run before setEditable, because setEditable touches the button, the name
    * field and the sub-tabs it creates. A new index starts editable; an existing one stays
    * disabled until loadModel or a restore enables it.
    */
   private IndexTab(Composite parent, ConnectionTreeActions appWindow, boolean isAdd, Connection conn, String db, String coll, String name, final ClosableTab tab) {
      super(parent, SWT.NONE, conn);

      this.appWindow = appWindow;
      this.isAddNew = isAdd;
      tabItem = tab;
      this.originalName = name;

      final ClosableTab tabCurrent = tab;
      // Keeps tabItem pointing at the replacement whenever the hosting tab item is swapped, since
      // updateTabItem and onIndexBuilt write to tabItem.
      tabCurrent.addReplacementListener((t, u) -> tabItem = u);

      buildLayout(this, conn, db, coll, name);

      setEditable(isAdd);
      tab.setControl(this);
   }

   /**
    * Restore a tab from a saved state.
    * @param map saved state
    * @param context restore context
    */
   IndexTab(IndexTabFactory map, RestoreContext context) {
      // Builds the page with a null connection. isAddNew must be present in the map, because the
      // Boolean is unboxed into the boolean parameter.
      this((Composite) context.get("parent"),
            (ConnectionTreeActions) context.get("appWindow"),
            (Boolean) map.get("isAddNew"),
            null, // Connection
            (String) map.get("database"),
            (String) map.get("collection"),
            (String) map.get("originalName") ,
            (ClosableTab) context.get("tabItem"));

      prepareTab();
      updateTabItem();


      // Once restoreConnection supplies the connection, the title bar and the option sub-tabs are
      // refreshed against it before the saved sub-tab is selected again.
      restoreConnection(map, (Connection c) -> {
         target.onConnectionChanged(c);
         optionsTab.refreshLayout();
         wildcardTab.removeUnsupportedVersions();
         advancedTab.refreshLayout();
         collationTab.refreshLayout();
         
         // folderIndex is the selection index stored by captureState; the restored selection also
         // becomes activeTab, so the selection adapter snaps back to that sub-tab rather than to
         // the fields tab.
         int stateFolderIdx = (Integer) map.get("folderIndex");
         if(stateFolderIdx <= tabFolder.getItemCount()) {
            tabFolder.setSelection(stateFolderIdx);
            Control c2 = tabFolder.getSelection().getControl();
            if(c2 instanceof Composite) {
               activeTab = (Composite) c2;
            }
         }
         
         // The page becomes editable only here, after the connection is back.
         setEditable(true);
         getParent().redraw();
         
         // runLater defers the scan; its result arrives through schemaScanDone.
         runLater(() -> startSchemaScan());
      });
   }
   
   /**
    * Are we creating a new index, or do we replace an existing index?
    * @return new?
    */
   @Override
   public boolean isNew() {
      return isAddNew;
   }
         
   FocusListener getFocusListener(){
      return focusListener;
   }
   
   /**
    * Called from the focus listeners on the folder, the create button and the name field.
    */
   void activateStages(){
      focusArea = FocusArea.STAGES;
      appWindow.resetActions(getShell());
   }
   
   SubTabFolder getTabFolder(){
      return tabFolder;
   }
      
   private void buildLayout(Composite parent, Connection conn, String db, String coll, String name) {
      // A single-column grid stacks the title bar, name row, sub-tab folder and status row in that
      // order.
      parent.setLayout(Layouts.grid(1));

      buildTarget(parent, conn, db, coll, name);

      nameRow = new Composite(parent, SWT.NONE);
      nameRow.setLayoutData(GridDataBuilder.create().
         align(SWT.FILL, SWT.FILL).
         grab(true, false).
         build());
      nameRow.setLayout(LayoutFactory.create().
         columns(3).
         equalWidth(false).
         build());
      
      new Label(nameRow, SWT.NONE).setText("Name:");
      nameText = (Text) WidgetFactory.TEXT.create(nameRow);
      nameText.setLayoutData(GridDataBuilder.create().
         align(SWT.FILL, SWT.CENTER).grab(true, false).
         build());
      nameText.addFocusListener(new IndexTabNameFocusAdapter(this));
      // Every edit of the text writes the model's name, so the model follows the name field.
      nameText.addModifyListener((ModifyEvent e) -> {
         model.setName(nameText.getText());
      });
      registerField(nameText, "indexName");

      // Create index button
      createButton = new Button(nameRow, SWT.PUSH);
      // The label is chosen once from isAddNew at build time and changed later only by
      // onIndexBuilt.
      createButton.setText(isAddNew ? CREATE_INDEX_LABEL : RECREATE_INDEX_LABEL);
      createButton.addFocusListener(focusListener);
      createButton.addSelectionListener(new IndexTabCreateButtonListener(this));
      
      buildTabs(parent);
      
      buildStatusRow(parent);
      
      parent.pack(true);
   }
   
   /**
    * Checks the fields, wildcard, advanced and storage sub-tabs in that order, selects the first
    * one with errors and returns true. If fields and storage both have errors, only the fields tab
    * is selected.
    */
   final boolean selectInvalidTab(){
      if(fieldsTab.hasErrors()) {
         tabFolder.selectTab(fieldsTab);
         return true;
      }
      if(wildcardTab.hasErrors()) {
         tabFolder.selectTab(wildcardTab);
         return true;
      }
      if(advancedTab.hasErrors()) {
         tabFolder.selectTab(advancedTab);
         return true;
      }
      if(storageTab.hasErrors()) {
         tabFolder.selectTab(storageTab);
         return true;
      }
      
      // Reached only when none of the four checks found errors, so the JSON sub-tab reloads from
      // values that passed validation.
      storageTab.loadValue();

      // Valid from here on
      return false;
   }
   
   IndexDefinition getModel(){
      return model;
   }
   
   RootDocument getSchema(){
      return schema;
   }
   
   /**
    * Advanced options are available and configured.
    * @return available and used.
    */
   boolean isAdvancedAvailable() {
      // Returns false once the partial-index sub-tab is null or disposed, so callers need no
      // widget checks of their own.
      if(ItemUtils.isNullOrDisposed(advancedTab)){
         return false;
      }
      return advancedTab.isPartialEnabled();
   }
   
   boolean validate(Session session) {
      // Without a connection the session is not checked at all and the result is true.
      if(getConnection() == null){
         // No connection yet, nothing to validate against.
         return true;
      }
      return checkSession(session);
   }
   
   private void buildTabs(Composite parent) {
      tabFolder = new SubTabFolder(parent, true);
      tabFolder.setLayoutData(GridDataBuilder.create().
         align(SWT.FILL, SWT.FILL).
         grab(true, true).
         build());
      tabFolder.addFocusListener(focusListener);
      
      // The order of the addTab calls fixes the folder indexes that captureState saves as
      // folderIndex and the restore constructor selects again.
      fieldsTab = IndexFieldsTab.getInstance(this);
      tabFolder.addTab(fieldsTab.getTabName(), fieldsTab);
      
      optionsTab = IndexOptionsSubTab.getInstance(this);
      tabFolder.addTab(optionsTab.getTabName(), optionsTab);
            
      wildcardTab = GeoOptionsSubTab.forParent(this);
      tabFolder.addTab(wildcardTab.getTabName(), wildcardTab);
      
      advancedTab = PartialIndexOptionsSubTab.getInstance(this);
      tabFolder.addTab(advancedTab.getTabName(), advancedTab);
      
      storageTab = IndexJsonSubTab.getOrCreate(this);
      tabFolder.addTab(storageTab.getTabName(), storageTab);
      
      collationTab = CollationSubTab.getInstance(this);
      tabFolder.addTab(collationTab.getTabName(), collationTab);
      
      tabFolder.addSelectionListener(new IndexTabFolderSelectionAdapter(this));
      // The fields tab starts as both the selected tab and activeTab, so the first switch away
      // from it has a valid tab to return to.
      activeTab = fieldsTab;
      tabFolder.selectTab(fieldsTab);
   }

   
   /**
    * emptyToNull turns an empty name into an absent Optional, so a new index opens with no index
    * name in the bar.
    */
   private void buildTarget(Composite parent, Connection conn, String db, String coll, String name) {
      // Collection title bar.
      target = DatabaseInfoBar.openBar(parent, conn, db, coll, TargetKind.COLLECTION, Optional.ofNullable(Strings.emptyToNull(name)));
   }

   @Override
   public void updateTabItem() {

      // The database and collection labels are built from the current connection, which may still
      // be null right after a restore.
      TabDecorator.decorate(tabItem, TabType.INDEX, 
              Connection.databaseLabel(getConnection(), getDatabaseName()),
              Connection.collectionLabel(getConnection(), getDatabaseName(), getCollectionName()));
   }

   /**
    * Replaces the status icon with a 150-pixel indeterminate progress bar. Laying out statusRow
    * together with all its descendants makes the new widget visible.
    */
   public final void showProgress() {
      statusIcon.dispose();
      final ProgressBar progress = new ProgressBar(statusHolder, SWT.HORIZONTAL | SWT.INDETERMINATE);
      progress.setLayoutData(GridDataBuilder.create().
         align(SWT.FILL, SWT.CENTER).
         hint(150, -1).
         grab(false, false).
         build());
      statusIcon = progress;
      statusRow.layout(true, true);
   }

   /**
    * Same swap as showProgress, using a tick image; called by onIndexBuilt.
    */
   private void showSuccess() {
      statusIcon.dispose();
      final Label checkIcon = new Label(statusHolder, SWT.NONE);
      checkIcon.setImage(IconLoader.getImage(IconName.Tick));
      statusIcon = checkIcon;
      statusRow.layout(true, true);
   }

   /**
    * Same swap as showProgress, using a warning image; called by onBuildError.
    */
   private void showFailure() {
      statusIcon.dispose();
      final Label warnIcon = new Label(statusHolder, SWT.NONE);
      warnIcon.setImage(IconLoader.getImage(IconName.Warning));
      statusIcon = warnIcon;
      statusRow.layout(true, true);
   }

   /**
    * Returns true only when the first button, "Drop and Re-create Index", is chosen; any other
    * answer gives false.
    */
   final boolean confirmRebuild() {
      final String[] buttons = new String[]{"Drop and Re-create Index", "Cancel"};
      String mainMessage = "MongoDB indices cannot be modified directly.\n\n"
         + "To modify an existing index, the index needs to be first dropped "
         + "and then rebuilt from scratch.\n\n"
         + "Caution: If the index build then fails, the original index "
         + "will still have been dropped.\n\n"
         + "Do you want to proceed?";
      // Button 0 is "Drop and Re-create Index": only that one confirms.
      return (0 == MessageDialogs.ask(
         getShell(), "Modify Index", mainMessage,
         5,
         buttons, 0));
   }

   private void buildStatusRow(Composite parent) {
      // Two columns: a fixed-width holder for the status icon, and a label that takes the
      // remaining width.
      statusRow = new Composite(parent, SWT.BORDER);
      statusRow.setLayoutData(GridDataBuilder.create().
         align(SWT.FILL, SWT.FILL).
         span(1, 1).
         grab(true, false).
         build());
      statusRow.setLayout(LayoutFactory.create().
         columns(2).equalWidth(false).
         spacing(5, 0).margins(0, 0).
         extendedMargins(3, 3, 2, 2).
         build());

      statusHolder = new Composite(statusRow, SWT.NONE);
      statusHolder.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(false, false).build());
      statusHolder.setLayout(Layouts.grid(1));
      // Placeholder so the first show method always has a widget to dispose.
      statusIcon = new Label(statusHolder, SWT.NONE);

      statusLabel = new Label(statusRow, SWT.NONE);
      statusLabel.setLayoutData(GridDataBuilder.create().
         align(SWT.FILL, SWT.FILL).
         span(1, 1).grab(true, false).build());
   }

   
   /**
    * Delegates the check to the fields tab.
    * @return false if the fields tab is gone
    */
   boolean isSparse(){
      if(ItemUtils.isNullOrDisposed(fieldsTab)){
         return false;
      }
      return fieldsTab.isSparse();
   }
   
   /**
    * Enables or disables the button, the name field and five sub-tabs through their applyEnabled
    * methods.
    */
   final void setEditable(boolean edit) {
      createButton.setEnabled(edit);
      nameText.setEnabled(edit);

      fieldsTab.applyEnabled(edit);
      optionsTab.applyEnabled(edit);
      wildcardTab.applyEnabled(edit);
      advancedTab.applyEnabled(edit);
      storageTab.applyEnabled(edit);
   }

   /**
    * Copies only the keys and options into the shared model; a non-null name also updates
    * originalName and the title bar before refreshFields pushes the model into the widgets.
    */
   public void loadModel(IndexDefinition def) {
      model.setKeys(def.getKeys());
      model.setOptions(def.getOptions());
      
      String name = def.getName();

      if (name != null) {
         originalName = name;
         target.setIndex(name);
      }

      refreshFields();
      setEditable(true);
      
      target.layout(true, true);

      // Signals a change after the widgets have been refilled.
      notifyChanged();
   }

   /**
    * Does nothing for a null or disposed widget; a null value clears the text.
    */
   private static void setTextSafe(Text txt, Object val) {
      if(ItemUtils.isNullOrDisposed(txt)){
         return;
      }
      
      if (val != null) {
         txt.setText(val.toString());
      } else {
         txt.setText("");
      }
   }

   /**
    * Load the model into the text fields.
    */
   private void refreshFields() {
      setTextSafe(nameText, model.getName());
      
      // Runs before the sub-tabs load, so entries reset to ascending already show that way in the
      // fields tab.
      reportInvalidEntries();
      
      fieldsTab.loadValue();
      optionsTab.loadValue();
      wildcardTab.loadValue();
      advancedTab.loadValue();
      storageTab.loadValue();
      collationTab.loadValue();
   }
   
   /**
    * If a key's value maps to no IndexFieldType, its name is listed in one warning and its value
    * is set to the ascending value. With keys a and b where only b is unknown, the warning names
    * [b] and only b changes.
    */
   private void reportInvalidEntries(){
      // Entries with unknown index types are reset to ascending.
      List<DocumentField> invalid = findInvalidEntries(model.getKeys().getChildren());
      if(!invalid.isEmpty()){
         List<String> names = invalid
            .stream()
            .map(DocumentField::getName)
            .toList();
         MessageDialogs.showWarning(getShell(),
            "Invalid Index Entries",
            "Index Entries: "+names+
            " have invalid values.\nThey are redefined as ascending in the fields table.");
         
         for(DocumentField df : invalid){
            df.setValue(IndexFieldType.ASCENDING.getValue());
         }
         
         notifyChanged();
      }
   }

   /**
    * A null list gives an empty result; otherwise unknown entries are collected in key order.
    */
   private List<DocumentField> findInvalidEntries(List<DocumentField> fields) {
      if(fields == null){
         return Collections.emptyList();
      }
      
      List<DocumentField> result = new LinkedList<>();
      for(DocumentField df : fields){
         IndexFieldType typ = IndexFieldType.fromValue(df.getValue());
         if(typ == null){
            result.add(df);
         }
      }
      return result;
   }

   // === Schema Scanner Callback ===
   @Override
   public void schemaScanDone(RootDocument s, boolean cacheIsComplete) {
      // A scan can finish after the page is closed, so a disposed page ignores the result.
      if (isDisposed()) {
         return;
      }

      // Applies the result on the UI thread: the all-text-fields entry is added to the scanned
      // document before it replaces the current schema.
      getDisplay().asyncExec(()->{
         s.addChild(new DocumentField("$** (all text fields)", FieldType.ALL_TEXT_FIELDS));
         schema = s;
      });
   }
   
   /**
    * Also runs after a re-create. It enables editing, shows the built name, switches the button
    * label and title bar, and from then on treats the index as existing.
    */
   public void onIndexBuilt(String name) {
      if (isDisposed()) {
         return;
      }

      final String newName = name;
      setEditable(true);
      nameText.setText(name);
      createButton.setText("Re-create Index");
      nameRow.layout();

      statusLabel.setText("Index built successfully");
      showSuccess();

      target.setIndex(newName);
      
      target.layout(true, true);
      
      // tabItem is checked for null before its title is set.
      if(tabItem != null) {
         tabItem.setText("Modify Index: " + newName);
      }
      isAddNew = false;
      originalName = name;
   }

   /**
    * Shows the error dialog first, then enables editing again so the user can change the
    * definition and retry.
    */
   void onBuildError(Throwable refEx) {
      if (isDisposed()) {
         return;
      }

      MessageDialogs.showError(getShell(), "Index Creation Error", refEx);

      setEditable(true);
      statusLabel.setText("Index build failed");
      showFailure();
   }
     
   // Scans the target collection; the result arrives in schemaScanDone.
   private void startSchemaScan() {
      // The batch size comes from the connection's settings, or from the application settings when
      // there is no connection.
      SchemaScanner w = new SamplingSchemaScanner();
      Connection conn = getConnection();
      int batch = conn != null ? 
         conn.getSettings().getBatchSize() : 
         AppSettings.getInstance().getBatchSize();
           
      w.scan(conn, getDatabaseName(), getCollectionName(), batch, this);
   }

   // === Getters ===
   @Override
   public String getDatabaseName() {
      return target.getDatabaseName();
   }

   @Override
   public String getCollectionName() {
      return target.getCollectionName();
   }

   @Override
   public Color getColor() {
      // Returns null without a connection. A blank index name gives the collection colour;
      // otherwise the index colour is used. Both are keyed by "$System" for system collections and
      // "$Collections" otherwise.
      if (getConnection() == null) {
         return null;
      }

      String name = Strings.nullToEmpty(target.getIndexName()).trim();      
      
      String key = Connection.isSystemCollection(getDatabaseName(), getCollectionName()) ? "$System" : "$Collections";
      return (name.isEmpty()) ? 
         getConnection().getColorRegistry().getCollectionColor(getDatabaseName(), key, getCollectionName()) :
         getConnection().getColorRegistry().getIndexColor(getDatabaseName(), key, getCollectionName(), name);
   }

   @Override
   public void resetFocus() {
      focusArea = FocusArea.TOP_LEVEL_TAB;
   }

   @Override
   public boolean focusNext() {
      // A disposed page, or focus in TOP_LEVEL_TAB, returns false; in STAGES the folder pages
      // forward and true is returned.
      if (isDisposed()) {
         return false;
      }

      if (focusArea == FocusArea.TOP_LEVEL_TAB) {
         return false;
      }

      if (focusArea == FocusArea.STAGES) {
         tabFolder.traverse(SWT.TRAVERSE_PAGE_NEXT);
      }

      return true;
   }

   @Override
   public boolean focusPrevious() {
      // Mirror of focusNext, paging the folder backwards.
      if (isDisposed()) {
         return false;
      }

      if (focusArea == FocusArea.TOP_LEVEL_TAB) {
         return false;
      }

      if (focusArea == FocusArea.STAGES) {
         tabFolder.traverse(SWT.TRAVERSE_PAGE_PREVIOUS);
      }

      return true;
   }

   /**
    * Create a storage map containing the current state
    */
   public IndexTabFactory captureState() {
      // Each store helper calls loadValue on its sub-tab before storing it. database and
      // collection are written only when non-null, and originalName is stored as an empty string
      // when null.
      IndexTabFactory map = new IndexTabFactory();

      saveConnectionState(map);
      saveTabState(map);
      
      storeTarget(map);
      storeFieldsTab(map);
      storeOptionsTab(map);
      storeWildcardTab(map);
      storeAdvancedTab(map);
      storeStorageTab(map);
      storeCollationTab(map);
      
      // Read back by the restore constructor to select the same sub-tab.
      map.put("folderIndex", tabFolder.getSelectionIndex());
      map.put("isAddNew", isAddNew);
      
      if(target.getDatabaseName() != null){
         map.put("database", target.getDatabaseName());
      }
      
      if(target.getCollectionName() != null){
         map.put("collection", target.getCollectionName());
      }
      
      map.put("originalName", Strings.nullToEmpty(originalName));
      
      return map;
   }
   
   private void storeTarget(IndexTabFactory map){
      map.store(target);
   }
   
   private void storeFieldsTab(IndexTabFactory map){
      fieldsTab.loadValue();
      map.store(fieldsTab);
   }
   
   private void storeOptionsTab(IndexTabFactory map){
      optionsTab.loadValue();
      map.store(optionsTab);
   }
   
   private void storeWildcardTab(IndexTabFactory map){
      wildcardTab.loadValue();
      map.store(wildcardTab);
   }
   
   private void storeAdvancedTab(IndexTabFactory map){
      advancedTab.loadValue();
      map.store(advancedTab);
   }
   
   private void storeStorageTab(IndexTabFactory map){
      storageTab.loadValue();
      map.store(storageTab);
   }
   
   private void storeCollationTab(IndexTabFactory map){
      collationTab.loadValue();
      map.store(collationTab);
   }

   /**
    * Delegates to captureState, so each saved state first refreshes the sub-tab values.
    */
   @Override
   public TabState getState() {
      return captureState();
   }
}
