/*
 * Fixed apart from filter and projection: the static factories set the connection, database,
 * source name and whether it is a view, and the query parts are set afterwards.
 */
package t3.reports;

import java.util.Optional;

import t3.utils.connman.Connection;

/**
 * What a schema report is taken from: a collection or a view on a connection, optionally narrowed
 * by a filter and a projection (JSON text, null for none).
 */
public class ReportSource {
	/**
	 * May be null; getConnection wraps it in an Optional.
	 */
	private final Connection connection;
	private final boolean live;
	private final String databaseName;
	private final String sourceName;
	/**
	 * Set only by the factory used: true from forView, false from forCollection.
	 */
	private final boolean view;
	private String filter;
	private String projection;

	private ReportSource(Connection connection, boolean live, String databaseName, String sourceName, boolean view) {
		this.connection = connection;
		this.live = live;
		this.databaseName = databaseName;
		this.sourceName = sourceName;
		this.view = view;
	}

	/** A collection; live = read from the open connection (not from a saved copy). */
	public static ReportSource forCollection(Connection connection, boolean live, String databaseName, String collectionName) {
		return new ReportSource(connection, live, databaseName, collectionName, false);
	}

	/**
	 * Same as forCollection, except that isView returns true.
	 */
	public static ReportSource forView(Connection connection, boolean live, String databaseName, String viewName) {
		return new ReportSource(connection, live, databaseName, viewName, true);
	}

	public Optional<Connection> getConnection() {
		return Optional.ofNullable(connection);
	}

	public boolean isLive() {
		return live;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public String getSourceName() {
		return sourceName;
	}

	public boolean isView() {
		return view;
	}

	public String getFilter() {
		return filter;
	}

	/**
	 * Stored as given: null means no filter, and nothing is trimmed or parsed here.
	 */
	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getProjection() {
		return projection;
	}

	public void setProjection(String projection) {
		this.projection = projection;
	}
}
