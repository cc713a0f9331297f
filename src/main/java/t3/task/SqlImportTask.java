/*
 * Wraps an ImportJob of SQL import units as a library task, judging license, trial and connection
 * status by the job's first unit. The task is written through toMap as version 2 and read back by
 * the map constructor, which also accepts the older version-1 layout. Editing, execution and
 * preview all hand the same job to the main window, the document tab manager or DataScanner. run
 * only proceeds when isRunnable in Task passes, and it logs any failure instead of throwing it.
 */
package t3.task;

import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import eldanex.gui.DocumentTabManager;
import eldanex.gui.ConnectionTreeActions;
import t3.task.ui.ItemType;
import t3.task.ui.UnitLimitChecker;
import t3.task.ui.UnitOperation;
import t3.utils.Feature;
import t3.utils.FeatureGate;
import t3.utils.connman.SqlConnectionStore;
import t3.utils.export.ImportJob;
import t3.utils.export.units.ImportSource;
import t3.utils.export.units.ImportUnitEntry;
import t3.utils.export.units.SqlImportUnit;
import t3.utils.tasks.TaskHandler;

public final class SqlImportTask extends Task {

    /**
     * Written by toMap on every save; the map constructor reads versions 1 and 2 only.
     */
    private static final int CURRENT_VERSION = 2;

    private ImportJob job;

    private static final String TASK_TYPE = "SqlImportTask";

    public SqlImportTask(String taskName, ImportJob job) {
        super(taskName);
        this.job = job;
    }

    @SuppressWarnings("unchecked")
    protected SqlImportTask(Map map) {
        super(map);

        // The cast unboxes the stored value, so a map without "version" throws here; Task.fromMap
        // catches that, logs it and returns null.
        int version = (int) map.get("version");
        if (version == 1) {
            // Version 1 stored one unit under "sqlImportUnit"; wrapping it in a one-item job gives
            // the same shape as version 2.
            SqlImportUnit unit = SqlImportUnit.fromMap((Map) map.get("sqlImportUnit"));
            job = new ImportJob(Collections.singletonList(unit));
        } else if (version == 2) {
            job = new ImportJob((Map) map.get("importJob"));
        } else {
            // Task.fromMap turns this exception into a null result, and loadTask then shows the
            // file as an UnreadableTask.
            throw new IllegalArgumentException("Version " + version + " is not supported.");
        }
    }

    @Override
    public ItemType getTaskType() {
        return ItemType.SQL_IMPORT;
    }

    /**
     * The unit of the job's first item, or null when the job has no items.
     */
    public SqlImportUnit sqlImportUnit() {
        // The cast expects every item to hold a SqlImportUnit; the connection, license, trial and
        // summary checks below look only at this first unit.
        return job.getItems().isEmpty() ? null : (SqlImportUnit) job.getItems().get(0).getUnit();
    }

    public ImportJob getJob() {
        return job;
    }

    @Override
    public boolean areConnectionsValid() {
        // The primary connection is looked up in SqlConnectionStore, while the super call checks
        // the ids from getConnectionIds, which hold only the secondary connection, against
        // ConnectionManager. A job with no items fails here.
        return super.areConnectionsValid() && sqlImportUnit() != null
                && SqlConnectionStore.getInstance().findConnection(sqlImportUnit().getConnectionId()) != null;
    }

    @Override
    public List getConnectionIds() {
        // Returns an empty list when there is no unit or no secondary connection, so the super
        // check then passes through allMatch on nothing.
        return sqlImportUnit() == null || sqlImportUnit().getSecondaryConnectionId() == null ? ImmutableList.of()
                : ImmutableList.of(sqlImportUnit().getSecondaryConnectionId());
    }

    @Override
    public boolean isAvailableWithLicense() {
        if (sqlImportUnit() == null) {
            return false;
        }
        // The checks run in order Oracle, Sybase, unsupported unit, then task type. The license
        // path goes through requestFeature with the main window's shell, and the trial path uses
        // hasFeature without one.
        if (sqlImportUnit().requiresOracle() && !FeatureGate.requestFeature(ConnectionTreeActions.getInstance().getShell(), Feature.ORACLE_DB)) {
            return false;
        }
        if (sqlImportUnit().requiresSybase() && !FeatureGate.requestFeature(ConnectionTreeActions.getInstance().getShell(), Feature.SYBASE_DB)) {
            return false;
        }
        if (sqlImportUnit().isUnsupported()) {
            return false;
        }

        // false selects the full-license check; isAvailableWithTrial passes true to the same call.
        return getTaskType().canBeUsedWithCurrentLicense(false);
    }

    @Override
    public boolean isAvailableWithTrial() {
        if (sqlImportUnit() == null) {
            return false;
        }
        if (sqlImportUnit().requiresOracle() && !FeatureGate.hasFeature(Feature.ORACLE_DB)) {
            return false;
        }
        if (sqlImportUnit().requiresSybase() && !FeatureGate.hasFeature(Feature.SYBASE_DB)) {
            return false;
        }
        if (sqlImportUnit().isUnsupported()) {
            return false;
        }

        return getTaskType().canBeUsedWithCurrentLicense(true);
    }

    @Override
    public void openEditor() {
        // Without a valid license nothing opens and the call returns silently.
        if (isAvailableWithLicense()) {
            DocumentTabManager.getInstance().openSqlImport(this);
        }
    }

    @Override
    public boolean canExecute(Shell parentShell) {
        // Asks the unit limit checker about one unit, whatever the number of items in the job.
        return UnitLimitChecker.confirm(parentShell, 1, UnitOperation.JOB_EXECUTION);
    }

    @Override
    public boolean canSchedule(Shell parentShell) {
        return UnitLimitChecker.confirm(parentShell, 1, UnitOperation.JOB_SCHEDULING);
    }

    @Override
    public void run(boolean forceSync) {
        // isRunnable combines the connection check, the license check and the Pylo request defined
        // in Task.
        if (!isRunnable()) {
            return;
        }
        try {
            ConnectionTreeActions.getInstance().runTask(job, forceSync);
        } catch (Exception e) {
            // The failure is only logged, so callers always see a normal return.
            Logger.error(e, "Error when executing SQL import unit");
        }
    }

    @Override
    public void showPreview(Shell parentShell) {
        DataScanner.showPreview(parentShell, job.getItems());
    }

    @Override
    public boolean isExecutable() {
        return true;
    }

    @Override
    public boolean hasValidSources() {
        // Unlike the other checks, this one gathers the source path of every item, not just the
        // first.
        List sources = job.getItems().stream()
                .map(ImportUnitEntry::getSource)
                .map(ImportSource::getPath)
                .collect(Collectors.toList());

        return DataScanner.areAllSourcesValid(sources);
    }

    @Override
    protected Map toMap() {
        Map map = super.toMap();
        // A version-1 map loaded earlier is written back in the version-2 layout with the whole
        // job.
        map.put("version", CURRENT_VERSION);
        map.put("importJob", job.toMap());
        return map;
    }

    public SqlImportTask copyTask() {
        // super.copy goes through toMap and fromMap; the SQL_IMPORT type in the map makes fromMap
        // build a SqlImportTask, so the cast holds.
        return (SqlImportTask) super.copy();
    }

    @Override
    public Task cloneTask() {
        // Uses the public constructor, so the clone gets a fresh id, no folder, no schedule and a
        // position at the end of the root level.
        return new SqlImportTask(getName(), job.copy());
    }

    @Override
    public String getSummary() {
        return sqlImportUnit() == null ? "" : sqlImportUnit().getSummary();
    }

    @Override
    public boolean isImportTask() {
        return true;
    }

    @Override
    public TaskHandler createTaskHandler() {
        return new SqlImportTaskType(this);
    }

    /**
     * Delegates to copyTask, which calls Task.copy directly, so there is no loop back into this
     * override.
     */
    @Override
    public Task copy() {
        return copyTask();
    }
}
