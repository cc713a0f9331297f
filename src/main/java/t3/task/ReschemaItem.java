/*
 * A task holding a reschema configuration. It only sets the item type, and it is not marked as an
 * import task.
 */
package t3.task;

import java.util.Map;

import t3.task.ui.ItemType;

/** A saved reschema task: the reschema tab's configuration. */
public class ReschemaItem extends ConfigTask {

	public ReschemaItem(String name, TaskConfig config) {
		super(name, config);
	}

	protected ReschemaItem(Map map) {
		super(map);
	}

	public TaskConfig getReschemaConfig() {
		return config();
	}

	@Override
	public ItemType getTaskType() {
		return ItemType.RESCHEMA;
	}
}
