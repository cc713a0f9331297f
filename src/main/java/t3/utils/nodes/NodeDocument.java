/*
 * Saved state of a navigator tree node, kept as an insertion-ordered map. New documents start with
 * the current version, and documents read back keep the version they were saved with. Subclasses
 * name the type and build the node, and toMap adds "type" when saving.
 */
package t3.utils.nodes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The saved state of a tree node: named values in a map (with "type" and "version"), written to
 * and read from the navigator's state file. Subclasses say which node they rebuild.
 */
public abstract class NodeDocument {
	/** The version new documents are written with. */
	public static final int CURRENT_VERSION = 4;
	private final Map<String, Object> data;

	protected NodeDocument() {
		data = new LinkedHashMap<>();
		data.put("version", CURRENT_VERSION);
	}

	@SuppressWarnings("unchecked")
	protected NodeDocument(Map data) {
		// Copies the map, so later changes here do not reach the caller's map.
		this.data = new LinkedHashMap<>(data);
	}

	/** A number telling the kind of node (a connection is 4). */
	public abstract int getKind();

	/** The node's type name, stored as "type". */
	public abstract String getType();

	public abstract ShellEventListener createNode(NodeFactory factory);

	public Object getValue(String key) {
		Object value = data.get(key);
		// Numbers read back from JSON are doubles; whole ones are given back as Integer.
		if (value instanceof Double && ((Double) value) == Math.rint((Double) value)) {
			return ((Double) value).intValue();
		}
		return value;
	}

	public void setValue(String key, Object value) {
		data.put(key, value);
	}

	/** The version the document was written with (documents without one are version 1). */
	public int getVersion() {
		Object version = getValue("version");
		return version instanceof Number ? ((Number) version).intValue() : 1;
	}

	/** The values with "type", for saving. */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>(data);
		// Overwrites a stored "type" in place; a new document gets it as the last entry.
		map.put("type", getType());
		return map;
	}
}
