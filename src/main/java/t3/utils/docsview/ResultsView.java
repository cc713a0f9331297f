/*
 * Views whose results can be exported; the default exportWith ignores its options and falls back
 * to exportResults.
 */
package t3.utils.docsview;

import t3.utils.export.ExportOptions;

/** A view whose results can be exported (with a file dialog, or with given options). */
public interface ResultsView extends DocsView {
	/** Exports as the options say; views without own handling of options ask like exportResults. */
	default void exportWith(ExportOptions options) {
		exportResults();
	}
}
