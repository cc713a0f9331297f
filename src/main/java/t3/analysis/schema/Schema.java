/*
 * Holds four values fixed at construction and returns them through the ReportTarget getters,
 * without checking them. The query is kept as a plain Object, so its form is set by whoever builds
 * the Schema.
 */
package t3.analysis.schema;

import t3.reports.ReportSource;
import t3.reports.model.ReportTarget;

/** A query on an analysed collection or view, e.g. the documents holding one field. */
public class Schema implements ReportTarget {

	private final ReportSource source;
	private final String databaseName;
	private final String sourceName;
	private final Object query;

	public Schema(ReportSource source, String databaseName, String sourceName, Object query) {
		this.source = source;
		this.databaseName = databaseName;
		this.sourceName = sourceName;
		this.query = query;
	}

	@Override
	public ReportSource getSource() {
		return source;
	}

	@Override
	public String getDatabaseName() {
		return databaseName;
	}

	@Override
	public String getSourceName() {
		return sourceName;
	}

	@Override
	public Object getQuery() {
		return query;
	}
}
