/*
 * Checks that cancelling a parent task that counts its finished children cancels the child, and
 * that the child's ending then neither turns the parent done nor runs its finish callback.
 */
package t3.utils.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class TaskTest {

	/** A copy task counting its finished parts stays cancelled, and its finish callback does not run. */
	@Test
	void cancelledParentStaysCancelled() {
		AtomicBoolean finished = new AtomicBoolean();
		TaskManager manager = new TaskManager();
		TaskHandle copy = manager.newTask().name("Copy Database").progressMode(ProgressMode.PROGRESS_AS_NUM_OF_FINISHED_CHILDREN)
				.onFinish(task -> finished.getAndSet(true)).build();
		TaskHandle part = manager.newTask().name("orders").parent(copy).build();
		// The parent is cancelled before its child. Once the child ends, every child counts as
		// finished, and the assertions require the parent to stay CANCELLED anyway.
		copy.cancel();
		assertEquals(TaskState.CANCELLED, part.getState());
		assertEquals(TaskState.CANCELLED, copy.getState());
		assertFalse(finished.get());
	}
}
