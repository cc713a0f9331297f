/*
 * apply picks the accent when highlighted and the subclass's frame colour otherwise; a null colour
 * restores the default background. highlight sets the flag for good and restyles the open shells.
 */
package t3.utils.gui.titlebar;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Shell;

/** Sets the shell's background, or the accent colour once highlighted. */
abstract class BaseTitleBarStyler implements TitleBarStyler {
	private static final RGB ACCENT = new RGB(0xe0, 0x8a, 0x00);
	private boolean highlighted;

	/** The frame colour of the theme; null keeps the system's. */
	abstract RGB frameColor();

	@Override
	public void apply(Shell shell) {
		RGB rgb = highlighted ? ACCENT : frameColor();
		if (!shell.isDisposed()) {
			shell.setBackground(rgb == null ? null : new Color(shell.getDisplay(), rgb));
		}
	}

	@Override
	public void highlight() {
		highlighted = true;
		// restyle applies the styler registered in TitleBarStyles, which is this one only if it
		// was set there.
		TitleBarStyles.INSTANCE.restyle();
	}
}
