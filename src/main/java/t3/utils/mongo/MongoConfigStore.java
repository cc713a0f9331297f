/*
 * A ConfigStore with a process-wide value format that all instances share. The format falls back
 * to SHELL when given null and is kept apart from DocumentParser's own value format.
 */
package t3.utils.mongo;

import java.util.LinkedHashMap;
import java.util.Map;

import t3.utils.ConfigStore;
import t3.utils.settings.ValueFormat;

/** Settings of MongoDB work (how values are written), with the shared value format. */
public class MongoConfigStore extends ConfigStore {
	private static volatile ValueFormat valueFormat = ValueFormat.SHELL;

	public MongoConfigStore() {
		// The default store has an empty insertion-ordered map and a change callback that does
		// nothing.
		this(new LinkedHashMap<>(), () -> {
		});
	}

	public MongoConfigStore(Map<String, Object> values, Runnable onChange) {
		super(values, onChange);
	}

	public static void setValueFormat(ValueFormat format) {
		valueFormat = format == null ? ValueFormat.SHELL : format;
	}

	public static ValueFormat getValueFormat() {
		return valueFormat;
	}
}
