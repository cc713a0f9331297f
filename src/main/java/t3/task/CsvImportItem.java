/*
 * An import task holding a CSV import configuration. It only sets the item type and marks itself
 * as an import; everything else comes from ConfigTask.
 */
package t3.task;

import java.util.Map;

import t3.task.ui.ItemType;

/** A saved CSV import task: the CSV import tab's configuration. */
public class CsvImportItem extends ConfigTask {

	public CsvImportItem(String name, TaskConfig config) {
		super(name, config);
	}

	protected CsvImportItem(Map map) {
		super(map);
	}

	public TaskConfig getCsvConfig() {
		return config();
	}

	@Override
	public ItemType getTaskType() {
		return ItemType.CSV_IMPORT;
	}

	@Override
	public boolean isImportTask() {
		return true;
	}
}
