/*
 * Holds a saved aggregation query's text and pulls its pipeline out of it. getPipelineText scans
 * for the first balanced bracketed array, and getPipeline parses that array into stage documents.
 * The static and instance type ids and the type name all give "aggregation".
 */
package t3.eldanex.gui.aggregation.editor;

import java.time.Instant;
import java.util.List;

import org.bson.Document;

import t3.eldanex.gui.bookmark.QueryKind;
import t3.eldanex.gui.store.QueryBookmark;

/**
 * A saved aggregation query. The text is either a shell call such as
 * {@code db.getCollection("c").aggregate([ ... ], { ... });} or a bare pipeline array.
 */
public class ResourceSharePayloadB extends QueryBookmark {

	public ResourceSharePayloadB(String text, Instant lastModified) {
		super(text, lastModified);
	}

	public static String typeId() {
		return "aggregation";
	}

	public static String typeName() {
		return typeId();
	}

	@Override
	public QueryKind getKind() {
		return QueryKind.AGGREGATION;
	}

	@Override
	public String getTypeId() {
		return typeId();
	}

	/** The pipeline array text: the first [...] of the text, brackets balanced; "[]" if none. */
	public String getPipelineText() {
		String t = getPayload();
		// Anything before the first '[', such as a db.getCollection(...).aggregate( prefix, is
		// skipped.
		int start = t.indexOf('[');
		if (start < 0)
			return "[]";
		int depth = 0;
		boolean quoted = false;
		char quote = 0;
		for (int i = start; i < t.length(); i++) {
			char c = t.charAt(i);
			// Inside a string literal, brackets don't count. A backslash skips the next character,
			// so an escaped quote does not end the string.
			if (quoted) {
				if (c == '\\')
					i++;
				else if (c == quote)
					quoted = false;
			} else if (c == '"' || c == '\'') {
				quoted = true;
				quote = c;
			} else if (c == '[') {
				depth++;
			} else if (c == ']' && --depth == 0) {
				// Example: in aggregate([{a:[1]}], {}) the depth goes 1, 2, 1, 0. The ']' that
				// brings it to 0 ends the result, so the trailing options are left out.
				return t.substring(start, i + 1);
			}
		}
		// An array that never closes also yields "[]".
		return "[]";
	}

	/** The pipeline stages. */
	public List<Document> getPipeline() {
		// Document.parse needs a document, so the array is wrapped as the value of a key p and
		// read back as a list.
		return Document.parse("{\"p\": " + getPipelineText() + "}").getList("p", Document.class);
	}
}
