/*
 * Settings map in which every put, and every remove that drops a value, calls the owner's change
 * callback, so the owner can save at once. Reads are lenient and return the default when the
 * stored value has the wrong kind.
 */
package t3.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values of the plain types. Changes are reported to the owner, which persists them.
 */
public class ConfigStore {

	private final Map<String, Object> values;
	private final Runnable onChange;

	public ConfigStore() {
		this(new LinkedHashMap<>(), () -> {
		});
	}

	public ConfigStore(Map<String, Object> values, Runnable onChange) {
		this.values = values;
		this.onChange = onChange;
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		Object v = values.get(key);
		// A stored String is parsed, e.g. "TRUE" gives true and "yes" gives false.
		return v instanceof Boolean ? (Boolean) v : v instanceof String ? Boolean.parseBoolean((String) v) : defaultValue;
	}

	public void putBoolean(String key, boolean value) {
		put(key, value);
	}

	public int getInt(String key, int defaultValue) {
		Object v = values.get(key);
		// Any Number is truncated, e.g. 3.9 gives 3; a String "5" is not parsed and yields the
		// default.
		return v instanceof Number ? ((Number) v).intValue() : defaultValue;
	}

	public void putInt(String key, int value) {
		put(key, value);
	}

	public String getString(String key, String defaultValue) {
		Object v = values.get(key);
		return v == null ? defaultValue : String.valueOf(v);
	}

	public void putString(String key, String value) {
		put(key, value);
	}

	public boolean contains(String key) {
		return values.containsKey(key);
	}

	public void remove(String key) {
		if (values.remove(key) != null) {
			onChange.run();
		}
	}

	protected void put(String key, Object value) {
		values.put(key, value);
		onChange.run();
	}
}
