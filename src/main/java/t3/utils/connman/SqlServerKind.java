/*
 * Tells kinds of SQL server apart by the JDBC URL prefix.
 */
package t3.utils.connman;

/** The kind of SQL server a session is for; OTHER lets the user pick any saved SQL connection. */
public enum SqlServerKind {
	/**
	 * OTHER's prefix is shared by every JDBC URL, so a URL starting with jdbc:mysql: matches both
	 * MYSQL and OTHER.
	 */
	POSTGRESQL("jdbc:postgresql:"), MYSQL("jdbc:mysql:"), MARIADB("jdbc:mariadb:"), SQLSERVER("jdbc:sqlserver:"), ORACLE("jdbc:oracle:"), H2("jdbc:h2:"), OTHER("jdbc:");

	private final String urlPrefix;

	SqlServerKind(String urlPrefix) {
		this.urlPrefix = urlPrefix;
	}

	public boolean matches(String url) {
		// A null URL matches no kind.
		return url != null && url.startsWith(urlPrefix);
	}
}
