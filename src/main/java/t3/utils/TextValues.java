/*
 * Formats optional values for input fields, so whole floating-point values read like typed
 * integers.
 */
package t3.utils;

/**
 * Text for optional values shown in input fields.
 */
public final class TextValues {

	private TextValues() {
	}

	/**
	 * "" for null; a whole floating-point number without its ".0" (180.0 gives "180"), so the text
	 * reads as typed; anything else as its toString().
	 */
	public static String toText(Object value) {
		if (value == null) {
			return "";
		}
		if ((value instanceof Double || value instanceof Float)) {
			double d = ((Number) value).doubleValue();
			// NaN fails the equality and infinity is excluded. Magnitudes of 1e15 and up keep
			// their own text, such as "1.0E20", and 2.5 stays "2.5" while -3.0 gives "-3".
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
				return Long.toString((long) d);
			}
		}
		return value.toString();
	}
}
