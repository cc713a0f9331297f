/*
 * Marks views whose settings are gathered into a ConfigMap.
 */
package t3.utils.gui;

import t3.utils.config.ConfigMap;

/** A view whose configuration is saved with its tab at exit and read back at the next start. */
public interface PersistableView {

	ConfigMap getConfiguration();
}
