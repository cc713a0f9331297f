/*
 * Holds the matched keys of a source document and a target document. Either side may be null when
 * that document exists on one side only.
 */
package t3.compare.engine.pairs;

/**
 * The keys of one source document and the target document it matches (the _id value, or a
 * document of the match fields' values); null on the side that has no such document.
 */
public final class DocumentPair {

	private final Object sourceKey;
	private final Object targetKey;

	public DocumentPair(Object sourceKey, Object targetKey) {
		this.sourceKey = sourceKey;
		this.targetKey = targetKey;
	}

	public Object getSourceKey() {
		return sourceKey;
	}

	public Object getTargetKey() {
		return targetKey;
	}

	/** The key shown for the pair (the source's, else the target's). */
	public Object getKey() {
		// For example, a pair (null, 7) shows 7, and a pair (3, 3) shows the source's 3.
		return sourceKey != null ? sourceKey : targetKey;
	}

	@Override
	public String toString() {
		return String.valueOf(getKey());
	}
}
