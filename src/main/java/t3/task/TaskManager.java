/*
 * Keeps the task library in memory as a singleton: an ordered list plus a map by id, which
 * addToIndex and removeFromIndex keep in step. Each non-folder task lives in its own zip file,
 * named by its id under the data directory's "tasks" folder, whose single "3t.task" entry holds
 * the XStream XML of toMap; all folders are stored together in one settings file. reload rebuilds
 * the index with the folders first and then every file, turning unreadable ones into
 * UnreadableTask placeholders. save, delete, rename, move and folder creation update the index,
 * write to disk and, through save, notify the main window.
 */
package t3.task;

import com.thoughtworks.xstream.XStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipError;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import eldanex.gui.DocumentTabManager;
import eldanex.gui.ConnectionTreeActions;
import t3.task.ui.TaskNameDialog;
import t3.utils.AppPaths;
import t3.utils.SettingsFiles;
import t3.utils.TaskValidator;
import t3.utils.XStreamFactory;
import t3.utils.gui.dialogs.MessageDialogs;

public class TaskManager {

    /**
     * Created lazily on the first getInstance call, which also happens from Task constructors.
     */
    private static TaskManager instance;
    private final Path tasksFolder;
    /**
     * The list gives iteration order for lookups and children, while the map gives lookups by id;
     * change them only through addToIndex and removeFromIndex.
     */
    private final List<Task> tasks;
    private final HashMap<UUID, Task> tasksById;

    private TaskManager() {
        tasksFolder = Paths.get(AppPaths.getDataDir().toString(), "tasks");
        tasks = new ArrayList<>();
        tasksById = new HashMap<>();
    }

    public static TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    private void addToIndex(Task task) {
        tasks.add(task);
        tasksById.put(task.getId(), task);
    }

    private void removeFromIndex(Task task) {
        tasks.remove(task);
        tasksById.remove(task.getId());
    }

    /**
     * Asks a name and folder (the name dialog starts with suggestedName, may be null), then makes
     * the task with the factory (name, false: a new task) and saves it.
     */
    public Task createTask(
            Shell parentShell,
            BiFunction createTask,
            String suggestedName,
            Consumer onTaskCreated,
            Consumer onExceptionCaught
    ) {
        // The loop continues while the dialog returns 0; a blank name shows a message and reopens
        // the dialog, and any other return code gives null.
        TaskNameDialog taskNameDialog = new TaskNameDialog(parentShell, suggestedName, null);
        String taskName;
        while (taskNameDialog.open() == 0) {
            taskName = taskNameDialog.getName();
            UUID currentFolderId = taskNameDialog.getFolderId();
            // The factory runs before the name check, so an object is built even for a blank name
            // and then thrown away.
            Task task = (Task) createTask.apply(taskName, false);
            boolean isNameValid = true;

            if (StringUtils.isBlank(taskName)) {
                isNameValid = false;
                MessageDialogs.showInfo(shell(), "Invalid task name", "The task name can't be empty.");
            }

            if (isNameValid) {
                try {
                    Task oldTask = findByName(taskName);
                    if (oldTask != null) {
                        // An existing task with the same name, not a folder, is replaced: its file
                        // and index entry are deleted before the new task is saved.
                        delete(oldTask);
                    }
                    task.setFolderId(currentFolderId);
                    // Overrides the position set by the constructor, which was computed for the
                    // root level.
                    task.setCustomPosition(getMaxPositionIn(currentFolderId) + 1);
                    save(task);
                    onTaskCreated.accept(task);
                    return task;
                } catch (Exception e) {
                    Logger.error(e);
                    // Any failure during replace or save is logged, handed to the callback and
                    // ends the dialog with null.
                    onExceptionCaught.accept(e);
                    return null;
                }
            }
        }
        return null;
    }

    public Task findByName(String name) {
        for (Task task : tasks) {
            // Folders are skipped, and the first task in list order wins.
            if (!task.isFolder() && task.getName().equals(name)) {
                return task;
            }
        }
        return null;
    }

    public Task loadTask(InputStream in, Path path) {
        String taskName = "";
        XStream xs = XStreamFactory.createXStream();
        try {
            ZipInputStream zipIn = new ZipInputStream(in);
            // Only the first entry is read; an empty stream gives null here, and the resulting
            // NullPointerException is reported as an unrecognized format.
            ZipEntry zipEntry = zipIn.getNextEntry();

            if (!zipEntry.getName().equals("3t.task")) {
                throw new IllegalStateException();
            }

            Map map = (Map) xs.fromXML(zipIn);
            Task res = Task.fromMap(map);
            if (res != null) {
                return res;
            }

            // Reached when fromMap returned null; the stored name is then kept for the
            // placeholder.
            taskName = (String) map.get("name");
        } catch (ZipException | ZipError | NullPointerException | IllegalStateException e) {
            MessageDialogs.showError(shell(), "Loading task",
                    "Unrecognized file format", e);
            Logger.error(e, "Failed to load task (unrecognized file format)");
        } catch (Exception e) {
            MessageDialogs.showError(shell(), "Loading task",
                    "Unable to load file '" + path + "'", e);
            Logger.error(e, "Failed to load task (unable to load file)");
        }
        // Parsing failed before any name was read, so a generated name is used instead.
        if (taskName.isEmpty()) {
            taskName = nextFreeName();
        }
        // The placeholder keeps the file path so that delete can remove the file even though its
        // name is not the task id.
        return new UnreadableTask(taskName, path);
    }
    
    private String nextFreeName() {
        // The prefix ends with a space; if it is taken, "1", "2" and so on are appended until
        // findByName finds no task.
        String prefix = "Failed to load task name ";
        String res = prefix;

        int i = 1;
        while (findByName(res) != null) {
            res = prefix + (i++);
        }

        return res;
    }

    public void reload() {
        tasks.clear();
        tasksById.clear();

        // With no tasks folder the index stays empty and no change notification is sent.
        if (Files.notExists(tasksFolder.toAbsolutePath())) {
            Logger.info("Tasks file does not exist: " + tasksFolder);
            return;
        }

        // Folders go in first, so tasks loaded afterwards can find their parent and compute
        // fallback positions against it.
        loadFolders().forEach(this::addToIndex);

        try (Stream<Path> fileStream = java.nio.file.Files.walk(Paths.get(tasksFolder.toString()))) {
            // Files.walk also descends into subdirectories, so every regular file anywhere below
            // the folder is read.
            fileStream.filter(java.nio.file.Files::isRegularFile)
                    .forEach(path -> {
                        Task t = null;

                        // Path.endsWith compares whole name elements, so this skips files named
                        // exactly .DS_Store.
                        if (path.endsWith(".DS_Store")) {
                            return;
                        }

                        try (InputStream in = new BufferedInputStream(new FileInputStream(path.toString()))) {
                            // loadTask handles its own parse errors and returns a placeholder, so
                            // this catch sees only failures to open or close the file.
                            t = loadTask(in, path);

                        } catch (Exception e) {
                            MessageDialogs.showError(shell(), "Loading task", "Unable to load file '" + path + "'", e);
                            Logger.error(e, "Failed to load task (unable to load file)");
                        }

                        if (t != null) {
                            addToIndex(t);
                        }
                    });

        } catch (IOException e) {
            Logger.error(e, "Failed to load tasks from " + tasksFolder);
        }

        notifyChanged();
    }

    public List getTasks() {
        // Returns the index list itself, so changes through it bypass tasksById.
        return tasks;
    }

    public Task findById(UUID id) {
        return tasksById.getOrDefault(id, null);
    }

    public void save(@Nonnull Task task) throws IOException {
        // The folder is created on first save; createDirectories also makes any missing parents.
        if (!Files.exists(tasksFolder)) {
            Files.createDirectories(tasksFolder);
        }

        // contains relies on Task.equals by id, so re-saving an indexed task does not add it
        // twice.
        if (!tasks.contains(task)) {
            addToIndex(task);
        }

        if (task.isFolder()) {
            // Folders get no file of their own; every folder in the index is rewritten into the
            // settings file.
            saveFolders();
        } else {
            try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(
                    Paths.get(tasksFolder.toString(), task.getId().toString()))))) {
                XStream xs = XStreamFactory.createXStream();
                ZipEntry zipEntry = new ZipEntry("3t.task");
                out.putNextEntry(zipEntry);
                xs.toXML(task.toMap(), out);
            }
        }
        notifyChanged();
    }

    public Task findFolderByName(@Nullable UUID folderId, @Nonnull String folderName, @Nullable UUID exceptId) {
        // Only direct children of folderId are searched; exceptId lets a folder being renamed
        // ignore itself.
        for (Task task : (List<Task>) getChildren(folderId)) {
            if (task.isFolder() && !task.getId().equals(exceptId) && task.getName().equals(folderName)) {
                return task;
            }
        }
        return null;
    }

    public Task duplicate(Task task) throws IOException {
        if (task.isFolder()) {
            throw new IOException("Duplicating a folder it's unsupported.");
        }

        Task dup = task.cloneTask();
        String taskName = dup.getName();
        // e.g. "Report" becomes "Copy of Report", then "Copy of Report(1)", "Copy of Report(2)"
        // while those exist, with no space before the parenthesis.
        String candidate = "Copy of " + taskName;

        if (findByName(candidate) != null) {
            int count = 0;
            do {
                candidate = "Copy of " + taskName + "(" + (++count) + ")";
            } while (findByName(candidate) != null);
        }

        dup.setName(candidate);
        // The copy starts unscheduled and is put in the source's folder before it is first saved.
        dup.setSchedule((Schedule) null);
        dup.setFolderId(task.getFolderId());
        save(dup);

        return dup;
    }

    public void delete(@Nonnull Task task) throws IOException {
        // If for example A is selected:
        // A
        // |___ B
        //      |___ C
        // oldFolderContent = {A, B, C}
        List oldFolderContent = new ArrayList<>();
        // The whole subtree is collected before anything is removed, so index removals during the
        // loop cannot hide descendants.
        oldFolderContent.add(task);
        if (task.isFolder()) {
            oldFolderContent.addAll(getDescendants(task.getId()));
        }

        for (Task t : (List<Task>) oldFolderContent) {
            Path path;
            if (t instanceof UnreadableTask) {
                // A placeholder's file was named when it was loaded, not from its id.
                path = ((UnreadableTask) t).getPath();
            } else {
                path = Paths.get(tasksFolder.toString(), t.getId().toString());
            }

            try {
                if (t.isFolder()) {
                    // Each folder leaves the index and the whole settings file is rewritten once
                    // per removed folder.
                    removeFromIndex(t);
                    saveFolders();
                } else if (Files.exists(path)) {
                    // A task whose file is already gone is neither removed from the index nor
                    // reloaded in its tab.
                    Files.delete(path);
                    removeFromIndex(t);
                    DocumentTabManager.getInstance().reloadTab(t);
                }
            } catch (IOException e) {
                Logger.error(e, "Failed to delete task: " + e.getMessage());
                // Rethrowing stops the loop, so entries after the failing one stay both in the
                // index and on disk.
                throw e;
            }
        }
    }

    public List getDescendants(@Nonnull UUID folderId) {
        // Recursively collects all tasks and folders below the given folder
        List descendant = new ArrayList<>();

        // Depth-first: each child is followed directly by its own descendants.
        for (Task child : (List<Task>) getChildren(folderId)) {
            descendant.add(child);
            if (child.isFolder()) {
                descendant.addAll(getDescendants(child.getId()));
            }
        }
        return descendant;
    }

    /**
     * Keeps only selections with no selected ancestor, e.g. selecting A and C where C sits in B
     * inside A gives just A.
     */
    public List filterTopLevel(List selectedTasks) {
        List topLevelTasks = new ArrayList<>();

        for (Task task : (List<Task>) selectedTasks) {
            boolean ancestorSelected = false;
            UUID ancestorId = task.getFolderId();

            while (ancestorId != null && !ancestorSelected) {
                // Each parent is found by id, so the walk climbs the folder chain up to the root
                // level.
                Task ancestorTask = findById(ancestorId);

                if (selectedTasks.contains(ancestorTask)) {
                    ancestorSelected = true;
                }
                ancestorId = ancestorTask.getFolderId();
            }

            if (!ancestorSelected) {
                topLevelTasks.add(task);
            }
        }

        return topLevelTasks;
    }

    public List getAncestorsOf(@Nonnull UUID folderId, boolean shouldIncludeSelf) {
        return getPathToRoot(findById(folderId), shouldIncludeSelf);
    }

    /**
     * Ancestors are listed from the nearest up to the root level, after the task itself when
     * shouldIncludeSelf is true.
     */
    public List getPathToRoot(@Nonnull Task task, boolean shouldIncludeSelf) {
        List ancestors = new ArrayList();
        Task currentTask = task;

        if (shouldIncludeSelf) {
            ancestors.add(currentTask);
        }

        while (currentTask.hasFolder()) {
            currentTask = findById(currentTask.getFolderId());
            ancestors.add(currentTask);
        }

        return ancestors;
    }

    public void rename(Task task, String newName) throws IOException {
        // Only the first validation message is reported, as the IOException message.
        List errors = TaskValidator.validateRename(task, newName);
        if (!errors.isEmpty()) {
            throw new IOException((String) errors.get(0));
        }

        task.setName(newName);
        // Name and time change in memory before saving, so a failed save still leaves the new name
        // in the index.
        task.setLastModified(Instant.now());

        try {
            save(task);
            if (!task.isFolder()) {
                // Folders have no editor tab, so only tasks get their tab reloaded.
                DocumentTabManager.getInstance().reloadTab(task);
            }
        } catch (IOException e) {
            Logger.error(e, "Failed to rename " + (task.isFolder() ? "folder" : "task") + ": " + e.getMessage());
            throw e;
        }
    }

    public void reposition(Task task, int newPosition) throws IOException {
        // Only this entry's position changes; siblings keep theirs.
        task.setCustomPosition(newPosition);
        try {
            save(task);
        } catch (IOException e) {
            Logger.error(e, "Failed to reposition task: " + e.getMessage());
            throw e;
        }
    }

    public UUID createFolder(@Nullable UUID folderId, @Nonnull String name) throws IOException {
        List errors = TaskValidator.validateFolder(folderId, name);

        if (!errors.isEmpty()) {
            throw new IOException((String) errors.get(0));
        }

        TaskFolder folder = new TaskFolder(name);
        folder.setFolderId(folderId);
        // A root-level folder keeps the position from its constructor, while a nested one is
        // placed after that folder's current maximum.
        if (folderId != null) {
            folder.setCustomPosition(getMaxPositionIn(folderId) + 1);
        }

        try {
            save(folder);
        } catch (IOException e) {
            Logger.error(e, "Failed to create folder: " + e.getMessage());
            throw e;
        }

        return folder.getId();
    }

    public void moveTo(@Nullable UUID newFolderId, @Nonnull Task task, int newCustomPosition) throws IOException {
        // -1 means append, e.g. positions 1, 2 and 5 in the target give 6.
        if (newCustomPosition == -1) {
            newCustomPosition = getMaxPositionIn(newFolderId) + 1;
        }

        task.setCustomPosition(newCustomPosition);
        task.setFolderId(newFolderId);
        task.setLastModified(Instant.now());
        try {
            save(task);
        } catch (IOException e) {
            Logger.error(e, "Failed to set a folder for the task: " + e.getMessage());
            throw e;
        }
    }

    public int getMaxPositionIn(@Nullable UUID folderId) {
        // Starting at 0 means an empty folder, or one holding only non-positive positions, reports
        // 0.
        int maxPosition = 0;
        for (Task task : (List<Task>) tasks) {
            // Objects.equals lets a null folderId match root-level entries.
            if (Objects.equals(folderId, task.getFolderId()) &&
                    task.getCustomPosition() > maxPosition) {
                maxPosition = task.getCustomPosition();
            }
        }
        return maxPosition;
    }

    public List getChildren(@Nullable UUID folderId) {
        List res = new ArrayList<>();
        Task folderTask = findById(folderId);
        // A non-null id that is not an indexed folder gives an empty list, while null lists the
        // root level.
        if (folderId != null && (folderTask == null || !folderTask.isFolder())) {
            return res;
        }
        for (Task task : (List<Task>) tasks) {
            if (Objects.equals(task.getFolderId(), folderId)) {
                res.add(task);
            }
        }
        return res;
    }

    private Path getFoldersSettingsFile() {
        return AppPaths.resolve("task-folders.settings");
    }

    private void saveFolders() {
        // Stored as one map whose "folders" key holds each folder's toMap, the format loadFolders
        // reads back.
        Map map = new HashMap();
        List folders = new ArrayList();

        for (Task task : (List<Task>) tasks) {
            if (!task.isFolder()) {
                continue;
            }

            folders.add(task.toMap());
        }

        map.put("folders", folders);
        SettingsFiles.save(getFoldersSettingsFile(), map);
    }

    private List<Task> loadFolders() {
        // A missing settings file gives an empty list. Each stored map goes through Task.fromMap;
        // a map it cannot read is left out.
        Map map = SettingsFiles.load(getFoldersSettingsFile());
        List<Task> tasks = new ArrayList<>();

        if (map == null || map.get("folders") == null) {
            return tasks;
        }

        // Each map goes through the same type dispatch as task files, so folder maps must carry
        // the folder type.
        return ((List<Map>) map.get("folders"))
                .stream()
                .map(Task::fromMap)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /** The main window's shell for messages (null without a window). */
    private static Shell shell() {
        ConnectionTreeActions window = ConnectionTreeActions.getInstance();
        // Without a main window, dialogs get a null parent shell.
        return window == null ? null : window.getShell();
    }

    /** Tells the main window's listeners (Tasks tab ...) that the library changed. */
    private static void notifyChanged() {
        ConnectionTreeActions window = ConnectionTreeActions.getInstance();
        if (window != null) {
            // Without a main window, nothing is notified.
            window.runPendingTasks();
        }
    }
}
