/*
 * Maps the pixel sizes saved in the settings to toolbar icon choices, where zero means no icons.
 */
package eldanex.gui;

/**
 * Icon sizes offered by the global toolbar's context menu, in pixels.
 */
enum IconSize {
	LARGE_ICONS(24), SMALL_ICONS(16), NO_ICONS(0);

	private final int size;

	IconSize(int size) {
		this.size = size;
	}

	int getSize() {
		return size;
	}

	/** The size stored in the settings; an unknown value gives large icons. */
	static IconSize fromInt(int size) {
		for (IconSize s : values()) {
			// Lookup is by exact pixel value: 16 gives SMALL_ICONS and 0 gives NO_ICONS, while 20
			// matches nothing and falls through.
			if (s.size == size) {
				return s;
			}
		}
		return LARGE_ICONS;
	}
}
