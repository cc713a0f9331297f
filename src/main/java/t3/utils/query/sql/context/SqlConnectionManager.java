/*
 * Keeps one replaceable SqlConnectionInfo, which stays null until the first setInfo. Because the
 * field is volatile, readers on other threads see the newest info, and onChange runs on whichever
 * thread called setInfo.
 */
package t3.utils.query.sql.context;

/**
 * Holds the current connection info of an SQL editor; completion sources read it on each request,
 * so replacing the info redirects them. onChange (may be null) runs when the info is replaced.
 */
public class SqlConnectionManager {

	private final Runnable onChange;
	private volatile SqlConnectionInfo info;

	public SqlConnectionManager(Runnable onChange) {
		this.onChange = onChange;
	}

	public SqlConnectionInfo getInfo() {
		return info;
	}

	public void setInfo(SqlConnectionInfo info) {
		this.info = info;
		if (onChange != null) {
			onChange.run();
		}
	}
}
