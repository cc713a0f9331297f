/*
 * Holds a schema analysis target together with the connection it is read through. AnalysisResult
 * keeps one and rebuilds it without a connection when reading a file. Filter and projection are
 * stored trimmed and are never null, so the Optional getters only have to test for blank text.
 */
package t3.schema;

import java.util.Optional;

import org.eclipse.swt.graphics.Color;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;

/**
 * What a schema analysis looks at: a collection or view of a database, optionally narrowed by a
 * filter and a projection (JSON text, empty for none), and the connection it is read through.
 */
public class MainWindow {

	private Connection connection;
	/**
	 * False unless set by the full constructor or by attachConnection.
	 */
	private boolean connectionForeignOwned;
	private final String databaseName;
	private String collectionName;
	private final boolean view;
	/**
	 * An empty string, not null, means no filter; getFilter turns it into an empty Optional.
	 */
	private String filter = "";
	private String projection = "";

	public MainWindow(String databaseName, String collectionName, boolean view) {
		this.databaseName = databaseName;
		this.collectionName = collectionName;
		this.view = view;
	}

	public MainWindow(Connection connection, String databaseName, String collectionName, boolean view, String filter,
			String projection) {
		this(databaseName, collectionName, view);
		this.connection = connection;
		// A connection handed in here always counts as foreign-owned.
		this.connectionForeignOwned = true;
		setFilter(filter);
		setProjection(projection);
	}

	public Optional<Connection> getConnectionOptional() {
		return Optional.ofNullable(connection);
	}

	/**
	 * Uses the connection from now on; a foreign-owned one belongs to the connection tree and is
	 * not closed with the tab. The store, when given, is where the connection is looked up again.
	 */
	public void attachConnection(ConnectionManager store, Connection connection, boolean foreignOwned) {
		this.connection = connection;
		this.connectionForeignOwned = foreignOwned;
	}

	public boolean isConnectionForeignOwned() {
		return connectionForeignOwned;
	}

	/** Takes the open connection of the same id if the one held was closed and opened again. */
	public void refreshConnection(ConnectionManager store) {
		// Nothing happens without a store or a connection, or while the held connection is still
		// open.
		if (connection == null || store == null || !connection.isClosed()) {
			return;
		}
		for (Connection open : store.getConnections()) {
			// Matches by id and skips closed connections. If none is open, the closed one is kept.
			if (open.getId().equals(connection.getId()) && !open.isClosed()) {
				connection = open;
				return;
			}
		}
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public String getCollectionName() {
		return collectionName;
	}

	/**
	 * Only the name changes; the database and the view flag stay as they are.
	 */
	public void renameCollection(String newName) {
		collectionName = newName;
	}

	public boolean isView() {
		return view;
	}

	public Optional<String> getFilter() {
		// isBlank also treats whitespace-only text as no filter.
		return filter.isBlank() ? Optional.empty() : Optional.of(filter);
	}

	public void setFilter(String filter) {
		// null becomes "", and " {a: 1} " becomes "{a: 1}".
		this.filter = filter == null ? "" : filter.trim();
	}

	public Optional<String> getProjection() {
		return projection.isBlank() ? Optional.empty() : Optional.of(projection);
	}

	public void setProjection(String projection) {
		this.projection = projection == null ? "" : projection.trim();
	}

	/** The connection's colour, or null (the default look). */
	public Color getColor() {
		// No connection, or a connection without an appearance, gives null.
		return connection == null || connection.getAppearance() == null ? null : connection.getAppearance().getColor();
	}
}
