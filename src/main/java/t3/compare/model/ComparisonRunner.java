/*
 * Compares collection pairs in stages. First, compare reads the key of every filtered document on
 * each side. Next, pair matches those keys into document pairs. Finally, a PairRetriever reads and
 * compares the pairs in batches, and the counts and outcomes land in a ComparisonStats.
 * runComparisons runs every config of a job, one after another, on a single background thread. It
 * goes through compareWith, which turns a missing connection or a thrown RuntimeException into
 * stats holding an error, so one failing pair does not stop the rest. After the loop it closes
 * connections opened for the run, logs each pair and opens the results tab on the UI thread.
 */
package t3.compare.model;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bson.Document;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCursor;

import app.compare.CollectionConfig;
import app.compare.CompareMode;
import app.compare.ComparisonConfig;
import app.compare.ComparisonStats;
import app.compare.FieldList;
import app.compare.PairComparer;
import app.compare.PairRetriever;
import eldanex.gui.ConnectionTreeActions;
import t3.compare.engine.outcome.ComparisonOutcome;
import t3.compare.engine.pairs.DocumentPair;
import t3.compare.ui.ComparisonResultsTab;
import t3.utils.NamedThread;
import t3.utils.connman.Connection;
import t3.utils.documents.comparison.DocumentEquality;

/**
 * Compares collection pairs: the keys of both sides are read and matched into document pairs,
 * then each pair is read and compared (in batches of the config's batch size). Results are shown
 * in a results tab of the main window.
 */
public class ComparisonRunner {

	/**
	 * When null, runComparisons only logs its results and opens no results tab.
	 */
	private final ConnectionTreeActions window;

	public ComparisonRunner(ConnectionTreeActions window) {
		this.window = window;
	}

	/** Compares one collection pair (blocking; call it off the UI thread). */
	public ComparisonStats compare(Connection source, Connection target, ComparisonConfig config, BooleanSupplier cancelled) {
		ComparisonStats stats = new ComparisonStats(config);
		stats.setStartTime(Instant.now());
		PairComparer comparer = new PairComparer(config);
		// Both key lists are read in full before any pair is compared, so the counts and the
		// matched and unmatched sets cover the whole filtered collections even if a comparison is
		// cancelled later.
		List<Object> sourceKeys = readKeys(source, config.getSourceConfig(), comparer);
		List<Object> targetKeys = readKeys(target, config.getTargetConfig(), comparer);
		stats.setSourceCount(sourceKeys.size());
		stats.setTargetCount(targetKeys.size());

		List<DocumentPair> pairs = pair(sourceKeys, targetKeys, config.isNumbersEqual(), config.isTreatNullAsMissing());
		Set<Object> matched = new LinkedHashSet<>();
		Set<Object> unmatched = new LinkedHashSet<>();
		// A pair with both keys counts as matched, and a pair with one side only counts as
		// unmatched; the LinkedHashSets drop a repeated key and keep first-seen order.
		for (DocumentPair pair : pairs) {
			(pair.getSourceKey() != null && pair.getTargetKey() != null ? matched : unmatched).add(pair.getKey());
		}
		stats.setMatchedKeys(matched);
		stats.setUnmatchedKeys(unmatched);

		// In SPECIFIC_FIELDS mode the retriever gets the list of fields to compare; in every other
		// mode it gets the ignored-fields list.
		FieldList fields = config.getCompareMode() == CompareMode.SPECIFIC_FIELDS ? config.getComparisonFields()
				: config.getIgnoredFields();
		PairRetriever retriever = new PairRetriever(pairs, source, target, fields, config);
		List<ComparisonOutcome> results = new ArrayList<>();
		// A batch size of zero or below becomes 1 so the loop always advances; with 5 pairs and
		// batch size 2 the ranges start at 0, 2 and 4.
		int batch = Math.max(1, config.getBatchSize());
		for (int first = 0; first < pairs.size(); first += batch) {
			// Cancellation is checked only between batches, so a batch already requested always
			// finishes first.
			if (cancelled != null && cancelled.getAsBoolean()) {
				retriever.interrupt();
				break;
			}
			// Each object retrieveRange returns is cast to ComparisonOutcome, so anything else
			// would throw ClassCastException here.
			for (Object o : retriever.retrieveRange(first, batch)) {
				results.add((ComparisonOutcome) o);
			}
		}
		stats.setResults(results);
		stats.setProcessedCount(results.size());
		// When not cancelled, pairs without an outcome count as skipped, and the run is completed;
		// when cancelled, skipped is 0. For example, 10 pairs cancelled after 4 outcomes gives 4 +
		// 0 ≠ 10, so completed is false; 10 pairs with 9 outcomes and no cancel gives skipped 1
		// and completed true.
		stats.setSkippedCount(cancelled != null && cancelled.getAsBoolean() ? 0 : pairs.size() - results.size());
		stats.setDifferenceCount(results.stream().filter(r -> !r.isEqual()).count());
		stats.setCompleted(results.size() + stats.getSkippedCount() == pairs.size());
		stats.setEndTime(Instant.now());
		return stats;
	}

	/**
	 * Queries the side's collection with its side filter and a key-only projection, turning each
	 * document into its key through the comparer; the try-with-resources closes the cursor even
	 * when a read throws.
	 */
	private static List<Object> readKeys(Connection connection, CollectionConfig side, PairComparer comparer) {
		List<Object> keys = new ArrayList<>();
		try (MongoCursor<Document> cursor = PairComparer.collection(connection, side).find(comparer.sideFilter(side))
				.projection(comparer.keyProjection()).iterator()) {
			while (cursor.hasNext()) {
				keys.add(comparer.keyOf(cursor.next()));
			}
		}
		return keys;
	}

	/** Source keys in order (with their target match, if any), then the keys only in the target. */
	static List<DocumentPair> pair(List<Object> sourceKeys, List<Object> targetKeys, boolean numbersEqual, boolean nullAsMissing) {
		Map<Object, Deque<Object>> targets = new LinkedHashMap<>();
		for (Object key : targetKeys) {
			targets.computeIfAbsent(DocumentEquality.lookupKey(key, numbersEqual, nullAsMissing), k -> new ArrayDeque<>()).add(key);
		}
		List<DocumentPair> pairs = new ArrayList<>();
		for (Object key : sourceKeys) {
			Deque<Object> match = targets.get(DocumentEquality.lookupKey(key, numbersEqual, nullAsMissing));
			// No queue, or one already emptied by earlier source keys, makes this a source-only
			// pair.
			pairs.add(new DocumentPair(key, match == null || match.isEmpty() ? null : match.poll()));
		}
		for (Deque<Object> rest : targets.values()) {
			for (Object key : rest) {
				pairs.add(new DocumentPair(null, key));
			}
		}
		return pairs;
	}

	/**
	 * Compares every pair of the job off the UI thread, with the given connections (a pair's
	 * connection is looked up by id among them), then shows the results under the title. Unless
	 * sharedConnections, the connections were opened for this run and are closed when it ends.
	 */
	public void runComparisons(List<Connection> left, List<Connection> right, CollectionPairs pairs, boolean sharedConnections,
			String title, Instant started) {
		// find searches this combined list, so a config's connection id may belong to either side.
		List<Connection> all = new ArrayList<>(left);
		all.addAll(right);
		// All configs run in order on this one named thread, and runComparisons returns as soon as
		// the thread is started.
		new NamedThread(() -> {
			List<ComparisonStats> results = new ArrayList<>();
			try {
				for (ComparisonConfig config : pairs.getPairs()) {
					results.add(compareWith(all, config));
				}
			} finally {
				if (!sharedConnections) {
					for (Connection connection : all) {
						try {
							connection.close();
						} catch (RuntimeException e) {
							Logger.warn(e, "Closing a compare connection failed");
						}
					}
				}
			}
			for (ComparisonStats stats : results) {
				// Each config's stats are logged as its counts, or as its error list when that
				// list is not empty.
				Logger.info("Compare {} started {}: {}", title, started, stats.getErrors().isEmpty()
						? ComparisonCounts.of(stats) : stats.getErrors());
			}
			// Without a window or with a disposed shell the results are only logged; the second
			// isDisposed check inside asyncExec covers a shell disposed between scheduling and
			// running.
			Shell shell = window == null ? null : window.getShell();
			if (shell != null && !shell.isDisposed()) {
				shell.getDisplay().asyncExec(() -> {
					if (!shell.isDisposed()) {
						ComparisonResultsTab.open(window, title, results);
					}
				});
			}
		}, "compare " + title).start();
	}

	/**
	 * The cancel supplier passed to compare always answers false, so a job run from here always
	 * goes through every batch.
	 */
	private ComparisonStats compareWith(List<Connection> connections, ComparisonConfig config) {
		Connection source = find(connections, config.getSourceConfig().getConnectionId());
		Connection target = find(connections, config.getTargetConfig().getConnectionId());
		if (source == null || target == null) {
			ComparisonStats stats = new ComparisonStats(config);
			// Only the source is named when both connections are missing.
			stats.getErrors().add("The " + (source == null ? "source" : "target") + " connection is not available.");
			return stats;
		}
		try {
			return compare(source, target, config, () -> false);
		} catch (RuntimeException e) {
			Logger.warn(e, "Comparison failed");
			ComparisonStats stats = new ComparisonStats(config);
			stats.getErrors().add(e.getMessage() == null ? e.toString() : e.getMessage());
			return stats;
		}
	}

	/**
	 * Linear search returning the first non-null connection whose id equals id, or null when none
	 * does.
	 */
	private static Connection find(List<Connection> connections, UUID id) {
		for (Connection connection : connections) {
			if (connection != null && connection.getId().equals(id)) {
				return connection;
			}
		}
		return null;
	}
}
