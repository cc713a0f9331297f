/*
 * Converts a connection's colour between an SWT Color and the "#rrggbb" text kept in its
 * ConnectionInfo; setting a colour writes that text back and has the shared ConnectionManager save
 * the change and notify its listeners.
 */
package t3.utils.connman;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * The colour of a connection (shown on its tree node and tabs); kept in its ConnectionInfo and
 * saved with it.
 */
public class ConnectionAppearance {
	private final ConnectionInfo info;

	ConnectionAppearance(ConnectionInfo info) {
		this.info = info;
	}

	/** The colour, or null when none is set. */
	public Color getColor() {
		return toColor(info.getColorText());
	}

	public void setColor(Color color) {
		info.setColorText(toText(color));
		ConnectionManager.getInstance().update(info);
	}

	static Color toColor(String text) {
		if (text == null || !text.matches("#[0-9a-fA-F]{6}")) {
			return null;
		}
		// E.g. "#1a2b3c" parses to 0x1a2b3c, giving red 0x1a, green 0x2b and blue 0x3c; any text
		// other than "#" followed by exactly six hex digits gives null.
		int value = Integer.parseInt(text.substring(1), 16);
		return new Color(new RGB(value >> 16, (value >> 8) & 0xff, value & 0xff));
	}

	static String toText(Color color) {
		return color == null ? null : String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}
}
