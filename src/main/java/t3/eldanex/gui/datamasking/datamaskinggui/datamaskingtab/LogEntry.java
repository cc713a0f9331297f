/*
 * Immutable log line stamped with the wall-clock time it was created, optionally tied to a field
 * name that toString appends after the text.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/** One line of a unit's change log, e.g. "Add child field 'email'" on the field "customer". */
public class LogEntry {

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

	/**
	 * Captured when the entry is built, so the time shown is when the change happened, not when
	 * the log was drawn.
	 */
	private final LocalTime time = LocalTime.now();
	private final String text;
	private final String fieldName;

	private LogEntry(String text, String fieldName) {
		this.text = text;
		this.fieldName = fieldName;
	}

	public static LogEntry of(String text) {
		return new LogEntry(text, null);
	}

	public static LogEntry forField(String text, String fieldName) {
		return new LogEntry(text, fieldName);
	}

	public String getText() {
		return text;
	}

	public String getFieldName() {
		return fieldName;
	}

	@Override
	public String toString() {
		// Example: "14:03:07  Add child field 'email'  (at 'customer')"; a null field name drops
		// the whole suffix.
		return TIME.format(time) + "  " + text + (fieldName == null ? "" : "  (at '" + fieldName + "')");
	}
}
