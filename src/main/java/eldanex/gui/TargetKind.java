/*
 * Kinds of target a bar shows; COLLECTION_MODIFIABLE gets an editable name field.
 */
package eldanex.gui;

public enum TargetKind
	{
	COLLECTION,
	VIEW, BUCKET,
	COLLECTION_MODIFIABLE
	}
