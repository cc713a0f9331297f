/*
 * Implemented by BaseTitleBarStyler's dark and light kinds, and applied to shells through
 * TitleBarStyles.
 */
package t3.utils.gui.titlebar;

import org.eclipse.swt.widgets.Shell;

/** Colours a window's frame (the shell's own background around its content) for a theme. */
public interface TitleBarStyler {
	void apply(Shell shell);

	/** From now on frames get an accent colour, e.g. to tell a development build apart. */
	void highlight();
}
