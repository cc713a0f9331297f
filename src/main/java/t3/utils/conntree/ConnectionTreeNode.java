/*
 * Base of all connection tree nodes. The connection, connection node, database and colour are
 * found by walking up parent links until a subclass answers for itself. Subclasses override these
 * lookups at their own level, as DatabaseNode does for the database, and supply a colour path that
 * keys the connection's colour registry. The label, tooltip and flag methods give plain defaults
 * for subclasses to override.
 */
package t3.utils.conntree;

import java.util.function.Consumer;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;

/**
 * A node of the connection tree (connection, database, folder, collection, view, index ...).
 * Nodes know their parent; the connection, database and colour come from above unless a node has
 * its own. Their text in the tree is {@link #getName()}.
 */
public abstract class ConnectionTreeNode {

	public abstract String getName();

	public abstract ConnectionTreeNode getParent();

	/** Called once a node built on its own (a connection) is complete. */
	public void initialize() {
		// nothing to complete in the base node
	}

	public Connection getConnection() {
		ConnectionTreeNode parent = getParent();
		// A root node with no parent and no override gives null, so every caller of the lookup
		// methods must expect null.
		return parent == null ? null : parent.getConnection();
	}

	public ConnectionInfo getConnectionInfo() {
		Connection connection = getConnection();
		return connection == null ? null : connection.getConnectionInfo();
	}

	public ConnectionNode getConnectionNode() {
		ConnectionTreeNode parent = getParent();
		return parent == null ? null : parent.getConnectionNode();
	}

	/** The database this node belongs to (itself for a database), or null above databases. */
	public DatabaseNode getDatabaseNode() {
		ConnectionTreeNode parent = getParent();
		// A node above the database level reaches the top and gets null.
		return parent == null ? null : parent.getDatabaseNode();
	}

	public String getDatabaseName() {
		DatabaseNode database = getDatabaseNode();
		return database == null ? null : database.getName();
	}

	/** The path under which the node's colour is kept (see ColorRegistry); null for none. */
	protected String[] getColorPath() {
		return null;
	}

	/** The node's colour: its own, else the nearest above it. */
	public Color getColor() {
		Connection connection = getConnection();
		String[] path = getColorPath();
		// A node with a path returns whatever the registry holds for it, even null. Only nodes
		// without a path, or without a connection, take their parent's colour.
		if (connection != null && path != null) {
			return connection.getColorRegistry().getColor(path);
		}
		ConnectionTreeNode parent = getParent();
		return parent == null ? null : parent.getColor();
	}

	public void setColor(Color color) {
		Connection connection = getConnection();
		String[] path = getColorPath();
		// Does nothing for nodes without a colour path or a connection, so those cannot hold a
		// colour of their own.
		if (connection != null && path != null) {
			connection.getColorRegistry().setColor(color, path);
		}
	}

	public boolean isContainer() {
		return false;
	}

	public boolean isDisabled() {
		return false;
	}

	public boolean isReadOnly() {
		return false;
	}

	public String getLabel() {
		return getName();
	}

	public StyledString getStyledLabel() {
		return new StyledString(getName());
	}

	/** The tooltip text; given to the consumer (on this or another thread). */
	public void fetchToolTip(Consumer consumer, boolean isHover) {
		// The base answers at once, on the calling thread, with the plain name; the hover flag is
		// not used here.
		consumer.accept(new StyledString(getName()));
	}

	@Override
	public String toString() {
		return getName();
	}
}
