/*
 * apply decides between dark and light, publishes this setting as current and fills Theme's
 * colours. Until then isDark gives false.
 */
package t3.utils.gui.theming;

import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

/**
 * The colour theme in use: dark or light. It follows the system's choice, unless the system
 * property "eldanex.theme" says "dark" or "light".
 */
public final class ThemeSetting {
	public static final ThemeSetting INSTANCE = new ThemeSetting();
	/** The theme in force. */
	public static ThemeSetting current = INSTANCE;

	private boolean dark;

	private ThemeSetting() {
	}

	public boolean isDark() {
		return dark;
	}

	/** Decides the theme for the display and sets up the theme's colours. */
	public void apply(Display display) {
		String chosen = System.getProperty("eldanex.theme", "");
		// Case is ignored: "Dark" gives dark, "LIGHT" gives light, and an empty or any other value
		// defers to Display.isSystemDarkTheme.
		dark = chosen.equalsIgnoreCase("dark") || (!chosen.equalsIgnoreCase("light") && Display.isSystemDarkTheme());
		current = this;
		Theme.init(display, dark);
		Logger.info("Colour theme: {}", dark ? "dark" : "light");
	}
}
