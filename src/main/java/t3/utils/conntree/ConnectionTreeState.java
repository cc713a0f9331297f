/*
 * Saves and restores the tree's open connections as a JSON array of node documents. save turns
 * each connection node into a map and writes them all with Gson. read parses that file back into
 * raw maps, and nodeFactory gives the factory that maps the type name ConnectionNode to document
 * objects. Every failure is logged and ends in doing nothing or in an empty list, so start and
 * exit carry on.
 */
package t3.utils.conntree;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.pmw.tinylog.Logger;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import t3.utils.nodes.NodeFactory;

/**
 * The open connections of the tree saved at exit (one ConnectionNodeDocument each, as JSON) and
 * read back at the next start.
 */
public final class ConnectionTreeState {

	private ConnectionTreeState() {
	}

	public static void save(Path file, List<ConnectionNode> connections) {
		List<Map<String, Object>> documents = new ArrayList<>();
		connections.forEach(node -> documents.add(node.toNodeDocument().toMap()));
		try {
			// toAbsolutePath makes sure a bare file name still has a parent directory to create.
			Files.createDirectories(file.toAbsolutePath().getParent());
			// Replaces the whole file each time, creating it if needed.
			Files.writeString(file, new Gson().toJson(documents), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Logger.warn(e, "Could not save the open connections");
		}
	}

	/** The saved node documents (maps); empty when there are none. */
	public static List<Map> read(Path file) {
		if (!Files.isRegularFile(file)) {
			return List.of();
		}
		try {
			List<Map> documents = new Gson().fromJson(Files.readString(file, StandardCharsets.UTF_8), new TypeToken<List<Map>>() {
			}.getType());
			// Gson gives null for an empty file, and that is turned into an empty list too.
			return documents == null ? List.of() : documents;
		} catch (IOException | RuntimeException e) {
			Logger.warn(e, "Could not read the open connections of the last run");
			return List.of();
		}
	}

	/** Reads the tree's node documents (connections). */
	public static NodeFactory nodeFactory() {
		NodeFactory factory = new NodeFactory();
		factory.register("ConnectionNode", ConnectionNodeDocument::new);
		return factory;
	}
}
