/*
 * Holds a find (filter, projection, sort, skip, limit) and keeps its three forms consistent. A
 * driver FindIterable, the find command and shell code are each built from the same fields with
 * the same rules. Null projection or sort and a skip or limit of 0 or less are left out
 * everywhere. count works out the same number without reading documents.
 */
package t3.utils.execution.queries;

import org.bson.Document;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;

/**
 * A find: filter, projection, sort, skip and limit (0 = no limit).
 */
public class FindQuery extends ExecutedQuery {

	private final Document filter;
	private final Document projection;
	private final Document sort;
	private final int skip;
	private final int limit;

	public FindQuery(String collectionName, String sql, Document filter, Document projection, Document sort, int skip,
			int limit) {
		super(collectionName, sql);
		// A null filter becomes an empty document, which matches every document; the other parts
		// keep null as "not set".
		this.filter = filter == null ? new Document() : filter;
		this.projection = projection;
		this.sort = sort;
		this.skip = skip;
		this.limit = limit;
	}

	public Document getFilter() {
		return filter;
	}

	/** The projection, or null for all fields. */
	public Document getProjection() {
		return projection;
	}

	/** The sort, or null. */
	public Document getSort() {
		return sort;
	}

	public int getSkip() {
		return skip;
	}

	public int getLimit() {
		return limit;
	}

	/** The find with all its options, for callers that page through it. */
	public FindIterable<Document> find() {
		// getCollection throws if the query is not bound.
		FindIterable<Document> find = getCollection().find(filter);
		if (projection != null) {
			find.projection(projection);
		}
		if (sort != null) {
			find.sort(sort);
		}
		// Only positive values are passed on, so 0 or a negative skip or limit means none.
		if (skip > 0) {
			find.skip(skip);
		}
		if (limit > 0) {
			find.limit(limit);
		}
		return find;
	}

	@Override
	public MongoCursor<Document> openCursor() {
		return find().iterator();
	}

	/** Number of documents the query returns. */
	public long count() {
		// The server counts only filter matches; skip and limit are applied here. Example: 10
		// matches, skip 3, limit 5 gives max(0, 7) = 7, then min(7, 5) = 5. With 2 matches and
		// skip 3, the result is 0.
		long n = getCollection().countDocuments(filter);
		n = Math.max(0, n - skip);
		return limit > 0 ? Math.min(n, limit) : n;
	}

	@Override
	public Document toCommand() {
		Document command = new Document("find", getCollectionName()).append("filter", filter);
		if (projection != null) {
			command.append("projection", projection);
		}
		if (sort != null) {
			command.append("sort", sort);
		}
		if (skip > 0) {
			command.append("skip", skip);
		}
		if (limit > 0) {
			command.append("limit", limit);
		}
		return command;
	}

	@Override
	public String toShellCode() {
		// The projection goes in as find's second argument, and the options follow as chained
		// calls in the order sort, skip, limit.
		StringBuilder code = new StringBuilder(collectionCode()).append(".find(").append(json(filter));
		if (projection != null) {
			code.append(", ").append(json(projection));
		}
		code.append(")");
		if (sort != null) {
			code.append(".sort(").append(json(sort)).append(")");
		}
		if (skip > 0) {
			code.append(".skip(").append(skip).append(")");
		}
		if (limit > 0) {
			code.append(".limit(").append(limit).append(")");
		}
		return code.toString();
	}
}
