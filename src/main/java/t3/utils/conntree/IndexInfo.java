/*
 * Wraps one listIndexes entry. The name and hidden flag are kept as fields, while keys and
 * uniqueness are read from the stored document when asked for.
 */
package t3.utils.conntree;

import org.bson.Document;

/** An index as listIndexes tells it: name, keys, unique, hidden. */
public class IndexInfo {
	private final String name;
	private final boolean hidden;
	private final Document definition;

	public IndexInfo(String name, boolean hidden) {
		this.name = name;
		this.hidden = hidden;
		// The built definition holds only the name, so getKeys returns null and isUnique returns
		// false for such an entry.
		this.definition = new Document("name", name);
	}

	public IndexInfo(Document definition) {
		this.name = definition.getString("name");
		// Only a Boolean true counts; a missing field or any other value means not hidden.
		this.hidden = Boolean.TRUE.equals(definition.get("hidden"));
		this.definition = definition;
	}

	public String getName() {
		return name;
	}

	public boolean isHidden() {
		return hidden;
	}

	public Document getKeys() {
		return definition.get("key", Document.class);
	}

	public boolean isUnique() {
		return Boolean.TRUE.equals(definition.get("unique"));
	}

	/** The whole listIndexes entry. */
	public Document getDefinition() {
		return definition;
	}

	@Override
	public String toString() {
		return name;
	}
}
