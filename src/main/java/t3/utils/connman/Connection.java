/*
 * Wraps one MongoClient opened from saved settings: open checks the server once and records its
 * version and replica-set facts, and later calls read names and indexes through the driver into
 * per-database caches. Tree code mostly uses the load* and fetchIndexes methods, which answer from
 * the cache or start a background load on a shared daemon pool, merging concurrent requests for
 * the same key. Changes made in the program (new collections, views, buckets, databases) are
 * patched into the caches so the tree shows them without a reload. close ends the client and tells
 * the listeners.
 */
package t3.utils.connman;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.bson.Document;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import com.google.common.base.Strings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;
import com.mongodb.connection.ServerDescription;

import eldanex.gui.TargetKind;
import t3.utils.connman.address.ServerAddress;
import t3.utils.connman.replica.ReplicaMember;
import t3.utils.connman.version.ServerVersion;
import t3.utils.connman.version.Version;
import t3.utils.conntree.IndexInfo;

/**
 * An open connection to a MongoDB server: the driver's MongoClient with the saved settings it was
 * opened from, what the server told about itself (version, replica set) and the names the tree
 * shows (databases, collections, views, GridFS buckets, indexes), cached per database.
 * <p>
 * The load* methods return a non-null token when the names are cached already; otherwise they
 * load in the background, return null and call the callback (with null or the error) when the
 * cache is filled.
 */
public class Connection {
	/**
	 * Shared by all connections; a cached pool starts threads as needed and reuses idle ones, and
	 * daemon threads do not keep the program alive at exit.
	 */
	private static final ExecutorService LOADER = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "Connection loader");
		thread.setDaemon(true);
		return thread;
	});

	private final ConnectionInfo info;
	private final MongoClient client;
	/**
	 * Volatile because close may run on one thread while loader threads check the flag.
	 */
	private volatile boolean closed;
	private volatile ServerVersion serverVersion;
	/**
	 * True only when ServerVersion.parse gave a version from the server's reply; setServerVersion
	 * leaves it as it is, so isSupported ignores a version the user picked.
	 */
	private volatile boolean serverVersionReported;
	/**
	 * Starts empty, so getServerInfo has a document even when buildInfo fails.
	 */
	private volatile Document buildInfo = new Document();
	private volatile String replicaSetName;
	private volatile List<ServerAddress> replicaHosts = Collections.emptyList();
	/**
	 * Null until first loaded; always replaced as a whole and never changed in place, so a reader
	 * keeps a stable list.
	 */
	private volatile List<String> databaseNames;
	/**
	 * Databases created in the program that the server may not list yet; they are merged into
	 * getDatabaseNames.
	 */
	private final List<String> addedDatabases = new CopyOnWriteArrayList<>();
	private final Map<String, DatabaseContents> contents = new ConcurrentHashMap<>();
	/**
	 * Index lists keyed "database.collection", for example "test.users".
	 */
	private final Map<String, List<IndexInfo>> indexes = new ConcurrentHashMap<>();
	private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();
	private final List<Runnable> replicaSetListeners = new CopyOnWriteArrayList<>();
	private final CollectionCache collectionCache = new CollectionCache();
	/**
	 * Keys of background loads in progress, each with the callbacks waiting for it; a plain
	 * HashMap, so every use is inside synchronized (pending).
	 */
	private final Map<String, List<Consumer<Throwable>>> pending = new java.util.HashMap<>();

	public Connection(ConnectionInfo info, MongoClient client) {
		this.info = info;
		this.client = client;
	}

	/**
	 * Talks to the server once: its version (buildInfo) and whether it is a replica set (isMaster).
	 * Throws ConnectionException when the server cannot be reached or refuses the login.
	 */
	public Connection open() throws ConnectionException {
		try {
			MongoDatabase admin = client.getDatabase("admin");
			// The ping is the first call, so an unreachable server or a refused login fails here
			// and becomes a ConnectionException.
			admin.runCommand(new Document("ping", 1));
			try {
				buildInfo = admin.runCommand(new Document("buildInfo", 1));
				serverVersion = ServerVersion.parse(buildInfo.getString("version"));
				serverVersionReported = serverVersion != null;
			} catch (RuntimeException e) {
				// A failed buildInfo is not fatal: the version stays unknown, and feature checks
				// then treat the server as 0.0.0.
				Logger.debug(e, "buildInfo not available");
			}
			Document hello = admin.runCommand(new Document("isMaster", 1));
			// setName is null for a server outside a replica set, which makes isReplicaSet false.
			replicaSetName = hello.getString("setName");
			List<ServerAddress> hosts = new ArrayList<>();
			// A reply without hosts gives an empty list; each host is parsed from its text form.
			for (Object host : hello.getList("hosts", Object.class, Collections.emptyList())) {
				hosts.add(ServerAddress.parse(String.valueOf(host)));
			}
			replicaHosts = hosts;
			// Returns this, so opening can be chained after the constructor.
			return this;
		} catch (RuntimeException e) {
			// Every driver failure, including one inside isMaster, is wrapped with the server
			// text, as in "Could not connect to host:27017: ...".
			throw new ConnectionException("Could not connect to " + info.getServerText() + ": " + e.getMessage(), e);
		}
	}

	// ---- identity and settings

	public UUID getId() {
		return info.getId();
	}

	public UUID getUuid() {
		return info.getId();
	}

	public UUID getIdentity() {
		return info.getId();
	}

	public String getUniqueKey() {
		// Joins the id and the server text, so the same saved id opened against another server
		// gives another key.
		return info.getId() + "@" + info.getServerText();
	}

	/** The saved connection this one was opened from: the parent for a replica member, else itself. */
	public UUID getSourceId() {
		return info.getParentUuid() != null ? info.getParentUuid() : info.getId();
	}

	public ConnectionInfo getConnectionInfo() {
		return info;
	}

	public ConnectionInfo getConnectionData() {
		return info;
	}

	public ConnectionInfo getConfig() {
		return info;
	}

	public ConnectionInfo getConnectionConfig() {
		return info;
	}

	/** A copy of the settings (changing it leaves this connection as it is). */
	public ConnectionSettings getSettings() {
		return info.copy();
	}

	public String getDisplayName() {
		return info.getDisplayName();
	}

	/** The login user, or null without authentication. */
	public String getUser() {
		return info.isAuthenticationEnabled() ? info.getUserName() : null;
	}

	public ConnectionAppearance getAppearance() {
		return info.getAppearance();
	}

	public ColorRegistry getColorRegistry() {
		// A new registry on every call, but all of them write into this info's node colours, so
		// they agree.
		return new ColorRegistry(info);
	}

	// ---- the driver

	public MongoClient getClient() {
		return client;
	}

	public MongoDatabase getDatabase(String name) {
		return client.getDatabase(name);
	}

	public boolean isConnected() {
		return !closed;
	}

	public boolean isClosed() {
		return closed;
	}

	public void close() {
		// Repeat calls do nothing; the flag is set before client.close, so a background load that
		// starts from now on fails with IllegalStateException.
		if (closed) {
			return;
		}
		closed = true;
		try {
			client.close();
		} finally {
			// Listeners hear of the close even when client.close throws.
			listeners.forEach(listener -> listener.connectionClosed(this));
		}
	}

	public void dispose() {
		close();
	}

	public void addConnectionListener(ConnectionListener listener) {
		listeners.add(listener);
	}

	public void removeConnectionListener(ConnectionListener listener) {
		listeners.remove(listener);
	}

	/** Logs a warning when called off the UI thread (tree and tab work belongs on it). */
	public static void checkThread() {
		// Display.getCurrent is null off the UI thread; this only logs and never stops the call.
		if (Display.getCurrent() == null) {
			Logger.warn(new IllegalStateException("Not on the UI thread"), "UI work called off the UI thread");
		}
	}

	// ---- server

	/** The server's version text, "unknown" when it is not known. */
	public String getServerVersion() {
		return serverVersion == null ? "unknown" : serverVersion.toString();
	}

	public boolean isServerVersionKnown() {
		return serverVersion != null;
	}

	/** The version to assume when the server does not report one (picked by the user). */
	public void setServerVersion(Version version) {
		// Does not touch serverVersionReported; null makes the version unknown again.
		serverVersion = version == null ? null : ServerVersion.of(version.getMajor(), version.getMinor(), version.getPatch());
	}

	/** The version feature checks use; 0.0.0 when unknown. */
	public ServerVersion getEffectiveServerVersion() {
		// An unknown version fails every minimum check: against a minimum such as 3.6, 0.0 is
		// never at least it, so version-gated features stay off.
		return serverVersion == null ? ServerVersion.of(0, 0) : serverVersion;
	}

	public boolean isAtLeast(Version version) {
		return getEffectiveServerVersion().isAtLeast(version);
	}

	/**
	 * A ServerVersion is passed where a Version is taken, so this method and supports are plain
	 * aliases of isAtLeast.
	 */
	public boolean isVersionAtLeast(ServerVersion version) {
		return isAtLeast(version);
	}

	public boolean supports(ServerVersion version) {
		return isAtLeast(version);
	}

	/** Whether the server reported a version this program works with (2.6 or newer). */
	public boolean isSupported() {
		// A version set by hand never counts here; a reported 2.4 gives false, while 2.6 or 3.0
		// give true.
		return serverVersionReported && serverVersion.isAtLeast(ServerVersion.of(2, 6));
	}

	public ServerInfo getServerInfo() {
		return new ServerInfo(buildInfo, getServerVersion());
	}

	public String getServerDescription() {
		return client.getClusterDescription().getShortDescription();
	}

	/** The servers the driver sees (all members of a replica set). */
	public List<ServerAddress> getServers() {
		List<ServerAddress> servers = new ArrayList<>();
		for (ServerDescription description : client.getClusterDescription().getServerDescriptions()) {
			servers.add(new ServerAddress(description.getAddress().getHost(), description.getAddress().getPort()));
		}
		// Empty until the driver has seen a server; until then the configured addresses are
		// returned instead.
		if (servers.isEmpty()) {
			servers.addAll(getAddresses());
		}
		return servers;
	}

	/** The configured addresses: the saved host and port, or the URI's hosts. */
	public List<ServerAddress> getAddresses() {
		List<ServerAddress> addresses = new ArrayList<>();
		// Server text "h1:27017, h2:27018" splits at the comma into "h1:27017" and "h2:27018"
		// after trimming, and each is parsed into one address.
		for (String host : info.getServerText().split(",")) {
			addresses.add(ServerAddress.parse(host.trim()));
		}
		return addresses;
	}

	public boolean isReplicaSet() {
		return replicaSetName != null;
	}

	/** Opened directly to one member of a saved replica-set connection. */
	public boolean isReplicaSetMember() {
		return info.getParentId() != null;
	}

	public boolean isSameServer(Connection other) {
		// Compares the configured address lists element by element, so the same hosts in another
		// order do not match.
		return other != null && getAddresses().equals(other.getAddresses());
	}

	/**
	 * A listener told when the members were read again. One made at the same place as an
	 * earlier one (the same lambda class, as a tree asking for the folder again) replaces it.
	 */
	public void addReplicaSetListener(Runnable listener) {
		replicaSetListeners.removeIf(existing -> existing.getClass() == listener.getClass());
		replicaSetListeners.add(listener);
	}

	/**
	 * The members with their state: replSetGetStatus when allowed, else the hosts isMaster named
	 * (state unknown). The caller stores them, then calls fireReplicaSetChanged.
	 */
	public List<ReplicaMember> getReplicaMembers() {
		List<ReplicaMember> members = new ArrayList<>();
		try {
			Document status = client.getDatabase("admin").runCommand(new Document("replSetGetStatus", 1));
			for (Document member : status.getList("members", Document.class, Collections.emptyList())) {
				// A missing health counts as 1, and intValue also accepts a double such as 1.0;
				// any other value, such as 0, gives false.
				members.add(new ReplicaMember(ServerAddress.parse(member.getString("name")), member.getString("stateStr"),
						((Number) member.getOrDefault("health", 1)).intValue() == 1));
			}
		} catch (RuntimeException e) {
			// Any failure of the command falls back to the hosts isMaster named, with state
			// "UNKNOWN"; with no such hosts the list is empty.
			Logger.debug(e, "replSetGetStatus not available");
			replicaHosts.forEach(host -> members.add(new ReplicaMember(host, "UNKNOWN", true)));
		}
		return members;
	}

	/** Tells the replica-set listeners that the members have been read (and stored). */
	public void fireReplicaSetChanged() {
		replicaSetListeners.forEach(Runnable::run);
	}

	// ---- databases

	/** The database names, loaded once (sorted as the server sends them plus ones added here). */
	public List<String> getDatabaseNames() {
		return getDatabaseNames(false);
	}

	public List<String> getDatabaseNames(boolean refresh) {
		// Loads from the server on the first call or on refresh; otherwise the earlier list is
		// reused.
		if (databaseNames == null || refresh) {
			databaseNames = loadDatabaseNames();
		}
		// A fresh list on each call, with added databases appended once: server [admin, test] and
		// added [new, test] give [admin, test, new].
		List<String> names = new ArrayList<>(databaseNames);
		for (String added : addedDatabases) {
			if (!names.contains(added)) {
				names.add(added);
			}
		}
		return names;
	}

	/** The databases as the server lists them now (without those only added in the tree). */
	public List<String> getExistingDatabaseNames() {
		// Reads the server on every call and leaves the cached list untouched.
		return loadDatabaseNames();
	}

	private List<String> loadDatabaseNames() {
		try {
			return client.listDatabaseNames().into(new ArrayList<>());
		} catch (RuntimeException e) {
			// Without the right to list databases, the connection's own database is shown.
			Logger.warn(e, "Could not list the databases of " + getDisplayName());
			List<String> names = new ArrayList<>();
			// Without a saved database the list is empty.
			if (!Strings.isNullOrEmpty(info.getDatabase())) {
				names.add(info.getDatabase());
			}
			return names;
		}
	}

	/** A database that exists only once something is written to it, shown meanwhile. */
	public void addDatabase(String name) {
		// A repeated name is ignored.
		if (!addedDatabases.contains(name)) {
			addedDatabases.add(name);
		}
	}

	/** Added in the program but not listed by the server (when last asked). */
	public boolean isAddedOnly(String database) {
		// Before the names were ever loaded, every added database counts as added only.
		return addedDatabases.contains(database) && (databaseNames == null || !databaseNames.contains(database));
	}

	public void removeDatabase(String name) {
		addedDatabases.remove(name);
		if (databaseNames != null) {
			// A new list replaces the old one rather than editing it, so readers holding the old
			// list are not disturbed.
			List<String> names = new ArrayList<>(databaseNames);
			names.remove(name);
			databaseNames = names;
		}
		contents.remove(name);
		// The dot keeps other databases out: removing "test" drops "test.users" but not
		// "test2.users".
		indexes.keySet().removeIf(key -> key.startsWith(name + "."));
	}

	// ---- database contents

	/** The cached contents of a database, or null when they are not loaded yet. */
	public DatabaseContents getCachedContents(String database) {
		return contents.get(database);
	}

	/** The contents of a database, loading them on this thread when they are not cached. */
	public DatabaseContents getContents(String database) {
		DatabaseContents cached = contents.get(database);
		if (cached == null) {
			// Loads on the calling thread without the indexes that putContents adds, and caches
			// the result.
			cached = DatabaseContents.load(getDatabase(database));
			contents.put(database, cached);
		}
		return cached;
	}

	public Object loadDatabaseContents(String database, boolean refresh, Consumer<Throwable> done) {
		return load(database, refresh, done, true);
	}

	public Object loadCollectionNames(String database, boolean refresh, Consumer<Throwable> done, boolean background) {
		return load(database, refresh, done, background);
	}

	public Object loadCollectionNames(String database, Consumer<Throwable> done) {
		return load(database, false, done, true);
	}

	public Object loadCollections(String database, boolean refresh, Consumer<Throwable> done) {
		return load(database, refresh, done, true);
	}

	public Object loadSystemCollectionNames(String database, Consumer<Throwable> done, boolean background) {
		return load(database, false, done, background);
	}

	public Object loadViewNames(String database, Consumer<Throwable> done) {
		return load(database, false, done, true);
	}

	/** Reloads the contents (views included) and then calls done. */
	public Object loadViews(String database, Consumer<Throwable> done) {
		return load(database, true, done, true);
	}

	public Object loadBucketNames(String database, Consumer<Throwable> done) {
		return load(database, false, done, true);
	}

	private Object load(String database, boolean refresh, Consumer<Throwable> done, boolean background) {
		DatabaseContents cached = contents.get(database);
		// The non-null return is the token that the names are ready; done is still called, at
		// once, with null.
		if (cached != null && !refresh) {
			if (done != null) {
				done.accept(null);
			}
			return cached;
		}
		// A foreground load: the caller waits and gets the contents, or gets null after done has
		// received the error.
		if (!background) {
			try {
				putContents(database);
				return contents.get(database);
			} catch (RuntimeException e) {
				Logger.warn(e, "Could not load the contents of " + database);
				if (done != null) {
					done.accept(e);
				}
				return null;
			}
		}
		// Keyed by database, so any load* calls for one database made while this load runs share
		// it.
		inBackground("db:" + database, done, () -> putContents(database));
		return null;
	}

	/**
	 * Loads and caches a database's contents with the indexes of its collections: the tree shows
	 * a collection's expander only when its indexes are known.
	 */
	private void putContents(String database) {
		DatabaseContents loaded = DatabaseContents.load(getDatabase(database));
		// A collection without info is treated as not a view, and its indexes are listed.
		for (String collection : loaded.getCollectionNames()) {
			CollectionInfo info = loaded.getInfo(collection);
			if (info == null || !info.isView()) {
				indexes.put(database + "." + collection, listIndexes(database, collection));
			}
		}
		// Stored last, so anyone who finds the contents cached also finds the indexes of their
		// collections.
		contents.put(database, loaded);
	}

	/**
	 * Runs the load on a loader thread unless one for the same key is running; every caller's
	 * callback gets the outcome.
	 */
	private void inBackground(String key, Consumer<Throwable> done, Runnable load) {
		synchronized (pending) {
			List<Consumer<Throwable>> waiting = pending.get(key);
			// A load for this key is running: the callback joins it and no second load starts.
			if (waiting != null) {
				if (done != null) {
					waiting.add(done);
				}
				return;
			}
			// A null done is allowed; the load still runs and fills the cache.
			waiting = new ArrayList<>();
			if (done != null) {
				waiting.add(done);
			}
			pending.put(key, waiting);
		}
		LOADER.submit(() -> {
			Throwable error = null;
			try {
				// A load queued before close ends with this error in every callback.
				if (closed) {
					throw new IllegalStateException("The connection is closed.");
				}
				load.run();
			} catch (RuntimeException e) {
				Logger.warn("Could not load " + key + " of " + getDisplayName() + ": " + e.getMessage());
				error = e;
			}
			List<Consumer<Throwable>> callbacks;
			synchronized (pending) {
				// The key is removed before the callbacks run, so a callback that asks again
				// starts a fresh load.
				callbacks = pending.remove(key);
			}
			// Callbacks run on the loader thread, not on the UI thread.
			for (Consumer<Throwable> callback : callbacks) {
				callback.accept(error);
			}
		});
	}

	public List<String> getCollectionNames(String database) {
		return getContents(database).getCollectionNames();
	}

	/** With refresh, the names are read from the server again. */
	public List<String> getCollectionNames(String database, boolean refresh) {
		if (refresh) {
			// Only the contents are dropped; cached indexes stay until they are evicted or
			// replaced.
			contents.remove(database);
		}
		return getCollectionNames(database);
	}

	public List<String> getSystemCollectionNames(String database) {
		return getContents(database).getSystemCollectionNames();
	}

	public List<ViewInfo> getViews(String database) {
		return getContents(database).getViews();
	}

	public List<String> getBucketNames(String database) {
		return getContents(database).getBucketNames();
	}

	public ViewInfo findView(String database, String name) {
		// Loads the contents on this thread if needed; the result is null when no view has that
		// name.
		for (ViewInfo view : getViews(database)) {
			if (view.name.equals(name)) {
				return view;
			}
		}
		return null;
	}

	public CollectionInfo getCollectionInfo(String database, String collection) {
		return getContents(database).getInfo(collection);
	}

	public boolean isTimeSeries(String database, String collection) {
		CollectionInfo collectionInfo = getCollectionInfo(database, collection);
		// An unknown collection counts as not time series.
		return collectionInfo != null && collectionInfo.isTimeSeries();
	}

	public void addCollection(String database, String collection, Boolean capped, List<IndexInfo> indexList) {
		DatabaseContents cached = contents.get(database);
		// The cache is patched only when the database's contents are loaded; otherwise the next
		// load reads the new collection from the server.
		if (cached != null) {
			Document options = new Document();
			// A null or false capped leaves the options without a capped key, so isCapped gives
			// false.
			if (Boolean.TRUE.equals(capped)) {
				options.put("capped", true);
			}
			cached.add(new CollectionInfo(collection, "collection", options));
		}
		if (indexList != null) {
			// The list is copied, so later changes to the caller's list do not reach the cache.
			indexes.put(database + "." + collection, new ArrayList<>(indexList));
		}
		// Adding a collection also keeps its database visible before the server lists it.
		addDatabase(database);
	}

	public void removeCollection(String database, String collection) {
		DatabaseContents cached = contents.get(database);
		if (cached != null) {
			cached.remove(collection);
		}
		indexes.remove(database + "." + collection);
	}

	public void renameCollection(String database, String oldName, String newName) {
		DatabaseContents cached = contents.get(database);
		if (cached != null) {
			cached.rename(oldName, newName);
		}
		// The cached index list moves to the new key; when none is cached, nothing is stored.
		List<IndexInfo> list = indexes.remove(database + "." + oldName);
		if (list != null) {
			indexes.put(database + "." + newName, list);
		}
	}

	public void addView(String database, ViewDefinition view) {
		DatabaseContents cached = contents.get(database);
		if (cached != null) {
			// Stored with type "view", so isView is true and getCachedIndexes answers with an
			// empty list.
			cached.add(new CollectionInfo(view.name, "view", new Document("viewOn", view.viewOn).append("pipeline", view.pipeline)));
		}
	}

	public void removeView(String database, String name) {
		removeCollection(database, name);
	}

	public void addBucket(String database, String bucket) {
		// Bucket "fs" gives the collections "fs.files" and "fs.chunks".
		addCollection(database, bucket + ".files", false, null);
		addCollection(database, bucket + ".chunks", false, null);
	}

	/** Drops the bucket's files and chunks collections. */
	public void dropBucket(String database, String bucket) {
		MongoDatabase db = getDatabase(database);
		db.getCollection(bucket + ".files").drop();
		db.getCollection(bucket + ".chunks").drop();
		// The cache changes only after both drops succeed; a failing drop leaves it as it was.
		removeCollection(database, bucket + ".files");
		removeCollection(database, bucket + ".chunks");
	}

	public CollectionCache getCollectionCache() {
		return collectionCache;
	}

	// ---- indexes

	/**
	 * The indexes of a collection when cached; otherwise null, and they are loaded in the
	 * background (then done is called). Views have none.
	 */
	public List<IndexInfo> fetchIndexes(String database, String collection, CollectionInfo collectionInfo, Consumer<Throwable> done) {
		List<IndexInfo> cached = getCachedIndexes(database, collection, collectionInfo);
		if (cached != null) {
			return cached;
		}
		// This key differs from the contents key, so an index load can run alongside a database
		// load.
		inBackground("indexes:" + database + "." + collection, done, () -> indexes.put(database + "." + collection, listIndexes(database, collection)));
		return null;
	}

	public List<IndexInfo> getCachedIndexes(String database, String collection, CollectionInfo collectionInfo) {
		if (collectionInfo != null && collectionInfo.isView()) {
			// An empty list rather than null, so callers never wait for a view's indexes.
			return Collections.emptyList();
		}
		return indexes.get(database + "." + collection);
	}

	/** Lists the indexes on this thread and caches them. */
	public List<IndexInfo> getIndexes(String database, String collection) {
		// Asks the server every time and overwrites the cached list.
		List<IndexInfo> list = listIndexes(database, collection);
		indexes.put(database + "." + collection, list);
		return list;
	}

	private List<IndexInfo> listIndexes(String database, String collection) {
		List<IndexInfo> list = new ArrayList<>();
		for (Document index : getDatabase(database).getCollection(collection).listIndexes()) {
			// Each index document becomes one IndexInfo.
			list.add(new IndexInfo(index));
		}
		return list;
	}

	/** Forgets what is cached about a collection (its indexes and its entry), so it is read again. */
	public class CollectionCache {
		/**
		 * Removes the index list under "database.collection", so the next fetchIndexes loads it
		 * again.
		 */
		public void evict(String database, String collection) {
			indexes.remove(database + "." + collection);
		}
	}

	// ---- names as tabs and bars show them

	public static boolean isSystemCollection(String database, String collection) {
		// Only the collection name decides; the database is not used, and a null collection is not
		// a system one.
		return collection != null && collection.startsWith("system.");
	}

	public static StyledString formatDatabaseName(Connection connection, String database) {
		return new StyledString(Strings.nullToEmpty(database));
	}

	public static StyledString formatCollectionName(Connection connection, String database, String collection, TargetKind kind) {
		StyledString text = new StyledString(Strings.nullToEmpty(collection));
		if (kind == TargetKind.VIEW) {
			// Views and buckets get a styled suffix, " (view)" or " (GridFS)"; other kinds show
			// the bare name.
			text.append(" (view)", StyledString.DECORATIONS_STYLER);
		} else if (kind == TargetKind.BUCKET) {
			text.append(" (GridFS)", StyledString.DECORATIONS_STYLER);
		}
		return text;
	}

	public static String getDatabaseLabel(Connection connection, String database) {
		return displayName(connection, database);
	}

	public static String getCollectionLabel(Connection connection, String database, String collection) {
		return qualifiedName(connection, database, collection);
	}

	/** A tab title's database part: the database name. */
	public static String databaseLabel(Connection connection, String database) {
		return Strings.nullToEmpty(database);
	}

	/** A tab title's collection part: the collection name. */
	public static String collectionLabel(Connection connection, String database, String collection) {
		return Strings.nullToEmpty(collection);
	}

	public static String formatDatabaseLabel(Connection connection, String database) {
		return databaseLabel(connection, database);
	}

	public static String formatCollectionLabel(Connection connection, String database, String collection) {
		return collectionLabel(connection, database, collection);
	}

	/** The title and tool tip of a tab of that type on a database's item (an index, a bucket). */
	public static t3.utils.swt.tabs.TabInfo createTabInfo(Connection connection, String database, String item, t3.utils.TabType type) {
		// Both label parts are just the names, so the decorator gets, for example, "test" and
		// "users".
		return t3.utils.TabDecorator.info(type, databaseLabel(connection, database), collectionLabel(connection, database, item));
	}

	/** "database @ connection". */
	public static String displayName(Connection connection, String database) {
		String name = Strings.nullToEmpty(database);
		// Database "test" on a connection whose display name is "Local" gives "test @ Local";
		// without a connection the result is just "test".
		return connection == null ? name : name + " @ " + connection.getDisplayName();
	}

	/** "database.collection" (the namespace of a collection). */
	public static String formatNamespace(Connection connection, String database, String collection) {
		return qualifiedName(connection, database, collection);
	}

	/** "database.collection". */
	public static String qualifiedName(Connection connection, String database, String collection) {
		// Null parts become empty, so (null, "users") gives ".users".
		return Strings.nullToEmpty(database) + "." + Strings.nullToEmpty(collection);
	}

	@Override
	public String toString() {
		// String conversion shows the display name.
		return getDisplayName();
	}
}
