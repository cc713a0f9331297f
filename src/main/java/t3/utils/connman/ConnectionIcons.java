/*
 * A static holder for connection icons: the read-only server icon is loaded by path, the normal
 * one by its IconName.
 */
package t3.utils.connman;

import org.eclipse.swt.graphics.Image;

import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

/** Icons of connections. */
public final class ConnectionIcons {

	private ConnectionIcons() {
	}

	/** The server icon; a locked one for read-only connections. */
	public static Image getServerImage(boolean readOnly) {
		return readOnly ? IconLoader.load("t3/utils/icons/ServerReadOnly.png") : IconLoader.load(IconName.Server);
	}
}
