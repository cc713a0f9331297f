package eldanex.gui;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

import t3.admin.users.AddUserListener;
import t3.admin.users.RemoveUserListener;
import t3.eldanex.gui.collections.CollectionQueries;
import t3.eldanex.gui.collections.NewCollectionDialog;
import t3.eldanex.gui.navigator.NavigatorSidePanel;
import t3.eldanex.gui.workspace.WorkspaceAdapter;
import t3.eldanex.mongodb.app.AppController;
import t3.reports.ReportSource;
import t3.reports.model.ReportTarget;
import t3.utils.ErrorText;
import t3.utils.Feature;
import t3.utils.FeatureGate;
import t3.utils.connman.Connection;
import t3.utils.connman.ViewInfo;
import t3.utils.conntree.CollectionNode;
import t3.utils.conntree.ConnectionNode;
import t3.utils.conntree.ConnectionTreeNode;
import t3.utils.conntree.DataSource;
import t3.utils.conntree.DatabaseNode;
import t3.utils.conntree.FunctionNode;
import t3.utils.conntree.IndexNode;
import t3.utils.conntree.SchemaSource;
import t3.utils.conntree.folders.BucketsNode;
import t3.utils.conntree.folders.CollectionsNode;
import t3.utils.conntree.folders.ViewsNode;
import t3.utils.docsview.CopyOperation;
import t3.utils.events.ShellEventListener;
import t3.utils.export.ClashMode;
import t3.utils.export.CopyKind;
import t3.utils.export.CopyOptionsDialog;
import t3.utils.export.TargetMode;
import t3.utils.gui.dialogs.CollectionPickerDialog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.query.QueryTab;
import t3.utils.swt.UiThread;
import t3.utils.swt.tabs.ConnectionTab;
import t3.utils.swt.tabs.DocumentTabFolder;
import t3.utils.swt.tabs.Tab;
import t3.utils.tasks.Task;
import t3.utils.tasks.TaskManager;
import t3.utils.tasks.TaskOption;
import t3.utils.transfer.mongo.indexes.IndexValidator;
import t3.utils.transfer.mongo.indexes.MainWindow;

/**
 * Actions started from the connection tree or the document tabs. They copy indexes, collections
 * and views, open schema, view and collection tabs, create collections, and delete or toggle tree
 * items.
 */
public final class ConnectionTreeActions implements ShellEventListener
{
  final Shell shell;
  private AppController appService;
  DocumentTabFolder tabFolder;
  private NavigatorSidePanel navigator;
  /**
   * While set, the selected tab is ignored and the tree selection is used instead.
   */
  private boolean busy;

  public void copyIndexes(List<IndexNode> conIndexes, CollectionNode conNewColl)
  {
      if (conIndexes == null || conIndexes.isEmpty())
          return;
      if (conNewColl == null)
          return;

      // Index documents from all source collections go into one set, so equal documents are kept
      // once.
      Set<Document> ixi = new HashSet<>();

      // Any failure while reading the source indexes aborts before the target is touched.
      try {
          for (IndexNode ixn : conIndexes) {
              Connection acn = ixn.getDatabaseNode().getConnection();
              if (acn.isClosed())
                  throw new IllegalStateException("Source connection was closed.");

              String tbn = ixn.getDatabaseNode().getName();
              String ixn2 = ixn.getCollectionName();
              MongoCollection<Document> acl = acn.getClient().getDatabase(tbn).getCollection(ixn2);
              acl.listIndexes().into(ixi);
          }
      } 
      catch (Exception ex) {
          MessageDialogs.showError(getShell(), "Failed to acquire index info.", ex);
          return;
      }

      MainWindow irw = new MainWindow(conNewColl.getConnection(), conNewColl.getDatabaseNode().getName(), conNewColl.getName(), ClashMode.ABORT);
      IndexValidator qah = irw.getIndexValidator();
      // Checks the selected indexes against the names already on the target. On failure a message
      // is shown and nothing is created.
      if (!qah.validateAll(conIndexes, getIndexNames(conNewColl), (Consumer<String>) ext -> MessageDialogs.showFailure(getShell(), "Process failed.", ext)))
          return;

      // listIndexes returns every index of each source collection. Only the documents whose name
      // matches a selected IndexNode are kept, and each one must also pass validation against the
      // target.
      List<Document> cdi = ixi.stream().filter(dni -> conIndexes.stream().anyMatch(ixn -> dni.getString("name").equals(ixn.getIndexName())))
                                        .filter(dni -> qah.validate(dni, conNewColl, (Consumer<String>) ext -> MessageDialogs.showFailure(getShell(), "Process failed.", ext)))
                                        .collect(Collectors.toList());
      try {
          irw.prepare();
          irw.createIndexes(cdi);
          this.navigator.getDataSession().refresh();
      } 
      catch (Exception ex) {
          MessageDialogs.showError(getShell(), "Process failed.", ex);
      } 
      finally {
          irw.close();
      }
  }
  
  /**
   * Uses the tree's index nodes when they are loaded. Otherwise it asks the server directly.
   */
  private List getIndexNames(CollectionNode ck)
  {
      if (!ck.areIndexesLoaded()) {
          Set<Document> indexes = new HashSet<>();
          ck.getConnection().getClient().getDatabase(ck.getDatabaseName()).getCollection(ck.getName()).listIndexes().into(indexes);
          return indexes.stream().map(ixi -> ixi.getString("name")).collect(Collectors.toList());
      }
      else 
          return ck.getIndexNodes().stream().map(ixn -> ixn.getIndexName()).collect(Collectors.toList());
  }


  public void copyCollections(List<CollectionNode> conColls, CollectionNode conTarget)
  {
      // All source connections are checked first, so a closed one stops the whole copy before
      // anything starts.
      for (CollectionNode ck : conColls) {
          if (ck.getConnection() == null || !ck.getConnection().isConnected()) {
              MessageDialogs.showErrorMessage(getShell(), "Copy Collections", "Source connection has been closed");
              return;
          }
      }

      // The confirmation is shown only when some source has a validator and the target collection
      // does not exist yet. If that lookup fails, the target counts as existing and no prompt is
      // shown.
      if (conColls.stream().anyMatch(ck -> this.collectionExists(ck))) {
          boolean targetIsSingleView = (Boolean) CollectionQueries.orDefault(() -> !CollectionQueries.hasCollection(conTarget.getConnection(), conTarget.getDatabaseNode().getName(), conTarget.getName()), false);
          if (targetIsSingleView && !MessageDialogs.confirmOnce(this.getShell(), "Copy Collection",
                  "Please note that document validator will not be copied.", "CopyCollectionsWithoutDocumentValidator"))
              return;
      }

      CollectionCopier copyTask = new CollectionCopier(this.getTabContext(), this.getTabState(), 
              this.getApp(), this.getShell(), this.getTabPanelModel());

      // The tab is closed only when the copy was started, not when it was cancelled.
      if (copyTask.copy(conColls, conTarget))
      	this.closeTab();
  }

  /**
   * Despite its name, this is true only when the collection has a validator. A failed lookup
   * counts as no validator.
   */
  private boolean collectionExists(CollectionNode ck)
  {
      MongoDatabase dbtarget = ck.getConnection().getDatabase(ck.getDatabaseName());
      String tccName = ck.getName();
      Optional<?> tbv = (Optional<?>) CollectionQueries.orDefault(() -> CollectionQueries.findValidator(dbtarget, tccName), Optional.empty());
      if (tbv.isPresent())
        return true;
      else return false;
  }

  private boolean copyCollectionsTo(List<CollectionNode> conColls, DatabaseNode conTarget,
          boolean fSameServer, TaskScope tabState)
  {
    // Missing arguments count as "nothing to copy" and return true, the same result as a started
    // copy.
    if (conColls == null)
      return true;
    if (conTarget == null)
      return true;
    if (conTarget.getConnection() == null)
      return true;

    List<CollectionCopyItem> dcj = new ArrayList<>();

    Connection connDest = conTarget.getConnection();
    // Target names are read once, before the loop. Names picked for earlier items in this batch
    // are not in this list, so generateCopyName also checks the items collected so far.
    List<String> dcn = connDest.getCollectionNames(conTarget.getName(), true);

    /* choices kept for the remaining name clashes once they were applied to all */
    boolean applyToAll = false;
    boolean allDup = true;
    boolean allIndx = true;
    ClashMode exso = ClashMode.INSERT_WITH_NEW_ID_ON_CLASH;
    TargetMode eso = TargetMode.APPEND;

    for (int i = 0; i < conColls.size(); i++) {
        CollectionNode ck = conColls.get(i);

        TargetMode mode = TargetMode.APPEND;
        ClashMode clash = ClashMode.INSERT_WITH_NEW_ID_ON_CLASH;
        boolean dup = true;
        boolean indx = true;
        String nnam = ck.getName();

        /* check for a collection with the same name in the target database */
        if (dcn != null && dcn.contains(ck.getName())) {
            if (!applyToAll) {
                DatabaseNode ds2 = ck.getDatabaseNode();
                Connection dcsy = ds2.getConnection();
                String copyName = generateCopyName(dcj, dcn, ck);

                CopyKind etyp = CopyKind.DEFAULT;
                // Functions can only be replaced. A copy within the same database on the same
                // server becomes COPY_INTO_SELF when fSameServer is set, otherwise DUPLICATE.
                if (ck instanceof FunctionNode)
                    etyp = CopyKind.REPLACE_ONLY;
                /* copying within the same database on the same server */
                else if (ck.getDatabaseName().equals(conTarget.getName()) && connDest.isSameServer(ck.getConnection()))
                  etyp = (fSameServer) ? CopyKind.COPY_INTO_SELF : CopyKind.DUPLICATE;

                /* check if it's a collection copy to existing target */
                boolean ovrt = (Boolean) CollectionQueries.orDefault(() -> CollectionQueries.hasCollection(connDest, conTarget.getName(), copyName), false);
                // The overwrite warning needs both a target collection named copyName and a source
                // collection that has a validator.
                ovrt = ovrt && collectionExists(ck);

                /* ask for the export options */
                CopyOptionsDialog cxo = new CopyOptionsDialog(getShell(), copyName, 
                        i < conColls.size() - 1, true, ovrt, etyp);
                cxo.setSourceAndTarget(dcsy, ds2.getName(), ck.getName(), connDest, conTarget.getName(), ck.getName());
                /* single collection copied into its own database */
                if (conColls.size() == 1 && ds2 == conTarget)
                    cxo.setTargetMode(TargetMode.CREATE_NEW_TARGET);

                // Cancelling any dialog drops all items collected so far and starts no copy. This
                // is the only path that returns false.
                if (cxo.open() != Window.OK)
                	return false;

                mode = cxo.getTargetMode();
                clash = cxo.getClashMode();
                dup = cxo.isKeepDuplicates();
                indx = cxo.isCopyIndexes();

                // A new target has nothing to clash with, so the dialog's clash choice is
                // replaced. Replacing the target always overwrites. The values remembered for
                // "apply to all" are taken after this override.
                if (mode == TargetMode.CREATE_NEW_TARGET) {
                    nnam = cxo.getNewName();
                    clash = ClashMode.INSERT_WITH_NEW_ID_ON_CLASH;
                }
                else if (mode == TargetMode.REPLACE_TARGET)
                	clash = ClashMode.OVERWRITE_EXISTING;

                /* remember the choices for the remaining name clashes */
                if (cxo.isApplyToAll()) {
                  applyToAll = true;
                  eso = mode;
                  exso = clash;
                  allDup = dup;
                  allIndx = indx;
                }
            }
            else {
             mode = eso;
             clash = exso;
             dup = allDup;
             indx = allIndx;
             // A new target cannot take one remembered name for every collection, so each clashing
             // collection still gets its own generated copy name.
             if (mode == TargetMode.CREATE_NEW_TARGET) 
              nnam = generateCopyName(dcj, dcn, ck);
            }
        }
        dcj.add(new CollectionCopyItem(ck, mode, clash, nnam, dup, indx, false));
    }

    if (dcj.isEmpty())
      return true;

    // Every item is copied from the first item's database and connection, using only each item's
    // own collection name. The selected collections must therefore all come from one database.
    DatabaseNode sourceDatabase = dcj.get(0).collection.getDatabaseNode();
    Connection sourceConnection = sourceDatabase.getConnection();

    // The new task hangs under the tab's running task if it has one, otherwise under its parent
    // task. Having neither leaves it without a parent.
    Optional<Task> bg;
    if (tabState.hasRunningTask())
      bg = tabState.getRunningTask();
    else
      bg = tabState.getParentTask();

    TaskManager tabCtx = this.navigator.getTaskManager();
    Task abg = 
      tabCtx.newTask()
            .parent(bg.orElse(null))
            .title("Copy Collections - ")
            .options(TaskOption.PROGRESS_IN_TITLE, TaskOption.ADD_PROGRESS_AT_END)
            .details(new StyledString("Source DB: ").append(sourceDatabase.getStyledLabel()).append(" @ ").append(sourceConnection.getSettings().getName()),
                    new StyledString("Target DB: ").append(conTarget.getStyledLabel()).append(" @ ").append(connDest.getSettings().getName()))
            .build();

    // Shared {done, total} counter for the copy lambdas. It is only changed inside UiThread.run,
    // so callbacks from worker threads never race on it. With 3 collections the progress goes 1/3,
    // then 2/3, and the third completion finishes the task.
    final int[] block = { 0, dcj.size() };
    abg.setProgress(block[0], block[1]);

    for (CollectionCopyItem item : dcj) {
      Function<String, Void> onDone = s -> {
          UiThread.run(() -> {
            block[0]++;
            if (block[0] >= block[1])
              abg.finish();
            else
              abg.setProgress(block[0], block[1]);

            this.navigator.getDataSession().refreshDatabase(conTarget);
          });
          
        return null;
      };
      // A failed copy counts as done, so the overall task still finishes when the other copies
      // end. The error text goes to onDone, which ignores its argument.
      Consumer<Throwable> onFail = exf -> {
      	String mssg = ErrorText.describe("", exf);
        onDone.apply(mssg);
      };

      Task cbg = 
      tabCtx.newTask()
            .parent(abg)
            .onDone(onDone)
            .onError(onFail)
            .label(item.collection.getStyledLabel().append(" \u2192 ").append(item.targetName))
            .options(TaskOption.ADD_PROGRESS_AT_END)
            .build();

      CopyOperation cop =       
          this.appService.getCopyManager()
              .copyCollection(
                  sourceConnection, 
                  sourceDatabase.getName(), 
                  item.collection.getName(),
                  cbg, 
                  connDest,
                  conTarget.getName(), 
                  item.targetName,
                  item.clashMode,
                  item.mode == TargetMode.REPLACE_TARGET,
                  item.keepDuplicates,
                  item.createOnly);

      cbg.addOperation(cop);
      abg.addOperation(cop);
    }

    this.navigator.getTaskPanel().addTask(abg);
    this.navigator.showTaskPanel();
    return true;
  }

  /**
   * Tries Copy_of_X, then Copy(1)_of_X, Copy(2)_of_X and so on. It skips names already in the
   * target and names given to earlier items of this batch. Example: if the target holds orders and
   * Copy_of_orders, the result is Copy(1)_of_orders.
   */
  private String generateCopyName(List<CollectionCopyItem> dcj, List<String> dcn,
                                  CollectionNode ck)
  {
    String nuui = "";
    for (int j = 0; j < Integer.MAX_VALUE; j++) {
      if (j == 0)
        nuui = "Copy_of_" + ck.getName();
      else
        nuui = String.format("Copy(%d)_of_%s", j, ck.getName());
      boolean savo = dcn.contains(nuui);
      boolean tpgo = false;
      for (CollectionCopyItem item : dcj)
        if (nuui.equals(item.targetName)) {
          tpgo = true;
          break;
        }
      if (!savo && !tpgo)
        break;
    }
    return nuui;
  }
  
  /**
   * Names the copies like generateCopyName, but checks clashes against the tree's view of the
   * target database. A null list does nothing, and an empty list creates no task.
   */
  private void copyViews(List<SchemaSource> dcj, DatabaseNode conTarget,
                            TaskScope tabState)
  {
    if (dcj == null)
      return;
    List<ViewCopyItem> dcjvk = new ArrayList<>();

    String nnam;
    Connection connTarget = conTarget.getConnection();
    for (SchemaSource aai : dcj) {
      nnam = aai.getName();
      if (conTarget.containsCollection(aai.getName())) {
        for (int j = 0; j < Integer.MAX_VALUE; j++) {
          if (j == 0)
            nnam = "Copy_of_" + aai.getName();
          else
            nnam = String.format("Copy(%d)_of_%s", j, aai.getName());
          boolean svo = conTarget.containsCollection(nnam);
          boolean tpo = false;
          for (ViewCopyItem item : dcjvk)
            if (nnam.equals(item.targetName)) {
              tpo = true;
              break;
            }
          if (!svo && !tpo)
            break;
        }
      }
      dcjvk.add(new ViewCopyItem(aai, nnam));
    }

    if (dcjvk.isEmpty())
      return;

    DatabaseNode sourceDatabase = dcjvk.get(0).view.getDatabaseNode();
    Connection sourceConnection = sourceDatabase.getConnection();

    Optional<Task> bg;
    if (tabState.hasRunningTask())
      bg = tabState.getRunningTask();
    else
      bg = tabState.getParentTask();

    TaskManager tabCtx = this.navigator.getTaskManager();
    
    Task abg = 
      tabCtx.newTask()
            .parent(bg.orElse(null))
            .title("Copy Views - ")
            .options(TaskOption.PROGRESS_IN_TITLE)
            .details(new StyledString("Source DB: ").append(sourceDatabase.getStyledLabel()).append(" @ ").append(sourceConnection.getSettings().getName()),
                    new StyledString("Target DB: ").append(conTarget.getStyledLabel()).append(" @ ").append(connTarget.getSettings().getName()))
            .build();

    final int[] block = { 0, dcjvk.size() };
    abg.setProgress(block[0], block[1]);

    for (ViewCopyItem item : dcjvk) {
      Function<String, Void> onDone = s -> {
          UiThread.run(() -> {
            block[0]++;
            if (block[0] >= block[1])
              abg.finish();
            else
              abg.setProgress(block[0], block[1]);

            this.navigator.getDataSession().refreshDatabase(conTarget);
          });
          
        return null;
      };
      Consumer<Throwable> onFail = exf -> {
        String mssg = ErrorText.describe("", exf);
        onDone.apply(mssg);
      };
      
      Task cbg = 
      tabCtx.newTask()
            .parent(abg)
            .onDone(onDone)
            .onError(onFail)
            .label(item.view.getStyledLabel().append(" \u2192 ").append(item.targetName))
            .options(TaskOption.INDETERMINATE_PROGRESS, TaskOption.ADD_PROGRESS_AT_END)
            .build();
      // Only the view definition is copied. The source connection is used for the task details
      // alone.
      CopyOperation cop =       
          this.appService.getCopyManager()
              .copyView(
                  item.view.getDefinition(),
                  cbg, 
                  connTarget,
                  conTarget.getName(), 
                  item.targetName);
              
      cbg.addOperation(cop);
      
      abg.addOperation(cop);
    }

    this.navigator.getTaskPanel().addTask(abg);

    this.closeTab();
  }
  
  /**
   * Only the first selected item counts. A database, a views folder or a collection resolves to
   * its database, and anything else does nothing.
   */
  void addView() {
    TreeItem[] sley = navigator.getDataSession().getSelectedItems();
    if (sley == null || sley.length == 0) {
      return;
    }
    
    Object slv = sley[0].getData();
    
    DatabaseNode ck;
    if (slv instanceof DatabaseNode) {
      ck = (DatabaseNode)slv;
    } else if (slv instanceof ViewsNode) {
      ck = ((ViewsNode)slv).getParentDatabase();
    } else if (slv instanceof CollectionNode) {
      ck = ((CollectionNode)slv).getDatabaseNode();
    } else {
      return;
    }

    CollectionPickerDialog dlg = new CollectionPickerDialog(this.getShell(), ck.getConnection(), ck.getName(), 
            "Add View", "Please enter the collection you want to create a view on:", false);
    if (dlg.open() != Window.OK) {
      return;
    }
    
    List<String> ls = dlg.getSelectedCollections();
    // Exactly one picked collection is required, otherwise no view tab opens.
    if (ls.size() != 1) {
      return;
    }  
    
    this.openCreateView(ck.getConnection(), ck.getName(), ls.get(0));
  }
  
  /**
   * Creates a collection in the selected database, or in the database of a selected collections
   * folder.
   */
  void createReport() {
    TreeItem[] sley = navigator.getDataSession().getSelectedItems();
    if (sley == null || sley.length == 0) {
      return;
    }
    
    Object slv = sley[0].getData();
    
    DatabaseNode ck;
    if (slv instanceof DatabaseNode) {
      ck = (DatabaseNode)slv;
    } else if (slv instanceof CollectionsNode) {
      ck = ((CollectionsNode)slv).getParentDatabase();
    } else {
      return;
    }

    NewCollectionDialog dlg = new NewCollectionDialog(this.getShell(), ck.getConnection(), ck.getName());
    if (dlg.open() != Window.OK) {
      return;
    }
    
    appService.createCollection(ck, dlg.getCollectionName(), dlg.isCapped(), dlg.getSize(), 
            dlg.getMaxDocuments(), dlg.getValidator(), dlg.getValidationLevel(), dlg.getValidationAction(), 
            dlg.getCollation(), dlg.getStorageOptions(), dlg.getIndexOptions());
  }

  public void selectInTree(Connection conn, DatabaseNode database, DataSource source, String name) {
    DataSession otbv = this.navigator.getDataSession();
    if (otbv == null) {
      return;
    }
    otbv.selectNode(conn, database, source, name);
  }
  
  public void refreshCollections(Connection conn, String dbname) {
    DataSession otbv = this.navigator.getDataSession();
    if (otbv == null) {
      return;
    }
    otbv.reloadDatabase(conn, dbname);
  }

  void deleteSource() {
    TreeItem[] sley = navigator.getDataSession().getSelectedItems();
    if (sley == null || sley.length == 0) {
        return;
    }

    Object slv = sley[0].getData();

    DatabaseNode ck = null;
    if (slv instanceof DatabaseNode) {
        ck = (DatabaseNode) slv;
    }
    else if (slv instanceof BucketsNode) {
        ck = ((BucketsNode) slv).getParentDatabase();
    }

    // Only a database or a buckets folder leads to a drop, and system databases are never dropped.
    if (ck == null || ck.isSystemDatabase())
        return;

    appService.dropDatabase(ck);
  }

  void deleteItem()
  {
      TreeItem[] sley = navigator.getDataSession().getSelectedItems();
      if (sley == null || sley.length == 0)
          return;

      Object slv = sley[0].getData();

      // Only a connection node is removed. Other selections are ignored.
      if (slv instanceof ConnectionNode) {
          ConnectionNode ck = (ConnectionNode) slv;
          appService.removeConnection(ck);
      }
  }
  
  void deleteSelection() {
    List conditems = navigator.getDataSession().getSelectedNodes();
    // Mixed selections are refused, so the action always applies to one kind of node.
    if (conditems.isEmpty() || 
          DataSession.isMixedSelection(conditems))
      return;
    
    appService.deleteItems(conditems);
  }

  void toggleSelection(boolean flag) {
    List conditems = navigator.getDataSession().getSelectedNodes();
    if (conditems.isEmpty() || 
          DataSession.isMixedSelection(conditems))
      return;

    appService.toggleItems(conditems, flag);
  }

  void compareAndSyncSelection()
  {
    ConnectionTab tstb = getSelectedTab(this.tabFolder);
    if (tstb != null && !this.busy) {
        tstb.getConnection();
        tstb.getDatabaseName();
        tstb.getCollectionName();
    }
    else {
        DataSession otbv = this.navigator.getDataSession();
        TreeItem[] sley = otbv.getSelectedItems();
        // A selected connection, database or collection preselects that node.
        if (sley != null && sley.length != 0) {
            Object slv = sley[0].getData();
            if (slv instanceof ConnectionNode ||
                    slv instanceof DatabaseNode ||
                    slv instanceof CollectionNode) {
                ConnectionTreeNode ck = (ConnectionTreeNode)slv;
                this.openCompareAndSync(ck.getConnection(), ck);
                return;
            }
        }
    }
    // Opens without a connection or node.
    this.openCompareAndSync((Connection) null, (ConnectionTreeNode) null);  
  }
  
  /**
   * A name that is blank or holds < or > does not count as a collection name.
   */
  private boolean isInvalidTitle(String com) {
    return (StringUtils.isBlank(com) ||
            com.contains("<") || com.contains(">"));
  }
  
  void openSchemaExplorer() 
  {
    // Does nothing unless the schema explorer feature is available.
    if (!FeatureGate.isAvailable(this.shell, Feature.SCHEMA_EXPLORER))
      return;

    ConnectionTab tstb = getSelectedTab(this.tabFolder);
    DataSource nm1 = null;
    ReportSource rs1;
    // The selected tab is used only when not busy, its collection name is valid and it has a
    // connection. A query tab also passes its filter and projection. Otherwise a collection or
    // view must be selected in the tree.
    if (tstb != null && !this.busy && !isInvalidTitle(tstb.getCollectionName()) && tstb.getConnection() != null) {
      rs1 = ReportSource.forCollection(tstb.getConnection(), true, tstb.getDatabaseName(), tstb.getCollectionName());
      if (tstb instanceof QueryTab) {
        rs1.setFilter(((QueryTab)tstb).getFilter());
        rs1.setProjection(((QueryTab)tstb).getProjection());
      }
    }
    else {
      DataSession otbv = this.navigator.getDataSession();
      final TreeItem[] sley = otbv.getSelectedItems();
      if (sley == null || sley.length == 0) {
        MessageDialogs.showInfo(otbv.getTree().getShell(), "Schema Explorer", 
                "Please select a collection or view in the connection tree in the left-hand pane.");
        otbv.getTree().setFocus();
        return;
      }

      Object slv = sley[0].getData();
      if (!(slv instanceof CollectionNode) && !(slv instanceof SchemaSource)) {
        MessageDialogs.showInfo(otbv.getTree().getShell(), "Schema Explorer", 
                "Please select a collection or view in the connection tree in the left-hand pane.");
        otbv.getTree().setFocus();
        return;
      }

      nm1 = (DataSource)slv;
      if (nm1 instanceof SchemaSource)
        rs1 = ReportSource.forView(nm1.getConnection(), true, nm1.getDatabaseName(), nm1.getName());
      else
        rs1 = ReportSource.forCollection(nm1.getConnection(), true, nm1.getDatabaseName(), nm1.getName());
    }

    StyledString cfm = new StyledString("Schema: ");
    // nm1 is set only on the tree path, so only that path shows the full namespace. The tab path
    // shows just the source name.
    if (nm1 != null)
      cfm.append(Connection.formatNamespace(nm1.getConnection(), nm1.getDatabaseName(), rs1.getSourceName()));
    else
      cfm.append(rs1.getSourceName());
    
    this.openSchemaTab(cfm, rs1).setFocus();
  }
  
  /**
   * When the load returns non-null, the report item is created at once. The callbacks also create
   * it, always through asyncExec on the display thread.
   */
  private void openSchemaWhenReady(ReportTarget ccs, String mf)
  {
    ReportSource mdev1 = ccs.getSource();
    Connection connection = (Connection)mdev1.getConnection().get();
    if (mdev1.isView()) {
      Object dbc = connection.loadViews(mdev1.getDatabaseName(),
                        (Consumer<Throwable>) (exf) -> {
                          Display.getDefault().asyncExec(() -> {
                            this.createReportItem(ccs, mf); 
                          });
                        });
      if (dbc != null)
       this.createReportItem(ccs, mf);
    }
    else {
      Object bc = connection.loadCollections(mdev1.getDatabaseName(), true,
          (Consumer<Throwable>) (exf) -> {
            Display.getDefault().asyncExec(() -> {
              this.createReportItem(ccs, mf);
            });
          });
      if (bc != null)
        this.createReportItem(ccs, mf); 
    }
  }
  
  private void createReportItem(ReportTarget ccs, String mf)
  {
    ReportSource mdev1 = ccs.getSource();
    Connection connection = (Connection)mdev1.getConnection().get();
    // The view or collection is looked up by name again, and an error is shown if it no longer
    // exists.
    if (mdev1.isView()) {
      List<ViewInfo> views = connection.getViews(mdev1.getDatabaseName());
      ViewInfo aai = 
      views.stream()
           .filter(aai2 -> Objects.equals(aai2.name, mdev1.getSourceName()))
           .findFirst()
           .orElse(null);
      if (aai == null) {
        MessageDialogs.showErrorMessage(this.getShell(), "View could not be found.", 
          "The view '" + mdev1.getDatabaseName() + "." + mdev1.getSourceName() + "' on which this report is based, does no longer exist.");
        return;
      }
      
      SessionPrototype qr1 = this.openViewTab(
              this.tabFolder,
              ccs.getDatabaseName(),
              aai,
              (Connection)mdev1.getConnection().get());
      qr1.setDatabaseName(ccs.getDatabaseName());
      qr1.setCollectionName(ccs.getSourceName());
      
      qr1.setQueryName(mf);
      
      // A Document query is shown as JSON, any other query through toString, and no query as "{}".
      if (ccs.getQuery() instanceof Document)
        qr1.setQueryText(t3.utils.JsonFormat.toJson((Document)ccs.getQuery()));
      else if (ccs.getQuery() != null)
        qr1.setQueryText(ccs.getQuery().toString());
      else qr1.setQueryText("{}");
      
      // Uses the connection's page size when there is a connection, otherwise the application
      // setting. The first page (offset 0) is loaded.
      int pgSize = ((connection != null) ? connection.getSettings().getPageSize() : t3.utils.prefs.AppSettings.getInstance().getPageSize());
      qr1.loadPage(pgSize, 0);
    }
    else {
      List<String> saa = 
      connection.getCollectionNames(mdev1.getDatabaseName(), true);
      boolean found = 
      saa.stream()
         .filter(sai -> Objects.equals(sai, mdev1.getSourceName()))
         .findFirst()
         .isPresent();
      if (!found) {
        MessageDialogs.showErrorMessage(this.getShell(), "Collection could not be found.", 
          "The collection '" + mdev1.getDatabaseName() + "." + mdev1.getSourceName() + "' on which this report is based, does no longer exist.");
        return;
      }

      CollectionTab zn = 
      this.openCollectionTab(
              ccs.getDatabaseName(),
              ccs.getSourceName(),
              (Connection)mdev1.getConnection().get());
      zn.setDatabaseName(ccs.getDatabaseName());
      zn.setCollectionName(ccs.getSourceName());
      
      zn.setQueryName(mf);
      if (ccs.getQuery() instanceof Document)
        zn.setQueryText(t3.utils.JsonFormat.toJson((Document)ccs.getQuery()));
      else if (ccs.getQuery() != null)
        zn.setQueryText(ccs.getQuery().toString());
      else zn.setQueryText("{}");
      int pgSize = ((connection != null) ? connection.getSettings().getPageSize() : t3.utils.prefs.AppSettings.getInstance().getPageSize());
	    zn.loadPage(pgSize, 0);
    }
  }
  
  RemoveUserListener getRemoveUserListener(Tab qtab) {
    return (RemoveUserListener)qtab.getAdapter(RemoveUserListener.class);
  }
  
  AddUserListener getAddUserListener(Tab qtab) {
    return (AddUserListener)qtab.getAdapter(AddUserListener.class);
  }
  
  WorkspaceAdapter getWorkspaceAdapter(Tab qtab) {
    return (WorkspaceAdapter)qtab.getAdapter(WorkspaceAdapter.class);
  }
}
