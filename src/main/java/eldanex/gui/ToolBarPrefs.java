/*
 * Holds the toolbar options in static fields and writes them to AppSettings after each change. The
 * setters keep the rule that icons and labels are never both off.
 */
package eldanex.gui;

import org.eclipse.swt.SWT;

import t3.utils.settings.AppSettings;

/**
 * The global toolbar's display options, kept in the settings.
 */
final class ToolBarPrefs {
	static IconSize iconSize = IconSize.LARGE_ICONS;
	static boolean showLabels = true;

	private ToolBarPrefs() {
	}

	static boolean iconsHidden() {
		return iconSize == IconSize.NO_ICONS;
	}

	/** Hiding icons is not offered while labels are off: the toolbar would show nothing. */
	static boolean isIconOptionLocked() {
		return !showLabels;
	}

	static void setIconSize(IconSize size) {
		iconSize = size;
		// Without icons the labels are the only content, so they are switched on.
		if (size == IconSize.NO_ICONS) {
			showLabels = true;
		}
		save();
	}

	static void setShowLabels(boolean show) {
		// Labels stay on while icons are hidden: under NO_ICONS, setShowLabels(false) still stores
		// true.
		showLabels = show || iconsHidden();
		save();
	}

	static int heightHint() {
		return SWT.DEFAULT;
	}

	private static void save() {
		AppSettings settings = AppSettings.getInstance();
		// Writes and saves only when a value differs from the stored one, so a call that changes
		// nothing does not call save on the settings.
		if (settings.iconSizeValue() != iconSize.getSize() || settings.showLabelsValue() != showLabels) {
			settings.setIconSize(iconSize.getSize());
			settings.setShowLabels(showLabels);
			settings.save();
		}
	}
}
