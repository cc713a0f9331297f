/*
 * Checks a proposed database name and collects every rule it breaks rather than stopping at the
 * first, so all problems can be shown together.
 */
package t3.utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** MongoDB's rules for database names. */
public final class DatabaseNameValidator {
	private static final String FORBIDDEN = "/\\. \"$*<>:|?";

	private DatabaseNameValidator() {
	}

	/** The rules the name breaks; empty when it is a valid database name. */
	public static List<String> validate(String name) {
		List<String> messages = new ArrayList<>();
		if (name == null || name.isEmpty()) {
			messages.add("The name must not be empty.");
			return messages;
		}
		// Counts UTF-8 bytes, not chars: 40 two-byte letters make 80 bytes and fail.
		if (name.getBytes(StandardCharsets.UTF_8).length >= 64) {
			messages.add("The name must be shorter than 64 bytes.");
		}
		StringBuilder bad = new StringBuilder();
		for (char c : name.toCharArray()) {
			// Repeats are skipped by searching the text built so far, e.g. "a$b$c" reports $ just
			// once.
			if ((FORBIDDEN.indexOf(c) >= 0 || c == 0) && bad.indexOf(String.valueOf(c)) < 0) {
				bad.append(c == 0 ? "\\0" : c == ' ' ? "space" : String.valueOf(c)).append(' ');
			}
		}
		if (bad.length() > 0) {
			messages.add("The name must not contain: " + bad.toString().trim());
		}
		return messages;
	}
}
