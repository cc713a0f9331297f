/*
 * Collects the callbacks and settings for a TaskController through chained with-methods and passes
 * them to its constructor in build. Fields start with defaults so that optional callbacks can be
 * left out: every action is enabled, the editor never counts as modified, other issues are an
 * empty list, run-selection does nothing and the applier returns true. Fields without defaults
 * stay null until set. configuration, the issue suppliers, the task factory, onSaved and runAction
 * must be set before the controller methods that use them are called, since the controller invokes
 * them directly.
 */
package t3.task.ui;

import java.util.ArrayList;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Shell;

import t3.task.Task;
import t3.utils.swt.tabs.ActionContext;

public class TaskControllerBuilder {

    private String taskName;
    private ItemType configuration;
    private Supplier saveIssues;
    private Supplier runIssues;
    /**
     * An empty list, so validate finds no issues for EXECUTE or RUN_SELECTION unless
     * withOtherIssues or withEnabledUnitIssues supplies some.
     */
    private Supplier otherIssues = () -> new ArrayList();
    private Shell shell;
    private BiFunction taskFactory;
    private Consumer onSaved;
    private Runnable runAction;
    private Supplier enabled = () -> true;
    private Function loadHandler = null;
    /**
     * A no-op, so a controller built without it passes validation on runSelection and then does
     * nothing.
     */
    private Runnable runSelectionAction = () -> { };
    private Supplier saveEnabled = () -> true;
    private Supplier runEnabled = () -> true;
    private Supplier runSelectionEnabled = () -> true;
    private Supplier modified = () -> false;
    /**
     * Null by default; TaskController.load reads the host tab from it, so editors offering the
     * load item must set it.
     */
    private ActionContext hostContext = null;
    /**
     * Accepts the modified flag and returns true; TaskController ignores the result in any case.
     */
    private Function applier = (m) -> true;
    private Runnable saveToDiskAction;
    private Runnable openAction;
    private Runnable connectAction;

    public TaskControllerBuilder withTaskName(String taskName) {
        this.taskName = taskName;
        return this;
    }

    public TaskControllerBuilder withSaveIssues(Supplier issues) {
        this.saveIssues = issues;
        return this;
    }

    public TaskControllerBuilder withConfiguration(ItemType configuration) {
        this.configuration = configuration;
        return this;
    }

    public TaskControllerBuilder withRunIssues(Supplier issues) {
        this.runIssues = issues;
        return this;
    }

    /**
     * One supplier serves SAVE and RUN validation; a later withSaveIssues or withRunIssues call
     * replaces just that half, since each only sets its own field.
     */
    public TaskControllerBuilder withIssues(Supplier issues) {
        return this.withSaveIssues(issues).withRunIssues(issues);
    }

    /**
     * Issues of all units: checked before saving and before running all units.
     */
    public TaskControllerBuilder withUnitIssues(Supplier issues) {
        return withIssues(issues);
    }

    /**
     * Issues of the enabled units: checked before the other runs (the selection, the enabled units).
     */
    public TaskControllerBuilder withEnabledUnitIssues(Supplier issues) {
        return withOtherIssues(issues);
    }

    public TaskControllerBuilder withShell(Shell shell) {
        this.shell = shell;
        return this;
    }

    /**
     * The factory receives the task name and a Boolean flag; TaskController.save passes false.
     */
    public TaskControllerBuilder withTaskFactory(BiFunction<String, Boolean, ? extends Task> taskFactory) {
        this.taskFactory = taskFactory;
        return this;
    }

    /**
     * T is the kind of task the factory makes; the controller passes the saved task on.
     */
    public <T extends Task> TaskControllerBuilder withOnSaved(Consumer<T> onSaved) {
        // The field is raw, so nothing here ties T to the factory: the factory must make tasks of
        // type T for this consumer to accept them.
        this.onSaved = onSaved;
        return this;
    }

    public TaskControllerBuilder withRunAction(Runnable runAction) {
        this.runAction = runAction;
        return this;
    }

    public TaskControllerBuilder withEnabled(Supplier enabled) {
        this.enabled = enabled;
        return this;
    }

    public TaskControllerBuilder withLoadHandler(Function loadHandler) {
        this.loadHandler = loadHandler;
        return this;
    }

    public TaskControllerBuilder withRunSelectionAction(Runnable runSelectionAction) {
        this.runSelectionAction = runSelectionAction;
        return this;
    }

    public TaskControllerBuilder withSaveEnabled(Supplier saveEnabled) {
        this.saveEnabled = saveEnabled;
        return this;
    }

    public TaskControllerBuilder withRunEnabled(Supplier runEnabled) {
        this.runEnabled = runEnabled;
        return this;
    }

    public TaskControllerBuilder withModified(Supplier modified) {
        this.modified = modified;
        return this;
    }

    public TaskControllerBuilder withOtherIssues(Supplier issues) {
        this.otherIssues = issues;
        return this;
    }

    public TaskControllerBuilder withRunSelectionEnabled(Supplier enabled) {
        this.runSelectionEnabled = enabled;
        return this;
    }

    public TaskControllerBuilder withHostContext(ActionContext context) {
        this.hostContext = context;
        return this;
    }

    /**
     * The applier gets true when load goes on after saving or discarding changes, and false when
     * there were none.
     */
    public TaskControllerBuilder withApplier(Function<Boolean, ?> applier) {
        this.applier = applier;
        return this;
    }

    public TaskControllerBuilder withSaveToDiskAction(Runnable action) {
        this.saveToDiskAction = action;
        return this;
    }

    public TaskControllerBuilder withOpenAction(Runnable action) {
        this.openAction = action;
        return this;
    }

    public TaskControllerBuilder withConnectAction(Runnable action) {
        this.connectAction = action;
        return this;
    }

    /**
     * Arguments must stay in the constructor's order, where saveEnabled comes before runIssues and
     * loadHandler before onSaved; the parameters are raw, so two swapped Suppliers would still
     * compile.
     */
    public TaskController build() {
        return new TaskController(
            taskName, configuration, enabled, saveIssues, saveEnabled, runIssues, otherIssues,
            runEnabled, runSelectionEnabled, shell, taskFactory, loadHandler, onSaved, runAction,
            runSelectionAction, modified, hostContext, applier, openAction, saveToDiskAction, connectAction
        );
    }
}
