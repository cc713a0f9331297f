/*
 * Records each run event by writing it to the log at info level, one caller at a time.
 */
package t3.utils.events;

import org.pmw.tinylog.Logger;

/** The events of this run (connects, tasks run ...), written to the log. */
public final class EventLog {

	public synchronized void add(String event) {
		Logger.info("Event: {}", event);
	}
}
