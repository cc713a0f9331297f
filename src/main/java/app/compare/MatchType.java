package app.compare;

/** How a field name is looked up in a document. */
public enum MatchType {
	/** A dotted path from the document's root ("a.b"). */
	ABSOLUTE_PATH,
	/** Every field with that name, at any depth. */
	ANY_OCCURRENCE,
	/** Not applicable (the _id match field): read as an absolute path. */
	N_A
}
