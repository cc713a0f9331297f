/*
 * The contract a view offers to FilterBar: filtering with a match count, keyboard moves of the
 * selection, copying and status text.
 */
package t3.utils.gui;

import org.eclipse.swt.widgets.Menu;

/** A view with a {@link FilterBar}: filtering, moving the selection from the keyboard, copying. */
public interface FilterableView {
	/** Shows the matching items only; returns how many matched. */
	int applyFilter(String filterText, boolean exactMatch, boolean recursive);

	void reapplyFilter();

	boolean isFilterActive();

	void setFilterShown(boolean visible, boolean fading);

	boolean isFilterShown();

	/** Moves the selection by that many rows; true when it moved. */
	boolean moveSelection(int adjust);

	/**
	 * FilterBar calls this when Enter is pressed in the filter field, and calls moveSelection with
	 * 1 or -1 for the arrow keys.
	 */
	void selectFirst();

	boolean canCopy();

	void copySelection();

	void clearSelection();

	String getStatusText();

	void fillContextMenu(Menu contextMenu);

	void refreshView(boolean autoAdjust);

	boolean isDisposed();
}
