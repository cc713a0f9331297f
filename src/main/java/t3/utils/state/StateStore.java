/*
 * Keeps the node map and the folder it is read from and written to, with all access synchronized
 * on the single instance. load replaces the map from the *.json files, capture asks every node's
 * owner for its state, write puts each node in its own file, and clear empties both the nodes and
 * the folder.
 */
package t3.utils.state;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.pmw.tinylog.Logger;

/**
 * All saved state: one node per saved root, each kept as a JSON file "&lt;id&gt;.json" in the
 * state folder, plus named values (put/get) kept in the node "values".
 */
public final class StateStore {

	private static final StateStore INSTANCE = new StateStore();
	private static final String VALUES_NODE = "values";
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

	private final Map<String, StateNode> nodes = new LinkedHashMap<>();
	private Path dir;

	private StateStore() {
	}

	public static StateStore getInstance() {
		return INSTANCE;
	}

	public synchronized StateNode node(String id) {
		// A node is made on first request, so an id that was never saved gives an empty node, not
		// null.
		return nodes.computeIfAbsent(id, StateNode::new);
	}

	public Path getDirectory() {
		return dir;
	}

	/** A named value kept across runs. */
	public synchronized Object get(String key) {
		LayoutState values = node(VALUES_NODE).getState();
		return values == null ? null : values.get(key);
	}

	public synchronized void put(String key, Object value) {
		StateNode node = node(VALUES_NODE);
		LayoutState values = node.getState();
		if (values == null) {
			values = new LayoutState();
			// The first put creates the values state, so get answers null until a value has been
			// put or loaded.
			node.setState(values);
		}
		values.put(key, value);
	}

	/** Drops what is held and reads the nodes saved in the folder. */
	synchronized void load(Path folder) {
		dir = folder;
		nodes.clear();
		if (!Files.isDirectory(folder)) {
			return;
		}
		try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.json")) {
			for (Path file : files) {
				String name = file.getFileName().toString();
				// The file name gives the id unless the JSON holds an "id". write stores the id
				// there because fileName rewrites ids: "main/window" is saved as main_window.json
				// and loads back as "main/window".
				String id = name.substring(0, name.length() - ".json".length());
				try {
					JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
					LayoutState state = StateCodec.fromJson(json);
					if (state != null) {
						StateNode node = node(json.has("id") ? json.get("id").getAsString() : id);
						if (VALUES_NODE.equals(node.getId())) {
							// The values node is kept as current state, not as loaded, so
							// takeState never hands it out and get and put see it at once.
							node.setState(state);
						} else {
							node.setLoaded(state);
						}
					}
				} catch (IOException | RuntimeException e) {
					// An unreadable or malformed file is logged and skipped; the other files still
					// load.
					Logger.warn(e, "Cannot read the saved state {}", file);
				}
			}
		} catch (IOException e) {
			Logger.warn(e, "Cannot read the state folder {}", folder);
		}
	}

	/** Takes the state of every node's owner now (on the UI thread). */
	synchronized void capture() {
		nodes.values().forEach(StateNode::capture);
	}

	/** Writes every node that holds a state and removes the files of the others. */
	synchronized void write() {
		if (dir == null) {
			return;
		}
		try {
			Files.createDirectories(dir);
		} catch (IOException e) {
			Logger.error(e, "Cannot create the state folder {}", dir);
			return;
		}
		for (StateNode node : nodes.values()) {
			Path file = dir.resolve(fileName(node.getId()));
			try {
				LayoutState state = node.getState();
				if (state == null) {
					Files.deleteIfExists(file);
					continue;
				}
				JsonObject json = StateCodec.toJson(state);
				json.addProperty("id", node.getId());
				// Writing to a .tmp file first means a failed write leaves the previous file
				// untouched.
				Path temp = dir.resolve(file.getFileName() + ".tmp");
				Files.writeString(temp, GSON.toJson(json), StandardCharsets.UTF_8);
				Files.move(temp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException | RuntimeException e) {
				Logger.error(e, "Cannot write the saved state {}", file);
			}
		}
	}

	/** Forgets all saved state and deletes its files. */
	synchronized void clear() {
		// Only the states are cleared; owners stay bound, so the next capture saves them again.
		nodes.values().forEach(StateNode::clear);
		if (dir == null || !Files.isDirectory(dir)) {
			return;
		}
		try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.json")) {
			for (Path file : files) {
				Files.deleteIfExists(file);
			}
		} catch (IOException e) {
			Logger.warn(e, "Cannot clear the state folder {}", dir);
		}
	}

	private static String fileName(String id) {
		return id.replaceAll("[^A-Za-z0-9._-]", "_") + ".json";
	}
}
