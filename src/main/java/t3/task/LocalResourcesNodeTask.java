/*
 * A task folder with its own item type, LOCALRESOURCESNODE; all other behaviour comes from
 * TaskFolder.
 */
package t3.task;

import java.util.Map;

import t3.task.ui.ItemType;

/** The folder standing for the local resources in the resources view (a folder of the library). */
public class LocalResourcesNodeTask extends TaskFolder {

	public LocalResourcesNodeTask(String name) {
		super(name);
	}

	protected LocalResourcesNodeTask(Map map) {
		super(map);
	}

	@Override
	public ItemType getTaskType() {
		return ItemType.LOCALRESOURCESNODE;
	}
}
