/*
 * Each constant pairs a height increase with an SWT style, and Fonts applies both to the system
 * font.
 */
package t3.utils.gui;

import org.eclipse.swt.SWT;

/** The program's own fonts: the system font, made bigger and/or bold. */
public enum FontKey {
	/** A dialog's or page's title. */
	DIALOG_TITLE_MAIN_FONT(3, SWT.BOLD),
	/** The line under a dialog's title. */
	DIALOG_TITLE_DESCRIPTION_FONT(0, SWT.NORMAL);

	/**
	 * Points added to each system font height; 0 keeps the size.
	 */
	final int extraHeight;
	final int style;

	FontKey(int extraHeight, int style) {
		this.extraHeight = extraHeight;
		this.style = style;
	}
}
