/*
 * Reads the dark flag from ThemeSetting.current, which is false until apply has run.
 */
package t3.utils.gui.theming;

/** Answers questions about the theme in force. */
public final class ThemeManager {
	public static final ThemeManager INSTANCE = new ThemeManager();

	private ThemeManager() {
	}

	public boolean isDarkTheme() {
		return ThemeSetting.current.isDark();
	}
}
