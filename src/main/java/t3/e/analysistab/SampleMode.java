/*
 * Value type for how many documents an analysis reads. The size is clamped when the value is made,
 * and sampleSize turns it into a count for a given total.
 */
package t3.e.analysistab;

/** Which documents an analysis reads: all, a number of them, or a percentage of them. */
public final class SampleMode {

	public enum Kind {
		ALL, COUNT, PERCENTAGE
	}

	private final Kind kind;
	private final int size;

	private SampleMode(Kind kind, int size) {
		this.kind = kind;
		this.size = size;
	}

	public static SampleMode all() {
		return new SampleMode(Kind.ALL, 0);
	}

	public static SampleMode count(int documents) {
		// Counts below 1 become 1.
		return new SampleMode(Kind.COUNT, Math.max(1, documents));
	}

	public static SampleMode percentage(int percent) {
		// Clamped to 1..100, e.g. 150 becomes 100.
		return new SampleMode(Kind.PERCENTAGE, Math.max(1, Math.min(100, percent)));
	}

	public Kind getKind() {
		return kind;
	}

	public int getSize() {
		return size;
	}

	/** How many of the total documents are read, e.g. 10% of 55 gives 6. */
	public long sampleSize(long total) {
		switch (kind) {
		case COUNT:
			// A count above the total reads everything, e.g. 1000 of 300 gives 300.
			return Math.min(size, total);
		case PERCENTAGE:
			// Rounds up, so 1% of 1 document still gives 1.
			return (total * size + 99) / 100;
		default:
			return total;
		}
	}

	@Override
	public String toString() {
		switch (kind) {
		case COUNT:
			return size + " documents";
		case PERCENTAGE:
			return size + "% of the documents";
		default:
			return "all documents";
		}
	}
}
