/*
 * Gives import and export tabs a shared run and save path. Each subclass lays out its form, shows
 * its config with showConfig and copies the form back with readForm. Run and Save both read the
 * form and validate it, stopping with the problem printed if there is one. Both then work on a
 * copy of the config, so later edits in the form touch neither a running job nor a saved task.
 */
package t3.utils.export.imports;

import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.swt.widgets.Composite;

import t3.sqlnosql.ui.JobTab;
import t3.sqlnosql.ui.TaskNames;
import t3.task.Task;
import t3.utils.export.jobs.JobConfig;
import t3.utils.swt.tabs.ClosableTab;

/**
 * A tab editing a job configuration (import, export, reschema): its form shows the
 * configuration; Run runs a copy of it (as its task would), Save as task saves a copy.
 */
public abstract class ConfigTab<C extends JobConfig> extends JobTab {

	protected C config;

	protected ConfigTab(Composite parent, String name, C config) {
		super(parent, name);
		this.config = config;
		// Tabs opened without a title (BSON imports) show the job's name.
		getDisplay().asyncExec(() -> {
			// Runs on a later UI event, after the constructors finish and the tab item exists; the
			// checks cover a tab closed or disposed before then.
			ClosableTab tab = isDisposed() ? null : getTabItem();
			if (tab != null && !tab.isDisposed() && tab.getText().isEmpty()) {
				tab.setText(getName());
			}
		});
	}

	/** Shows the configuration in the form (call once the form is built). */
	protected abstract void showConfig();

	/** Writes the form's values into the configuration. */
	protected abstract void readForm();

	/** The task saving this configuration under the name. */
	protected abstract Task newTask(String name, C config);

	/** The configuration as the form shows it. */
	@SuppressWarnings("unchecked")
	public C getConfig() {
		readForm();
		return config;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Callable<List<String>> prepareRun() {
		readForm();
		String problem = config.validate();
		if (problem != null) {
			print(problem);
			return null;
		}
		// The callable runs this snapshot and passes isCancelled, so the job can poll for a
		// cancel.
		JobConfig run = config.copy();
		return () -> run.run(this::isCancelled);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void saveAsTask() {
		readForm();
		String problem = config.validate();
		if (problem != null) {
			print(problem);
			return;
		}
		String name = TaskNames.ask(getShell(), getName());
		// A null name means the dialog was cancelled; the tab is renamed only when the save
		// succeeds.
		if (name != null && TaskNames.save(getShell(), newTask(name, (C) config.copy()))) {
			setName(name);
			print("Saved as task " + name + ".");
		}
	}
}
