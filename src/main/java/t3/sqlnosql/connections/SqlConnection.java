/*
 * Holds one saved SQL connection's id, name, JDBC URL and login, and turns it into a live JDBC
 * connection or SqlSession. toMap and fromMap convert it to and from a plain map of string values.
 * copy builds a new instance with the same field values, id included.
 */
package t3.sqlnosql.connections;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import app.sharing.ResourceType;
import t3.sqlnosql.SqlDialect;
import t3.sqlnosql.session.SqlSession;
import t3.utils.connman.ConnectionData;

/**
 * A saved SQL connection: a name and a JDBC address with its user and password.
 */
public class SqlConnection extends ConnectionData {

	private UUID id;
	private String name;
	private String url;
	private String user;
	private String password;

	public SqlConnection() {
		// A blank connection gets a fresh random id and empty strings rather than nulls.
		this(UUID.randomUUID(), "", "", "", "");
	}

	public SqlConnection(String name, String url, String user, String password) {
		this(UUID.randomUUID(), name, url, user, password);
	}

	public SqlConnection(UUID id, String name, String url, String user, String password) {
		this.id = id;
		this.name = name;
		this.url = url;
		this.user = user;
		this.password = password;
	}

	@Override
	public ResourceType getType() {
		return ResourceType.SQL_CONNECTION;
	}

	@Override
	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The JDBC address, e.g. jdbc:postgresql://localhost:5432/shop. */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * The dialect is derived from the URL on each call, so changing the URL changes the dialect.
	 */
	public SqlDialect getDialect() {
		return SqlDialect.of(url);
	}

	/** Opens a JDBC connection; a wrong address or login throws with the driver's message. */
	public Connection openJdbc() throws SQLException {
		// A URL without the jdbc: prefix fails here with an explanatory message before the driver
		// manager is asked.
		if (url == null || !url.startsWith("jdbc:")) {
			throw new SQLException("Not a JDBC address: " + url + " (it starts with jdbc:, e.g. jdbc:postgresql://host:5432/db)");
		}
		Properties props = new Properties();
		// An empty user or password is left out of the properties rather than sent as an empty
		// string.
		if (user != null && !user.isEmpty()) {
			props.setProperty("user", user);
		}
		if (password != null && !password.isEmpty()) {
			props.setProperty("password", password);
		}
		// setLoginTimeout sets a DriverManager-wide value, so this 10-second limit also holds for
		// connections opened through it later.
		DriverManager.setLoginTimeout(10);
		return DriverManager.getConnection(url, props);
	}

	/** Opens a session on this connection. */
	public SqlSession openSession() throws SQLException {
		// The new session is handed the JDBC connection just opened and closes it when the session
		// is closed.
		return new SqlSession(this, openJdbc());
	}

	public SqlConnection copy() {
		return new SqlConnection(id, name, url, user, password);
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("id", id.toString());
		map.put("name", name);
		map.put("url", url);
		map.put("user", user);
		map.put("password", password);
		return map;
	}

	public static SqlConnection fromMap(Map<?, ?> map) {
		Object id = map.get("id");
		// A missing id gets a fresh random one; a present id must parse as a UUID or fromString
		// throws. Missing string fields become empty strings through str.
		return new SqlConnection(id == null ? UUID.randomUUID() : UUID.fromString(id.toString()), str(map.get("name")),
				str(map.get("url")), str(map.get("user")), str(map.get("password")));
	}

	private static String str(Object o) {
		return o == null ? "" : o.toString();
	}

	@Override
	public String toString() {
		// Lists show the name, falling back to the URL when the name is null or empty.
		return name == null || name.isEmpty() ? url : name;
	}
}
