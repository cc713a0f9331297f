/*
 * Holds a server's buildInfo reply together with the version text shown for it; both are fixed at
 * construction.
 */
package t3.utils.connman;

import org.bson.Document;

/** What buildInfo told about the server. */
public class ServerInfo {
	private final Document buildInfo;
	private final String versionText;

	public ServerInfo(Document buildInfo, String versionText) {
		this.buildInfo = buildInfo;
		this.versionText = versionText;
	}

	public String getVersionText() {
		return versionText;
	}

	public Document getBuildInfo() {
		return buildInfo;
	}
}
