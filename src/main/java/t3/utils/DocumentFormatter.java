/*
 * Formatter contract; results are wrapped in Formatted, whose toString is the text itself, so a
 * result can be joined to other text or printed directly.
 */
package t3.utils;

import t3.utils.export.ExportFormat;

/** Writes values and field trees as text in a chosen format. */
public interface DocumentFormatter {

	/** The text of one formatting. */
	final class Formatted {
		public final String text;

		public Formatted(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	DocumentFormatter withFormat(ExportFormat format);

	/** A field tree, a driver document or a single value as text. */
	Formatted format(Object value);
}
