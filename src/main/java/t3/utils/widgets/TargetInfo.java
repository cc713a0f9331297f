/*
 * Names the database and collection that a piece of work targets.
 */
package t3.utils.widgets;

/** Something working on one collection of one database. */
public interface TargetInfo {
	String getDatabaseName();

	String getCollectionName();
}
