/*
 * Outcome of comparing one field across a left and a right document; ONE_SIDE_ONLY is an
 * unmodifiable set of the two one-sided outcomes.
 */
package t3.utils.document;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** How a field compares with its counterpart in the other document of a comparison. */
public enum ComparisonMode {
	IDENTICAL, DIFFERENT, LEFT_ONLY, RIGHT_ONLY;

	/** Fields present in only one of the two documents. */
	public static final Set<ComparisonMode> ONE_SIDE_ONLY = Collections.unmodifiableSet(EnumSet.of(LEFT_ONLY, RIGHT_ONLY));
}
