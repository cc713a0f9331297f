/*
 * Base type for every library entry, both tasks and folders, holding the id, name, modification
 * time, optional schedule, parent folder and sort position. Entries are written through toMap and
 * rebuilt through fromMap, which picks a subclass from the "type" key; copy relies on that round
 * trip. New entries ask TaskManager for the highest position in their folder so that they land at
 * the end. isRunnable, isTrialValid and getValidationErrors combine the overridable connection and
 * license checks.
 */
package t3.task;

import com.google.common.collect.ImmutableList;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import eldanex.gui.ConnectionTreeActions;
import t3.task.ui.ItemType;
import t3.utils.Feature;
import t3.utils.FeatureGate;
import t3.utils.connman.ConnectionManager;
import t3.utils.tasks.TaskItem;

public abstract class Task implements TaskItem {

    /**
     * Sole basis of equals and hashCode, and the file name TaskManager.save writes under.
     */
    private UUID taskId;

    private String name;

    private Instant lastModified;

    // schedule is null if no schedule
    private Schedule schedule = null;

    // custom position of the task.
    // Used with custom ordering to sort the children in a parent
    private int customPosition;

    // id of the parent folder.
    // If null, the task is located in the general tasks section (on the root level).
    private UUID folderId;

    protected Task(String taskName) {
        this(UUID.randomUUID(), taskName, null);
    }

    protected Task(String taskName, UUID folderId) {
        this(UUID.randomUUID(), taskName, folderId);
    }

    protected Task(UUID taskId, String taskName, UUID folderId) {
        this.taskId = taskId;
        this.name = taskName;
        this.lastModified = Instant.now();
        this.folderId = folderId;
        // The position is one past the folder's highest, e.g. positions 2 and 7 give 8, and an
        // empty folder gives 1 because the maximum starts at 0.
        this.customPosition = TaskManager.getInstance().getMaxPositionIn(folderId) + 1;
    }

    protected Task(Map map) {
        // The id is stored as a string by toMap and parsed back here.
        this.taskId = UUID.fromString((String) map.get("id"));
        this.name = (String) map.get("name");

        if (map.containsKey("lastModified")) {
            // When the key is absent, lastModified stays null and toMap then leaves it out again.
            this.lastModified = (Instant) map.get("lastModified");
        }

        Map scan = (Map) map.get("schedule");
        if (scan != null) {
            Schedule sched = Schedule.fromMap(scan);
            // A schedule that Schedule.fromMap cannot rebuild comes back as null and leaves the
            // task unscheduled.
            if (sched != null) {
                setSchedule(sched);
            }
        }
        // toMap always writes folderId, possibly null, so a null here means the root level.
        folderId = (UUID) map.getOrDefault("folderId", null);
        // A map without a stored position is placed after the entries already in the index; during
        // reload that depends on how many entries have been loaded so far.
        customPosition = (int) map.getOrDefault("customPosition",
                TaskManager.getInstance().getMaxPositionIn(folderId) + 1);
    }

    /** Returns {@code true} if every connection used by this task still exists. */
    public boolean areConnectionsValid() {
        ConnectionManager cm = ConnectionManager.getInstance();
        // allMatch on an empty stream is true, so a task reporting no connection ids always
        // passes.
        return getConnectionIds().stream()
                .allMatch(uuid -> cm.findConnection(uuid) != null);
    }

    public List getConnectionIds() {
        return ImmutableList.of();
    }

    public abstract void openEditor();

    public void showPreview(Shell parentShell) {

    }

    public boolean canExecute(Shell parentShell) {
        return true;
    }

    public boolean canSchedule(Shell parentShell) {
        return true;
    }

    public abstract void run(boolean forceSync);

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final UUID getId() {
        return taskId;
    }

    public boolean requiresPylo() {
        return false;
    }

    public boolean hasValidSources() {
        return false;
    }

    public boolean isExecutable() {
        return false;
    }

    public Instant getLastModified() {
        return this.lastModified;
    }

    public void setLastModified(Instant value) {
        lastModified = value;
    }

    public abstract ItemType getTaskType();

    public final Pair getNameAndType() {
        return Pair.create(name, getTaskType());
    }

    public final Schedule getSchedule() {
        return schedule;
    }

    public final void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    protected Map toMap() {
        Map map = new HashMap<>();
        map.put("id", getId().toString());
        // This "type" value is the key fromMap dispatches on, so it must match one of the branches
        // there.
        map.put("type", getTaskType().getType());
        map.put("name", getName());

        if (lastModified != null) {
            map.put("lastModified", lastModified);
        }

        Schedule sched = getSchedule();
        if (sched != null) {
            map.put("schedule", sched.toMap());
        }
        
        map.put("customPosition", customPosition);
        // Stored even when null, so a reload puts the entry back at the root level.
        map.put("folderId", folderId);

        return map;
    }

    protected static Task fromMap(Map map) {
        // A map without "type" makes type.equals throw inside the try, so the result is null
        // rather than an exception.
        String type = (String) map.get("type");

        try {
            if (type.equals(ItemType.LOCALRESOURCESNODE.getType())) {
                return new LocalResourcesNodeTask(map);
            } else if (type.equals(ItemType.FOLDER.getType())) {
                return new TaskFolder(map);
            } else if (type.equals(ItemType.COLLECTION_IMPORT.getType())) {
                return new CollectionImportItem(map);
            } else if (type.equals(ItemType.CSV_IMPORT.getType())) {
                return new CsvImportItem(map);
            } else if (type.equals(ItemType.DCS.getType())) {
                return new DataCompareTask(map);
            } else if (type.equals(ItemType.JSON_IMPORT.getType())) {
                return new JsonImportItem(map);
            } else if (type.equals(ItemType.SQL_IMPORT.getType())) {
                return new SqlImportTask(map);
            } else if (type.equals(ItemType.MIGRATION_FROM_SQL.getType())) {
                return MigrationFromSqlItem.fromMap(map);
            } else if (type.equals(ItemType.MIGRATION_TO_SQL.getType())) {
                return MigrationToSqlItem.fromMap(map);
            } else if (type.equals(ItemType.BSON_FOLDER_IMPORT.getType())) {
                return new BsonFolderImportItem(map);
            } else if (type.equals(ItemType.BSON_ARCHIVE_IMPORT.getType())) {
                return new BsonArchiveImportItem(map);
            } else if (type.equals(ItemType.EXPORT.getType())) {
                return ExportItem.fromMap(map);
            } else if (type.equals(ItemType.RESCHEMA.getType())) {
                return new ReschemaItem(map);
            } else if (type.equals(ItemType.DATA_MASKING.getType())) {
                return new DataMaskingItem(map);
            } else if (type.equals(ItemType.INTELLISHELL_SCRIPT.getType())) {
                return IntelliShellScriptItem.fromMap(map);
            }
        } catch (Exception e) {
            Logger.error(e, "Error deserializing task of type \"" + type + "\".");
            return null;
        }

        return null;
    }

    public Task copy() {
        // The round trip through the map gives an independent entry with the same fields,
        // including schedule and folder.
        Task dup = fromMap(toMap());
        //new taskId and lastModified
        dup.taskId = UUID.randomUUID();
        dup.lastModified = Instant.now();
        // the copy will be added to the end of the folder
        dup.customPosition = TaskManager.getInstance().getMaxPositionIn(folderId) + 1;

        return dup;
    }

    public Task cloneTask() {
        return copy();
    }

    public abstract String getSummary();

    @Override
    public int hashCode() {
        return Objects.hash(taskId);
    }

    @Override
    public boolean equals(Object other) {
        // Equality ignores name and folder, so renaming or moving an entry does not change how
        // contains and remove find it.
        return other instanceof Task && taskId.equals(((Task) other).getId());
    }

    public boolean isAvailableWithLicense() {
        return getTaskType().canBeUsedWithCurrentLicense(false);
    }

    public boolean isAvailableWithTrial() {
        return getTaskType().canBeUsedWithCurrentLicense(true);
    }

    public boolean isRunnable() {
        // Short-circuit order matters: the Pylo feature request is made only when the connections
        // and license checks already passed and the task requires Pylo.
        return areConnectionsValid()
                && isAvailableWithLicense()
                && (!requiresPylo() || FeatureGate.requestFeature(ConnectionTreeActions.getInstance().getShell(), Feature.PYLO));
    }

    public List getValidationErrors() {
        List errors = new ArrayList<>();
        if (!areConnectionsValid()) {
            // The only validation made here; subclasses can override to add more messages.
            errors.add("One or more of the saved connections no longer exist.");
        }
        return errors;
    }

    public boolean isTrialValid() {
        // Both checks are evaluated, trial first.
        return isAvailableWithTrial() && areConnectionsValid();
    }

    @Override
    public String toString() {
        // e.g. "SqlImportTask{<type description>, <id>}".
        return String.format("%s{%s, %s}", getClass().getSimpleName(), getTaskType().getDescription(), getId());
    }

    public int getCustomPosition() {
        return customPosition;
    }

    protected void setCustomPosition(int customPosition) {
        this.customPosition = customPosition;
    }

    protected void setFolderId(UUID folderId) {
        this.folderId = folderId;
    }

    public UUID getFolderId() {
        return folderId;
    }

    public boolean hasFolder() {
        return folderId != null;
    }

    public boolean isFolder() {
        return false;
    }

    public boolean isImportTask() {
        return false;
    }

    public boolean isOrdered() {
        return false;
    }
}
