/*
 * Holds the saved connections and the ids of recently used ones, read from a JSON file at
 * construction and written back whole after each change. It also tracks the open Connection
 * objects. Opening goes through ConnectionFactory, which hands each opened connection back through
 * opened, so it is registered and marked recent. Background connects share one future per id.
 * disconnect closes a client only when no other open connection still uses it.
 */
package t3.utils.connman;

import t3.utils.json.GsonFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import t3.utils.AppPaths;
import t3.utils.NamedThread;
import t3.utils.connman.events.ConnectionChangeListener;
import t3.utils.connman.events.ConnectionEventCallback;
import t3.utils.help.HelpTopic;
import t3.utils.shortcuts.Shortcut;

/**
 * The saved MongoDB connections (kept in connections.json in the data folder, with the recently
 * used ones) and the open connections. Listeners hear about every change of the saved ones.
 */
public class ConnectionManager {
	/** Topics whose keys may also be quick-connect keys of saved connections. */
	public static final Set<HelpTopic> HELP_TOPICS = EnumSet.allOf(HelpTopic.class);
	/**
	 * The most ids the recent list keeps; markRecent drops older ones beyond it.
	 */
	private static final int RECENT_LIMIT = 10;
	private static final Gson GSON = GsonFactory.withAdapters(new GsonBuilder()).setPrettyPrinting().create();
	private static ConnectionManager instance;

	private final Path file;
	/**
	 * Copy-on-write lists let listeners and other threads iterate while the lists change, at the
	 * cost of a copy on every change.
	 */
	private final List<ConnectionInfo> saved = new CopyOnWriteArrayList<>();
	/**
	 * Holds ids only, newest first; an id with no saved connection is skipped when read.
	 */
	private final List<UUID> recent = new CopyOnWriteArrayList<>();
	private final List<Connection> open = new CopyOnWriteArrayList<>();
	/** Connects under way by connection id: a second request for the id gets the same future. */
	private final Map<UUID, ListenableFuture<Connection>> connecting = new ConcurrentHashMap<>();
	private final List<ConnectionChangeListener> listeners = new CopyOnWriteArrayList<>();
	private final ConnectionFactory factory = new ConnectionFactory(this);
	/** The file exists but could not be read: the next save keeps it under another name. */
	private boolean readFailed;

	/** Saved connections of the given file (tests use their own). */
	public ConnectionManager(Path file) {
		this.file = file;
		// Loading in the constructor means a manager is filled, or has readFailed set, as soon as
		// it exists.
		load();
	}

	public static synchronized ConnectionManager getInstance() {
		if (instance == null) {
			// Made on the first call; if setInstance stores null, the next call builds a fresh
			// one.
			instance = new ConnectionManager(AppPaths.resolve("connections.json"));
		}
		return instance;
	}

	/** Replaces the shared instance (tests, or a changed data folder). */
	public static synchronized void setInstance(ConnectionManager manager) {
		instance = manager;
	}

	// ---- saved connections

	private static class Saved {
		List<ConnectionInfo> connections = new ArrayList<>();
		List<UUID> recent = new ArrayList<>();
	}

	private void load() {
		saved.clear();
		recent.clear();
		if (!Files.isRegularFile(file)) {
			return;
		}
		try {
			// Gson returns null for an empty file, hence the null check below.
			Saved data = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), new TypeToken<Saved>() {
			}.getType());
			if (data != null) {
				// Null entries and entries without an id are dropped, since indexOf calls
				// getId().equals on every saved connection.
				data.connections.stream().filter(c -> c != null && c.getId() != null).forEach(saved::add);
				recent.addAll(data.recent);
			}
		} catch (IOException | RuntimeException e) {
			// An IOException or any parse error lands here; whatever was added before it, usually
			// nothing, stays.
			Logger.error(e, "Could not read the saved connections from " + file);
			readFailed = true;
		}
	}

	/**
	 * Synchronized so two saves never write the file at the same time; each save writes both lists
	 * in full.
	 */
	private synchronized void save() {
		Saved data = new Saved();
		data.connections.addAll(saved);
		data.recent.addAll(recent);
		try {
			Files.createDirectories(file.toAbsolutePath().getParent());
			if (readFailed) {
				// The file that could not be read is kept beside the new one.
				Files.move(file, file.resolveSibling(file.getFileName() + ".unreadable"), StandardCopyOption.REPLACE_EXISTING);
				// Reset so that only the first save after a failed read moves the file aside.
				readFailed = false;
			}
			Files.writeString(file, GSON.toJson(data), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Logger.error(e, "Could not save the connections to " + file);
		}
	}

	private void fireChanged() {
		// Runs on the caller's thread, after the file is written.
		listeners.forEach(ConnectionChangeListener::connectionsChanged);
	}

	public ConnectionManager getConnectionStore() {
		return this;
	}

	public void addListener(ConnectionChangeListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ConnectionChangeListener listener) {
		listeners.remove(listener);
	}

	/** The saved connections, in the order they were added. */
	public List<ConnectionInfo> getAll() {
		return new ArrayList<>(saved);
	}

	/** Saves a new connection, or replaces the saved one with the same id. */
	public void add(ConnectionInfo info) {
		// Matching is by id only, so saving a copy with the same id replaces the original in place
		// and keeps its position.
		int index = indexOf(info.getId());
		if (index >= 0) {
			saved.set(index, info);
		} else {
			saved.add(info);
		}
		save();
		fireChanged();
	}

	/** Saves the changes of a saved connection; does nothing for one that is not saved. */
	public void update(ConnectionInfo info) {
		// Unlike add, an unknown id is ignored, so a member connection made by forServer is never
		// saved this way.
		int index = indexOf(info.getId());
		if (index >= 0) {
			saved.set(index, info);
			save();
			fireChanged();
		}
	}

	public boolean remove(UUID id) {
		int index = indexOf(id);
		if (index < 0) {
			return false;
		}
		saved.remove(index);
		// The id also leaves the recent list so it no longer counts toward the limit.
		recent.remove(id);
		save();
		fireChanged();
		return true;
	}

	public boolean remove(ConnectionInfo info) {
		return remove(info.getId());
	}

	private int indexOf(UUID id) {
		for (int i = 0; i < saved.size(); i++) {
			if (saved.get(i).getId().equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/** The saved connection with this id, or the settings of an open one; null when neither. */
	public ConnectionInfo getConnectionInfo(UUID id) {
		if (id == null) {
			return null;
		}
		int index = indexOf(id);
		if (index >= 0) {
			return saved.get(index);
		}
		// Open connections also cover unsaved ones, such as members opened from a replica set.
		for (Connection connection : open) {
			if (connection.getId().equals(id)) {
				return connection.getConnectionInfo();
			}
		}
		return null;
	}

	public ConnectionInfo findConnection(Object id) {
		return getConnectionInfo(toUuid(id));
	}

	public ConnectionInfo getConnection(UUID id) {
		return getConnectionInfo(id);
	}

	public ConnectionInfo findById(UUID id) {
		return getConnectionInfo(id);
	}

	/**
	 * Accepts a UUID or anything whose text is a UUID; any other input gives null rather than an
	 * exception.
	 */
	private static UUID toUuid(Object id) {
		if (id instanceof UUID) {
			return (UUID) id;
		}
		try {
			return id == null ? null : UUID.fromString(id.toString());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The saved connections used last, newest first. */
	public List<ConnectionInfo> getRecentConnections() {
		List<ConnectionInfo> list = new ArrayList<>();
		// Ids of removed connections are skipped here rather than pruned.
		for (UUID id : recent) {
			int index = indexOf(id);
			if (index >= 0) {
				list.add(saved.get(index));
			}
		}
		return list;
	}

	void markRecent(ConnectionInfo info) {
		// Unsaved connections, e.g. members opened from a replica set, are not recorded.
		if (indexOf(info.getId()) < 0) {
			return;
		}
		// Removing before inserting keeps ids unique: e.g. marking c in [a, b, c] gives [c, a, b].
		recent.remove(info.getId());
		recent.add(0, info.getId());
		while (recent.size() > RECENT_LIMIT) {
			recent.remove(recent.size() - 1);
		}
		save();
	}

	/** The names of saved connections whose quick-connect key is one of the topic's keys. */
	public List<String> getHelpEntries(HelpTopic topic) {
		List<String> entries = new ArrayList<>();
		for (ConnectionInfo info : saved) {
			// Connections whose slot yields no key, or whose key the topic lacks, add no entry.
			Shortcut shortcut = QuickConnectShortcuts.getShortcut(info.getQuickConnectSlot());
			if (shortcut != null && topic.getShortcuts().contains(shortcut)) {
				entries.add(info.getDisplayName() + " (quick connect " + shortcut.format() + ")");
			}
		}
		return entries;
	}

	// ---- open connections

	public Collection<Connection> getConnections() {
		return new ArrayList<>(open);
	}

	void opened(Connection connection) {
		// Called by ConnectionFactory after a successful open; markRecent then saves the file.
		open.add(connection);
		markRecent(connection.getConnectionInfo());
	}

	public ConnectionFactory getConnectionFactory() {
		return factory;
	}

	public ConnectionFactory getConnector() {
		return factory;
	}

	public ConnectUiHandler createUiHandler(Shell shell) {
		return new ConnectUiHandler(shell);
	}

	/** Opens the saved connection with this id off the UI thread; errors are shown on the shell. */
	public ListenableFuture<Connection> connect(UUID id, Shell shell, ConnectTrigger trigger) {
		// Also finds open unsaved connections; an unknown id returns null rather than a future.
		ConnectionInfo info = getConnectionInfo(id);
		if (info == null) {
			return null;
		}
		ConnectUiHandler handler = createUiHandler(shell);
		handler.setConnectionInfo(info);
		return connect(info, trigger, handler, null);
	}

	public ListenableFuture<Connection> connect(ConnectionInfo info, ConnectTrigger trigger, ConnectUiHandler handler) {
		return connect(info, trigger, handler, null);
	}

	/**
	 * Connects on a background thread. The future gets the connection; on failure the handler
	 * shows the error and the future gets null, or without a handler it fails with the error.
	 * While one connect of the id is under way, a request for it gets that connect's future.
	 */
	public ListenableFuture<Connection> connect(ConnectionInfo info, ConnectTrigger trigger, ConnectUiHandler handler,
			ConnectionEventCallback callback) {
		if (info == null) {
			return null;
		}
		SettableFuture<Connection> future = SettableFuture.create();
		// putIfAbsent checks and registers in one atomic step, so two concurrent requests for one
		// id cannot both start a thread.
		ListenableFuture<Connection> pending = connecting.putIfAbsent(info.getId(), future);
		if (pending != null) {
			// The earlier request's future is returned; this request's trigger, handler and
			// callback are not used.
			return pending;
		}
		new NamedThread(() -> {
			try {
				Logger.info("Connecting to " + info.getDisplayName() + " (" + trigger + ")");
				future.set(factory.connect(info, new ConnectOptions(), callback));
			} catch (ConnectionException | RuntimeException e) {
				if (handler != null) {
					handler.onError(e);
					// The handler has already shown the error, so null alone tells the future's
					// listeners that the connect failed.
					future.set(null);
				} else {
					future.setException(e);
				}
			} finally {
				// Removed in finally, so the id can be connected again after both success and
				// failure.
				connecting.remove(info.getId(), future);
			}
		}, "Connect " + info.getDisplayName()).start();
		return future;
	}

	/**
	 * Asks for the password when a login has none saved. Returns null when the user cancels.
	 * Call it off the UI thread or on it.
	 */
	public ConnectionInfo prepareConnectionInfo(ConnectionInfo info, Shell shell) {
		// No prompt is needed without authentication, with a password already saved, or without a
		// shell to show it on.
		if (!info.isAuthenticationEnabled() || !Strings.isNullOrEmpty(info.getPassword()) || shell == null) {
			return info;
		}
		String[] password = new String[1];
		Runnable ask = () -> {
			InputDialog dialog = new InputDialog(shell, "Password", "Password of " + info.getUserName() + " on " + info.getDisplayName() + ":", "", null) {
				@Override
				protected int getInputTextStyle() {
					return SWT.SINGLE | SWT.BORDER | SWT.PASSWORD;
				}
			};
			if (dialog.open() == Window.OK) {
				password[0] = dialog.getValue();
			}
		};
		// On the UI thread the dialog opens directly; from any other thread syncExec blocks until
		// the user answers.
		if (Display.getCurrent() != null) {
			ask.run();
		} else {
			shell.getDisplay().syncExec(ask);
		}
		if (password[0] == null) {
			return null;
		}
		// The typed password goes into a copy, so it does not reach the saved connection.
		ConnectionInfo copy = info.copy();
		copy.setPassword(password[0]);
		return copy;
	}

	/**
	 * The connect dialog: the saved connections, to connect to, create, edit or delete. Returns
	 * the open connection (an already open one when finder knows it), or null when cancelled or
	 * failed (the failure is shown when showError).
	 */
	public Connection openConnectDialog(Shell shell, Function<UUID, Connection> finder, boolean showError, ConnectionInfo selected) {
		ConnectDialog dialog = new ConnectDialog(shell, this, selected);
		if (dialog.open() != Window.OK || dialog.getSelected() == null) {
			return null;
		}
		ConnectionInfo info = dialog.getSelected();
		// finder lets the caller reuse a connection it already has open for this id, which skips
		// the password prompt and the connect.
		Connection existing = finder == null ? null : finder.apply(info.getId());
		if (existing != null) {
			return existing;
		}
		ConnectionInfo checked = prepareConnectionInfo(info, shell);
		if (checked == null) {
			return null;
		}
		Connection[] result = new Connection[1];
		Exception[] error = new Exception[1];
		// BusyIndicator runs the connect on the UI thread under a busy cursor, so the UI waits
		// until the connect ends.
		org.eclipse.swt.custom.BusyIndicator.showWhile(shell.getDisplay(), () -> {
			try {
				result[0] = factory.connect(checked);
			} catch (ConnectionException e) {
				error[0] = e;
			}
		});
		// A failure is always logged but shown only when asked; either way result[0] stays null.
		if (error[0] != null) {
			Logger.warn(error[0], "Connect failed");
			if (showError) {
				new ConnectUiHandler(shell).onError(error[0]);
			}
		}
		return result[0];
	}

	/**
	 * Reopens a connection with empty caches on the same client (databases, collections and
	 * indexes are read again), off the UI thread; then done gets the old and the new connection
	 * on the UI thread, and afterEach runs.
	 */
	public void refreshConnection(Connection connection, ConnectOptions options, BiConsumer<Connection, Connection> done) {
		refreshConnection(connection, options, done, null);
	}

	public void refreshConnection(Connection connection, ConnectOptions options, BiConsumer<Connection, Connection> done, Runnable afterEach) {
		// Picked on the calling thread, because Display.getCurrent is null on the worker thread.
		Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		new NamedThread(() -> {
			Connection fresh = reopen(connection);
			// A cancelled refresh skips done and afterEach, although reopen may already have
			// swapped the connection in the open list.
			if (options != null && options.isCancelled()) {
				return;
			}
			display.asyncExec(() -> {
				if (done != null) {
					done.accept(connection, fresh);
				}
				if (afterEach != null) {
					afterEach.run();
				}
			});
		}, "Refresh " + connection.getDisplayName()).start();
	}

	/** A new Connection on the same client with empty caches; the same one when that fails. */
	public Connection reopen(Connection connection) {
		// Shares the old client, so no new client is created; only the Connection object is new.
		Connection fresh = new Connection(connection.getConnectionInfo(), connection.getClient());
		try {
			fresh.open();
			// Reading the database names checks that the server still answers before the swap.
			fresh.getDatabaseNames();
		} catch (ConnectionException | RuntimeException e) {
			Logger.warn(e, "Refreshing " + connection.getDisplayName() + " failed");
			// On failure the old connection stays registered and is returned, so done receives it
			// twice.
			return connection;
		}
		// The old connection leaves the open list but is not closed, since the fresh one uses its
		// client.
		open.remove(connection);
		open.add(fresh);
		return fresh;
	}

	/** Closes the connection (its client, unless another open connection still uses it). */
	public void disconnect(Connection connection) {
		open.remove(connection);
		// Clients are compared by identity; a connection and the one reopen made from it share one
		// client.
		boolean shared = open.stream().anyMatch(other -> other.getClient() == connection.getClient());
		if (!shared) {
			try {
				connection.close();
			} catch (RuntimeException e) {
				Logger.warn(e, "Closing " + connection.getDisplayName() + " failed");
			}
		}
	}

	public void closeAllConnections() {
		// A shared client closes only when the last connection using it is disconnected.
		for (Connection connection : new ArrayList<>(open)) {
			disconnect(connection);
		}
	}
}
