package t3.task;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;

import t3.compare.model.CollectionPairs;
import t3.compare.model.ComparisonRunner;
import eldanex.gui.DocumentTabManager;
import eldanex.gui.ConnectionTreeActions;
import t3.task.ui.ItemType;
import t3.task.ui.UnitLimitChecker;
import t3.task.ui.UnitOperation;
import t3.utils.FeatureGate;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.export.dcs.ComparisonSet;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.tasks.TaskHandler;
import t3.utils.swt.ItemUtils;

/**
 * A {@link DataCompareTask} is a specialized implementation of the {@link Task} class;
 * Specifically, it pertains to data compare and sync jobs/units.
 */
public final class DataCompareTask extends Task {

    private static final int VERSION = 1;

    /**
     * The data compare set that represents this unit's full data compare configuration.
     */
    private final ComparisonSet comparisonSet;

    /**
     * This holds the same text that DataCompareTaskHandler.getType() returns.
     */
    private static final String TYPE_NAME = "DCSTask";

    /**
     * Creates a new DCS task with the given name.
     *
     * @param name the name of the new task
     * @param comparisonSet the comparison set to be used in the new task
     */
    public DataCompareTask(final String name, final ComparisonSet comparisonSet) {
        super(name);

        // Set the comparison set
        this.comparisonSet = comparisonSet;
    }

    /**
     * Creates a DCS task based on the provided map.
     *
     * @param map the state modeled as a map
     */
    protected DataCompareTask(Map map) {
        super(map);

        // Ensure the stored version is supported
        final int version = (int) map.get("VERSION");
        // The map must hold an Integer under "VERSION", or unboxing fails. Only version 1 is read;
        // any other value is rejected before the comparison set is touched.
        if(version == 1) {
            // Load the comparison set
            this.comparisonSet = (ComparisonSet) ComparisonSet.fromMap("DCSUnit", (Map) map.get("comparisonSet"));
        } else {
            throw new IllegalArgumentException("Version " + version + " is not supported.");
        }
    }

    @Override
    public ItemType getTaskType() {
        return ItemType.DCS;
    }

    /**
     * Gets the collection pairs used in this DCS unit.
     *
     * @return the collection pairs represented in this unit
     */
    public CollectionPairs getCollectionPairs() {
        return comparisonSet.getCollectionPairs();
    }

    /**
     * The comparison set (connections and collection pairs) the compare tab edits.
     */
    public ComparisonSet getCompareConfig() {
        return comparisonSet;
    }

    @Override
    public List getConnectionIds() {
        // Begin an empty list
        final List result = new ArrayList();

        // Include left and right connections
        if(comparisonSet.getLeftConnectionIds() != null) {
            result.addAll(comparisonSet.getLeftConnectionIds());
        }
        if(comparisonSet.getRightConnectionIds() != null) {
            result.addAll(comparisonSet.getRightConnectionIds());
        }

        return result;
    }

    /**
     * Opens this DCS unit's editor.
     */
    @Override
    public void openEditor() {
        if(isAvailableWithLicense()) {
            // Show the unit's tab (focused when already open)
            DocumentTabManager.getInstance().openDcs(this);
        }
    }

    @Override
    public boolean canExecute(Shell parent) {
        // Get the attached comparison set's collection pair count
        final int collectionPairCount = comparisonSet.getCollectionPairs().getPairs().size();

        // Handle cases with a very large number of collection pairs
        if(collectionPairCount > 20) {
            // Show a warning message
            final int restult = MessageDialogs.openRememberedDialog(parent, "High number of comparisons", "You're about to compare " + collectionPairCount + " collection pairs at once. That many comparisons could cause " +
                FeatureGate.getName() + " to run out of memory if the collections are very large and/or your computer has a limited amount of RAM.\n\nDo you want to proceed anyway?", 3, "ComparisonTab_many_comparisons_at_once_warning", new String[]{"Yes, run comparisons", IDialogConstants.CANCEL_LABEL}, 0, 1);

            return restult == 0;
        } else {
            return UnitLimitChecker.confirm(parent, comparisonSet.getCollectionPairs().getPairs().size(), UnitOperation.JOB_EXECUTION);
        }
    }

    @Override
    public boolean canSchedule(final Shell parent) {
        // Get the attached comparison set's collection pair count
        final int collectionPairCount = comparisonSet.getCollectionPairs().getPairs().size();

        // Handle cases with a very large number of collection pairs
        if(collectionPairCount > 20) {
            // Show a warning message
            final int restult = MessageDialogs.openRememberedDialog(parent, "High number of comparisons", "When executed, this task will compare " + collectionPairCount + " collection pairs at once. That many comparisons could cause " +
                FeatureGate.getName() + " to run out of memory if the collections are very large and/or your computer has a limited amount of RAM.\n\nDo you want to proceed anyway?", 3, "dcs_job_scheduling_many_units", new String[]{"Yes, schedule comparisons", IDialogConstants.CANCEL_LABEL}, 0, 1);

            return restult == 0;
        } else {
            return UnitLimitChecker.confirm(parent, comparisonSet.getCollectionPairs().getPairs().size(), UnitOperation.JOB_SCHEDULING);
        }
    }

    @Override
    public void run(boolean fromExecutor) {
        // A task that is not runnable does nothing here: no connections are opened and no error is
        // shown.
        if (isRunnable() == false) return;

        // Get the various collaborating objects
        final ComparisonRunner recentCollector = ConnectionTreeActions.getInstance().createHandler();
        final Shell parent = ConnectionTreeActions.getInstance().getShell();

        // Collect the raw connection info instances for left and right (ids no longer saved are
        // left out)
        final List<ConnectionInfo> leftConnectionInfos = new ArrayList<>();
        for(UUID cid : comparisonSet.getLeftConnectionIds()) {
            ConnectionInfo info = ConnectionManager.getInstance().getConnectionInfo(cid);
            if (info != null) {
                leftConnectionInfos.add(info);
            }
        }
        final List<ConnectionInfo> rightConnectionInfos = new ArrayList<>();
        for(UUID cid : comparisonSet.getRightConnectionIds()) {
            ConnectionInfo info = ConnectionManager.getInstance().getConnectionInfo(cid);
            if (info != null) {
                rightConnectionInfos.add(info);
            }
        }

        // Connect to the raw connections
        final List<t3.utils.connman.Connection> leftConnections = new ArrayList();
        final List<t3.utils.connman.Connection> rightConnections = new ArrayList();
        // Connections are opened before the busy indicator appears. A connection that fails is
        // left out, so these lists can be shorter than the ID lists, and the comparisons still run
        // with whatever did connect.
        for(ConnectionInfo ci : leftConnectionInfos) {
            collectConnection(parent, ci, leftConnections::add);
        }
        for(ConnectionInfo ci : rightConnectionInfos) {
            collectConnection(parent, ci, rightConnections::add);
        }

        // Show an indeterminate "busy" progress indicator while the batch of comparisons starts;
        // the runner closes these connections (opened for this run) when it is done.
        ItemUtils.runWithBusyIndicator(parent, () -> {
            // Kick off the batch of comparisons
            recentCollector.runComparisons(leftConnections, rightConnections, comparisonSet.getCollectionPairs(),
                false, this.getName(), Instant.now());
        });
    }

    /**
     * Helper to connect within a try-catch block and show an error popup on failure.
     *
     * @param parent shell to parent error popup
     * @param ci raw connection info to connect with
     * @param result consumer to receive successful connection
     */
    private void collectConnection(Shell parent, ConnectionInfo ci, Consumer<t3.utils.connman.Connection> result) {
        try {
            result.accept(ConnectionManager.getInstance().getConnectionFactory().connect(ci));
        } catch(Exception e) {
            // The error dialog is queued on the shell's display instead of shown inline. The
            // failed connection never reaches the consumer.
            ItemUtils.asyncExec(parent.getDisplay(), () -> {
                MessageDialogs.showError(parent, "Failed to Connect", "Failed to Connect to one of the involved connections", e);
            });
        }
    }

    @Override
    protected Map toMap() {
        // Get the basic map representation
        final Map result = super.toMap();

        // Add versioning info
        result.put("VERSION", VERSION);

        // Add the comparison set
        result.put("comparisonSet", comparisonSet.toMap());

        return result;
    }

    /**
     * Gets a copy of the current instance.
     *
     * @return a copy of the current instance
     */
    public DataCompareTask asDataCompareTask() {
        // Let the superclass complete the copy operation
        return (DataCompareTask) super.copy();
    }

    @Override
    public String getSummary() {
        // SWT widgets read a single & as a mnemonic marker, so the doubled ampersand displays as
        // one "&".
        return "Data Compare && Sync\n\n" + comparisonSet.getSummary();
    }

    @Override
    public TaskHandler createTaskHandler() {
        return new DataCompareTaskHandler(this);
    }

    @Override
    public Task copy() {
        // Let the superclass complete the copy operation
        return (Task) asDataCompareTask();
    }
}
