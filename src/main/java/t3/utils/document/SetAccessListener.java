package t3.utils.document;

/** How arrays are matched when documents are matched (see {@link MatchOptions}). */
public enum SetAccessListener {
	/** Same elements in the same order. */
	EXACT,
	/** Same elements in any order. */
	ANY_ORDER,
	/** Every element of one is in the other. */
	CONTAINS;
}
