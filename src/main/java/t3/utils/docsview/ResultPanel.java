package t3.utils.docsview;

/** A panel showing a query's results. */
public interface ResultPanel {
	/** The documents shown, or null before any results arrived. */
	Object getResults();
}
