/*
 * Routes the task UI's refresh to refreshTree, so implementers only write refreshTree.
 */
package t3.utils;

/** A view whose tree can be reloaded; refresh() reloads it too. */
public interface Refreshable extends t3.task.ui.Refreshable {

	void refreshTree();

	@Override
	default void refresh() {
		refreshTree();
	}
}
