/*
 * Library items with an id and a name; the default handler reports the implementing class's simple
 * name as its type.
 */
package t3.utils.tasks;

import java.util.UUID;

/** An item of the task library: named, identified, with the handler of its kind of work. */
public interface TaskItem {

	UUID getId();

	String getName();

	/** The handler naming this item's kind of work. */
	default TaskHandler createTaskHandler() {
		String type = getClass().getSimpleName();
		return () -> type;
	}
}
