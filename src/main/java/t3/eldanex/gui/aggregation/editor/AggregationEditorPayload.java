/*
 * A holder that cannot be instantiated; its type id always equals ResourceSharePayloadB's, so both
 * report the same id.
 */
package t3.eldanex.gui.aggregation.editor;

/** The kind of saved query the aggregation editor opens (a ResourceSharePayloadB). */
public final class AggregationEditorPayload {

	private AggregationEditorPayload() {
	}

	public static String typeId() {
		return ResourceSharePayloadB.typeId();
	}
}
