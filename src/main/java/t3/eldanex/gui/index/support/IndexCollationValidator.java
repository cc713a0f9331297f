/*
 * Validates a collation document. It needs a non-blank string locale, and every other field must
 * be a known option with an allowed value. Fields are checked in document order, the first problem
 * wins, and any field not listed here is rejected.
 */
package t3.eldanex.gui.index.support;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import t3.utils.document.DocumentField;

/** Checks a collation document: a locale, and the other fields with their allowed values. */
public final class IndexCollationValidator {

	/**
	 * Options that must be true or false.
	 */
	private static final Set<String> BOOLEANS = Set.of("caseLevel", "numericOrdering", "backwards", "normalization");
	/**
	 * Options limited to fixed strings; a non-string value such as caseFirst: 1 is not in the set
	 * and fails.
	 */
	private static final Map<String, Set<String>> CHOICES = Map.of(
		"caseFirst", Set.of("upper", "lower", "off"),
		"alternate", Set.of("non-ignorable", "shifted"),
		"maxVariable", Set.of("punct", "space"));

	private IndexCollationValidator() {
	}

	public static Optional<String> validate(DocumentField collation) {
		DocumentField locale = collation.getChild("locale");
		if (locale == null || !(locale.getValue() instanceof String) || ((String) locale.getValue()).isBlank()) {
			return Optional.of("A collation needs a locale, e.g. { locale: \"en\" }.");
		}
		for (Object o : collation.getChildren()) {
			DocumentField f = (DocumentField) o;
			String n = f.getName();
			Object v = f.getValue();
			if ("locale".equals(n)) {
				continue;
			}
			if ("strength".equals(n)) {
				// isInteger accepts 2.0 but not 2.5; 0 and 6 are out of range.
				if (!IndexDocumentValidator.isInteger(v) || ((Number) v).intValue() < 1 || ((Number) v).intValue() > 5) {
					return Optional.of("Collation strength must be a whole number from 1 to 5.");
				}
			} else if (BOOLEANS.contains(n)) {
				if (!(v instanceof Boolean)) {
					return Optional.of("Collation " + n + " must be true or false.");
				}
			} else if (CHOICES.containsKey(n)) {
				// The null check comes first because sets made by Set.of throw on contains(null).
				if (v == null || !CHOICES.get(n).contains(v)) {
					return Optional.of("Collation " + n + " must be one of " + CHOICES.get(n) + ".");
				}
			} else {
				return Optional.of("Unknown collation field: " + n);
			}
		}
		return Optional.empty();
	}
}
