/*
 * An import task holding a collection import configuration. ConfigTask does the storing, running
 * and opening; this class only sets the item type and marks the task as an import.
 */
package t3.task;

import java.util.Map;

import t3.task.ui.ItemType;

/** A saved collection import task: the collection import tab's configuration. */
public class CollectionImportItem extends ConfigTask {

	public CollectionImportItem(String name, TaskConfig config) {
		super(name, config);
	}

	protected CollectionImportItem(Map map) {
		super(map);
	}

	public TaskConfig getImportConfig() {
		return config();
	}

	@Override
	public ItemType getTaskType() {
		return ItemType.COLLECTION_IMPORT;
	}

	@Override
	public boolean isImportTask() {
		return true;
	}
}
