/*
 * Runs a task editor's toolbar actions through callbacks supplied by its builder: Suppliers report
 * whether actions are enabled, which issues block them and whether the editor is modified, while
 * Runnables and functions perform the run, open, save-to-disk and task creation. validate gates
 * run, runSelection, save and saveAs. save falls back to saveAs while no name is set, and saveAs
 * records the new name so later saves replace the stored task by that name. load and schedule
 * offer to save unsaved changes first. The mutable taskName and shell are shared by all of these
 * flows.
 */
package t3.task.ui;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Shell;

import eldanex.gui.DocumentTabManager;
import eldanex.gui.ConnectionTreeActions;
import t3.task.Task;
import t3.task.TaskManager;
import t3.task.TaskScheduling;
import t3.utils.Feature;
import t3.utils.FeatureGate;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.tabs.ActionContext;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.Tab;
import t3.utils.export.ui.dialogs.TaskChooserDialog;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Provides common processing for UI-based Tasks.
 */
public final class TaskController {

    /**
     * Name under which save replaces the stored task; null or empty means never saved, which sends
     * save to saveAs and makes schedule ask to save first.
     */
    private String taskName;
    private ItemType configuration;
    private Shell shell;
    /**
     * Checked first by validate; like the other boolean Suppliers it must return a non-null
     * Boolean, since the cast unboxes it.
     */
    private final Supplier enabled;
    /**
     * The issue Suppliers must return collections of CharSequence, because validate joins their
     * elements with String.join.
     */
    private final Supplier saveIssues;
    private final Supplier runIssues;
    private final Supplier otherIssues;
    /**
     * Builds a Task from a name and a Boolean flag; save calls it with false, and saveAs hands it
     * to TaskManager.createTask.
     */
    private final BiFunction taskFactory;
    private final Function loadHandler;
    private final Supplier saveEnabled;
    private final Supplier runEnabled;
    private final Supplier runSelectionEnabled;
    private final Consumer onSaved;
    private final Runnable runAction;
    private final Runnable runSelectionAction;
    private final Runnable openAction;
    private final Runnable saveToDiskAction;
    /**
     * Read by load and schedule to decide whether unsaved changes need saving first.
     */
    private final Supplier modified;
    private final ActionContext hostContext;
    /**
     * Called by load before a task is opened: true after the user saved or discarded changes,
     * false when nothing was modified; its result is ignored.
     */
    private final Function applier;
    private final Runnable connectAction;

    TaskController(String taskName, ItemType configuration,
                   Supplier enabled,
                   Supplier saveIssues,
                   Supplier saveEnabled,
                   Supplier runIssues,
                   Supplier otherIssues,
                   Supplier runEnabled, Supplier runSelectionEnabled, Shell shell,
                   BiFunction taskFactory, Function loadHandler,
                   Consumer onSaved, Runnable runAction, Runnable runSelectionAction,
                   Supplier modified, ActionContext hostContext,
                   Function applier,
                   Runnable openAction,
                   Runnable saveToDiskAction, Runnable connectAction) {
        this.taskName = taskName;
        this.configuration = configuration;
        this.enabled = enabled;
        this.saveIssues = saveIssues;
        this.saveEnabled = saveEnabled;
        this.runIssues = runIssues;
        this.otherIssues = otherIssues;
        this.runEnabled = runEnabled;
        this.runSelectionEnabled = runSelectionEnabled;
        this.shell = shell;
        this.taskFactory = taskFactory;
        this.loadHandler = loadHandler;
        this.onSaved = onSaved;
        this.runAction = runAction;
        this.runSelectionAction = runSelectionAction;
        this.modified = modified;
        this.hostContext = hostContext;
        this.applier = applier;
        this.openAction = openAction;
        this.saveToDiskAction = saveToDiskAction;
        this.connectAction = connectAction;
    }

    public ItemType getConfiguration() {
        return configuration;
    }

    /**
     * Returns false with no dialog when enabled is false. SAVE checks saveIssues and RUN checks
     * runIssues, while EXECUTE and RUN_SELECTION both fall to otherIssues. With issues A and B for
     * RUN_SELECTION, one error titled "Failed to run selection" lists A and B on separate lines,
     * and the result is false.
     */
    public boolean validate(TaskAction nature) {
        List issues;
        boolean valid = true;

        if (!(boolean)enabled.get()) {
            return false;
        }

        issues = new ArrayList();
        if (nature.equals(TaskAction.SAVE)) {
            issues.addAll((Collection)saveIssues.get());
        } else if (nature.equals(TaskAction.RUN)) {
            issues.addAll((Collection)runIssues.get());
        } else {
            issues.addAll((Collection)otherIssues.get());
        }

        if (!issues.isEmpty()) {
            MessageDialogs.showError(shell, "Failed to " + nature.string, "You must correct the following issues before proceeding:\n\n" + String.join("\n", issues));
            valid = false;
        }

        return valid;
    }

    /**
     * Validation comes before the runEnabled check, so issues are shown even when runEnabled would
     * then skip the run silently.
     */
    public void run() {
        if (!validate(TaskAction.RUN)) {
            return;
        }

        if (!(boolean)runEnabled.get()) {
            return;
        }

        runAction.run();
    }

    /**
     * Issues come from otherIssues here, since validate treats RUN_SELECTION like any action other
     * than SAVE and RUN.
     */
    public void runSelection() {
        if (!validate(TaskAction.RUN_SELECTION)) {
            return;
        }

        if (!(boolean)runSelectionEnabled.get()) {
            return;
        }

        runSelectionAction.run();
    }

    public void saveToDisk() {
        saveToDiskAction.run();
    }

    public void openFromDisk() {
        openAction.run();
    }

    public void connect() {
        connectAction.run();
    }

    /**
     * Invokes processing for the task load functionality.
     */
    public void load() {
        // Dialogs in this method use the host tab's shell, which shadows the controller's shell
        // field; hostContext must therefore be set before load is used.
        ClosableTab tab = hostContext.getTab();
        Tab hostTab = tab.getFolder().getHostTab();
        Shell shell = hostTab.getShell();
        TaskChooserDialog dialog = new TaskChooserDialog(shell, configuration);

        // A non-zero result means the chooser was not confirmed; the disposed-shell check that
        // follows stops if the host shell is gone by the time the dialog returns.
        if (dialog.open() != 0) {
            return;
        }

        if (shell.isDisposed()) {
            return;
        }

        DocumentTabManager manager = DocumentTabManager.getInstance();
        Task task = dialog.getSelectedTask();
        // Stays -1 when the tab is null or disposed; otherwise it is the tab's index in its
        // folder, which is passed on to openItem.
        int position = -1;

        if (!ItemUtils.isNullOrDisposed(tab)) {
            position = tab.getFolder().indexOf(tab);
        }

        // Choosing the task already being edited (same name as taskName) skips the already-open
        // check; any other task that is already open is refused.
        if (!task.getName().equals(taskName) && manager.isOpen(task)) {
            MessageDialogs.showError(shell, "Failed to Load Task", "The selected task is already open.");
        } else if ((boolean)modified.get()) {
            SaveChoiceDialog savechoice = new SaveChoiceDialog(shell);

            // Only a confirmed choice dialog (code 0) acts. SaveAndContinue opens the task only if
            // save(false) succeeds, so a failed save keeps the current editor, and any other
            // choice does nothing.
            if (savechoice.open() == 0) {
                switch (savechoice.getChoice()) {
                    case SaveAndContinue:
                        if (save(false)) {
                            applier.apply(true);
                            DocumentTabManager.getInstance().openItem(hostTab, position, task);
                        }
                        break;

                    case DiscardAndContinue:
                        applier.apply(true);
                        DocumentTabManager.getInstance().openItem(hostTab, position, task);
                        break;

                    default:

                        break;
                }
            }
        } else {
            // With no unsaved changes the applier gets false, rather than the true used in both
            // branches above.
            applier.apply(false);
            DocumentTabManager.getInstance().openItem(hostTab, position, task);
        }
    }

    /**
     * Process the functionality of the task Save toolbar item.
     */
    public boolean save(boolean createIfNeeded) {
        boolean retval = false;

        // Feature access, validation (which may show issues) and saveEnabled are checked in this
        // order; any failure returns false and nothing is saved.
        if (!FeatureGate.checkAccess(shell, Feature.TASKS)) {
            return false;
        }

        if (!validate(TaskAction.SAVE)) {
            return false;
        }

        if (!(boolean)saveEnabled.get()) {
            return false;
        }

        ConnectionTreeActions.getInstance().enableReadOnlyActions(shell);

        if (Strings.isNullOrEmpty(taskName)) {
            // Trigger Save As.
            Task task = saveAs(createIfNeeded, false);
            // saveAs gives null when nothing was saved, including its own access and validation
            // failures, so retval is true only for a stored task.
            retval = task != null;
        } else {
            TaskManager manager = TaskManager.getInstance();
            Task oldTask = manager.findByName(taskName);
            // Saving by name replaces the stored task: the new one keeps the old schedule and is
            // placed at the old folder and position, and only then is the old one deleted. A task
            // deleted from the library meanwhile is saved anew at the top level. An exception in
            // these steps shows an error and returns false.
            Task task = (Task)taskFactory.apply(taskName, false);

            try {
                if (oldTask == null) {
                    manager.moveTo(null, task, -1);
                } else {
                    task.setSchedule(oldTask.getSchedule());
                    manager.moveTo(oldTask.getFolderId(), task, oldTask.getCustomPosition());
                    manager.delete(oldTask);
                }
                // Reached only after moveTo and, for a replaced task, delete have succeeded; an
                // exception before this point skips onSaved.
                onSaved.accept(task);
                retval = true;
            } catch (Exception ex) {
                MessageDialogs.showException(shell, "Failed to save task", "The task was not saved.", ex);
            }
        }

        return retval;
    }

    /**
     * Process the functionality of the task Save As... toolbar item.
     */
    public Task saveAs(boolean createIfNeeded, boolean populateName) {
        // Unlike save, saveAs does not consult saveEnabled: only feature access and validation
        // with SAVE's issues gate it.
        if (!FeatureGate.checkAccess(shell, Feature.TASKS)) {
            return null;
        }

        if (!validate(TaskAction.SAVE)) {
            return null;
        }

        ConnectionTreeActions.getInstance().enableReadOnlyActions(shell);

        // Shadows the field: it first records the saved name in taskName so that later saves
        // replace by that name, then calls the field's callback. With createIfNeeded it also
        // offers the add-to-library dialog and, if confirmed (code 0), shows the saved task in the
        // tasks tab.
        Consumer<Task> onSaved = (saved) -> {
            taskName = saved.getName();
            this.onSaved.accept(saved);

            if (createIfNeeded) {
                AddToLibraryDialog dialog = new AddToLibraryDialog(shell);

                if (dialog.open() == 0) {
                    ConnectionTreeActions.getInstance().openTasksTab().showTask(saved);
                }
            }
        };

        Consumer<Exception> onError = (ex) -> MessageDialogs.showException(
            shell, "Failed to Save Task", "The task was not saved.", ex
        );

        // Null means nothing was saved; save relies on that. populateName starts the name dialog
        // with the current name.
        return TaskManager.getInstance().createTask(shell, taskFactory, populateName ? taskName : null, onSaved, onError);
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    /**
     * Replaces the parent for later dialogs; load ignores it and uses its host tab's shell
     * instead.
     */
    public void setShell(Shell shell) {
        this.shell = shell;
    }

    /**
     * A task must be stored under its name before it can be scheduled, so a nameless or modified
     * editor first asks, and any answer other than the first button ("Yes") stops here.
     */
    public void schedule() {
        if (Strings.isNullOrEmpty(taskName) || (boolean)modified.get()) {
            int code = MessageDialogs.openChoice(
                shell, "", "In order to schedule the task's execution it must first be saved. Do you want to continue?",
                5, new String[] { "Yes", "No" }, 0
            );

            if (code != 0) {
                return;
            }

            save(false);
        }

        List<Task> tasks = TaskManager.getInstance().getTasks();
        List<Task> matches = tasks.stream().filter(t -> t.getName().equals(taskName)).toList();

        // Schedules only when exactly one stored task has this name; a new task whose save did not
        // complete gives zero matches and nothing happens.
        if (matches.size() == 1) {
            Task task = matches.get(0);

            TaskScheduling.INSTANCE.schedule(task, shell);
        }
    }
}
