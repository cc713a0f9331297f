/*
 * Gives the type name of saved aggregation queries by asking ResourceSharePayloadB; no instances
 * are ever made.
 */
package t3.eldanex.gui.aggregation.bookmarks;

import t3.eldanex.gui.aggregation.editor.ResourceSharePayloadB;

/** The type name of saved aggregation queries (the kind itself is ResourceSharePayloadB). */
public final class AggregationBookmark {

	private AggregationBookmark() {
	}

	public static String typeName() {
		return ResourceSharePayloadB.typeName();
	}
}
