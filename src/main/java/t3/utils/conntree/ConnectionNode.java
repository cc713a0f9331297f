/*
 * Represents one open database connection as a top-level node in the connection tree. It builds
 * one child node per database name reported by the connection, and adds a replica set folder when
 * the connection is a replica set but not itself a member. Its name, color and equality come from
 * the connection. A node can be rebuilt from a ConnectionNodeDocument, whose toConnection reopens
 * the connection, and turned back into one through toNodeDocument, which records the id, parent
 * id, host and port that the document side reads. Tooltips are built on a separate named thread
 * and handed to a consumer supplied by the caller.
 */
package t3.utils.conntree;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;

import t3.utils.NamedThread;
import t3.utils.TooltipUtils;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.address.ServerAddress;
import t3.utils.connman.readpref.ReadPreferences;
import t3.utils.nodes.NodeDocument;
import t3.utils.nodes.NodeFactory;
import t3.utils.nodes.ShellEventListener;

/**
 * Encapsulates a connection as shown in the tree control.
 */
public final class ConnectionNode extends ConnectionTreeNode implements ShellEventListener {
	private Connection connection;
	private ReplicaSetFolder replicaSetFolder = null;
	/**
	 * Raw list of DatabaseNode entries; getChildren hands out this same list, not a copy.
	 */
	private final List children = new ArrayList();
	private static final String TYPE_NAME = "ConnectionNode";

	/**
	 * Builds the node and then calls initialize, which neither constructor calls itself.
	 */
	public static ConnectionNode create(Connection connection) {
		ConnectionNode connectionnode;
		connectionnode = new ConnectionNode(connection);
		connectionnode.initialize();
		return connectionnode;
	}

	public ConnectionNode(Connection connection) {
		this.connection = connection;
		// Database nodes are loaded before replicaSetFolder is assigned, so replicaSetFolder is
		// still null while they are built.
		this.loadChildren(connection);
		if (connection.isReplicaSet() && !connection.isReplicaSetMember()) {
			replicaSetFolder = new ReplicaSetFolder(this);
		}
	}

	/**
	 * Used when a saved tree is restored; the factory is not used, and toConnection throws if the
	 * connection cannot be reopened.
	 */
	ConnectionNode(ConnectionNodeDocument node, NodeFactory factory) {
		this(node.toConnection());
	}

	/**
	 * Clears the children, then creates one DatabaseNode per distinct database name in sorted
	 * order and calls attach on each; this loop does not add to children itself. A null name list
	 * leaves the node with no children.
	 */
	public void loadChildren(Connection connection) {
		children.clear();
		List names = connection.getDatabaseNames();
		if (names == null) {
			return;
		}

		// The TreeSet sorts the names and drops duplicates, e.g. [b, a, b] yields a then b.
		final TreeSet<String> sortedNames = new TreeSet<String>(names);
		for (final String name : sortedNames) {
			DatabaseNode docNode = new DatabaseNode(name, this);
			docNode.attach();
		}
	}

	public ReplicaSetFolder getReplicaSetFolder() {
		return replicaSetFolder;
	}

	@Override
	public String getName() {
		return connection.getDisplayName();
	}

	public List getChildren() {
		return children;
	}

	@Override
	public Connection getConnection() {
		return connection;
	}
	
	@Override
	public ConnectionNode getConnectionNode() {
		return this;
	}
	
	void addChild(DatabaseNode child) {
		children.add(child);
	}
	
	public void removeChild(DatabaseNode child) {
		children.remove(child);
	}
	
	/**
	 * Linear, case-sensitive search by exact name; returns null when absent. Every child is cast
	 * to DatabaseNode.
	 */
	public DatabaseNode findChild(String name) {
		for (Object o : children) {
			DatabaseNode node = (DatabaseNode) o;
			if (node.getName().equals(name)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Connection nodes are roots of the tree, so they have no parent.
	 */
	@Override
	public ConnectionTreeNode getParent() {
		return null;
	}
	
	@Override
	public void setColor(Color color) {
		connection.getAppearance().setColor(color);
	}
	
	@Override
	public Color getColor() {
		return connection.getAppearance().getColor();
	}

	@Override
	public boolean isContainer() {
		return true;
	}

	@Override
	public void fetchToolTip(final Consumer consumer, boolean isHover) {
		if (getConnection() == null) {
			return;
		}

		new NamedThread(() -> {
			ConnectionInfo info = connection.getConnectionInfo();
			StyledString tooltip = new StyledString();
			TooltipUtils.append(tooltip, TooltipUtils.entry("Connection:", connection.getDisplayName()));
			if (info.isAuthenticationEnabled()) {
				TooltipUtils.append(tooltip, TooltipUtils.entry("User:", info.getUserName()));
			}

			// Each server is preceded by a newline and a tab, so the servers appear as an indented
			// list below their label.
			StringBuilder servers = new StringBuilder();
			connection.getServers().forEach(server -> {
				servers.append("\n\t");
				servers.append(server.toString());
			});
			
			TooltipUtils.append(tooltip, TooltipUtils.entry("Server(s):", servers.toString()));
			ReadPreferences.getMode(info).ifPresent(mode -> {
				TooltipUtils.append(tooltip, TooltipUtils.entry("Read preference mode:", mode.toString()));
			});

			// Server version and SSH tunnel lines are added only while the connection is
			// connected.
			if (connection.isConnected()) {
				TooltipUtils.append(tooltip, TooltipUtils.entry("Server version:", getConnection().getServerVersion()));
				if (info.isSshEnabled()) {
					TooltipUtils.append(tooltip, TooltipUtils.entry("SSH tunnel:", String.format("%s@%s:%s",
							info.getSshUser(), info.getSshHost(), info.getSshPort())));
				}
			}

			consumer.accept(tooltip);
		}, "ConnectionNode#fetchAsyncToolTipText").start();
	}	

	/**
	 * Equality and hashCode both depend only on the connection's ConnectionInfo, so two distinct
	 * nodes for the same connection info are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ConnectionNode)) {
			return false;
		}
		ConnectionNode other = (ConnectionNode) obj;
		return Objects.equals(connection.getConnectionInfo(), other.connection.getConnectionInfo());
	}

	@Override
	public int hashCode() {
		return Objects.hash(connection.getConnectionInfo());
	}
	
	/**
	 * Only a replica set member records its parent id plus the host and port of its first address;
	 * other connections store empty strings and port 0, which ConnectionNodeDocument.toConnection
	 * treats as having no parent.
	 */
	public ConnectionNodeDocument toNodeDocument() {
		ConnectionNodeDocument doc = new ConnectionNodeDocument();
		doc.setValue("connectionId", connection.getId().toString());		
		if (connection.isReplicaSetMember()) {
			if (connection.getConnectionInfo().getParentId() != null) {
				doc.setValue("parentConnectionID", connection.getConnectionInfo().getParentId().toString());			
			} else {
				doc.setValue("parentConnectionID", "");
			}
			
            final ServerAddress deployment = (ServerAddress) connection.getAddresses().get(0);
			doc.setValue("host", deployment.getHost());
			doc.setValue("port", deployment.getPort());
		} else {
			doc.setValue("parentConnectionID", "");
			doc.setValue("host", "");
			doc.setValue("port", 0);
		}
		return doc;
	}
	
	@Override
	public NodeDocument toDocument() {
		return toNodeDocument();
	}
}
