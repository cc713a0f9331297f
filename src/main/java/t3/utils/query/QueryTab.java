/*
 * Lets code read a query tab's filter and projection as the raw JSON text the user typed.
 */
package t3.utils.query;

/** A tab that runs a query: its filter and projection as typed (JSON). */
public interface QueryTab {
	String getFilter();

	String getProjection();
}
