/*
 * Holds the settings for one MongoDB connection and turns them into a driver connection string.
 * Either uri is used as given, or the string is built from host, port, login and options.
 * setServer rewrites both forms so they point at a single member. Identity rests only on the
 * random id, so edited copies that keep the id still compare equal.
 */
package t3.utils.connman;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import com.google.common.base.Strings;

import app.sharing.ResourceType;

/**
 * What is needed to reach a MongoDB server: host and port (or a full mongodb:// URI), default
 * database, optional login, replica set name and read preference. Two settings are equal when
 * their ids are.
 */
public class ConnectionSettings extends ConnectionData {
	/**
	 * A new random id for each instance; setId is needed to keep an existing identity, because
	 * equals and hashCode use nothing else.
	 */
	protected UUID id = UUID.randomUUID();
	protected String name = "";
	protected String host = "localhost";
	protected int port = 27017;
	protected String database = "";
	protected String uri = "";
	protected String userName = "";
	protected String password = "";
	protected String authDatabase = "admin";
	protected String replicaSet = "";
	protected String readPreference = "";
	protected boolean directConnection;
	protected boolean readOnly;
	protected int pageSize = 50;
	protected int batchSize = 100;
	protected int timeoutMillis = 5000;

	@Override
	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	@Override
	public String getName() {
		// A null or empty name falls back to the server text, so a display name is always
		// produced.
		return Strings.isNullOrEmpty(name) ? getServerText() : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/** Points these settings at one server (a shard or replica member), connecting to it directly. */
	public void setServer(String host, int port) {
		this.host = host;
		this.port = port;
		// A URI is rewritten to one host; an empty URI stays empty, so toConnectionString builds
		// from host and port and adds directConnection=true.
		this.uri = Strings.isNullOrEmpty(uri) ? "" : directUri(uri, host, port);
		// A replica set name would make the driver discover the whole set, which a direct
		// connection to one member must avoid.
		this.replicaSet = "";
		this.directConnection = true;
	}

	/** The URI with its host list replaced by one server, keeping login and options, without a replica set. */
	private static String directUri(String uri, String host, int port) {
		boolean srv = uri.startsWith("mongodb+srv://");
		String rest = uri.replaceFirst("^mongodb(\\+srv)?://", "");
		int end = 0;
		// The host list ends at the first '/' or '?', whichever comes first.
		while (end < rest.length() && rest.charAt(end) != '/' && rest.charAt(end) != '?') {
			end++;
		}
		// Anything up to the last '@' before the host list's end is the login and is kept with its
		// '@'; with no '@', lastIndexOf gives -1 and login is empty.
		String login = rest.substring(0, rest.lastIndexOf('@', end - 1) + 1);
		String path = rest.substring(end);
		int q = path.indexOf('?');
		String db = q < 0 ? path : path.substring(0, q);
		StringBuilder options = new StringBuilder();
		if (q >= 0) {
			for (String option : path.substring(q + 1).split("&")) {
				String key = option.split("=", 2)[0];
				// replicaSet and directConnection are dropped (case-insensitively) because the
				// result always ends with its own directConnection=true; empty pieces from "&&"
				// are dropped too.
				if (!option.isEmpty() && !key.equalsIgnoreCase("replicaSet") && !key.equalsIgnoreCase("directConnection")) {
					options.append(option).append('&');
				}
			}
		}
		if (srv && !options.toString().matches("(?i)(.*&)?(tls|ssl)=.*")) {
			options.append("tls=true&");
		}
		return "mongodb://" + login + host + ":" + port + (db.isEmpty() ? "/" : db) + "?" + options + "directConnection=true";
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAuthDatabase() {
		return authDatabase;
	}

	public void setAuthDatabase(String authDatabase) {
		this.authDatabase = authDatabase;
	}

	public boolean isAuthenticationEnabled() {
		return !Strings.isNullOrEmpty(userName);
	}

	public String getReadPreference() {
		return readPreference;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@Override
	public int getPageSize() {
		// Zero or negative page sizes read as 50, so callers never page by a non-positive count.
		return pageSize > 0 ? pageSize : 50;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/** Documents read per round trip when a whole collection is read (e.g. schema sampling). */
	public int getBatchSize() {
		return batchSize > 0 ? batchSize : 100;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public int getTimeoutMillis() {
		return timeoutMillis;
	}

	/** "host:port", or the URI's host list. */
	public String getServerText() {
		if (!Strings.isNullOrEmpty(uri)) {
			String rest = uri.replaceFirst("^mongodb(\\+srv)?://", "");
			rest = rest.substring(rest.indexOf('@') + 1);
			int end = rest.indexOf('/');
			return end < 0 ? rest : rest.substring(0, end);
		}
		return host + ":" + port;
	}

	/** The driver's connection string for these settings. */
	public String toConnectionString() {
		// A URI is returned as it is, so timeout, auth and read preference fields are not added to
		// it.
		if (!Strings.isNullOrEmpty(uri)) {
			return uri;
		}
		StringBuilder sb = new StringBuilder("mongodb://");
		if (isAuthenticationEnabled()) {
			// User and password are URL-encoded so that characters such as ':' or '@' in them
			// cannot split the login part.
			sb.append(encode(userName)).append(':').append(encode(Strings.nullToEmpty(password))).append('@');
		}
		sb.append(host).append(':').append(port).append('/').append(Strings.nullToEmpty(database));
		// The same timeout is used for server selection and for the socket connect.
		sb.append("?serverSelectionTimeoutMS=").append(timeoutMillis).append("&connectTimeoutMS=").append(timeoutMillis);
		if (isAuthenticationEnabled()) {
			// An empty authDatabase falls back to admin.
			sb.append("&authSource=").append(encode(Strings.isNullOrEmpty(authDatabase) ? "admin" : authDatabase));
		}
		// replicaSet and directConnection are never both emitted; a replica set name takes
		// precedence.
		if (!Strings.isNullOrEmpty(replicaSet)) {
			sb.append("&replicaSet=").append(encode(replicaSet));
		} else if (directConnection) {
			sb.append("&directConnection=true");
		}
		if (!Strings.isNullOrEmpty(readPreference)) {
			sb.append("&readPreference=").append(encode(readPreference));
		}
		return sb.toString();
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	@Override
	public ResourceType getType() {
		return ResourceType.MONGODB_CONNECTION;
	}

	@Override
	public boolean equals(Object obj) {
		// Only ids are compared, so two settings with different hosts but the same id are equal;
		// hashCode uses the id too so hashed collections agree.
		return obj instanceof ConnectionSettings && Objects.equals(id, ((ConnectionSettings) obj).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public String toString() {
		return getName();
	}
}
