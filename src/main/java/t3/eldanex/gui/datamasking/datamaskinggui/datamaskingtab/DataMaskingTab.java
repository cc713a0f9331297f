/*
 * Builds and runs the data masking editor tab: a toolbar, an overview panel and one closable tab
 * per opened masking unit, all editing one shared DataMaskingJob. The static create methods and
 * the config constructor set up the job, the saved baseline and the source and target connections.
 * The baseline is compared with the live job in map form; that comparison drives the asterisk on
 * the tab title and the save prompt on close. Toolbar listeners call the package-visible add,
 * edit, remove and run methods, which change the job and then refresh the table, tab labels, title
 * and state. Connection listeners drop a connection from the job whenever it reports an event, and
 * getConfiguration writes the keys that the config constructor reads back.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import eldanex.gui.ConnectionPanel;
import eldanex.gui.ConnectionPanelState;
import eldanex.gui.ConnectionTreeActions;
import eldanex.gui.DocumentTabManager;
import t3.eldanex.gui.selection.AddObjectDialog;
import t3.eldanex.gui.selection.ObjectSelection;
import t3.task.DataMaskingItem;
import t3.task.DataScanner;
import t3.task.ui.ConfirmationType;
import t3.task.ui.ExecutionConfirmation;
import t3.task.ui.ItemType;
import t3.task.ui.Refreshable;
import t3.task.ui.RunButtonBuilder;
import t3.task.ui.SaveChangesDialog;
import t3.task.ui.TaskController;
import t3.task.ui.TaskControllerBuilder;
import t3.utils.ClosableView;
import t3.utils.Feature;
import t3.utils.FeatureGate;
import t3.utils.ModelListener;
import t3.utils.TaskControllerHolder;
import t3.utils.config.ConfigMap;
import t3.utils.config.ViewContext;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionListener;
import t3.utils.connman.ConnectionManager;
import t3.utils.export.ExportTarget;
import t3.utils.gui.PersistableView;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.swt.ExtendedTabFolder;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.LayoutFactory;
import t3.utils.widgets.WidgetFactory;
import t3.utils.swt.tabs.ActionContext;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TaskTab;
import t3.utils.tutorial.InAppTutorial;

/**
 * Keeps the live job and a saved copy side by side; the job also has this tab registered as model
 * and tab listener, so job changes arrive in onModelChanged.
 */
public class DataMaskingTab extends TaskTab implements Refreshable, ClosableView, ModelListener, TaskControllerHolder, PersistableView {

    /**
     * Handed to the source panel each time the panel state is shown or cleared; targetExport plays
     * the same part for the target panel.
     */
    ExportTarget sourceExport;
    ExportTarget targetExport;

    // Visual Controls
    ToolItem addButton;
    /**
     * Edit and remove start disabled; TabSelectionListener enables them for a table selection or
     * an open unit tab.
     */
    ToolItem editButton;
    ToolItem removeButton;
    CheckboxTableViewer unitTable; // lists data masking units
    /**
     * Both panels are touched only through ItemUtils.execIfAlive calls.
     */
    ConnectionPanel sourcePanel, targetPanel;
    /**
     * Holds the overview tab plus the unit tabs; new unit tabs are inserted at index 0, before the
     * overview.
     */
    ExtendedTabFolder tabFolder;
    CTabItem overviewTab; // allows user to view all units at once
    // Fields
    final DataMaskingJob job;
    /**
     * Baseline for isDirty: replaced on save by a copy of the saved item's job, and by refresh
     * with an empty job.
     */
    private DataMaskingJob savedJob;
    /**
     * Maps each unit to its open UnitTab; entries are removed by removeUnit, or when the tab is
     * disposed while ConnectionTreeActions is active.
     */
    private final Map<MaskingContext, UnitTab> openUnitTabs;
    /**
     * Wraps the hosting ClosableTab, whose text carries the title and asterisk and which close
     * disposes.
     */
    private final ActionContext tabItemHolder;
    /**
     * Assigned in buildUi and null before that.
     */
    private TaskController taskEditor;
    // Listeners
    private final ConnectionListener sourceListener = connection -> {
        // Any event from the source connection drops it from the job and closes the unit tabs; see
        // clearSourceConnection.
        clearSourceConnection();
    };
    private final ConnectionListener targetListener = connection -> {
        // Any event from the target connection drops only the target; unit tabs stay open.
        clearTargetConnection();
    };
    private static final String DEFAULT_TAB_NAME = "DataMaskingTab";

    // ==================    Construction   ====================
    public static DataMaskingTab create(Composite parent, ClosableTab me, Connection connection, List columnNamePairs) {
        // Each new tab gets a random id, so two tabs opened from the same connection hold jobs
        // with distinct ids.
        DataMaskingJob job = new DataMaskingJob(UUID.randomUUID());

        // initialize from the given connection
        if (connection != null) {
            // Set both source and target here
            UUID id = connection.getId();
            // Source and target start on the same connection; either can change later through
            // onSourceChanged or onTargetChanged.
            job.setSourceConnectionId(id);
            job.setTargetConnectionId(id);

            // Elements arrive untyped and are cast to Pair; each pair is read as column name and
            // column type.
            for (Object pairObject : columnNamePairs) {
                Pair<String, String> columnNamePair = (Pair<String, String>) pairObject;
                String columnName = columnNamePair.getFirst();
                String columnType = columnNamePair.getSecond();
                // Example: ("email", "string") makes a unit; ("  ", "string") is skipped because
                // the name is blank, and ("email", "") because the type is empty; a
                // whitespace-only type still passes.
                if (StringUtils.isNotBlank(columnName) && !Strings.isNullOrEmpty(columnType)) {
                    MaskingContext unit = MaskingContext.create(job, columnName, columnType);
                    job.addUnit(unit);
                }
            }
        }
        // Use the only open connection, if there is exactly one, as source and target
        else {
            // With no connection given, zero or several open connections leave both ids unset.
            List<Connection> connections = ConnectionTreeActions.getInstance().getTabState().getConnections();
            if (connections.size() == 1) {
                UUID newValue = connections.get(0).getId();
                job.setSourceConnectionId(newValue);
                job.setTargetConnectionId(newValue);
            }
        }
        // The baseline is a fresh empty job rather than a copy, and no task name is given, so
        // initialize registers nothing with the DocumentTabManager.
        return create(parent, me, job, new DataMaskingJob(), null);
    }

    public static DataMaskingTab create(Composite parent, ClosableTab me, DataMaskingJob job, String taskName) {
        // Opens a saved task: the tab edits a copy of the caller's job and a second copy becomes
        // the baseline, so job and baseline start equal; isLoadedFromTask is passed as true.
        DataMaskingJob savedJob = job.copy();
        return create(parent, me, savedJob, savedJob.copy(), taskName, true);
    }

    /**
     * Leaves isLoadedFromTask false, so once the source connection resolves each unit's source
     * node is replaced by the loaded schema preview.
     */
    public static DataMaskingTab create(Composite parent, ClosableTab me, DataMaskingJob job, DataMaskingJob savedJob, String taskName) {
        return create(parent, me, job, savedJob, taskName, false);
    }

    public static DataMaskingTab create(Composite parent, ClosableTab me, DataMaskingJob job, DataMaskingJob savedJob, String taskName, boolean isLoadedFromTask) {
        // The last argument makes the constructor resolve both connections and hook their
        // listeners.
        DataMaskingTab view = new DataMaskingTab(parent, me, job, savedJob, taskName, isLoadedFromTask, true);

        // initialize needs the task controller that the constructor's buildUi call creates, so it
        // runs after construction.
        view.initialize();

        InAppTutorial.DATA_MASKING.getInAppTutorial();

        return view;
    }

    private DataMaskingTab(Composite parent, ClosableTab tabItem, DataMaskingJob job, DataMaskingJob savedJob, String taskName, boolean isLoadedFromTask, boolean shouldListenForSourceExportTargetSelected) {
        super(parent, SWT.NONE, null, null);
        tabItemHolder = new ActionContext(tabItem);
        // When the tab item moves to another window, the task controller gets that window's shell,
        // so its dialogs open there; the lambda reads taskEditor only when a move happens, after
        // buildUi has set it.
        tabItem.addMoveListener((source, event) -> {
            this.taskEditor.setShell(event.getHostControl().getShell());
        });
        this.job = job;
        // Job changes call back onModelChanged, which refreshes the table, the Add button and the
        // title.
        this.job.addModelListener((ModelListener) this);
        this.job.addTabListener(this);

        // A null baseline falls back to a copy of the job, so the tab starts clean.
        if (savedJob == null)
            this.savedJob = job.copy();
        else
            this.savedJob = savedJob;

        // Only the create paths pass true; the config constructor resolves source and target
        // itself after its own setup.
        if (shouldListenForSourceExportTargetSelected)
            resolveConnections(job.getSourceConnectionId(), (Consumer<Connection>) connection -> {
                // Source callback: refresh the panel, follow the connection, then load unit
                // previews. setUnitsEnabled(isLoadedFromTask) passes the inverse as the sync flag,
                // so units of a loaded task keep their stored source nodes while other units take
                // the freshly loaded schema.
                updateSourcePanel();
                registerConnectionListener(connection, sourceListener);
                setUnitsEnabled(isLoadedFromTask);
                // The Add button is created in buildUi, after this call, so it is checked before
                // use.
                if (ItemUtils.isAlive(addButton))
                    addButton.setEnabled(connection != null);
                updateState();
            }, job.getTargetConnectionId(), (Consumer<Connection>) connection -> {
                updateTargetPanel();
                registerConnectionListener(connection, targetListener);
                updateState();
            });
        openUnitTabs = new ConcurrentHashMap();
        buildUi(taskName);
        // Keeps the edit and remove buttons in step with the selected tab; see
        // TabSelectionListener.
        tabFolder.addSelectionListener(new TabSelectionListener(this));

        if (savedJob == null)
            this.savedJob = job.copy();
        else
            this.savedJob = savedJob;
    }

    /**
     * Rebuilds a tab from a saved view configuration: parent and tab item come from the view
     * context, and job and baseline come from the map's "job" and "savedJob" entries. The tab is
     * treated as loaded from a task, and connection resolution happens below rather than in the
     * private constructor.
     */
    public DataMaskingTab(DataMaskingTabConfig map, ViewContext abstractTaskView) {
        this(
                (Composite) abstractTaskView.getValue("parent"),
                (ClosableTab) abstractTaskView.getValue("tabItem"),
                DataMaskingJob.fromMap((Map) map.get("job")),
                map.get("savedJob") != null ? DataMaskingJob.fromMap((Map) map.get("savedJob")) : null,
                (String) map.get("taskName"),
                true,
                false
        );
        // Registers even without a task name, unlike initialize.
        DocumentTabManager.getInstance().register(this, buildTaskSpec(taskEditor.getTaskName(), false));
        // Deferred through ItemUtils.asyncExec so the title reflects dirtiness after construction
        // finishes.
        ItemUtils.asyncExec(this::updateTitle);

        if (job != null) {
            resolveSourceConnection(job.getSourceConnectionId(), (Consumer<Connection>) connection -> {
                // Reads "openUnits" as written by captureOpenTabs.
                restoreOpenTabs(map);
                updateSourcePanel();
                // As for a new tab: follow the connection, and allow adding units once it is back.
                registerConnectionListener(connection, sourceListener);
                onConnectionChanged();
            });
            // The target side only refreshes its panel and follows the connection.
            resolveTargetConnection(job.getTargetConnectionId(), (Consumer<Connection>) connection -> {
                updateTargetPanel();
                registerConnectionListener(connection, targetListener);
            });
        }
    }

    /**
     * Adds a trailing asterisk to the tab title while the job differs from its baseline and strips
     * it when they match. Example: task "Mask", tab text "Mask", dirty: it becomes "Mask*"; a
     * later call sees "Mask*", which differs from the name and ends with "*", so it stays; once
     * clean, "Mask*" becomes "Mask".
     */
    private void updateTitle() {
        String newTitle = taskEditor.getTaskName();
        ClosableTab parent = tabItemHolder.getTab();
        // Returns early if the hosting tab or this composite is already disposed, since SWT
        // rejects calls on disposed widgets.
        if (ItemUtils.isDisposed(parent))
            return;


        String oldTitle = parent.getText();
        if (this.isDisposed())
            return;

        if (this.isDirty()) {
            if (!oldTitle.equals(newTitle) && oldTitle.endsWith("*"))
                return;

            String dirtyTitle = oldTitle + "*";
            parent.setText(dirtyTitle);
        } else if (oldTitle.endsWith("*") && !oldTitle.equals(newTitle)) {
            String cleanTitle = oldTitle.substring(0, oldTitle.length() - 1);
            parent.setText(cleanTitle);
        }
    }

    /**
     * The tab is dirty when the job's map form differs from the baseline's. With the TASKS feature
     * off, or with no baseline, the tab is never dirty, so canClose never prompts.
     */
    private boolean isDirty() {
        if (!FeatureGate.isEnabled(Feature.TASKS))
            return false;

        if (savedJob == null)
            return false;
        return !savedJob.toMap().equals(job.toMap());
    }

    /**
     * Reloads each unit's schema preview and passes !enabled as the sync flag: true here keeps the
     * units' existing source nodes, false lets the preview replace them.
     */
    private void setUnitsEnabled(boolean enabled) {
        for (MaskingContext unit : (List<MaskingContext>) job.getUnits()) {
            loadUnitPreview(unit, !enabled);
        }
    }

    /**
     * Builds the layout from top to bottom: a three-column tool area, then the tab folder with the
     * overview selected. The task controller is built first because the run button takes it.
     */
    private void buildUi(String taskName) {
        setLayout(LayoutFactory.
                swtDefaults().
                extendedMargins(3, 3, 0, 0).
                spacing(0, 5).
                create());

        Composite toolArea = new Composite(this, SWT.NONE);

        // The controller calls back into this tab: unit descriptions for validation, the task spec
        // for saving, runAllUnits as its run action, isDirty for the modified state and close as
        // its applier.
        taskEditor = new TaskControllerBuilder()
                .withTaskName(taskName)
                .withConfiguration(ItemType.DATA_MASKING)
                .withEnabledUnitIssues(this::listEnabledUnitDescriptions)
                .withUnitIssues(this::listUnitDescriptions)
                .withShell(this.getShell())
                .withTaskFactory(this::buildTaskSpec)
                .withOnSaved((DataMaskingItem dataMaskingItem) -> {
                    // After a save the baseline becomes a copy of the saved job, so isDirty turns
                    // false, and the title is reset to the plain task name without the asterisk.
                    savedJob = dataMaskingItem.getJob().copy();
                    ClosableTab parent = tabItemHolder.getTab();
                    if (!parent.isDisposed())
                        parent.setText(taskEditor.getTaskName());
                    // Re-registering maps the saved item to this tab.
                    DocumentTabManager.getInstance().register(this, dataMaskingItem);
                    updateState();
                })
                .withRunAction(this::runAllUnits)
                .withModified(this::isDirty)
                .withHostContext(tabItemHolder)
                .withApplier(this::close)
                .build();

        toolArea.setLayoutData(GridDataBuilder.
                fillDefaults().
                align(SWT.FILL, SWT.FILL).
                grab(true, false).
                create());

        // Three columns: the run button, the unit toolbar and the right-aligned task template
        // toolbar.
        toolArea.setLayout(LayoutFactory.
                fillDefaults().
                margins(0, 0).
                spacing(0, 0).
                numColumns(3).
                equalWidth(false).
                create());

        // Built from the task controller, whose run action is runAllUnits.
        new RunButtonBuilder()
                .withLabel("Run all units")
                .withDefaultStyle()
                .create(toolArea, 0, taskEditor)
                .setLayoutData(GridDataBuilder.
                        swtDefaults().
                        grab(false, false).
                        align(SWT.FILL, SWT.FILL).
                        indent(0, 5).
                        create());
        ToolBar toolBar = (ToolBar) WidgetFactory.TOOL_BAR.create(toolArea);
        toolBar.setLayout(LayoutFactory.
                swtDefaults().
                margins(0, 5).
                create());
        toolBar.setLayoutData(GridDataBuilder.
                swtDefaults().
                indent(0, 5).
                create());

        // Runs only the units marked enabled, after validation; see runEnabledUnits.
        ToolItem runButton = new ToolItem(toolBar, SWT.PUSH);
        runButton.setImage(IconLoader.getImage(IconName.RunSelection));
        runButton.setText("Run enabled units");
        runButton.setToolTipText("Run units that are enabled in the unit table");
        runButton.addSelectionListener(new RunEnabledUnitsListener(this));

        addButton = new ToolItem(toolBar, SWT.PUSH);
        addButton.setImage(IconLoader.getImage(IconName.Add));
        addButton.setText("Add unit");
        addButton.setToolTipText("Add data masking unit");
        addButton.addSelectionListener(new AddUnitListener(this));

        editButton = new ToolItem(toolBar, SWT.PUSH);
        editButton.setImage(IconLoader.getImage(IconName.Edit));
        editButton.setText("Edit unit");
        editButton.setToolTipText("Configure data masking configuration for this unit");
        editButton.addSelectionListener(new EditUnitListener(this));
        editButton.setEnabled(false);

        removeButton = new ToolItem(toolBar, SWT.PUSH);
        removeButton.setImage(IconLoader.getImage(IconName.Delete));
        removeButton.setText("Remove unit");
        removeButton.setToolTipText("Remove data masking unit");
        removeButton.addSelectionListener(new RemoveUnitListener(this));
        removeButton.setEnabled(false);

        final ToolBar taskTemplateToolbar = (ToolBar) WidgetFactory.TOOL_BAR.create(toolArea);
        // Grabs the spare width and sits at the right end of the tool area.
        taskTemplateToolbar.setLayoutData(GridDataBuilder.
                swtDefaults().
                grab(true, false).
                align(SWT.END, SWT.FILL).
                indent(0, 5).
                create());
        taskTemplateToolbar.setLayout(LayoutFactory.
                fillDefaults().
                create());

        tabFolder = ItemUtils.createTabFolder(this);

        tabFolder.setLayoutData(GridDataBuilder.
                swtDefaults().
                grab(true, true).
                create());
        // Index 0 before any unit tab exists; unit tabs are later inserted ahead of it.
        overviewTab = tabFolder.addTab("Overview", createOverviewTab(tabFolder));

        tabFolder.setSelection(overviewTab);
        addButton.setEnabled(getSourceConnection() != null); // update initial state
    }


    private Composite createOverviewTab(Composite tabFolder) {
        return new OverviewPanel(this, tabFolder);
    }

    /**
     * This method and listUnitDescriptions feed the task controller's issue lists: the problems
     * that job.validate reports for the enabled units or for all units, as text.
     */
    private List listEnabledUnitDescriptions() {
        return describeUnits(job.getEnabledUnits());
    }

    private List listUnitDescriptions() {
        return describeUnits(job.getUnits());
    }

    /**
     * Validates the given units against the current source and target and keeps only each
     * problem's description; an empty list means no issues.
     */
    private List describeUnits(List units) {
        List<ValidationProblem> problems = job
                .validate(getSourceConnection(), getTargetConnection(), units);

        return problems.stream()
                .map(ValidationProblem::getDescription)
                .collect(Collectors.toList());
    }

    /**
     * Only this run path shows the validation dialog first; runAllUnits and runSelectedUnits go
     * straight to the confirmation.
     */
    final void runEnabledUnits() {
        List enabledUnits = job.getEnabledUnits();
        if (!validateUnits(enabledUnits))
            return;
        runUnits(enabledUnits);
    }

    private void runAllUnits() {
        List allUnits = job.getUnits();
        runUnits(allUnits);
    }

    final void runSelectedUnits() {
        List selectedUnits = getSelectedUnits();
        runUnits(selectedUnits);
    }

    /**
     * Shows every validation problem, one per line, in a single error dialog and returns false;
     * returns true when there are none.
     */
    private boolean validateUnits(List units) {
        List<ValidationProblem> problems = job
                .validate(getSourceConnection(), getTargetConnection(), units);

        if (!problems.isEmpty()) {
            MessageDialogs.showError(getShell(), "Failed to Run",
                    "You must correct the following issues before proceeding:\n\n" +
                            problems.stream()
                                    .map(ValidationProblem::getDescription)
                                    .collect(Collectors.joining("\n")));
            return false;
        }
        return true;
    }

    // Displays a confirmation dialog and returns whether the user accepted
    private boolean confirmJobExecution(List units) {
        ConfirmationType context = ConfirmationType.JOB_EXECUTION;
        return ExecutionConfirmation.confirm(this.getShell(), units, context);
    }

    /**
     * Order: user confirmation, license check, optional data scanner notice, then the run on
     * ConnectionTreeActions. A cancelled confirmation or a missing DATA_MASKING feature stops
     * before anything runs.
     */
    private void runUnits(List units) {
        if (!confirmJobExecution(units))
            return;

        try {
            if (!FeatureGate.hasFeature(Feature.DATA_MASKING)) {
                MessageDialogs.showWarning(
                        getShell(),
                        "Data Masking Unavailable",
                        "Data Masking is not available with the current license.");
                return;
            }
            if (DataScanner.needsWarning()) {
                DataScanner.showNotice(this.getShell());
            }
            ConnectionTreeActions.getInstance().runDataMasking(job, units, false);
        }
        catch (Exception e) {
            // Any failure is logged and shown with details rather than propagating into the SWT
            // event loop.
            Logger.warn(e);
            MessageDialogs.showErrorDetails(getShell(), "Error during data masking", e.getMessage(), e);
        }
    }

    /**
     * Package-visible wrapper around updateState.
     */
    final void refreshControls() {
        updateState();
    }

    @Override
    protected void updateState() {
        super.updateState();
    }

    /**
     * Registers the tab as the editor of its task, when it has one, so opening that task again
     * shows this tab; then tells the tab's listeners its state.
     */
    private void initialize() {
        String taskName = taskEditor.getTaskName();
        // A new tab without a task name is registered only later, by the onSaved callback.
        if (taskName != null && DocumentTabManager.getInstance() != null)
            DocumentTabManager.getInstance().register(this, buildTaskSpec(taskName, false));
        updateState();
    }
    // ==================   Connection  ====================

    private void onConnectionChanged() {
        // The Add button follows the source connection; a disposed button is skipped.
        ItemUtils.syncExecIfAlive(addButton, () -> addButton.setEnabled(getSourceConnection() != null));
        refreshUnitTable();
        // The title update is deferred through ItemUtils.asyncExec.
        ItemUtils.asyncExec(this::updateTitle);
        updateState();
    }

    @Override
    public boolean canClose() {
        // Allows closing at once when nothing is unsaved; otherwise it brings this tab to the
        // front and asks through SaveChangesDialog. Only result 0 allows the close; any other
        // result keeps the tab open.
        boolean hasChanges = isDirty() && FeatureGate.isEnabled(Feature.TASKS);
        if (!hasChanges)
            return true;

        ItemUtils.showTab(this);

        SaveChangesDialog dialog =
                new SaveChangesDialog(getShell(), taskEditor);
        int result = dialog.open();
        if (result == 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean close(boolean force) {
        // With force true the save prompt is skipped; either way closing disposes the hosting tab
        // item.
        boolean closed = force || canClose();
        if (!closed)
            return false;

        tabItemHolder.getTab().dispose();

        return true;
    }

    @Override
    public void refresh() {
        // Replaces the baseline with a fresh empty job, then refreshes title and state.
        this.savedJob = new DataMaskingJob();

        updateTitle();
        updateState();
    }

    @Override
    public void onModelChanged(Object obj) {
        // Only DataMaskingJob changes are handled; other model objects are ignored.
        if (obj instanceof DataMaskingJob) {
            onConnectionChanged();
        }
    }

    @Override
    public TaskController getTaskController() {
        return taskEditor;
    }

    // ===================  Manage Units ====================

    private boolean confirmDelete() {
        // Returns true when the user declines, so callers treat true as aborted.
        return !MessageDialogs.confirm(getShell(), "Delete data masking units",
                "This action will permanently delete the selected data masking units.\n\nAre you sure you want to proceed?");
    }

    private void clearUnitTabs() {
        ItemUtils.execIfAlive(tabFolder, () -> {
            // Selects the overview first so no disposed tab stays selected, then disposes every
            // tab in openUnitTabs.
            tabFolder.setSelection(overviewTab);

            // Map entries are dropped by each tab's dispose listener from createUnitTab, and only
            // while ConnectionTreeActions is active.
            openUnitTabs.values().stream()
                    .map(unitTab -> findTab(tabFolder, (Control) unitTab))
                    .forEach(Widget::dispose);
        });
    }

    private void updateSourcePanel() {
        ItemUtils.execIfAlive(sourcePanel, () -> {
            // The panel shows SELECT_SOURCE without a source connection and CHANGE_SOURCE with
            // one.
            sourcePanel.showState(getSourceConnection() == null ? ConnectionPanelState.SELECT_SOURCE : ConnectionPanelState.CHANGE_SOURCE);
            sourcePanel.setExport(sourceExport);
        });
    }

    private void updateTargetPanel() {
        ItemUtils.execIfAlive(targetPanel, () -> {
            targetPanel.showState(getTargetConnection() == null ? ConnectionPanelState.SELECT_TARGET : ConnectionPanelState.CHANGE_TARGET);
            targetPanel.setExport(targetExport);
        });
    }


    /**
     * Switches the target. The old target's listener is detached first, so its events no longer
     * clear this tab. A connection missing from the connection manager is treated as null after an
     * error dialog, which leaves the job without a target.
     */
    final void onTargetChanged(Connection connection) {
        Connection oldTarget = getTargetConnection();

        if (oldTarget != null)
            oldTarget.removeConnectionListener(targetListener);

        if (connection != null && isConnectionSaved(connection)) {
            registerConnectionListener(connection, targetListener);
            job.setTargetConnectionId(connection.getId());
        } else {
            connection = null;
            job.setTargetConnectionId(null);
        }

        setTargetConnection(connection);
        // Re-marks each unit's source node after the connection change.
        updateUnitHandlers();
        updateTargetPanel();
    }

    /**
     * Sets each unit's source node valid or invalid according to isSourceValid; called after
     * either connection changes.
     */
    private void updateUnitHandlers() {
        for (MaskingContext unit : (List<MaskingContext>) job.getUnits()) {
            SourceNode sourceNode = unit.getSourceNode();
            if (unit.isSourceValid()) {
                sourceNode.markValid();
            } else {
                sourceNode.markInvalid();
            }
        }
    }

    /**
     * Same steps as onTargetChanged, plus the Add button, which needs a source. When no target is
     * set yet, the target follows the new source; a null source then just clears the already empty
     * target.
     */
    protected void onSourceChanged(Connection connection) {
        Connection oldSource = getSourceConnection();
        if (oldSource != null) {
            oldSource.removeConnectionListener(sourceListener);
        }

        if (connection != null && isConnectionSaved(connection)) {
            registerConnectionListener(connection, sourceListener);
            job.setSourceConnectionId(connection.getId());
            addButton.setEnabled(true);
        } else {
            connection = null;
            job.setSourceConnectionId(null);
            addButton.setEnabled(false);
        }

        setSourceConnection(connection);
        updateUnitHandlers();
        updateSourcePanel();
        if (getTargetConnection() == null)
            onTargetChanged(connection);
    }

    /**
     * Looks the connection up by id in the ConnectionManager; a missing entry shows an error and
     * returns false.
     */
    private boolean isConnectionSaved(Connection connection) {
        if (ConnectionManager.getInstance().getConnection(connection.getId()) == null) {
            MessageDialogs.showError(getShell(), "Failed to retrieve connection",
                    "This connection is not saved in the connection manager.");
            return false;
        }
        return true;
    }

    /**
     * Works in two modes. With a unit tab selected it removes that tab's unit; on the overview it
     * removes the units selected in the table. Each mode asks for confirmation and does nothing
     * when there is no matching unit.
     */
    final void removeUnit() {
        boolean unitsTabSelected = tabFolder.getSelection() != overviewTab;
        if (unitsTabSelected) {
            // Finds the unit whose open tab is the selected tab item; no match leaves everything
            // unchanged.
            Optional unitEntry = openUnitTabs.entrySet().stream()
                    .filter(entry -> findTab(tabFolder, (Control) entry.getValue()) == tabFolder.getSelection())
                    .map(Map.Entry::getKey)
                    .findFirst();

            if (unitEntry.isEmpty())
                return;

            boolean aborted = confirmDelete();
            if (aborted)
                return;

            MaskingContext unit = (MaskingContext) unitEntry.get();
            job.removeUnit(unit);

            CTabItem currentTab = tabFolder.getSelection();

            // setSelection raises no selection event in SWT, so listeners are notified explicitly
            // to update the buttons for the overview.
            tabFolder.setSelection(overviewTab);
            tabFolder.notifyListeners(SWT.Selection, null);

            // The map entry is removed only if the tab was still alive.
            if (!ItemUtils.isDisposed(currentTab)) {
                currentTab.dispose();
                openUnitTabs.remove(unit);
            }
        } else {
            List selectedUnits = getSelectedUnits();
            if (selectedUnits.isEmpty())
                return;

            boolean aborted = confirmDelete();
            if (aborted)
                return;

            // Units are removed from the job first, then any open tabs for them are disposed;
            // units with no open tab are skipped.
            job.removeUnits(selectedUnits);
            selectedUnits.forEach(unit -> {
                UnitTab unitTab = (UnitTab) openUnitTabs.get(unit);
                if (unitTab == null)
                    return;

                CTabItem currentTab = findTab(tabFolder, unitTab);
                if (currentTab != null) {
                    currentTab.dispose();
                    openUnitTabs.remove(unit);
                }
            });
        }
        // Removing a unit shifts the indexes. Example: after removing #1, the former #2 tab is
        // relabelled #1. The saved baseline stays, so the removal shows as an unsaved change.
        renumberUnitTabs();
        // The table is refreshed after renumbering so it drops the removed units; the title then
        // gains its asterisk.
        unitTable.refresh();
        updateTitle();
        updateState();
    }

    /**
     * Relabels each open tab with its unit's 1-based position in the job; tabs already disposed
     * are skipped.
     */
    private void renumberUnitTabs() {
        openUnitTabs.forEach((unit, tabIndex) -> {
            CTabItem currentTab = findTab(tabFolder, (Control) tabIndex);

            if (ItemUtils.isDisposed(currentTab))
                return;

            int unitIndex = job.getUnits().indexOf(unit);
            currentTab.setText("Data Masking Unit #" + (unitIndex + 1));
        });
    }


    /**
     * Needs a source connection and otherwise does nothing. The dialog lists source objects
     * read-only, and any result other than 0 cancels.
     */
    final void addUnit() {
        Connection fromConnection = getSourceConnection();
        if (fromConnection == null)
            return;

        Shell shell = getShell();
        AddObjectDialog addObjectDialog = new AddObjectDialog(shell, fromConnection);
        addObjectDialog.setEditable(false);
        if (addObjectDialog.open() != 0) {
            return;
        }
        final List<ObjectSelection> fields = addObjectDialog.getSelectedObjects();

        List units = fields.stream()
                .map(objectSelection -> {
                    // Each selected object yields one unit keyed by its database and collection.
                    MaskingContext unit = MaskingContext.create(job, objectSelection.getDatabase(), objectSelection.getCollection());
                    return unit;
                })
                .collect(Collectors.toList());


        // A job without a target takes the source as target, the same fallback that
        // onSourceChanged applies.
        if (getTargetConnection() == null)
            onTargetChanged(fromConnection);

        // Appends: the index equals the current unit count, so with 3 units the new ones get
        // indexes 3, 4 and onward.
        int insertIndex = job.getUnits().size();
        insertUnits(units, insertIndex);
    }

    private void insertUnits(List units, int insertIndex) {
        job.insertUnits(units, insertIndex);

        // For each inserted unit, reloads its schema preview and then opens its tab; skipped when
        // the table control is disposed, though the units stay in the job.
        ItemUtils.execIfAlive(unitTable.getControl(), () -> units.forEach((Consumer<MaskingContext>) this::reloadUnit));
    }

    private void reloadUnit(MaskingContext unit) {
        loadUnitPreview(unit, true, (Consumer<MaskingContext>) this::openUnitTab);
    }

    private void loadUnitPreview(MaskingContext unit, boolean syncWithSelectedSourceObjectType) {
        loadUnitPreview(unit, syncWithSelectedSourceObjectType, null);
    }

    /**
     * Does nothing without a connected source. On the schema callback it builds a SourceNode from
     * the column, stores it on the unit when sync is true, and queues afterLoad through
     * ItemUtils.asyncExec.
     */
    private void loadUnitPreview(MaskingContext unit, boolean syncWithSelectedSourceObjectType, Consumer afterLoad) {
        Connection source = getSourceConnection();
        if (source == null || !source.isConnected()) {
            return;
        }

        DataScanner.loadSchema(this, source, unit.getLocation().getDatabaseName(), unit.getLocation().getCollectionName(), (column, originalValue) -> {
            SourceNode originAnchored = new SourceNode(column);

            if (syncWithSelectedSourceObjectType)
                unit.setSourceNode(originAnchored);
            if (afterLoad != null) {
                ItemUtils.asyncExec(() -> afterLoad.accept(unit));
            }
        });
    }

    /**
     * Opens a tab for each unit selected in the table, and the last one ends up selected; needs a
     * selection and a source connection.
     */
    final void editUnit() {
        List units = getSelectedUnits();
        if (units.isEmpty())
            return;

        if (getSourceConnection() == null) {
            MessageDialogs.showError(getShell(), "No MongoDB Source Connection", "Please select a MongoDB source connection before editing a unit");
            return;
        }

        openUnitTabs(units);
    }

    /**
     * Reuses the unit's open tab or creates one, then selects it and notifies the selection
     * listeners so the toolbar buttons follow; calling it again for the same unit just reselects
     * the tab.
     */
    private void openUnitTab(MaskingContext unit) {
        UnitTab unitTab = (UnitTab) openUnitTabs.get(unit);
        if (unitTab == null)
            unitTab = createUnitTab(unit);

        CTabItem currentTab = findTab(tabFolder, unitTab);
        if (currentTab != null) {
            tabFolder.setSelection(currentTab);
            tabFolder.notifyListeners(SWT.Selection, null);
        }

        updateState();
    }

    private void openUnitTabs(List units) {
        units.forEach(unit -> openUnitTab((MaskingContext) unit));
    }

    /**
     * Linear search for the tab item that hosts the given control; null when the control is null
     * or no live item hosts it.
     */
    private CTabItem findTab(CTabFolder parent, Control content) {
        if (content == null)
            return null;

        for (CTabItem item : parent.getItems()) {
            if (ItemUtils.isDisposed(item))
                continue;

            if (item.getControl() == content)
                return item;
        }
        return null;
    }

    /**
     * Builds the task item that is saved and registered for this tab, from the name and
     * job.copy().
     */
    private DataMaskingItem buildTaskSpec(String name, boolean overwrite) {
        return new DataMaskingItem(name, job.copy());
    }

    /**
     * Creates the tab item at index 0 with a close button, labels it with the unit's 1-based
     * position and records it in openUnitTabs. Example: the third unit in the job gets "Data
     * Masking Unit #3".
     */
    private UnitTab createUnitTab(MaskingContext unit) {
        // new tab should be added at beginning of list
        CTabItem tab = new CTabItem(tabFolder, SWT.NONE, 0);
        tab.setShowClose(true);

        UnitTab unitTab = new UnitTab(tabFolder, unit, this);

        int unitIndex = job.getUnits().indexOf(unit);
        tab.setText("Data Masking Unit #" + (unitIndex + 1));
        tab.setControl(unitTab);
        // Closing the tab removes its map entry and refreshes state only while
        // ConnectionTreeActions is active; otherwise the entry stays.
        tab.addDisposeListener(ev -> {
            if (!ConnectionTreeActions.getInstance().isActive()) {
                return;
            }

            openUnitTabs.values().remove(unitTab);
            updateState();
        });
        openUnitTabs.put(unit, unitTab);
        return unitTab;
    }

    final List getSelectedUnits() {
        // Returns the table selection as MaskingContext objects; empty when nothing is selected.
        return (List) unitTable.getStructuredSelection().toList().stream()
                .map(i -> (MaskingContext) i)
                .collect(Collectors.toList());
    }

    // ===================== Events ==================

    private void refreshUnitTable() {
        if (ItemUtils.isAlive(unitTable.getTable()))
            ItemUtils.execIfAlive(unitTable.getTable(), () -> unitTable.refresh());
    }

    /**
     * Ignores null. Each call also adds a dispose listener on this tab that detaches the listener,
     * so it does not outlive the tab.
     */
    private void registerConnectionListener(Connection connection, ConnectionListener listener) {
        if (connection == null) {
            return;
        }

        connection.addConnectionListener(listener);
        addDisposeListener(event -> connection.removeConnectionListener(listener));
    }

    /**
     * Called by the target listener: forgets the target in both the tab and the job and resets the
     * panel to SELECT_TARGET.
     */
    private void clearTargetConnection() {
        Connection oldTarget = getTargetConnection();
        // detach previous listener if any
        if (oldTarget != null)
            oldTarget.removeConnectionListener(targetListener);

        setTargetConnection(null);
        job.setTargetConnectionId(null);
        ItemUtils.execIfAlive(targetPanel, () -> targetPanel.showState(ConnectionPanelState.SELECT_TARGET));
        ItemUtils.execIfAlive(targetPanel, () -> targetPanel.setExport(targetExport));
    }

    /**
     * Called by the source listener: does the same as clearTargetConnection for the source and
     * also closes all unit tabs.
     */
    private void clearSourceConnection() {
        Connection oldSource = getSourceConnection();
        if (oldSource != null)
            oldSource.removeConnectionListener(sourceListener);

        setSourceConnection(null);
        job.setSourceConnectionId(null);

        ItemUtils.execIfAlive(sourcePanel, () -> sourcePanel.showState(ConnectionPanelState.SELECT_SOURCE));
        ItemUtils.execIfAlive(sourcePanel, () -> sourcePanel.setExport(sourceExport));
        clearUnitTabs();
    }


    // =============   View configuration ========================

    @Override
    public final ConfigMap getConfiguration() {
        // Writes taskName (when set), job, savedJob (when set), the base config from storeConfig,
        // openUnits, dataMaskingJobId and selectedTabIndex; the config constructor reads back job,
        // savedJob, taskName, openUnits and selectedTabIndex.
        DataMaskingTabConfig map = new DataMaskingTabConfig();
        String taskName = taskEditor.getTaskName();
        if (taskName != null)
            map.put("taskName", taskName);
        map.put("job", job.toMap());
        if (savedJob != null)
            map.put("savedJob", savedJob.toMap());
        storeConfig(map);
        captureOpenTabs(map);

        map.put("dataMaskingJobId", job.getId());
        // Index in the folder, where unit tabs stand before the overview.
        map.put("selectedTabIndex", tabFolder.getSelectionIndex());
        return map;
    }

    /**
     * Records the job unit index of each tab, in tab folder order. Items whose control is not a
     * UnitTab (the overview) and units no longer in the job are skipped.
     */
    private void captureOpenTabs(DataMaskingTabConfig map) {
        List openUnits = new ArrayList();
        // Example: the folder [unit #3 tab, unit #1 tab, Overview] gives openUnits [2, 0].
        Arrays.stream(tabFolder.getItems()).forEach(tabItem -> {
            if (!(tabItem.getControl() instanceof UnitTab)) {
                return;
            }
            UnitTab unitTab = (UnitTab) tabItem.getControl();
            int unitIndex = job.getUnits().indexOf(unitTab.getUnit());
            if (unitIndex >= 0) {
                openUnits.add(unitIndex);
            }
        });

        map.put("openUnits", openUnits);
    }

    /**
     * Each tab is inserted at index 0, so the list is walked from its end: the tabs then stand in
     * the order they were saved in. Indexes outside the job's units are skipped. A missing or
     * non-Integer selectedTabIndex selects the first tab.
     */
    private void restoreOpenTabs(DataMaskingTabConfig map) {
        // A missing or non-List entry restores no tabs.
        List<Integer> openUnits = map.get("openUnits") instanceof List ? (List) map.get("openUnits") : new ArrayList<>();
        // Example: openUnits [2, 0] creates the tab for unit 0 first, then the tab for unit 2 at
        // index 0, giving [unit #3, unit #1, Overview] as saved.
        for (int i = openUnits.size() - 1; i >= 0; i--) {
            // Cast through Number, so any boxed numeric type read back from the config is
            // accepted.
            int index = ((Number) openUnits.get(i)).intValue();
            if (index < 0 || index >= job.getUnits().size())
                continue;
            MaskingContext unit = (MaskingContext) job.getUnits().get(index);

            createUnitTab(unit);
        }
        Object tabIndex = map.get("selectedTabIndex");
        if (tabIndex instanceof Integer) {
            tabFolder.setSelection(((Integer) tabIndex).intValue());
        } else {
            tabFolder.setSelection(0);
        }
    }
}
