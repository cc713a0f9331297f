/*
 * Extends the connection settings with the program's own data: parent id, colour text, node
 * colours, quick-connect slot and SSH settings. Copies are made by a JSON round trip through Gson.
 * forServer builds on such a copy to derive a member connection with a fresh id that points back
 * to this one.
 */
package t3.utils.connman;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.google.common.base.Strings;

import t3.utils.connman.address.ServerAddress;
import t3.utils.help.HelpTopic;

/**
 * A saved MongoDB connection: the settings to reach the server plus what the program shows with
 * it (colour, node colours, quick-connect slot). A member connection of a replica set carries the
 * id of the saved connection it was opened from (parent id).
 */
public class ConnectionInfo extends ConnectionSettings {
	protected UUID parentId;
	protected String color;
	/**
	 * Can be null after reading JSON that holds it as null, which is why getNodeColors recreates
	 * it.
	 */
	protected Map<String, String> nodeColors = new LinkedHashMap<>();
	/**
	 * 0 means no key; n selects the QuickConnectShortcuts key of slot n.
	 */
	protected int quickConnectSlot;
	protected boolean sshEnabled;
	protected String sshHost = "";
	protected int sshPort = 22;
	protected String sshUser = "";
	/**
	 * Built lazily on first use and tied to this object.
	 */
	private transient ConnectionAppearance appearance;

	public ConnectionInfo() {
	}

	public ConnectionInfo(String name, String host, int port, String database) {
		this.name = name;
		this.host = host;
		this.port = port;
		this.database = database;
	}

	/** The id of the saved connection a member connection was opened from, as text; null for others. */
	@Override
	public String getParentId() {
		return parentId == null ? null : parentId.toString();
	}

	public UUID getParentUuid() {
		return parentId;
	}

	public void setParentId(UUID parentId) {
		this.parentId = parentId;
	}

	public String getDisplayName() {
		return getName();
	}

	/** With withServer the server follows the name, e.g. "local (localhost:27017)". */
	public String getDisplayName(boolean withServer) {
		// Without a name there is nothing to put the server beside, so the plain name is returned.
		if (!withServer || Strings.isNullOrEmpty(name)) {
			return getName();
		}
		return name + " (" + getServerText() + ")";
	}

	public ConnectionAppearance getAppearance() {
		if (appearance == null) {
			appearance = new ConnectionAppearance(this);
		}
		return appearance;
	}

	public ConnectionAppearance getColorInfo() {
		return getAppearance();
	}

	/** "#rrggbb" or null. */
	public String getColorText() {
		return color;
	}

	public void setColorText(String color) {
		this.color = color;
	}

	Map<String, String> getNodeColors() {
		if (nodeColors == null) {
			nodeColors = new LinkedHashMap<>();
		}
		return nodeColors;
	}

	public int getQuickConnectSlot() {
		return quickConnectSlot;
	}

	public void setQuickConnectSlot(int quickConnectSlot) {
		this.quickConnectSlot = quickConnectSlot;
	}

	/** Connections carry no help topic of their own. */
	public HelpTopic getHelpTopic() {
		return null;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isSshEnabled() {
		return sshEnabled;
	}

	public String getSshHost() {
		return sshHost;
	}

	public int getSshPort() {
		return sshPort;
	}

	public String getSshUser() {
		return sshUser;
	}

	/** A copy with the same id. */
	public ConnectionInfo copy() {
		// Serialising and reading back gives a separate object: changing the copy's settings or
		// node colours leaves this one alone.
		ConnectionInfo copy = GSON.fromJson(GSON.toJson(this), ConnectionInfo.class);
		return copy;
	}

	/**
	 * A connection to one member of this (replica set) connection: same login, direct to that
	 * server, a new id, and this connection's id as parent.
	 */
	public ConnectionInfo forServer(ServerAddress address) {
		ConnectionInfo member = copy();
		// The new id keeps the member from replacing this connection in ConnectionManager, which
		// matches entries by id.
		member.setId(UUID.randomUUID());
		member.setParentId(id);
		member.setServer(address.getHost(), address.getPort());
		// E.g. the member of "prod" at a second server is named "prod - " followed by that address
		// as text.
		member.setName(getName() + " - " + address);
		// The quick-connect key stays with the saved connection and is not passed to its members.
		member.setQuickConnectSlot(0);
		return member;
	}

	public ConnectionInfo copyFor(ServerAddress address) {
		return forServer(address);
	}
}
