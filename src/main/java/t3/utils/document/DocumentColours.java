/*
 * Static per-type colour table for showing values. initColours fills it once for a display and
 * registers dispose with that display. dispose frees the colours and empties the table, so a later
 * initColours can refill it.
 */
package t3.utils.document;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/** The colours documents are shown with: one per kind of value. */
public final class DocumentColours {
	private static final Map<FieldType, Color> COLOURS = new EnumMap<>(FieldType.class);

	private DocumentColours() {
	}

	/** Makes the colours for the display (once; they go with it). */
	public static synchronized void initColours(Display display) {
		if (!COLOURS.isEmpty()) {
			return;
		}
		put(display, FieldType.STRING, new RGB(0x1a, 0x7f, 0x37));
		// All four numeric types share one colour; types not put here have no entry.
		for (FieldType number : new FieldType[] { FieldType.NUMBER, FieldType.NUMBER_INT, FieldType.NUMBER_LONG, FieldType.NUMBER_DECIMAL }) {
			put(display, number, new RGB(0x09, 0x4f, 0xb5));
		}
		put(display, FieldType.BOOLEAN, new RGB(0xa3, 0x15, 0x15));
		put(display, FieldType.DATE, new RGB(0x80, 0x40, 0x00));
		put(display, FieldType.OBJECT_ID, new RGB(0x70, 0x30, 0x90));
		put(display, FieldType.NULL, new RGB(0x80, 0x80, 0x80));
		display.disposeExec(DocumentColours::dispose);
	}

	private static void put(Display display, FieldType type, RGB rgb) {
		COLOURS.put(type, new Color(display, rgb));
	}

	/**
	 * Synchronized with initColours, so a refill cannot interleave with the clearing.
	 */
	private static synchronized void dispose() {
		COLOURS.values().forEach(Color::dispose);
		COLOURS.clear();
	}
}
