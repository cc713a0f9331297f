/*
 * A task wrapping a DataMaskingJob, stored under the job key and rebuilt by
 * DataMaskingJob.fromMap. Opening goes to the data masking tab. Running hands the job and all its
 * units to the main window, so a run does nothing when that window is absent or the task is not
 * runnable. Unlike ConfigTask it is always executable, and its summary counts units.
 */
package t3.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eldanex.gui.ConnectionTreeActions;
import eldanex.gui.DocumentTabManager;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingJob;
import t3.task.ui.ItemType;

/** A saved data masking job: its units mask documents from the source into the target. */
public class DataMaskingItem extends Task {

	private final DataMaskingJob job;

	public DataMaskingItem(String name, DataMaskingJob job) {
		super(name);
		this.job = job;
	}

	protected DataMaskingItem(Map map) {
		super(map);
		this.job = DataMaskingJob.fromMap((Map) map.get("job"));
	}

	@Override
	protected Map toMap() {
		Map map = super.toMap();
		// Both constructors set the job, and it is written on every save.
		map.put("job", job.toMap());
		return map;
	}

	public DataMaskingJob getJob() {
		return job;
	}

	public DataMaskingJob getMaskingConfig() {
		return job;
	}

	@Override
	public ItemType getTaskType() {
		return ItemType.DATA_MASKING;
	}

	@Override
	public List getConnectionIds() {
		return new ArrayList<>(job.getConnectionIds());
	}

	@Override
	public void openEditor() {
		if (isAvailableWithLicense()) {
			DocumentTabManager.getInstance().openDataMasking(this);
		}
	}

	/** Runs all the job's units (the main window runs data masking). */
	@Override
	public void run(boolean forceSync) {
		ConnectionTreeActions window = ConnectionTreeActions.getInstance();
		if (window == null || !isRunnable()) {
			return;
		}
		// Passes every unit of the job, not a selection of them.
		window.runDataMasking(job, job.getUnits(), false);
	}

	@Override
	public boolean isExecutable() {
		return true;
	}

	@Override
	public String getSummary() {
		int units = job.getUnits().size();
		// Uses the singular only for exactly one unit: 0 gives "0 units", 1 gives "1 unit", 3
		// gives "3 units".
		return "Data Masking\n\n" + units + (units == 1 ? " unit" : " units");
	}
}
