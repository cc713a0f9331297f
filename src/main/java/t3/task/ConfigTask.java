/*
 * Base for tasks whose whole job is one TaskConfig. The config is stored under the config key
 * through TaskConfigs with its class name and read back on load. It is then used to list
 * connections, build the summary and run. A task without a config can still be saved and opened,
 * but it is not executable and its run does nothing.
 */
package t3.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eldanex.gui.DocumentTabManager;

/**
 * A saved task whose work is a tab's {@link TaskConfig}: stored, copied, summarised, opened in
 * its tab and run.
 */
public abstract class ConfigTask extends Task {

	private final TaskConfig config;

	protected ConfigTask(String name, TaskConfig config) {
		super(name);
		this.config = config;
	}

	protected ConfigTask(Map map) {
		super(map);
		// A missing config entry gives null, and every other method here allows for that.
		this.config = TaskConfigs.fromMap((Map) map.get("config"));
	}

	protected TaskConfig config() {
		return config;
	}

	@Override
	protected Map toMap() {
		Map map = super.toMap();
		if (config != null) {
			map.put("config", TaskConfigs.toMap(config));
		}
		return map;
	}

	@Override
	public List getConnectionIds() {
		// Returns a new list on every call, empty when there is no config.
		return config == null ? new ArrayList<>() : new ArrayList<>(config.getConnectionIds());
	}

	@Override
	public void openEditor() {
		if (isAvailableWithLicense()) {
			DocumentTabManager.getInstance().openItem(null, -1, this);
		}
	}

	/** Runs the configuration off the UI thread; a task that is not runnable does nothing. */
	@Override
	public void run(boolean forceSync) {
		if (config == null || !isRunnable()) {
			return;
		}
		// The cancel check always answers false, so nothing here cancels a run once started.
		TaskRuns.start(this, forceSync, () -> config.run(() -> false));
	}

	@Override
	public boolean isExecutable() {
		return config != null;
	}

	@Override
	public String getSummary() {
		return getTaskType().getDescription() + (config == null ? "" : "\n\n" + config.getSummary());
	}
}
