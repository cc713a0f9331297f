/*
 * Wraps a MongoDB projection document that is never null; the empty document means every field is
 * returned.
 */
package t3.utils.query;

import java.util.Collection;

import org.bson.Document;

/** The fields a query returns (its projection); none given = all fields. */
public class ReturnFields {
	private final Document projection;

	public ReturnFields() {
		this(new Document());
	}

	public ReturnFields(Document projection) {
		this.projection = projection == null ? new Document() : projection;
	}

	/** Only these fields (and _id). */
	public static ReturnFields of(Collection<String> fields) {
		Document projection = new Document();
		// Each name is included with 1, e.g. [a, b] gives {a: 1, b: 1}; MongoDB still returns _id
		// unless it is excluded.
		fields.forEach(field -> projection.put(field, 1));
		return new ReturnFields(projection);
	}

	public Document toDocument() {
		return projection;
	}
}
