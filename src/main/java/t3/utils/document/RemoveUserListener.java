/*
 * Reports the array mode and the include-subs flag used for matching.
 */
package t3.utils.document;

/** Options for matching documents (see {@link MatchOptions}). */
public interface RemoveUserListener {
	SetAccessListener getArrayMode();

	boolean isIncludeSubs();
}
