/*
 * Formats instants in the JVM's default time zone with a fixed, second-precision pattern. One
 * immutable formatter serves all callers.
 */
package t3.utils.time;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/** Instants as local date and time for display. */
public final class TimeFormatter {

	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private TimeFormatter() {
	}

	public static String format(Instant instant) {
		return FORMAT.format(instant.atZone(ZoneId.systemDefault()));
	}
}
