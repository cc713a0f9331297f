/*
 * Base of every licence kind. Subclasses supply the type and the visitor dispatch, while this
 * class derives validity, granted features and days left from one optional expiry instant.
 * getStatus is the core, and isValid and grants build on it, so every check reads the clock
 * afresh. Subclasses override isTrial and canGoToFree where they differ.
 */
package t3.common.license;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import t3.utils.Feature;
import t3.utils.LicenseType;
import t3.utils.ProductInfo;

/**
 * The licence in force: its kind, the features it grants and until when. Only the licence
 * server's answer makes one other than NoLicense.
 */
public abstract class LicenseStatus {

	/** How the licence stands. */
	public enum Validity {
		VALID(false),
		/** Ends within EXPIRY_WARNING. */
		EXPIRING(true),
		EXPIRED(true),
		/** No licence at all. */
		NONE(true);

		private final boolean attention;

		Validity(boolean attention) {
			this.attention = attention;
		}

		public boolean needsAttention() {
			return attention;
		}
	}

	public static final Duration EXPIRY_WARNING = Duration.ofDays(3);

	private final ProductInfo product;
	private final Set<Feature> features;
	private final Instant expires;

	protected LicenseStatus(ProductInfo product, Set<Feature> features, Instant expires) {
		this.product = product;
		// Copies into an EnumSet and wraps the copy read-only, so later changes to the caller's
		// set do not show here. EnumSet.copyOf rejects an empty set that is not an EnumSet, hence
		// the empty branch.
		this.features = features.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(EnumSet.copyOf(features));
		this.expires = expires;
	}

	public abstract LicenseType getType();

	public abstract Object accept(LicenseVisitor visitor);

	public boolean isTrial() {
		return false;
	}

	/** Whether one may leave this licence for the free tier (a running trial). */
	public boolean canGoToFree() {
		return false;
	}

	public Validity getStatus() {
		if (getType() == LicenseType.NONE) {
			return Validity.NONE;
		}
		// A null expiry means the licence never ends.
		if (expires == null) {
			return Validity.VALID;
		}
		Instant now = Instant.now();
		if (!now.isBefore(expires)) {
			return Validity.EXPIRED;
		}
		// An end 2 days away falls inside now plus 3 days, so the result is EXPIRING. An end 5
		// days away gives VALID. Reaching the end instant exactly already counts as EXPIRED.
		return now.plus(EXPIRY_WARNING).isBefore(expires) ? Validity.VALID : Validity.EXPIRING;
	}

	/** A licence that is in force now. */
	public boolean isValid() {
		Validity v = getStatus();
		return v == Validity.VALID || v == Validity.EXPIRING;
	}

	/** Whether this licence grants the feature now. */
	public boolean grants(Feature feature) {
		return isValid() && features.contains(feature);
	}

	public Set<Feature> getFeatures() {
		return features;
	}

	/** Whole days left, 0 when ended; -1 for no end. */
	public long getDaysLeft() {
		if (expires == null) {
			return -1;
		}
		// toDays truncates, so 36 hours left gives 1. A past end gives a negative count, which is
		// clamped to 0.
		long days = Duration.between(Instant.now(), expires).toDays();
		return Math.max(0, days);
	}

	public ProductInfo getProduct() {
		return product;
	}

	@Override
	public String toString() {
		return getType() + (expires == null ? "" : " until " + expires);
	}
}
