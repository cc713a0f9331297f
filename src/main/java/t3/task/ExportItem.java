/*
 * An export task holding an export tab configuration on top of ConfigTask. It adds a static
 * fromMap that builds the item from a stored task map.
 */
package t3.task;

import java.util.Map;

import t3.task.ui.ItemType;

/** A saved export task: the export tab's configuration. */
public class ExportItem extends ConfigTask {

	public ExportItem(String name, TaskConfig config) {
		super(name, config);
	}

	protected ExportItem(Map map) {
		super(map);
	}

	public TaskConfig getExportConfig() {
		return config();
	}

	@Override
	public ItemType getTaskType() {
		return ItemType.EXPORT;
	}

	/** Reads a saved export task (Task.fromMap). */
	public static ExportItem fromMap(Map map) {
		return new ExportItem(map);
	}
}
