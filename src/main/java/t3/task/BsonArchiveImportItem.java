/*
 * An import task holding a BSON archive import configuration. Storing, running and opening all
 * come from ConfigTask; this class only fixes the item type and marks the task as an import.
 */
package t3.task;

import java.util.Map;

import t3.task.ui.ItemType;

/** A saved BSON archive import task: the BSON archive import tab's configuration. */
public class BsonArchiveImportItem extends ConfigTask {

	public BsonArchiveImportItem(String name, TaskConfig config) {
		super(name, config);
	}

	protected BsonArchiveImportItem(Map map) {
		super(map);
	}

	public TaskConfig getImportConfig() {
		return config();
	}

	@Override
	public ItemType getTaskType() {
		return ItemType.BSON_ARCHIVE_IMPORT;
	}

	@Override
	public boolean isImportTask() {
		return true;
	}
}
