/*
 * Callback that receives the keys of the settings that changed, as one list.
 */
package t3.utils.settings;

import java.util.List;

/** Told the names of the settings that changed. */
@FunctionalInterface
public interface SettingsListener {

	void settingsChanged(List<String> changedKeys);
}
