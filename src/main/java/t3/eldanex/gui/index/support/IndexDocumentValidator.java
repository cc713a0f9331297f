/*
 * Validates an index's key and option documents. validateFields requires at least one key, and
 * each key needs a non-blank name and a value that IndexFieldType.fromValue recognises.
 * validateOptions maps each known option name to the type its value must have and reports the
 * first mismatch or unknown name. The isInteger and number helpers are shared with the other
 * validators in the package.
 */
package t3.eldanex.gui.index.support;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import t3.eldanex.gui.index.types.IndexFieldType;
import t3.utils.document.DocumentField;
import t3.utils.document.RootDocument;

/**
 * Checks an index's key document and the types of its options before they are sent. Each check
 * gives the first problem found as a message for the user, or empty.
 */
public final class IndexDocumentValidator {

	/**
	 * The option names, grouped by the value type each must have; a name in none of these sets
	 * other than expireAfterSeconds is unknown.
	 */
	private static final Set<String> BOOLEANS = Set.of("unique", "sparse", "hidden", "background");
	private static final Set<String> STRINGS = Set.of("name", "default_language", "language_override");
	private static final Set<String> INTEGERS = Set.of("v", "textIndexVersion", "2dsphereIndexVersion", "bits");
	private static final Set<String> NUMBERS = Set.of("min", "max", "bucketSize");
	private static final Set<String> DOCUMENTS = Set.of("partialFilterExpression", "collation", "storageEngine",
		"weights", "wildcardProjection");

	private IndexDocumentValidator() {
	}

	/** The keys as the fields table builds them. */
	public static Optional<String> validate(RootDocument keys) {
		return validateFields(keys);
	}

	/** At least one field; every field named and of a known index type (1, -1, "text" ...). */
	public static Optional<String> validateFields(RootDocument keys) {
		List<?> fields = keys.getChildren();
		if (fields.isEmpty()) {
			return Optional.of("The index has no fields. Add at least one field.");
		}
		for (Object o : fields) {
			DocumentField f = (DocumentField) o;
			// A name made only of spaces counts as empty.
			if (f.getName() == null || f.getName().trim().isEmpty()) {
				return Optional.of("A field name must not be empty.");
			}
			// e.g. 1, 1.0 and "hashed" are accepted, while 2 or "asc" is not.
			if (IndexFieldType.fromValue(f.getValue()) == null) {
				return Optional.of("Field '" + f.getName() + "' has an invalid index type: " + f.getValue()
					+ ".\nUse 1, -1, \"text\", \"hashed\", \"2d\", \"2dsphere\" or \"geoHaystack\".");
			}
		}
		return Optional.empty();
	}

	/** Every option is known and has the type MongoDB expects. */
	public static Optional<String> validateOptions(RootDocument options) {
		for (Object o : options.getChildren()) {
			DocumentField f = (DocumentField) o;
			String n = f.getName();
			Object v = f.getValue();
			// Each branch gives null when the value fits, a phrase naming the needed type when it
			// does not, and "" for an unknown name; e.g. unique: "yes" gives "must be true or
			// false".
			String expected = BOOLEANS.contains(n) ? (v instanceof Boolean ? null : "true or false")
				: STRINGS.contains(n) ? (v instanceof String ? null : "a string")
				: INTEGERS.contains(n) ? (isInteger(v) ? null : "a whole number")
				: NUMBERS.contains(n) ? (v instanceof Number ? null : "a number")
				: DOCUMENTS.contains(n) ? (f.isComposite() ? null : "a document")
				: "expireAfterSeconds".equals(n) ? (isInteger(v) && ((Number) v).longValue() >= 0 ? null : "a whole number of 0 or more")
				: "";
			// "" can mark an unknown name because no expected phrase is empty.
			if ("".equals(expected)) {
				return Optional.of("Unknown index option: " + n);
			}
			if (expected != null) {
				return Optional.of("The option '" + n + "' must be " + expected + ".");
			}
		}
		return Optional.empty();
	}

	/** Shown when Expire After is checked without a valid number of seconds. */
	public static String expireError() {
		return "Expire After needs a whole number of seconds (0 or more).";
	}

	static boolean isInteger(Object v) {
		// Integer and Long always count; other numbers count when they have no fractional part,
		// e.g. 3.0 counts and 3.5 does not.
		return v instanceof Integer || v instanceof Long
			|| (v instanceof Number && ((Number) v).doubleValue() == Math.rint(((Number) v).doubleValue()));
	}

	/** The number of the named option, or null if absent or not a number. */
	static Number number(DocumentField doc, String name) {
		// A missing option and a non-numeric value both give null, so callers skip type problems
		// here.
		DocumentField f = doc.getChild(name);
		return f != null && f.getValue() instanceof Number ? (Number) f.getValue() : null;
	}
}
