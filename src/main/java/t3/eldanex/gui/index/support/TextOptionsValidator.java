/*
 * Checks text index options. Every weight must be a whole number from 1 to 99999, and
 * textIndexVersion, when it is a number, must be from 1 to 3. The first problem is returned.
 */
package t3.eldanex.gui.index.support;

import java.util.Optional;

import t3.utils.document.DocumentField;
import t3.utils.document.RootDocument;

/** Checks a text index's options: weights from 1 to 99999, textIndexVersion 1 to 3. */
public final class TextOptionsValidator {

	private TextOptionsValidator() {
	}

	public static Optional<String> validate(RootDocument options) {
		DocumentField weights = options.getChild("weights");
		// A weights value that is not a document is skipped here.
		if (weights != null && weights.isComposite()) {
			for (Object o : weights.getChildren()) {
				DocumentField w = (DocumentField) o;
				Object v = w.getValue();
				// isInteger runs first, so the Number cast only sees numbers; e.g. 10 passes,
				// while 100000 or 2.5 fails.
				if (!IndexDocumentValidator.isInteger(v) || ((Number) v).longValue() < 1 || ((Number) v).longValue() > 99999) {
					return Optional.of("The weight of '" + w.getName() + "' must be a whole number from 1 to 99999.");
				}
			}
		}
		Number version = IndexDocumentValidator.number(options, "textIndexVersion");
		if (version != null && (version.intValue() < 1 || version.intValue() > 3)) {
			return Optional.of("textIndexVersion must be 1, 2 or 3.");
		}
		return Optional.empty();
	}
}
