/*
 * Keeps one JSON object in recent-paths.json that maps each instance's key to its last path, and
 * reads and rewrites the whole file on every call.
 */
package t3.eldanex.gui.store;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.pmw.tinylog.Logger;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import t3.utils.AppPaths;

/** Remembers the last file path used by an editor, under its key, in the data folder (recent-paths.json). */
public class StoreModel {

	private final String key;

	public StoreModel(String key) {
		this.key = key;
	}

	private static Path file() {
		return AppPaths.resolve("recent-paths.json");
	}

	/**
	 * A missing, unreadable or non-object file reads as an empty object, so the next storePath
	 * rewrites the file with only this key.
	 */
	private static synchronized JsonObject read() {
		try {
			if (Files.isRegularFile(file()))
				return JsonParser.parseString(Files.readString(file(), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException | RuntimeException e) {
			Logger.warn(e, "Cannot read {}", file());
		}
		return new JsonObject();
	}

	public void storePath(String path) {
		// Holds the same class lock as read, so the read, the change and the write happen as one
		// step against other callers in this process.
		synchronized (StoreModel.class) {
			JsonObject all = read();
			all.addProperty(key, path);
			try {
				Files.writeString(file(), all.toString(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				Logger.warn(e, "Cannot write {}", file());
			}
		}
	}

	/** The last stored path, or null. */
	public String getPath() {
		JsonObject all = read();
		// storePath(null) stores JSON null, which reads back here as null.
		return all.has(key) && !all.get(key).isJsonNull() ? all.get(key).getAsString() : null;
	}
}
