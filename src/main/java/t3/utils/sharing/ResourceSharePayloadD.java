/*
 * Holds a saved collection query as JSON text and reads its parts back out. Every getter parses
 * the text again with Document.parse, so malformed text throws from each of them except
 * getIndentedDocument, which falls back to the raw text. compose builds the structured form that
 * the getters read, and it always includes a filter key.
 */
package t3.utils.sharing;

import java.time.Instant;
import java.util.Set;

import org.bson.Document;
import org.bson.json.JsonWriterSettings;

import t3.eldanex.gui.bookmark.QueryKind;
import t3.eldanex.gui.store.QueryBookmark;

/**
 * A saved collection query. The text is a JSON document: either
 * {"filter": {..}, "projection": {..}, "sort": {..}, "skip": n, "limit": n} (any key may be left
 * out) or a plain filter document such as {"status": "A"}.
 */
public class ResourceSharePayloadD extends QueryBookmark {

	/**
	 * A parsed document counts as structured only when every top-level key is in this set; one
	 * other key makes the whole document a plain filter.
	 */
	private static final Set<String> PARTS = Set.of("filter", "projection", "sort", "skip", "limit");

	public ResourceSharePayloadD(String queryDocument) {
		// The bookmark's time is the moment this object is built.
		super(queryDocument, Instant.now());
	}

	public static String typeId() {
		return "collectionquery";
	}

	public static String typeName() {
		return typeId();
	}

	@Override
	public QueryKind getKind() {
		return QueryKind.COLLECTION;
	}

	@Override
	public String getTypeId() {
		return typeId();
	}

	/** The query document laid out on several lines (the text as it is when it does not parse). */
	public String getIndentedDocument() {
		try {
			return parse().toJson(JsonWriterSettings.builder().indent(true).build());
		} catch (RuntimeException e) {
			return getPayload();
		}
	}

	/** The parsed query document; an empty text gives an empty document. */
	public Document parse() {
		String text = getPayload().isBlank() ? "{}" : getPayload();
		return Document.parse(text);
	}

	/**
	 * An empty {} is not structured, so it is returned as an empty filter. Example:
	 * {"filter":{"a":1},"limit":10} is structured, giving filter {"a":1} and limit 10;
	 * {"status":"A"} is not, so the whole document is the filter.
	 */
	private boolean isStructured(Document d) {
		return !d.isEmpty() && PARTS.containsAll(d.keySet());
	}

	public Document getFilter() {
		Document d = parse();
		if (!isStructured(d))
			return d;
		Object f = d.get("filter");
		// A structured document whose filter is missing or is not a document gives an empty
		// filter.
		return f instanceof Document fd ? fd : new Document();
	}

	/** The projection, or null when none is set. */
	public Document getProjection() {
		return part("projection");
	}

	/** The sort, or null when none is set. */
	public Document getSort() {
		return part("sort");
	}

	public int getSkip() {
		return number("skip");
	}

	/** 0 means no limit. */
	public int getLimit() {
		return number("limit");
	}

	private Document part(String key) {
		Document d = parse();
		return isStructured(d) && d.get(key) instanceof Document p ? p : null;
	}

	private int number(String key) {
		Document d = parse();
		// Any Number is narrowed with intValue; a missing or non-numeric value, or a plain filter
		// document, gives 0.
		return isStructured(d) && d.get(key) instanceof Number n ? n.intValue() : 0;
	}

	/** Builds the text from its parts; null or blank parts are left out. */
	public static String compose(String filter, String projection, String sort, int skip, int limit) {
		// The filter key is always written, so the result always reads back as structured; a null
		// or blank filter becomes {}. A part that does not parse throws from Document.parse. Skip
		// and limit of 0 or less are left out, which reads back as the same 0.
		Document d = new Document("filter", Document.parse(filter == null || filter.isBlank() ? "{}" : filter));
		if (projection != null && !projection.isBlank())
			d.put("projection", Document.parse(projection));
		if (sort != null && !sort.isBlank())
			d.put("sort", Document.parse(sort));
		if (skip > 0)
			d.put("skip", skip);
		if (limit > 0)
			d.put("limit", limit);
		return d.toJson();
	}
}
