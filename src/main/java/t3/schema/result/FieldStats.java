/*
 * Keeps the tallies for one dotted path: a document count set from outside, and per-type document
 * counts that addType builds up by summing repeated additions. The path helpers split on the last
 * dot. getShare turns the count into a fraction of a given total, and describeTypes renders the
 * type tallies in first-seen order.
 */
package t3.schema.result;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What an analysis found of one field (a dotted path): in how many documents it is, and in how
 * many documents it has each type ("String", "Int32", "Document", "Array" ...).
 */
public class FieldStats {

	private final String path;
	private long count;
	/**
	 * Insertion order is kept, so getTypes and describeTypes list types in the order they were
	 * first added.
	 */
	private final Map<String, Long> types = new LinkedHashMap<>();

	public FieldStats(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/** The last part of the path. */
	public String getName() {
		// Without a dot, lastIndexOf gives -1 and the whole path is returned; "address.city" gives
		// "city".
		return path.substring(path.lastIndexOf('.') + 1);
	}

	/** The path above this field, or null for a top-level field. */
	public String getParentPath() {
		int dot = path.lastIndexOf('.');
		return dot < 0 ? null : path.substring(0, dot);
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public Map<String, Long> getTypes() {
		return types;
	}

	public long getTypeCount(String type) {
		return types.getOrDefault(type, 0L);
	}

	void addType(String type, long documents) {
		// merge adds to an existing tally, so adding "String" with 1 twice leaves 2.
		types.merge(type, documents, Long::sum);
	}

	/** The share of the documents holding the field, 0..1. */
	public double getShare(long documentCount) {
		// A total of zero yields 0 instead of dividing; a count of 3 out of 4 documents gives
		// 0.75.
		return documentCount == 0 ? 0 : (double) count / documentCount;
	}

	/** "String (7), Int32 (3)". */
	public String describeTypes() {
		StringBuilder text = new StringBuilder();
		// The separator is skipped only while the builder is still empty, so the first entry has
		// no leading comma.
		types.forEach((type, n) -> text.append(text.length() == 0 ? "" : ", ").append(type).append(" (").append(n).append(')'));
		return text.toString();
	}
}
