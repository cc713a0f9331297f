/*
 * Holds the main window's saved layout values as a SavedState that can also be read as a plain
 * property map.
 */
package eldanex.gui;

import t3.utils.PropertyMap;
import t3.utils.state.SavedState;

/**
 * The main window's saved state: the layout values ("window.openConnectionsTree.weights" ...),
 * from which ConnectionTreeActions(SavedInstance, InstanceArgs) rebuilds the window.
 */
public class SavedInstance extends SavedState {

	/**
	 * Returns this same object, so values written through the map change this saved state
	 * directly.
	 */
	public PropertyMap getProperties() {
		return this;
	}
}
