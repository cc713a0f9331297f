/*
 * Walks dotted paths one segment at a time: each method splits at the first dot, steps into the
 * child document and recurses on the rest. put creates or replaces the intermediate values, while
 * get, has and remove stop at a part that is missing or is not a document.
 */
package t3.utils.export.jobs;

import org.bson.Document;

/** Dotted field paths ("a.b.c") in documents: embedded documents are created as needed. */
public final class FieldPaths {

	private FieldPaths() {
	}

	public static void put(Document document, String path, Object value) {
		int dot = path.indexOf('.');
		if (dot < 0) {
			document.put(path, value);
			return;
		}
		String head = path.substring(0, dot);
		Object child = document.get(head);
		// A missing or non-document value at the head is replaced, so put(d, "a.b", 1) when a is 5
		// leaves a as {b: 1}.
		if (!(child instanceof Document)) {
			child = new Document();
			document.put(head, child);
		}
		put((Document) child, path.substring(dot + 1), value);
	}

	/** The value at the path, or null. */
	public static Object get(Document document, String path) {
		int dot = path.indexOf('.');
		if (dot < 0) {
			return document.get(path);
		}
		Object child = document.get(path.substring(0, dot));
		return child instanceof Document ? get((Document) child, path.substring(dot + 1)) : null;
	}

	public static boolean has(Document document, String path) {
		int dot = path.indexOf('.');
		if (dot < 0) {
			return document.containsKey(path);
		}
		Object child = document.get(path.substring(0, dot));
		// Unlike get, has tells a field stored as null apart from a missing one.
		return child instanceof Document && has((Document) child, path.substring(dot + 1));
	}

	/** Removes the field; returns its value (null when there was none). */
	public static Object remove(Document document, String path) {
		int dot = path.indexOf('.');
		if (dot < 0) {
			return document.remove(path);
		}
		Object child = document.get(path.substring(0, dot));
		return child instanceof Document ? remove((Document) child, path.substring(dot + 1)) : null;
	}
}
