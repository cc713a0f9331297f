/*
 * Holds the saved form of a connection tree node and, when the tree is restored, reopens that
 * connection and turns the document back into a ConnectionNode.
 */
package t3.utils.conntree;

import java.util.Map;
import java.util.UUID;

import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.mongodb.app.AppController;
import t3.eldanex.mongodb.app.AppLauncher;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.address.MemberAddress;
import t3.utils.connman.address.ServerAddress;
import t3.utils.nodes.NodeDocument;
import t3.utils.nodes.NodeFactory;
import t3.utils.nodes.ShellEventListener;

public class ConnectionNodeDocument extends NodeDocument {
	public ConnectionNodeDocument() {
		super();
	}

	public ConnectionNodeDocument(Map data) {
		super(data);
	}

	@Override
	public int getKind() {
		return 4;
	}

	@Override
	public String getType() {
		// Matches the TYPE_NAME constant in ConnectionNode.
		return "ConnectionNode";
	}

	public ConnectionNode newNode(NodeFactory factory) {
		return new ConnectionNode(this, factory);
	}
	
	/**
	 * Looks up connection info for the saved id. If it is unknown and the document is version 4 or
	 * later with a parent id, the member's info is rebuilt from the parent's info for the saved
	 * host and port and given the saved ids. Throws if no info is found. Also throws if opening
	 * yields null, marking the id dismissed first.
	 */
	public Connection toConnection() {		
		UUID connectionUUID = UUID.fromString((String)getValue("connectionId"));
		Connection connection;
		ConnectionInfo cp;
		MemberAddress deployment = null;
		AppController app = ConnectionTreeActions.getInstance().getApp();

		cp = app.getConnectionManager().getConnectionInfo(connectionUUID);
		if (getVersion() >= 4) {
			String parentUUIDString = (String) getValue("parentConnectionID");
			if (cp == null && !parentUUIDString.isEmpty()) {
				UUID parentUUID = UUID.fromString((String)getValue("parentConnectionID"));
				final String host = (String) getValue("host");
				final int port = (Integer) getValue("port");
				cp = app.getConnectionManager().getConnectionInfo(parentUUID).forServer(
						new ServerAddress(host, port));
				deployment = new MemberAddress(host, port);
				cp.setId(connectionUUID);
				cp.setParentId(parentUUID);
			}
		}

		if (cp == null) {
			throw new RuntimeException("Connection not available.");
		}
		// The one-element array lets the lambda store the opened connection, since a lambda can
		// only capture effectively final locals; its value is read right after runInBackground
		// returns.
		final Connection[] lmaoJava = new Connection[1];
		final ConnectionInfo finalcp = cp;
		final MemberAddress finalDeployment = deployment;
		AppLauncher.runInBackground(() -> {
			lmaoJava[0] = app.openConnection(finalcp, finalDeployment);
		});
		connection = lmaoJava[0];
		if (connection == null) {
			app.markDismissed(connectionUUID);
			throw new RuntimeException("Connection not available.");
		}
		
		return connection;
	}

	@Override
	public ShellEventListener createNode(NodeFactory factory) {
		return newNode(factory);
	}
}
