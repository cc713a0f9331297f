/*
 * Base map type for restore arguments. Its subclasses differ only in type, which decides which
 * rebuild hook receives the arguments.
 */
package t3.utils.state;

import java.util.Map;

import t3.utils.PropertyMap;

/**
 * The named values a restored object is rebuilt with (its parent widget, the window, the tab
 * item ...). Keys and values are given in turns: new StateContext("parent", parent, "tabItem", tab).
 */
public class StateContext extends PropertyMap {

	public StateContext() {
	}

	public StateContext(Object... keysAndValues) {
		super(keysAndValues);
	}

	public StateContext(Map<String, ?> values) {
		putAll(values);
	}

	/**
	 * The values as the given context type: the map itself when it is one, else a copy.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Map<String, Object>> T convert(Map<String, ?> values, Class<T> type) {
		// Returning the same instance means the hook shares the caller's map. The copy path needs
		// a no-arg constructor reachable through getDeclaredConstructor, and null values give an
		// empty context.
		if (type.isInstance(values)) {
			return (T) values;
		}
		try {
			T result = type.getDeclaredConstructor().newInstance();
			if (values != null) {
				result.putAll(values);
			}
			return result;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create " + type.getName(), e);
		}
	}
}
