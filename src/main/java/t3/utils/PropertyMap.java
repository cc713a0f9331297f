/*
 * String-keyed map that, as a LinkedHashMap, iterates in insertion order; getValue, setValue and
 * putValue are plain get and put.
 */
package t3.utils;

import java.util.LinkedHashMap;

/** Named values, e.g. the saved properties of a window or the arguments to restore a widget. */
public class PropertyMap extends LinkedHashMap<String, Object> {

	public PropertyMap() {
	}

	/** Keys and values in turns: "key1", value1, "key2", value2 ... */
	public PropertyMap(Object... keysAndValues) {
		// An odd count would leave a key without a value, so it is refused.
		if (keysAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("Keys and values must come in pairs");
		}
		for (int i = 0; i < keysAndValues.length; i += 2) {
			// Each key must be a String or the cast throws. A repeated key keeps its first
			// position but takes the later value.
			put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
	}

	public Object getValue(String key) {
		return get(key);
	}

	public void setValue(String key, Object value) {
		put(key, value);
	}

	public void putValue(String key, Object value) {
		put(key, value);
	}
}
