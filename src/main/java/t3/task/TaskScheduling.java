/*
 * Checks the task library every five seconds for tasks whose schedule is due and runs them, as
 * long as the task scheduling feature is enabled. start creates one daemon timer thread and stop
 * shuts it down. Each check captures the current time and runs runDue on the UI thread when the
 * main window is up, otherwise on the timer thread. runDue moves each due schedule on and saves it
 * before running the task. schedule is the user's path to set or remove a task's schedule through
 * a dialog.
 */
package t3.task;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import eldanex.gui.ConnectionTreeActions;
import t3.task.ui.ScheduleDialog;
import t3.utils.Feature;
import t3.utils.FeatureGate;

/**
 * Runs the saved tasks whose schedule is due while the program runs: a check every few seconds
 * (licensed feature: task scheduling), on the UI thread when the main window is up.
 */
public enum TaskScheduling {
	INSTANCE;

	/**
	 * Seconds between the end of one check and the start of the next.
	 */
	private static final long CHECK_SECONDS = 5;

	/**
	 * Null while stopped; only touched inside the synchronized start and stop.
	 */
	private ScheduledExecutorService timer;

	public synchronized void start() {
		// A second start keeps the timer already running.
		if (timer != null) {
			return;
		}
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "task-scheduler");
			thread.setDaemon(true);
			return thread;
		});
		// With a fixed delay, a check that runs long pushes the next one back instead of
		// overlapping it.
		timer.scheduleWithFixedDelay(this::check, CHECK_SECONDS, CHECK_SECONDS, TimeUnit.SECONDS);
	}

	public synchronized void stop() {
		if (timer != null) {
			timer.shutdownNow();
			// Cleared so that start can create a new timer.
			timer = null;
		}
	}

	private void check() {
		// An exception escaping a task of a scheduled executor cancels all later runs of it, so it
		// is caught and logged here instead.
		try {
			if (!FeatureGate.isEnabled(Feature.TASK_SCHEDULING)) {
				return;
			}
			// Taken before the hand-off, so due-ness is judged at the time of the check and not
			// when the UI thread gets to it.
			Instant now = Instant.now();
			Shell shell = mainShell();
			if (shell != null) {
				shell.getDisplay().asyncExec(() -> runDue(now));
			} else {
				runDue(now);
			}
		} catch (RuntimeException e) {
			Logger.error(e, "Scheduled task check failed");
		}
	}

	/**
	 * Runs each task due at the given time: its schedule moves to the next run (a one-off one
	 * ends), the task is saved, then run. Returns the tasks run.
	 */
	public List<Task> runDue(Instant now) {
		List<Task> due = new ArrayList<>();
		// Iterates over a copy, since saving and running tasks may change the library's list;
		// folders and unscheduled tasks are skipped.
		for (Object o : new ArrayList<>(TaskManager.getInstance().getTasks())) {
			Task task = (Task) o;
			Schedule schedule = task.getSchedule();
			if (!task.isFolder() && schedule != null && schedule.isDue(now)) {
				due.add(task);
			}
		}
		for (Task task : due) {
			// The schedule moves on and is saved before the run, so a long or failing run does not
			// leave the task due for the next check; a failed save is only logged and the task
			// still runs.
			task.getSchedule().markRun(now);
			try {
				TaskManager.getInstance().save(task);
			} catch (IOException e) {
				Logger.error(e, "Could not save the schedule of task " + task.getName());
			}
			Logger.info("Running scheduled task {}", task.getName());
			try {
				// Each run is guarded so one failing task does not stop the rest.
				task.run(true);
			} catch (RuntimeException e) {
				Logger.error(e, "Scheduled task failed: " + task.getName());
			}
		}
		return due;
	}

	/** Asks when the task should run, then saves it with that schedule (or without one). */
	public void schedule(Task task, Shell shell) {
		// Stops when the licence lacks the feature or the task declines to be scheduled.
		if (!FeatureGate.checkAccess(shell, Feature.TASK_SCHEDULING) || !task.canSchedule(shell)) {
			return;
		}
		ScheduleDialog dialog = new ScheduleDialog(shell, task.getName(), task.getSchedule());
		// Any result but OK (0) leaves the schedule as it was; the dialog's Remove gives OK with a
		// null schedule, which clears it here.
		if (dialog.open() != 0) {
			return;
		}
		task.setSchedule(dialog.getSchedule());
		try {
			TaskManager.getInstance().save(task);
		} catch (IOException e) {
			Logger.error(e, "Could not save the schedule");
			t3.utils.gui.dialogs.MessageDialogs.showError(shell, "Schedule Task", "The schedule was not saved.", e);
		}
	}

	private static Shell mainShell() {
		ConnectionTreeActions window = ConnectionTreeActions.getInstance();
		Shell shell = window == null ? null : window.getShell();
		return shell == null || shell.isDisposed() ? null : shell;
	}
}
