/*
 * Gives access to the masking unit its implementor edits.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/** Holds the unit being edited. */
public interface ModelHolder {
	MaskingContext getContext();
}
