/*
 * Names the one kind of saved query the collection tab opens by reusing ResourceSharePayloadD's
 * type id, so the two always agree.
 */
package t3.utils.collectiontab;

import t3.utils.sharing.ResourceSharePayloadD;

/** What the collection tab opens from the saved queries: collection queries. */
public final class CollectionTabPayload {

	private CollectionTabPayload() {
	}

	/** The type id of the saved queries the collection tab takes. */
	public static String typeId() {
		return ResourceSharePayloadD.typeId();
	}
}
