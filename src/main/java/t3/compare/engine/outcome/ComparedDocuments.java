/*
 * Holds one pair's source and target documents as read for comparing, together with the keys read
 * back from them. All four values are set once in the constructor; any of them may be null.
 */
package t3.compare.engine.outcome;

import org.bson.Document;

/** A pair's documents as read for comparing, with the keys read back from them (null if absent). */
public final class ComparedDocuments {

	private final Document source;
	private final Document target;
	private final Object sourceKey;
	private final Object targetKey;

	public ComparedDocuments(Document source, Document target, Object sourceKey, Object targetKey) {
		this.source = source;
		this.target = target;
		this.sourceKey = sourceKey;
		this.targetKey = targetKey;
	}

	public Document getSource() {
		return source;
	}

	public Document getTarget() {
		return target;
	}

	public Object getSourceKey() {
		return sourceKey;
	}

	public Object getTargetKey() {
		return targetKey;
	}
}
