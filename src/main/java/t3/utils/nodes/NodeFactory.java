/*
 * A registry of readers keyed by node type. read picks a reader by the map's "type", and restore
 * then asks the resulting document to build its node, passing the factory itself to createNode.
 */
package t3.utils.nodes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.pmw.tinylog.Logger;

/**
 * Turns saved node maps back into documents and nodes: each node type registers how its document
 * is read.
 */
public class NodeFactory {
	private final Map<String, Function<Map, NodeDocument>> readers = new LinkedHashMap<>();

	public void register(String type, Function<Map, NodeDocument> reader) {
		// Registering a type again replaces its reader.
		readers.put(type, reader);
	}

	/** The document of a saved map, or null for an unknown type. */
	public NodeDocument read(Map map) {
		// A missing "type" is looked up as the text "null".
		Function<Map, NodeDocument> reader = readers.get(String.valueOf(map.get("type")));
		return reader == null ? null : reader.apply(map);
	}

	/** The node of a saved map; null when its type is unknown or it cannot be rebuilt (logged). */
	public ShellEventListener restore(Map map) {
		NodeDocument document = read(map);
		if (document == null) {
			return null;
		}
		// Only node building is guarded here; an exception thrown by a reader inside read is not
		// caught.
		try {
			return document.createNode(this);
		} catch (RuntimeException e) {
			Logger.warn(e, "Could not restore the tree node " + map);
			return null;
		}
	}
}
