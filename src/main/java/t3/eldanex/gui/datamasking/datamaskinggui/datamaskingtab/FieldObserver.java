/*
 * Callback a field tree uses to report that one of its fields changed.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/** Told when a field of the tree changed (its rule, name or children). */
public interface FieldObserver {
	void onFieldChanged(FieldNode field);
}
