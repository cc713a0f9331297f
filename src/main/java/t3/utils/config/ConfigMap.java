/*
 * A saved-state map of named values, with constructors that start it empty or from a given map.
 */
package t3.utils.config;

import java.util.Map;

import t3.utils.state.SavedState;

/** The configuration a view saves at exit (a saved state): named plain values. */
public class ConfigMap extends SavedState {

	public ConfigMap() {
	}

	public ConfigMap(Map<String, ?> values) {
		super(values);
	}
}
