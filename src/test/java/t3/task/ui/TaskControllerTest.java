/*
 * Drives a TaskController set up for a data-compare task: run() calls the run action only while
 * the issues supplier returns an empty list, and with no licence both the controller's save and
 * TaskNames.save return false and put nothing into the task library. Every call that can open a
 * modal dialog is preceded by closeDialogsSoon so the dialog is closed from a display timer. The
 * test is skipped when no SWT display can be created.
 */
package t3.task.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.compare.model.CollectionPairs;
import t3.sqlnosql.ui.TaskNames;
import t3.task.DataCompareTask;
import t3.task.TaskManager;
import t3.utils.export.dcs.ComparisonSet;

/**
 * The task toolbar's controller runs the tab's job only when the tab reports no issue, and
 * with no licence its Save (and the job tabs' Save as task) is refused and nothing reaches the
 * task library. Needs a display (xvfb-run); the dialogs it opens are closed by a timer.
 */
class TaskControllerTest {

	@TempDir
	static Path home;

	@Test
	void runNeedsNoIssuesAndSaveNeedsALicence() {
		System.setProperty("eldanex.home", home.toString());
		Display display;
		// Either error from creating the default display becomes null, so assumeTrue skips the
		// test instead of failing it.
		try {
			display = Display.getDefault();
		} catch (SWTError | UnsatisfiedLinkError e) {
			display = null;
		}
		assumeTrue(display != null, "needs a display");
		Shell shell = new Shell(display);
		List<String> issues = new ArrayList<>();
		AtomicInteger runs = new AtomicInteger();
		TaskController controller = new TaskControllerBuilder()
				.withTaskName("Nightly compare")
				.withConfiguration(ItemType.DCS)
				.withShell(shell)
				.withIssues(() -> issues)
				.withTaskFactory((name, overwrite) -> new DataCompareTask(name, new ComparisonSet(new CollectionPairs())))
				.withRunAction(runs::incrementAndGet)
				.build();

		controller.run();
		assertEquals(1, runs.get());

		// The controller reads this same list through the issues supplier, so adding an entry
		// changes what the next run() sees.
		issues.add("Choose a target collection.");
		closeDialogsSoon(display, shell);
		controller.run();
		assertEquals(1, runs.get(), "a tab with issues is not run");

		closeDialogsSoon(display, shell);
		// Named, so an allowed save would go straight to the library.
		assertFalse(controller.save(false), "no licence: Save is refused");
		// The job tabs' "Save as task" (import/export, SQL import, migrations, scripts) asks the same gate.
		closeDialogsSoon(display, shell);
		assertFalse(TaskNames.save(shell, new DataCompareTask("Nightly compare", new ComparisonSet(new CollectionPairs()))));
		// Neither refused save left a task in the library.
		assertEquals(0, TaskManager.getInstance().getTasks().size());
		shell.dispose();
	}

	/**
	 * Schedules a one-shot job 300 ms later on the UI thread that closes every other open shell,
	 * so a modal dialog opened by the following call returns instead of blocking; it has to be
	 * armed before that call.
	 */
	private static void closeDialogsSoon(Display display, Shell main) {
		display.timerExec(300, () -> {
			for (Shell shell : display.getShells()) {
				if (shell != main && !shell.isDisposed()) {
					shell.close();
				}
			}
		});
	}
}
