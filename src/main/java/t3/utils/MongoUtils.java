/*
 * Converts collation documents into driver Collation objects and derives MongoDB's default index
 * name from an index key document. Both walk the document's entries in their stored order, so the
 * index name follows the order of the keys.
 */
package t3.utils;

import java.util.Map;

import org.bson.Document;

import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CollationAlternate;
import com.mongodb.client.model.CollationCaseFirst;
import com.mongodb.client.model.CollationMaxVariable;
import com.mongodb.client.model.CollationStrength;

/** Small MongoDB helpers: collations from documents, index names from keys. */
public final class MongoUtils {

	private MongoUtils() {
	}

	/**
	 * The driver's Collation of a collation document ({locale: "de", strength: 2, ...}). Throws
	 * when the locale is missing or an option has a wrong type or value.
	 */
	public static Collation toCollation(Document document) throws InvalidCollationException {
		// A null document means no collation, so callers get null rather than an exception.
		if (document == null) {
			return null;
		}
		Object locale = document.get("locale");
		// The locale is checked first because every other option is added to a builder that
		// already carries it.
		if (!(locale instanceof String) || ((String) locale).isEmpty()) {
			throw new InvalidCollationException("A collation needs a locale.");
		}
		Collation.Builder builder = Collation.builder().locale((String) locale);
		try {
			for (Map.Entry<String, Object> entry : document.entrySet()) {
				Object value = entry.getValue();
				// Each known option is cast to the type the builder takes. A wrong type raises
				// ClassCastException and an unknown enum value raises IllegalArgumentException,
				// and the catch below wraps both. For example, strength 2.0 passes as a Number and
				// becomes strength 2.
				switch (entry.getKey()) {
				case "locale":
					break;
				case "caseLevel":
					builder.caseLevel((Boolean) value);
					break;
				case "caseFirst":
					builder.collationCaseFirst(CollationCaseFirst.fromString((String) value));
					break;
				case "strength":
					builder.collationStrength(CollationStrength.fromInt(((Number) value).intValue()));
					break;
				case "numericOrdering":
					builder.numericOrdering((Boolean) value);
					break;
				case "alternate":
					builder.collationAlternate(CollationAlternate.fromString((String) value));
					break;
				case "maxVariable":
					builder.collationMaxVariable(CollationMaxVariable.fromString((String) value));
					break;
				case "normalization":
					builder.normalization((Boolean) value);
					break;
				case "backwards":
					builder.backwards((Boolean) value);
					break;
				// The version key is accepted but not passed to the builder.
				case "version":
					break;
				default:
					throw new InvalidCollationException("Unknown collation option: " + entry.getKey());
				}
			}
		} catch (ClassCastException | IllegalArgumentException e) {
			// Keeps the original exception as the cause, so the message about the bad value
			// survives.
			throw new InvalidCollationException("Invalid collation: " + e.getMessage(), e);
		}
		return builder.build();
	}

	/** The name MongoDB gives an index with these keys: {a: 1, b: -1} gives "a_1_b_-1". */
	public static String generateIndexName(Document keys) {
		// Keys must not be null. For example, {a: 1.0, b: "text"} gives "a_1_b_text", because 1.0
		// is whole and prints as 1.
		StringBuilder name = new StringBuilder();
		for (Map.Entry<String, Object> entry : keys.entrySet()) {
			if (name.length() > 0) {
				name.append('_');
			}
			Object value = entry.getValue();
			// Whole numbers within int range print without a fraction. Fractional or larger values
			// and non-numbers print through String.valueOf, and spaces in the value become
			// underscores.
			String text = value instanceof Number && ((Number) value).doubleValue() == ((Number) value).intValue()
					? String.valueOf(((Number) value).intValue()) : String.valueOf(value);
			name.append(entry.getKey()).append('_').append(text.replace(' ', '_'));
		}
		return name.toString();
	}
}
