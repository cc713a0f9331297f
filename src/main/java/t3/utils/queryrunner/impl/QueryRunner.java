/*
 * Submits MongoDB finds, batches of finds and QueryTask work to a pool of daemon threads, so each
 * call returns at once. Every job goes through run, which times it and reports queryDone or
 * queryFailed under an originator name. The removed set is the shared state: removeListener adds
 * to it, run checks it before each report, and every new submission takes the listener out of it
 * again.
 */
package t3.utils.queryrunner.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;

import t3.utils.connman.Connection;
import t3.utils.query.QueryListener;
import t3.utils.query.QueryTask;
import t3.utils.query.ReturnFields;

/**
 * Runs queries and query tasks off the UI thread and tells their listeners. A listener that was
 * removed meanwhile is not told.
 */
public class QueryRunner {
	/** taskOptions flag: count nothing, only fetch. */
	public static final int NO_COUNT = 1;
	/**
	 * A cached pool makes a new thread when none is idle, so a slow query does not delay later
	 * ones. Daemon threads let the program exit while queries are still running.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "Query runner");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Written and read from different threads, hence the concurrent set.
	 */
	private final Set<QueryListener> removed = ConcurrentHashMap.newKeySet();

	public boolean query(Connection connection, String database, String collection, QueryListener listener, String queryJson, int limit, int skip,
			ReturnFields fields, int taskOptions) {
		return query(connection, database, collection, listener, queryJson, true, limit, skip, fields, taskOptions);
	}

	/** Like query, but refuses (false) when the connection is closed. */
	public boolean queryChecked(Connection connection, String database, String collection, QueryListener listener, String queryJson, int limit,
			int skip, ReturnFields fields, int taskOptions) {
		// The && chain stops at the first false, so a null or disconnected connection returns
		// false without parsing the filter or calling the listener.
		return connection != null && connection.isConnected() && query(connection, database, collection, listener, queryJson, limit, skip, fields, taskOptions);
	}

	public boolean queryChecked(Connection connection, String database, String collection, QueryListener listener, String queryJson, boolean hasId,
			int limit, int skip, ReturnFields fields, int taskOptions) {
		return connection != null && connection.isConnected()
				&& query(connection, database, collection, listener, queryJson, hasId, limit, skip, fields, taskOptions);
	}

	/**
	 * Starts a find with the filter (JSON text, empty = all), skip and limit (0 = none); without
	 * hasId the _id field is left out. False when the filter is not valid JSON (the listener is
	 * told).
	 */
	public boolean query(Connection connection, String database, String collection, QueryListener listener, String queryJson, boolean hasId,
			int limit, int skip, ReturnFields fields, int taskOptions) {
		Document filter;
		try {
			// A null or blank filter becomes an empty Document, which matches every document.
			// Parsing happens on the caller's thread, so a bad filter is reported before any job
			// is queued.
			filter = queryJson == null || queryJson.isBlank() ? new Document() : Document.parse(queryJson);
		} catch (RuntimeException e) {
			listener.queryFailed("query", e);
			return false;
		}
		// Undoes an earlier removeListener, so the results of this new query reach the listener.
		removed.remove(listener);
		executor.submit(() -> run(listener, "query", () -> {
			MongoCollection<Document> coll = connection.getDatabase(database).getCollection(collection);
			// Built as a new Document so that putting _id below leaves the ReturnFields result
			// unchanged.
			Document projection = new Document(fields == null ? new Document() : fields.toDocument());
			if (!hasId) {
				projection.put("_id", 0);
			}
			// A negative skip or limit is raised to 0, and the driver reads limit 0 as no limit.
			// For example, limit -5 returns every match.
			FindIterable<Document> find = coll.find(filter).skip(Math.max(skip, 0)).limit(Math.max(limit, 0));
			if (!projection.isEmpty()) {
				find.projection(projection);
			}
			return find.into(new ArrayList<>());
		}));
		return true;
	}

	/** Runs the queries (JSON filters) one after the other; each result goes to the listener. */
	public void executeBatch(Connection connection, String database, String collection, QueryListener listener, List queries) {
		// Uses the originator "batch" and, through the next overload, stops at the first failing
		// query.
		executeBatch(connection, database, collection, listener, queries, "batch");
	}

	public void executeBatch(Connection connection, String database, String collection, QueryListener listener, List queries, String batchGroupSeq) {
		executeBatch(connection, database, collection, listener, queries, batchGroupSeq, true);
	}

	public void executeBatch(Connection connection, String database, String collection, QueryListener listener, List queries, boolean stopOnError,
			boolean continueOnError) {
		// Stops only when stopOnError is true and continueOnError is false. For example, true and
		// true together run every query.
		executeBatch(connection, database, collection, listener, queries, "batch", stopOnError && !continueOnError);
	}

	private void executeBatch(Connection connection, String database, String collection, QueryListener listener, List<?> queries, String originator,
			boolean stopOnError) {
		removed.remove(listener);
		executor.submit(() -> {
			for (Object query : queries) {
				// Each element is turned into text with String.valueOf and parsed inside the job,
				// so a bad element is reported as a failed query. It then either ends the batch or
				// is skipped; queries after a stopping failure never run.
				boolean ok = run(listener, originator,
						() -> connection.getDatabase(database).getCollection(collection).find(Document.parse(String.valueOf(query))).into(new ArrayList<>()));
				if (!ok && stopOnError) {
					return;
				}
			}
		});
	}

	public void executeTask(Connection connection, String database, String collection, QueryListener listener, QueryTask task) {
		// The task's name becomes the originator that the listener receives.
		executeTask(connection, database, collection, listener, task, task.getName());
	}

	public void executeTask(Connection connection, String database, String collection, QueryListener listener, QueryTask task, String originator) {
		removed.remove(listener);
		executor.submit(() -> run(listener, originator, () -> task.execute(connection.getDatabase(database).getCollection(collection))));
	}

	public boolean executeTaskChecked(Connection connection, String database, String collection, QueryListener listener, QueryTask task, String originator) {
		// Refuses before anything is submitted, so a false result means no listener call.
		if (connection == null || !connection.isConnected()) {
			return false;
		}
		executeTask(connection, database, collection, listener, task, originator);
		return true;
	}

	/** Its pending results are dropped. */
	public void removeListener(QueryListener listener) {
		// Running work is not cancelled; run only skips the report. The listener's next query,
		// batch or task takes it out of the set again.
		removed.add(listener);
	}

	private interface Work {
		List<Document> run() throws Exception;
	}

	/**
	 * Measures wall-clock milliseconds around the work and returns whether it succeeded, which the
	 * batch loop uses to decide whether to go on. Listener calls happen on the pool thread.
	 */
	private boolean run(QueryListener listener, String originator, Work work) {
		long start = System.currentTimeMillis();
		try {
			List<Document> documents = work.run();
			if (!removed.contains(listener)) {
				listener.queryDone(originator, documents, System.currentTimeMillis() - start);
			}
			return true;
		} catch (Exception e) {
			// Every failure is logged at debug level, even when the listener is no longer told.
			Logger.debug(e, "Query failed");
			if (!removed.contains(listener)) {
				listener.queryFailed(originator, e);
			}
			return false;
		}
	}
}
