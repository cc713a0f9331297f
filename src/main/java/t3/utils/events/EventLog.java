package t3.utils.events;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;

import org.pmw.tinylog.Logger;

/** The latest events of this run (connects, tasks run ...), also written to the log. */
public final class EventLog {

	private static final int LIMIT = 500;

	private final Deque<String> entries = new ArrayDeque<>();

	public synchronized void add(String event) {
		Logger.info("Event: {}", event);
		entries.addLast(Instant.now() + " " + event);
		while (entries.size() > LIMIT) {
			entries.removeFirst();
		}
	}
}
