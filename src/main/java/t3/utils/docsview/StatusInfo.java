/*
 * Holds a query's start time, end time and duration, and runs the given callback after each setter
 * has stored its value, so the listener always reads the new state.
 */
package t3.utils.docsview;

import java.time.Duration;
import java.time.LocalDateTime;

/** When a query ran and how long it took, shown under its results. */
public class StatusInfo {
	private LocalDateTime startTime;
	private LocalDateTime endTime;
	private Duration duration;
	private final Runnable onChange;

	public StatusInfo(Runnable onChange) {
		this.onChange = onChange;
	}

	public LocalDateTime getStartTime() {
		return startTime;
	}

	public void setStartTime(LocalDateTime startTime) {
		this.startTime = startTime;
		onChange.run();
	}

	public LocalDateTime getEndTime() {
		return endTime;
	}

	public void setEndTime(LocalDateTime endTime) {
		this.endTime = endTime;
		onChange.run();
	}

	public Duration getDuration() {
		return duration;
	}

	public void setDuration(Duration duration) {
		this.duration = duration;
		onChange.run();
	}

	@Override
	public String toString() {
		// A null duration prints nothing; otherwise milliseconds become seconds with three
		// decimals, e.g. 1234 ms gives "1.234 s".
		return duration == null ? "" : String.format("%.3f s", duration.toMillis() / 1000.0);
	}
}
