/*
 * Validates unit names against a fixed set of names taken when the validator is built; the check
 * is case-sensitive.
 */
package t3.eldanex.gui.reschema;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** Checks a reschema unit's name: not empty, not longer than 100 characters, not one already used. */
public class UnitNameValidator {

	private final Set<String> taken = new HashSet<>();

	public UnitNameValidator() {
	}

	public UnitNameValidator(Collection<String> takenNames) {
		taken.addAll(takenNames);
	}

	/** Null when the name is fine, else the error to show. */
	public String validate(String name) {
		if (name == null || name.isBlank()) {
			return "Enter a name for the unit.";
		}
		if (name.length() > 100) {
			return "The name is too long (at most 100 characters).";
		}
		// Length is measured before trimming but the duplicate check trims, so " Unit 1 " clashes
		// with "Unit 1".
		if (taken.contains(name.trim())) {
			return "A unit named '" + name.trim() + "' already exists.";
		}
		return null;
	}
}
