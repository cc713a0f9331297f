/*
 * Checks the geospatial options in a fixed order (bits, then min against max, then
 * 2dsphereIndexVersion, then bucketSize) and returns the first message that applies. Options that
 * are absent or not numbers are skipped here; validateOptions checks their types.
 */
package t3.eldanex.gui.index.support;

import java.util.Optional;

import t3.utils.document.RootDocument;

/** Checks the options of geospatial indexes, and gives the messages of the Geo Options tab. */
public final class GeoOptionsValidator {

	private GeoOptionsValidator() {
	}

	public static Optional<String> validate(RootDocument options) {
		Number bits = IndexDocumentValidator.number(options, "bits");
		// e.g. 0 or 33 is rejected and 26 passes.
		if (bits != null && (bits.intValue() < 1 || bits.intValue() > 32)) {
			return Optional.of(bitPrecisionMessage());
		}
		Number min = IndexDocumentValidator.number(options, "min");
		Number max = IndexDocumentValidator.number(options, "max");
		// Equal bounds fail too: min 5 with max 5 is rejected. The check runs only when both
		// bounds are numbers.
		if (min != null && max != null && min.doubleValue() >= max.doubleValue()) {
			return Optional.of("The lower bound (min) must be less than the upper bound (max).");
		}
		Number sphere = IndexDocumentValidator.number(options, "2dsphereIndexVersion");
		if (sphere != null && (sphere.intValue() < 1 || sphere.intValue() > 3)) {
			return Optional.of("2dsphereIndexVersion must be 1, 2 or 3.");
		}
		Number bucket = IndexDocumentValidator.number(options, "bucketSize");
		// Zero and negative sizes are rejected.
		if (bucket != null && bucket.doubleValue() <= 0) {
			return Optional.of(bucketSizeMessage());
		}
		return Optional.empty();
	}

	public static String bucketSizeMessage() {
		return "Bucket Size must be a number greater than 0.";
	}

	public static String bitPrecisionMessage() {
		return "Bit Precision must be a whole number from 1 to 32.";
	}

	public static String upperBoundMessage() {
		return "Upper Bound must be a number.";
	}

	public static String lowerBoundMessage() {
		return "Lower Bound must be a number.";
	}
}
