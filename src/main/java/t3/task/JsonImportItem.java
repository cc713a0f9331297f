/*
 * An import task holding a JSON import configuration. It only sets the item type and marks itself
 * as an import; the rest comes from ConfigTask.
 */
package t3.task;

import java.util.Map;

import t3.task.ui.ItemType;

/** A saved JSON import task: the JSON import tab's configuration. */
public class JsonImportItem extends ConfigTask {

	public JsonImportItem(String name, TaskConfig config) {
		super(name, config);
	}

	protected JsonImportItem(Map map) {
		super(map);
	}

	public TaskConfig getImportConfig() {
		return config();
	}

	@Override
	public ItemType getTaskType() {
		return ItemType.JSON_IMPORT;
	}

	@Override
	public boolean isImportTask() {
		return true;
	}
}
