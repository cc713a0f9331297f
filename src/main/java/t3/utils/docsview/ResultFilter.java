/*
 * A predicate deciding whether a loaded document is shown among results.
 */
package t3.utils.docsview;

import org.bson.Document;

/** Which of the loaded documents a results view shows (t3.utils.EmptyQueryFilter shows all). */
@FunctionalInterface
public interface ResultFilter {
	boolean accept(Document document);
}
