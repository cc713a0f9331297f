/*
 * A task wrapping an IntelliShellScriptJob, stored under the scriptJob key and rebuilt through the
 * job's Map constructor. It opens in the IntelliShell script tab and runs the job through TaskRuns
 * with a cancel check that always answers false. It is always executable, and its summary counts
 * the job's units.
 */
package t3.task;

import java.util.Map;

import eldanex.gui.DocumentTabManager;
import t3.eldanex.gui.intellishell.model.IntelliShellScriptJob;
import t3.task.ui.ItemType;

/** A saved IntelliShell script job: a script run on each of its units' collections. */
public class IntelliShellScriptItem extends Task {

	private final IntelliShellScriptJob job;

	public IntelliShellScriptItem(String name, IntelliShellScriptJob job) {
		super(name);
		this.job = job;
	}

	protected IntelliShellScriptItem(Map map) {
		super(map);
		this.job = new IntelliShellScriptJob((Map) map.get("scriptJob"));
	}

	public static IntelliShellScriptItem fromMap(Map map) {
		return new IntelliShellScriptItem(map);
	}

	@Override
	protected Map toMap() {
		Map map = super.toMap();
		map.put("scriptJob", job.toMap());
		return map;
	}

	public IntelliShellScriptJob getScriptJob() {
		return job;
	}

	public IntelliShellScriptJob getJobSource() {
		return job;
	}

	public IntelliShellScriptItem createCopy() {
		// The cast requires copy to return an IntelliShellScriptItem.
		return (IntelliShellScriptItem) copy();
	}

	@Override
	public ItemType getTaskType() {
		return ItemType.INTELLISHELL_SCRIPT;
	}

	@Override
	public void openEditor() {
		if (isAvailableWithLicense()) {
			DocumentTabManager.getInstance().openIntelliShellScript(this, true);
		}
	}

	@Override
	public void run(boolean forceSync) {
		// A task that is not runnable returns without starting a run.
		if (!isRunnable()) {
			return;
		}
		TaskRuns.start(this, forceSync, () -> job.run(() -> false));
	}

	@Override
	public boolean isExecutable() {
		return true;
	}

	@Override
	public String getSummary() {
		int units = job.getUnits().size();
		return "IntelliShell Script\n\n" + units + (units == 1 ? " unit" : " units");
	}
}
