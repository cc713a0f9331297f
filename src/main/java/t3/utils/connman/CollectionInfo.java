/*
 * Holds one collection's listCollections entry and answers questions about its kind from the type
 * string and the options document.
 */
package t3.utils.connman;

import org.bson.Document;

/** One entry of listCollections: name, type (collection, view, timeseries) and options. */
public class CollectionInfo {
	private final String name;
	private final String type;
	private final Document options;

	public CollectionInfo(String name, String type, Document options) {
		this.name = name;
		// A missing type defaults to "collection" and missing options to an empty document, so
		// getType and getOptions never return null and the is* checks need no null tests.
		this.type = type == null ? "collection" : type;
		this.options = options == null ? new Document() : options;
	}

	public static CollectionInfo of(Document entry) {
		return new CollectionInfo(entry.getString("name"), entry.getString("type"), entry.get("options", Document.class));
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public Document getOptions() {
		return options;
	}

	public boolean isView() {
		return "view".equals(type);
	}

	public boolean isTimeSeries() {
		return "timeseries".equals(type) || options.containsKey("timeseries");
	}

	public boolean isCapped() {
		// Only a stored Boolean true counts; an absent key or false gives false.
		return Boolean.TRUE.equals(options.get("capped"));
	}

	public boolean isSystem() {
		return name.startsWith("system.");
	}

	/** Views and system collections cannot be written through the program's editors. */
	public boolean isReadOnly() {
		return isView() || isSystem();
	}

	CollectionInfo renamed(String newName) {
		// Keeps the type and shares the same options document, so a change to one copy's options
		// shows in the other.
		return new CollectionInfo(newName, type, options);
	}
}
