/*
 * Holds a collection tab's query state and turns it into driver calls. The three JSON texts are
 * parsed on demand, so bad text surfaces as QueryParseException at fetch or count time; validate
 * checks them up front. Paging works inside the skip/limit window. fetchPage asks the server for
 * at most getPageLimit documents, starting at getPageStart. count gives the total that hasNextPage
 * and describePage compare against. The setters clamp their input, keeping skip, limit and page
 * non-negative and pageSize positive.
 */
package eldanex.gui;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.json.JsonParseException;

import com.google.common.base.Strings;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.CountOptions;

/**
 * The query of a collection tab: filter, projection and sort as JSON text (shell syntax allowed:
 * unquoted keys, ObjectId("..."), ISODate("...")), skip and limit (0 = no limit), the page size
 * and the page shown. Pages are cut from the documents the skip and limit select.
 */
public final class CollectionQuery {

	/** A query text that is not valid JSON; the message names the field and the parser's reason. */
	public static final class QueryParseException extends Exception {
		private static final long serialVersionUID = 1L;
		private final String field;

		public QueryParseException(String field, String reason) {
			super(field + ": " + reason);
			this.field = field;
		}

		public String getField() {
			return field;
		}
	}

	/**
	 * Defaults: match all, no projection or sort, no skip or limit, 50 per page, first page.
	 */
	private String filter = "{}";
	private String projection = "";
	private String sort = "";
	private int skip;
	private int limit;
	private int pageSize = 50;
	private int page;

	public CollectionQuery copy() {
		CollectionQuery copy = new CollectionQuery();
		copy.filter = filter;
		copy.projection = projection;
		copy.sort = sort;
		copy.skip = skip;
		copy.limit = limit;
		copy.pageSize = pageSize;
		copy.page = page;
		return copy;
	}

	/** The text as a document; blank text is an empty document. */
	public static Document parse(String field, String text) throws QueryParseException {
		// Null, empty or whitespace-only text means no constraint.
		if (Strings.isNullOrEmpty(text) || text.trim().isEmpty()) {
			return new Document();
		}
		try {
			return Document.parse(text);
		} catch (JsonParseException | IllegalArgumentException | ClassCastException e) {
			// The parser's message can be null, in which case a fixed reason is used; the field
			// name is also kept apart for getField.
			throw new QueryParseException(field, e.getMessage() == null ? "not a JSON document" : e.getMessage());
		}
	}

	public Document parseFilter() throws QueryParseException {
		return parse("Filter", filter);
	}

	public Document parseProjection() throws QueryParseException {
		return parse("Projection", projection);
	}

	public Document parseSort() throws QueryParseException {
		return parse("Sort", sort);
	}

	/** Checks all three texts; throws the first parse error. */
	public void validate() throws QueryParseException {
		parseFilter();
		parseProjection();
		parseSort();
	}

	/** The number of documents the page starts after (skip plus the pages before). */
	public int getPageStart() {
		// This is an offset into the collection, not into the result: skip 10, page 2 and page
		// size 50 give 110.
		return skip + page * pageSize;
	}

	/** How many documents the current page may hold (limit taken into account). */
	public int getPageLimit() {
		// With no limit, every page may be full.
		if (limit <= 0) {
			return pageSize;
		}
		// The part of the limit left for this page, capped at one page: limit 120 with page size
		// 50 gives 50, 50 and 20 for pages 0 to 2, and 0 from page 3 on.
		return Math.max(0, Math.min(pageSize, limit - page * pageSize));
	}

	/** The documents of the current page. */
	public List<Document> fetchPage(MongoCollection<Document> collection) throws QueryParseException {
		List<Document> result = new ArrayList<>();
		int pageLimit = getPageLimit();
		// The page lies past the end of the limit, so no query is sent.
		if (pageLimit == 0) {
			return result;
		}
		// The filter is parsed first, so a bad filter throws before the projection and sort are
		// checked.
		FindIterable<Document> find = collection.find(parseFilter()).skip(getPageStart()).limit(pageLimit);
		Document projectionDoc = parseProjection();
		// Empty projection and sort documents are left off instead of being sent.
		if (!projectionDoc.isEmpty()) {
			find.projection(projectionDoc);
		}
		Document sortDoc = parseSort();
		if (!sortDoc.isEmpty()) {
			find.sort(sortDoc);
		}
		find.into(result);
		return result;
	}

	/** The number of documents the query selects (skip and limit applied). */
	public long count(MongoCollection<Document> collection) throws QueryParseException {
		// Counts over the same skip/limit window the pages use, so the total matches what paging
		// can reach.
		CountOptions options = new CountOptions().skip(skip);
		if (limit > 0) {
			options.limit(limit);
		}
		return collection.countDocuments(parseFilter(), options);
	}

	/** True when a page follows the current one, given the query's total count. */
	public boolean hasNextPage(long total) {
		// Widened to long before multiplying, so a large page times pageSize can't overflow int.
		// Page 1, size 50, total 123: 100 < 123, so a next page exists.
		return (long) (page + 1) * pageSize < total;
	}

	public boolean hasPreviousPage() {
		return page > 0;
	}

	public void nextPage() {
		page++;
	}

	public void previousPage() {
		if (page > 0) {
			page--;
		}
	}

	/** "Documents 1 to 50 of 123" (numbers within the query's own result). */
	public String describePage(int shown, long total) {
		if (shown == 0) {
			// A positive total with nothing shown means the page index lies beyond the last
			// result.
			return "No documents" + (total > 0 ? " on this page of " + total : "");
		}
		// Numbers are 1-based within the result and ignore skip: page 2, size 50 and 23 shown give
		// "Documents 101 to 123 of 123".
		int first = page * pageSize + 1;
		return "Documents " + first + " to " + (first + shown - 1) + " of " + total;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		// Null becomes empty text, which parse treats as an empty document, so a null filter
		// matches everything.
		this.filter = Strings.nullToEmpty(filter);
	}

	public String getProjection() {
		return projection;
	}

	public void setProjection(String projection) {
		this.projection = Strings.nullToEmpty(projection);
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = Strings.nullToEmpty(sort);
	}

	public int getSkip() {
		return skip;
	}

	public void setSkip(int skip) {
		this.skip = Math.max(0, skip);
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = Math.max(0, limit);
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		// A zero or negative size falls back to 50 rather than being rejected.
		this.pageSize = pageSize > 0 ? pageSize : 50;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = Math.max(0, page);
	}
}
