/*
 * Edits a task's schedule as a start date and time plus a repeat interval in minutes.
 * createDialogArea fills the widgets from the current schedule or a default start, and okPressed
 * builds a new Schedule from them. The Remove button, shown only when a schedule exists, closes
 * with OK and no schedule. Callers read getSchedule after open returns OK; null then means the
 * schedule is removed.
 */
package t3.task.ui;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

import t3.task.Schedule;

/** When a task runs by itself: date and time, and how often. "Remove" clears the schedule. */
public class ScheduleDialog extends Dialog {

	/**
	 * An id past the standard button ids, so buttonPressed can tell Remove apart.
	 */
	private static final int REMOVE_ID = IDialogConstants.CLIENT_ID + 1;
	private static final String[] REPEATS = { "Once", "Every N minutes", "Hourly", "Daily", "Weekly" };
	/**
	 * Minutes per entry of REPEATS, in the same order: 0 for once, and 60, 1440 and 10080 for
	 * hourly, daily and weekly; the "Every N minutes" entry takes its value from the spinner
	 * instead.
	 */
	private static final long[] REPEAT_MINUTES = { 0, -1, 60, 1440, 10080 };

	private final String taskName;
	/**
	 * The schedule being edited; null for a task without one.
	 */
	private final Schedule current;
	private DateTime date;
	private DateTime time;
	private Combo repeat;
	private Spinner minutes;
	/**
	 * The dialog's result; set only by okPressed or by Remove.
	 */
	private Schedule schedule;

	public ScheduleDialog(Shell parent, String taskName, Schedule current) {
		super(parent);
		this.taskName = taskName;
		this.current = current;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Schedule Task");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(area);
		Label title = new Label(area, SWT.NONE);
		title.setText("Run '" + taskName + "':");
		title.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// The stored next run, else the next whole minute: at 10:42:37 the start is 10:43:37,
		// truncated to 10:43:00.
		Instant start = current != null && current.getNextRun() != null ? current.getNextRun()
				: Instant.now().plus(1, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.MINUTES);
		// Shown in the system time zone; okPressed converts back with the same zone.
		LocalDateTime at = LocalDateTime.ofInstant(start, ZoneId.systemDefault());
		new Label(area, SWT.NONE).setText("Date:");
		date = new DateTime(area, SWT.DATE | SWT.DROP_DOWN | SWT.BORDER);
		// SWT DateTime months count from 0, hence the minus one here and the plus one in
		// okPressed.
		date.setDate(at.getYear(), at.getMonthValue() - 1, at.getDayOfMonth());
		new Label(area, SWT.NONE).setText("Time:");
		time = new DateTime(area, SWT.TIME | SWT.BORDER);
		time.setTime(at.getHour(), at.getMinute(), at.getSecond());
		new Label(area, SWT.NONE).setText("Repeat:");
		repeat = new Combo(area, SWT.READ_ONLY);
		repeat.setItems(REPEATS);
		new Label(area, SWT.NONE).setText("Minutes:");
		minutes = new Spinner(area, SWT.BORDER);
		// Starts at 15 minutes and allows 1 to 100000, stepping by 1, or by 10 per page.
		minutes.setValues(15, 1, 100000, 0, 1, 10);
		long interval = current == null ? 0 : current.getIntervalMinutes();
		int index = 0;
		// Finds the preset whose minutes equal the stored interval; e.g. 1440 selects Daily and 0
		// selects Once.
		for (int i = 0; i < REPEAT_MINUTES.length; i++) {
			if (REPEAT_MINUTES[i] == interval) {
				index = i;
			}
		}
		// An interval with no preset, e.g. 30, selects "Every N minutes" and puts 30 in the
		// spinner.
		if (interval > 0 && index == 0) {
			index = 1;
			minutes.setSelection((int) interval);
		}
		repeat.select(index);
		minutes.setEnabled(index == 1);
		// The spinner is editable only while "Every N minutes" is chosen.
		repeat.addListener(SWT.Selection, e -> minutes.setEnabled(repeat.getSelectionIndex() == 1));
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Remove is offered only when there is a schedule to remove.
		if (current != null) {
			createButton(parent, REMOVE_ID, "Remove Schedule", false);
		}
		super.createButtonsForButtonBar(parent);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == REMOVE_ID) {
			schedule = null;
			// Closes as OK with schedule null, so the caller saves the task without a schedule.
			setReturnCode(OK);
			close();
			return;
		}
		super.buttonPressed(buttonId);
	}

	@Override
	protected void okPressed() {
		LocalDateTime at = LocalDateTime.of(date.getYear(), date.getMonth() + 1, date.getDay(), time.getHours(),
				time.getMinutes(), time.getSeconds());
		int index = repeat.getSelectionIndex();
		// "Every N minutes" takes the spinner's value; with no selection (index -1) the interval
		// is 0, i.e. once.
		long interval = index == 1 ? minutes.getSelection() : REPEAT_MINUTES[Math.max(0, index)];
		// The wall-clock date and time become an instant in the system zone.
		schedule = new Schedule(at.atZone(ZoneId.systemDefault()).toInstant(), interval);
		super.okPressed();
	}

	/** The chosen schedule; null when it was removed. */
	public Schedule getSchedule() {
		return schedule;
	}
}
