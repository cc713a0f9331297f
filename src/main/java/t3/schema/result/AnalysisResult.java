/*
 * Links a MainWindow source with the counts and FieldStats of one analysis, and converts them to
 * and from a pretty-printed UTF-8 JSON object. write stores all values and then records the file.
 * read checks the minimum keys, rebuilds a MainWindow without a connection, and fills in defaults
 * for optional keys. fileName and directory are the only mutable state, and they follow the last
 * file written or read.
 */
package t3.schema.result;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import t3.schema.MainWindow;

/**
 * The outcome of a schema analysis: what was analysed (source, query, connection id), how many
 * documents were read, and the per-field statistics. Saved as plain JSON (a .3tse file).
 */
public class AnalysisResult {

	/**
	 * Written as the "version" key of every file.
	 */
	private static final int FORMAT_VERSION = 1;

	private final MainWindow source;
	/**
	 * May be null; it is then written as JSON null and read back as null.
	 */
	private final UUID connectionId;
	private final long documentCount;
	private final long totalCount;
	private final String sampleDescription;
	private final Instant created;
	private final List<FieldStats> fields;
	/**
	 * Empty until setFile runs.
	 */
	private String fileName = "";
	private String directory = "";

	public AnalysisResult(MainWindow source, UUID connectionId, long documentCount, long totalCount,
			String sampleDescription, Instant created, List<FieldStats> fields) {
		this.source = source;
		this.connectionId = connectionId;
		this.documentCount = documentCount;
		this.totalCount = totalCount;
		this.sampleDescription = sampleDescription;
		this.created = created;
		this.fields = fields;
	}

	/** The analysed source; its connection is absent for a result read from a file. */
	public MainWindow getSource() {
		return source;
	}

	public UUID getConnectionId() {
		return connectionId;
	}

	public String getDatabaseName() {
		return source.getDatabaseName();
	}

	public String getCollectionName() {
		return source.getCollectionName();
	}

	/** Documents read. */
	public long getDocumentCount() {
		return documentCount;
	}

	/** Documents in the source (matching the query, when one was used). */
	public long getTotalCount() {
		return totalCount;
	}

	public String getSampleDescription() {
		return sampleDescription;
	}

	public Instant getCreated() {
		return created;
	}

	public List<FieldStats> getFields() {
		return fields;
	}

	public FieldStats getField(String path) {
		// Returns the first field with exactly this path, or null, found by a linear scan of the
		// list.
		return fields.stream().filter(f -> f.getPath().equals(path)).findFirst().orElse(null);
	}

	/** The name of the file it was saved to or read from; empty when it has none. */
	public String getFileName() {
		return fileName;
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * For a file resolving to /data/r/a.json, fileName becomes "a.json" and directory "/data/r".
	 */
	public void setFile(Path file) {
		fileName = file.getFileName().toString();
		directory = file.toAbsolutePath().getParent().toString();
	}

	public void write(Path file) throws IOException {
		JsonObject json = new JsonObject();
		json.addProperty("version", FORMAT_VERSION);
		json.addProperty("database", source.getDatabaseName());
		json.addProperty("collection", source.getCollectionName());
		json.addProperty("isView", source.isView());
		// An absent filter or projection is written as "" rather than left out, and it reads back
		// as absent.
		json.addProperty("filter", source.getFilter().orElse(""));
		json.addProperty("projection", source.getProjection().orElse(""));
		// addProperty with a null string stores JSON null, which text() later reads back as null.
		json.addProperty("connectionId", connectionId == null ? null : connectionId.toString());
		json.addProperty("documentCount", documentCount);
		json.addProperty("totalCount", totalCount);
		json.addProperty("sample", sampleDescription);
		json.addProperty("created", created.toString());
		JsonArray list = new JsonArray();
		for (FieldStats field : fields) {
			JsonObject entry = new JsonObject();
			entry.addProperty("path", field.getPath());
			entry.addProperty("count", field.getCount());
			JsonObject types = new JsonObject();
			// Each type name maps to its count inside the entry's "types" object.
			field.getTypes().forEach(types::addProperty);
			entry.add("types", types);
			list.add(entry);
		}
		json.add("fields", list);
		// Overwrites any existing file; the file name is recorded only after the write has
		// succeeded.
		Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(json), StandardCharsets.UTF_8);
		setFile(file);
	}

	public static AnalysisResult read(Path file) throws IOException {
		JsonObject json;
		try {
			// Text that is not valid JSON, or JSON that is not an object, surfaces as an
			// IOException naming the file.
			json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new IOException("Not an analysis result file: " + file.getFileName(), e);
		}
		// Only collection and fields are checked here. documentCount, and each field's path, count
		// and types, must also be present for the reads below.
		if (!json.has("collection") || !json.has("fields")) {
			throw new IOException("Not an analysis result file: " + file.getFileName());
		}
		MainWindow source = new MainWindow(text(json, "database"), text(json, "collection"),
				json.has("isView") && json.get("isView").getAsBoolean());
		// A missing or null filter comes back from text() as null, and setFilter turns it into "",
		// meaning none.
		source.setFilter(text(json, "filter"));
		source.setProjection(text(json, "projection"));
		String id = text(json, "connectionId");
		List<FieldStats> fields = new ArrayList<>();
		for (JsonElement element : json.getAsJsonArray("fields")) {
			JsonObject entry = element.getAsJsonObject();
			FieldStats field = new FieldStats(entry.get("path").getAsString());
			field.setCount(entry.get("count").getAsLong());
			for (Map.Entry<String, JsonElement> type : entry.getAsJsonObject("types").entrySet()) {
				field.addType(type.getKey(), type.getValue().getAsLong());
			}
			fields.add(field);
		}
		String created = text(json, "created");
		// Defaults for partial files: a missing or empty connectionId gives null, a missing
		// totalCount gives 0, and a missing created gives the current time.
		AnalysisResult result = new AnalysisResult(source, id == null || id.isEmpty() ? null : UUID.fromString(id),
				json.get("documentCount").getAsLong(), json.has("totalCount") ? json.get("totalCount").getAsLong() : 0,
				text(json, "sample"), created == null ? Instant.now() : Instant.parse(created), fields);
		// A result that was read remembers the file it came from, the same as after write.
		result.setFile(file);
		return result;
	}

	/**
	 * Returns null for a missing key or a JSON null; a primitive value is returned in its string
	 * form.
	 */
	private static String text(JsonObject json, String key) {
		JsonElement value = json.get(key);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}
}
