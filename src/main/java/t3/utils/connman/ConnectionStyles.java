/*
 * Chooses the JFace styler for a database name when it is drawn in a StyledString, greying the
 * server's own databases.
 */
package t3.utils.connman;

import java.util.Set;

import org.eclipse.jface.viewers.StyledString;

/** How names of a connection's databases are styled in bars and tabs. */
public final class ConnectionStyles {
	private static final Set<String> SYSTEM_DATABASES = Set.of("admin", "local", "config");

	private ConnectionStyles() {
	}

	/** The system databases (admin, local, config) are greyed; others are plain (null styler). */
	public static StyledString.Styler getDatabaseStyler(ConnectionSettings connection, String database) {
		// A null database or any name outside the three-name set gets a null styler, which
		// StyledString draws unstyled.
		return database != null && SYSTEM_DATABASES.contains(database) ? StyledString.QUALIFIER_STYLER : null;
	}
}
