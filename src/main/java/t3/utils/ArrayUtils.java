/*
 * Null-safe array checks: a null array counts as empty, just like a zero-length one.
 */
package t3.utils;

/** Array helpers. */
public final class ArrayUtils {

	private ArrayUtils() {
	}

	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}
}
