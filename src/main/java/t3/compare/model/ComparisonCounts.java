/*
 * Tallies the outcomes in a ComparisonStats by kind, together with the stats' skipped count, and
 * formats them as one summary line for the status label and the log.
 */
package t3.compare.model;

import app.compare.ComparisonStats;
import t3.compare.engine.outcome.ComparisonOutcome;

/** How many pairs of a comparison were equal, different, or on one side only. */
public final class ComparisonCounts {

	public final int equal;
	public final int different;
	public final int onlySource;
	public final int onlyTarget;
	public final long skipped;

	private ComparisonCounts(int equal, int different, int onlySource, int onlyTarget, long skipped) {
		this.equal = equal;
		this.different = different;
		this.onlySource = onlySource;
		this.onlyTarget = onlyTarget;
		this.skipped = skipped;
	}

	public static ComparisonCounts of(ComparisonStats stats) {
		int[] n = new int[4];
		if (stats.getResults() != null) {
			for (Object o : stats.getResults()) {
				// Counts are indexed by Kind ordinal, so the array order assumes EQUAL, DIFFERENT,
				// ONLY_SOURCE, ONLY_TARGET; reordering the enum would swap the counts.
				n[((ComparisonOutcome) o).getKind().ordinal()]++;
			}
		}
		// With no results at all, every kind count stays 0 while skipped still comes from the
		// stats.
		return new ComparisonCounts(n[0], n[1], n[2], n[3], stats.getSkippedCount());
	}

	@Override
	public String toString() {
		// The skipped part is added only when skipped is positive, for example "3 equal, 1
		// different, 0 only in source, 0 only in target".
		return equal + " equal, " + different + " different, " + onlySource + " only in source, " + onlyTarget
				+ " only in target" + (skipped > 0 ? ", " + skipped + " skipped (changed while comparing)" : "");
	}
}
