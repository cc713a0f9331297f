/*
 * Checks that TaskScheduling.runDue runs exactly the saved tasks whose next run has passed and
 * then moves each schedule on: a schedule with interval 0 is cleared after its single run, while
 * one with interval 5 advances by 300 seconds. CountingTask only counts run() calls. Explicit
 * instants are passed to runDue, so the test never waits for real time.
 */
package t3.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.task.ui.ItemType;

/** A scheduled task runs when due (the scheduler's check, as its licensed timer calls it). */
class TaskSchedulingTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void setUp() throws Exception {
		System.setProperty("eldanex.home", home.toString());
		// Dropping the TaskManager singleton makes the getInstance() calls below start against the
		// temporary home set just above.
		Field instance = TaskManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	static final class CountingTask extends Task {
		final AtomicInteger runs = new AtomicInteger();

		CountingTask(String name) {
			super(name);
		}

		@Override
		public ItemType getTaskType() {
			return ItemType.JSON_IMPORT;
		}

		@Override
		public void openEditor() {
		}

		@Override
		public void run(boolean forceSync) {
			runs.incrementAndGet();
		}

		@Override
		public String getSummary() {
			return "counts its runs";
		}
	}

	@Test
	void dueTasksRun() throws Exception {
		Instant now = Instant.now();
		CountingTask once = new CountingTask("once");
		once.setSchedule(new Schedule(now.plusSeconds(60), 0));
		CountingTask every5 = new CountingTask("every 5 minutes");
		// The second Schedule argument is an interval in minutes, as the 300-second step checked
		// below shows; 0, as used for once, means a single run.
		every5.setSchedule(new Schedule(now.plusSeconds(60), 5));
		TaskManager.getInstance().save(once);
		TaskManager.getInstance().save(every5);

		assertEquals(0, TaskScheduling.INSTANCE.runDue(now).size());
		assertEquals(0, once.runs.get());

		Instant due = now.plusSeconds(61);
		// At now+61 both first runs, set for now+60, are due, so two tasks run.
		assertEquals(2, TaskScheduling.INSTANCE.runDue(due).size());
		assertEquals(1, once.runs.get());
		assertEquals(1, every5.runs.get());
		assertNull(once.getSchedule().getNextRun());
		assertEquals(now.plusSeconds(60 + 300), every5.getSchedule().getNextRun());

		assertEquals(0, TaskScheduling.INSTANCE.runDue(due).size());
		// every5 is next due at now+360, so now+361 runs only it; once has no next run any more.
		assertEquals(1, TaskScheduling.INSTANCE.runDue(now.plusSeconds(361)).size());
		assertEquals(2, every5.runs.get());
		assertEquals(1, once.runs.get());

		Map stored = every5.toMap();
		// The stored map already holds the schedule moved on by the second run: now+60+600.
		assertEquals(now.plusSeconds(60 + 600), Schedule.fromMap((Map) stored.get("schedule")).getNextRun());
	}
}
