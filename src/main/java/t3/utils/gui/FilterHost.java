package t3.utils.gui;

/** A view searched from a {@link FilterBar}. */
public interface FilterHost {
	/**
	 * Looks for items whose name holds the text (the case counts only with matchCase); with
	 * filter, only the matches stay shown. Returns how many matched.
	 */
	int searchItems(String text, boolean matchCase, boolean filter);
}
