/*
 * Three ways a result view can lay out query results.
 */
package t3.utils.settings;

/** How query results are shown. */
public enum ResultViewMode {
	TREE,
	TABLE,
	JSON
}
