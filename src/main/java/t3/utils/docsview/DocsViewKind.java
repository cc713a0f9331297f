/*
 * Names the sources a documents view's results can come from.
 */
package t3.utils.docsview;

/** Where a documents view shows results from. */
public enum DocsViewKind {
	COLLECTION, VIEW, SQL_QUERY, AGGREGATION, SHELL, MAP_REDUCE;
}
