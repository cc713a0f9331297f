/*
 * Builds a centred loading box once, in its constructor: a label, an indeterminate progress bar,
 * an optional elapsed-time label and an optional Cancel button. A display timer drives the elapsed
 * time. The constructor schedules tick, and each tick updates the label and schedules the next,
 * until the panel is disposed. setStartTime can move the starting point at any time, and the next
 * update counts from it.
 */
package t3.utils.swt;

import java.time.Duration;
import java.time.LocalDateTime;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * Shown while something loads: a moving progress bar, optionally the time elapsed, optionally
 * a Cancel button that runs the given action.
 */
public class LoadingPanel extends Composite {
	/**
	 * Milliseconds between time updates; the label shows whole seconds.
	 */
	private static final int TICK_MS = 1000;
	/**
	 * Null when the time is not shown; every use either checks it or runs only when it was set.
	 */
	private final Label timeLabel;
	private LocalDateTime startTime = LocalDateTime.now();

	public LoadingPanel(Composite parent, int style, boolean showTime, boolean cancellable, Runnable onCancel) {
		super(parent, style);
		setLayout(new GridLayout(1, false));

		Composite box = new Composite(this, SWT.NONE);
		// Grabbing space both ways with CENTER alignment keeps the box in the middle of the panel.
		box.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		box.setLayout(new GridLayout(1, false));

		Label label = new Label(box, SWT.CENTER);
		label.setText("Loading...");
		label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));

		ProgressBar bar = new ProgressBar(box, SWT.HORIZONTAL | SWT.INDETERMINATE);
		GridData barData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		barData.widthHint = 200;
		bar.setLayoutData(barData);

		timeLabel = showTime ? new Label(box, SWT.CENTER) : null;
		if (timeLabel != null) {
			timeLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			updateTime();
			// Starts the self-rescheduling timer; without showTime no timer ever runs.
			getDisplay().timerExec(TICK_MS, this::tick);
		}

		if (cancellable) {
			Button cancel = new Button(box, SWT.PUSH);
			cancel.setText("Cancel");
			cancel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
			cancel.addListener(SWT.Selection, e -> {
				// Disabled so further clicks cannot run onCancel again. The panel itself stays
				// until its owner removes it.
				cancel.setEnabled(false);
				label.setText("Cancelling...");
				if (onCancel != null) {
					onCancel.run();
				}
			});
		}
	}

	/** The time the elapsed time counts from. */
	public void setStartTime(LocalDateTime startTime) {
		this.startTime = startTime;
		if (timeLabel != null) {
			updateTime();
		}
	}

	private void tick() {
		// Disposal ends the chain: once disposed, no further timer is scheduled.
		if (!isDisposed()) {
			updateTime();
			getDisplay().timerExec(TICK_MS, this::tick);
		}
	}

	private void updateTime() {
		// Clamped at 0 for a start time in the future. For example, 125 seconds shows "Elapsed:
		// 2:05".
		long seconds = Math.max(0, Duration.between(startTime, LocalDateTime.now()).getSeconds());
		timeLabel.setText(String.format("Elapsed: %d:%02d", seconds / 60, seconds % 60));
	}
}
