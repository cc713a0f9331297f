/*
 * Holds a task's next run time, a repeat interval in minutes and the last run time. A caller asks
 * isDue with the current time and, after running, calls markRun. markRun clears the next run of a
 * one-off schedule, or steps a repeating one forward by whole intervals until it lies after that
 * time. toMap and fromMap store the three values, and describe turns them into the text shown to
 * the user.
 */
package t3.task;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * When a saved task runs by itself: the next run time, and the interval between runs (0 = once).
 */
public final class Schedule {

	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());

	private Instant nextRun;
	private final long intervalMinutes;
	private Instant lastRun;

	public Schedule(Instant nextRun, long intervalMinutes) {
		this.nextRun = nextRun;
		// Negative intervals are clamped to 0, which means the task runs once.
		this.intervalMinutes = Math.max(0, intervalMinutes);
	}

	public Instant getNextRun() {
		return nextRun;
	}

	public long getIntervalMinutes() {
		return intervalMinutes;
	}

	public boolean isRepeating() {
		return intervalMinutes > 0;
	}

	/** Whether a run is due at the given time. */
	public boolean isDue(Instant now) {
		// A run is due from the next run time on, that time included; with no next run it is never
		// due.
		return nextRun != null && !now.isBefore(nextRun);
	}

	/**
	 * Records a run at the given time and moves the next run past it; a one-off schedule has no
	 * next run afterwards.
	 */
	public void markRun(Instant now) {
		lastRun = now;
		if (!isRepeating()) {
			nextRun = null;
			return;
		}
		Duration step = Duration.ofMinutes(intervalMinutes);
		// Missed runs are skipped rather than caught up. With next run 10:00, interval 60 and now
		// 12:30, it moves to 11:00, then 12:00, and stops at 13:00. A next run already after now
		// stays unchanged.
		while (nextRun != null && !nextRun.isAfter(now)) {
			nextRun = nextRun.plus(step);
		}
	}

	public String describe() {
		if (nextRun == null) {
			return lastRun == null ? "Not scheduled" : "Ran at " + FORMAT.format(lastRun);
		}
		String next = FORMAT.format(nextRun);
		if (!isRepeating()) {
			return "Once at " + next;
		}
		return "Every " + describeInterval() + ", next at " + next;
	}

	private String describeInterval() {
		// The largest unit that divides evenly wins: 10080 gives week, 2880 gives 2 days, 120
		// gives 2 hours, 90 gives 90 minutes.
		if (intervalMinutes % 10080 == 0) {
			return intervalMinutes == 10080 ? "week" : intervalMinutes / 10080 + " weeks";
		}
		if (intervalMinutes % 1440 == 0) {
			return intervalMinutes == 1440 ? "day" : intervalMinutes / 1440 + " days";
		}
		if (intervalMinutes % 60 == 0) {
			return intervalMinutes == 60 ? "hour" : intervalMinutes / 60 + " hours";
		}
		return intervalMinutes == 1 ? "minute" : intervalMinutes + " minutes";
	}

	public Map toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("nextRun", nextRun);
		map.put("intervalMinutes", intervalMinutes);
		map.put("lastRun", lastRun);
		return map;
	}

	/** The schedule a map holds, or null when it holds none (no next run and no repetition). */
	public static Schedule fromMap(Map map) {
		Object next = map.get("nextRun");
		Object interval = map.get("intervalMinutes");
		long minutes = interval instanceof Number ? ((Number) interval).longValue() : 0;
		// A map with neither a next run nor a positive interval holds no schedule.
		if (!(next instanceof Instant) && minutes <= 0) {
			return null;
		}
		Schedule schedule = new Schedule(next instanceof Instant ? (Instant) next : null, minutes);
		if (map.get("lastRun") instanceof Instant) {
			schedule.lastRun = (Instant) map.get("lastRun");
		}
		return schedule;
	}

	@Override
	public String toString() {
		return describe();
	}
}
