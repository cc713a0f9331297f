/*
 * A fixed set of levels. Each gives the default title used by NotificationCenter.show and the RGB
 * that popup turns into the side bar's colour.
 */
package t3.utils.gui.dialogs.notifications;

import org.eclipse.swt.graphics.RGB;

/** How a notification is marked: its title and the colour of its side bar. */
public enum NotificationLevel {
	INFO("Information", new RGB(0x2f, 0x7d, 0xd1)),
	SUCCESS("Done", new RGB(0x2e, 0x9d, 0x4e)),
	WARNING("Warning", new RGB(0xe0, 0x8a, 0x00)),
	ERROR("Error", new RGB(0xd1, 0x34, 0x38));

	private final String title;
	private final RGB color;

	NotificationLevel(String title, RGB color) {
		this.title = title;
		this.color = color;
	}

	public String getTitle() {
		return title;
	}

	public RGB getColor() {
		return color;
	}
}
