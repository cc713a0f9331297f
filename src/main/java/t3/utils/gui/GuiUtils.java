/*
 * Builds grid layouts whose columns may differ in width.
 */
package t3.utils.gui;

import org.eclipse.swt.layout.GridLayout;

/** Layout shortcuts. */
public final class GuiUtils {
	private GuiUtils() {
	}

	/** A grid of that many columns of free widths. */
	public static GridLayout columns(int count) {
		// false lets each column take its own width.
		return new GridLayout(count, false);
	}
}
