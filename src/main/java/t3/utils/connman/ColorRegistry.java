/*
 * Reads and writes per-node colours kept as text in the connection's node-colour map, resolves a
 * node's colour by walking up its path, and saves the connection after every change.
 */
package t3.utils.connman;

import org.eclipse.swt.graphics.Color;

/**
 * Colours the user gave to tree nodes of a connection (databases, folders, collections,
 * indexes), saved with the connection. A node without its own colour takes the nearest colour
 * set above it, up to the connection's.
 */
public class ColorRegistry {
	private final ConnectionInfo info;

	public ColorRegistry(ConnectionInfo info) {
		this.info = info;
	}

	/** The key of a node path, e.g. ("test", "$Collections", "users"). */
	public static String key(String... path) {
		return String.join("/", path);
	}

	public Color getColor(String... path) {
		// Tries the longest path first and drops one part at a time: for ("test", "$Collections",
		// "users") it looks up "test/$Collections/users", then "test/$Collections", then "test";
		// an empty path goes straight to the connection's colour.
		for (int length = path.length; length > 0; length--) {
			String[] prefix = java.util.Arrays.copyOf(path, length);
			String text = info.getNodeColors().get(key(prefix));
			if (text != null) {
				return ConnectionAppearance.toColor(text);
			}
		}
		return info.getAppearance().getColor();
	}

	public void setColor(Color color, String... path) {
		// Null clears only this node's own entry, so the node falls back to an ancestor's colour
		// again; the change is saved through ConnectionManager either way.
		if (color == null) {
			info.getNodeColors().remove(key(path));
		} else {
			info.getNodeColors().put(key(path), ConnectionAppearance.toText(color));
		}
		ConnectionManager.getInstance().update(info);
	}

	public Color getCollectionColor(String database, String folder, String collection) {
		return getColor(database, folder, collection);
	}

	public Color getIndexColor(String database, String folder, String collection, String index) {
		return getColor(database, folder, collection, index);
	}
}
