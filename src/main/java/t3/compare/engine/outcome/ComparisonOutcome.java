/*
 * Records the result of comparing one document pair: its kind, the pair it came from, the names of
 * the differing fields, and the two documents. The key shown for a result always comes from the
 * pair, so a result is only usable with a non-null pair. The Kind labels double as the text that
 * toString prints, for example "Different 5 [a, b]".
 */
package t3.compare.engine.outcome;

import java.util.Collections;
import java.util.List;

import org.bson.Document;

import t3.compare.engine.pairs.DocumentPair;

/** The result of comparing one pair: equal, different (in which fields), or on one side only. */
public final class ComparisonOutcome {

	public enum Kind {
		EQUAL("Equal"), DIFFERENT("Different"), ONLY_SOURCE("Only in source"), ONLY_TARGET("Only in target");

		/**
		 * Shown text for the kind; the enum constant names are never printed.
		 */
		private final String label;

		Kind(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	private final Kind kind;
	private final DocumentPair pair;
	private final List<String> differentFields;
	private final Document source;
	private final Document target;

	public ComparisonOutcome(Kind kind, DocumentPair pair, List<String> differentFields, Document source, Document target) {
		this.kind = kind;
		this.pair = pair;
		// A null list becomes an empty one, so getDifferentFields and toString never see null.
		this.differentFields = differentFields == null ? Collections.emptyList() : differentFields;
		this.source = source;
		this.target = target;
	}

	public Kind getKind() {
		return kind;
	}

	public Object getKey() {
		// Delegates to the pair, which prefers the source key over the target key.
		return pair.getKey();
	}

	/** The compared fields whose values differ (DIFFERENT only). */
	public List<String> getDifferentFields() {
		return differentFields;
	}

	/** The source document (kept for the pairs that are not equal), or null. */
	public Document getSource() {
		return source;
	}

	public Document getTarget() {
		return target;
	}

	public boolean isEqual() {
		return kind == Kind.EQUAL;
	}

	@Override
	public String toString() {
		// The field list is added only when it is non-empty, so an equal pair prints as just
		// "Equal 5".
		return kind + " " + pair + (differentFields.isEmpty() ? "" : " " + differentFields);
	}
}
