/*
 * Lets a tab say whether keyboard traversal can move within it in either direction.
 */
package t3.utils.gui;

/** A tab whose focus moves between its areas with the keyboard. */
public interface TabNavigable {

	/** Puts the focus back on the tab's first area. */
	void resetFocusArea();

	boolean canTraversePrevious();

	boolean canTraverseNext();
}
