/*
 * Callbacks for the outcome of a query; the originator string tells who started it.
 */
package t3.utils.query;

import java.util.List;

import org.bson.Document;

/** Told about a query run by the QueryRunner (on the runner's thread). */
public interface QueryListener {
	/** A page of results (or a task's result documents) arrived. */
	void queryDone(String originator, List<Document> documents, long durationMillis);

	/**
	 * Reports the error that stopped the query, with its originator string.
	 */
	void queryFailed(String originator, Throwable error);
}
