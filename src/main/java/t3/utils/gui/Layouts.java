/*
 * Another name for GuiUtils.columns; both return the same kind of layout.
 */
package t3.utils.gui;

import org.eclipse.swt.layout.GridLayout;

/** Layout shortcuts. */
public final class Layouts {
	private Layouts() {
	}

	/** A grid of that many columns of free widths. */
	public static GridLayout grid(int columns) {
		return GuiUtils.columns(columns);
	}
}
