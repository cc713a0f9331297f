/*
 * Keeps the saved JDBC connections in memory and in a pretty-printed JSON file. The file is read
 * once when the store is made. add and remove replace the list entry, rewrite the whole file and
 * then tell every listener. connect opens a session on a named background thread through
 * ConnectionTasks, and getSession opens one directly, showing dialogs on the caller's shell.
 */
package t3.utils.connman;

import t3.utils.json.GsonFactory;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import eldanex.gui.ConnectionTreeActions;
import t3.sqlnosql.connections.SqlConnection;
import t3.sqlnosql.context.SqlConnectionContext;
import t3.sqlnosql.session.SqlSession;
import t3.utils.AppPaths;
import t3.utils.NamedThread;
import t3.utils.connman.events.ConnectionChangeListener;

/** The saved SQL (JDBC) connections, kept in sql-connections.json in the data folder. */
public class SqlConnectionStore {
	private static final Gson GSON = GsonFactory.withAdapters(new GsonBuilder()).setPrettyPrinting().create();
	/**
	 * Created lazily by getInstance on the data-folder file, unless setInstance supplied one
	 * first.
	 */
	private static SqlConnectionStore instance;

	private final Path file;
	/**
	 * Copy-on-write lists let readers iterate while another thread adds or removes without
	 * locking.
	 */
	private final List<SqlConnection> connections = new CopyOnWriteArrayList<>();
	private final List<ConnectionChangeListener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Set when the file existed but could not be parsed, so the next save keeps the old file
	 * instead of overwriting it.
	 */
	private boolean loadFailed;

	public SqlConnectionStore(Path file) {
		this.file = file;
		load();
	}

	public static synchronized SqlConnectionStore getInstance() {
		if (instance == null) {
			instance = new SqlConnectionStore(AppPaths.resolve("sql-connections.json"));
		}
		return instance;
	}

	public static synchronized void setInstance(SqlConnectionStore store) {
		instance = store;
	}

	private void load() {
		connections.clear();
		// A missing file leaves an empty store and is not an error.
		if (!Files.isRegularFile(file)) {
			return;
		}
		try {
			Type type = new TypeToken<List<Map<String, Object>>>() {
			}.getType();
			List<Map<String, Object>> maps = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), type);
			if (maps != null) {
				// If fromMap throws partway through, the entries read before it stay in the list.
				maps.forEach(map -> connections.add(SqlConnection.fromMap(map)));
			}
		} catch (IOException | RuntimeException e) {
			loadFailed = true;
			Logger.error(e, "Could not read the SQL connections from " + file);
		}
	}

	private synchronized void save() {
		List<Map<String, Object>> maps = new ArrayList<>();
		connections.forEach(c -> maps.add(c.toMap()));
		try {
			Files.createDirectories(file.toAbsolutePath().getParent());
			// The unreadable file is renamed once, replacing any earlier .unreadable copy, and the
			// flag is cleared so later saves write normally.
			if (loadFailed) {
				// The file that could not be read is kept beside the new one.
				Files.move(file, file.resolveSibling(file.getFileName() + ".unreadable"), StandardCopyOption.REPLACE_EXISTING);
				loadFailed = false;
			}
			Files.writeString(file, GSON.toJson(maps), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Logger.error(e, "Could not save the SQL connections to " + file);
		}
		// Listeners are told even when writing failed, so the UI follows the in-memory list.
		listeners.forEach(ConnectionChangeListener::connectionsChanged);
	}

	public SqlConnectionStore getSqlConnectionStore() {
		return this;
	}

	public void addListener(ConnectionChangeListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ConnectionChangeListener listener) {
		listeners.remove(listener);
	}

	public List<SqlConnection> getAll() {
		// A copy, so callers cannot change the store without a save.
		return new ArrayList<>(connections);
	}

	/** Saves a new connection or replaces the one with the same id. */
	public void add(SqlConnection connection) {
		// Any entry with the same id is removed first, so an edited connection moves to the end of
		// the list.
		connections.removeIf(c -> c.getId().equals(connection.getId()));
		connections.add(connection);
		save();
	}

	public void remove(UUID id) {
		// Saving and notifying happen only when something was removed.
		if (connections.removeIf(c -> c.getId().equals(id))) {
			save();
		}
	}

	public SqlConnection find(UUID id) {
		for (SqlConnection connection : connections) {
			if (connection.getId().equals(id)) {
				return connection;
			}
		}
		return null;
	}

	/**
	 * Accepts a UUID or its text form; null or text that does not parse gives null instead of an
	 * exception.
	 */
	public SqlConnection findConnection(Object id) {
		if (id instanceof UUID) {
			return find((UUID) id);
		}
		try {
			return id == null ? null : find(UUID.fromString(id.toString()));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Opens a JDBC session on the connection. */
	public SqlConnectionContext handleConnection(SqlConnection connection) throws SQLException {
		// Each call opens a new session, which the returned context holds.
		return new SqlConnectionContext(connection, connection.openSession());
	}

	/** Connects off the UI thread; on failure the error is shown and the future fails. */
	public ListenableFuture<SqlConnectionContext> connect(SqlConnection connection, ConnectTrigger trigger, ConnectionTasks tasks) {
		// A null connection gives a null future, not a failed one, so callers must check.
		if (connection == null) {
			return null;
		}
		// The connection is put on the tasks before the thread starts, so run and showError both
		// see it.
		tasks.setConnection(connection);
		SettableFuture<SqlConnectionContext> future = SettableFuture.create();
		new NamedThread(() -> {
			try {
				Logger.info("Connecting to SQL connection " + connection + " (" + trigger + ")");
				// The future is completed from the worker thread; on failure the dialog is posted
				// first, then the future fails with the same exception.
				future.set(tasks.run());
			} catch (Exception e) {
				tasks.showError(e);
				future.setException(e);
			}
		}, "SQL connect " + connection).start();
		return future;
	}

	/** A session on the first saved connection; null (after an error dialog) when there is none. */
	public SqlSession getDefaultSession(Shell shell) {
		return getSession(shell, SqlServerKind.OTHER);
	}

	/** A session on the first saved connection of that kind of server. */
	public SqlSession getSession(Shell shell, SqlServerKind kind) {
		// The first connection in saved order whose URL matches wins; OTHER matches any jdbc: URL.
		for (SqlConnection connection : connections) {
			if (kind.matches(connection.getUrl())) {
				try {
					return connection.openSession();
				} catch (SQLException e) {
					// MessageDialog is opened directly, so these calls must come from the shell's
					// UI thread.
					MessageDialog.openError(shell, "SQL Connection", "Could not connect to " + connection + ":\n\n" + e.getMessage());
					return null;
				}
			}
		}
		MessageDialog.openInformation(shell, "SQL Connection", "There is no saved SQL connection" + (kind == SqlServerKind.OTHER ? "." : " to a " + kind + " server."));
		return null;
	}

	/** Opens the SQL query tab on the selected tree item (the SQL connection is the tab's import source). */
	public void openSqlTab(Shell shell, Object document, boolean newTab, boolean focus, SqlConnection connection, SqlServerKind kind) {
		ConnectionTreeActions window = ConnectionTreeActions.getInstance();
		// With no ConnectionTreeActions instance nothing happens; otherwise the tab opens for the
		// tree selection.
		if (window != null) {
			window.openSqlTabForSelection();
		}
	}
}
