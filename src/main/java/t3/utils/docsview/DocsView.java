/*
 * Lets a documents view export its current results on request.
 */
package t3.utils.docsview;

/** A view of documents whose results can be exported. */
public interface DocsView {
	void exportResults();
}
