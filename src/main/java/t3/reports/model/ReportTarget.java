/*
 * Read-only description of a finished report: its source, its names and the query it ran with.
 */
package t3.reports.model;

import t3.reports.ReportSource;

/**
 * A finished schema report that can be opened again: where it was taken from and the query it
 * used (a Document, JSON text or null).
 */
public interface ReportTarget {

	ReportSource getSource();

	String getDatabaseName();

	String getSourceName();

	Object getQuery();
}
