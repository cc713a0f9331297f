/*
 * Stands in for a ConnectionNode inside the starred-items folder. It registers itself with that
 * folder on construction and forwards its name, connection, color and tooltip to the wrapped node,
 * while keeping its own separate child list.
 */
package t3.utils.conntree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.graphics.Color;

import t3.utils.connman.Connection;

public class ConnectionProxyNode extends ConnectionTreeNode {
	private StarredItemsNode parentFolder;
	private ConnectionNode node;
	private List children = new ArrayList();

	public ConnectionProxyNode(StarredItemsNode folder, ConnectionNode node) {
		parentFolder = folder;
		this.node = node;
		// Registration happens in the constructor, so creating a proxy is enough to put it in the
		// folder.
		parentFolder.addItem(this);
	}
	
	public List getChildren() {
		return children;
	}
	
	public void addChild(ConnectionTreeNode child) {
		children.add(child);
	}
	
	public void removeChild(ConnectionTreeNode child) {
		children.remove(child);
	}

	@Override
	public ConnectionTreeNode getParent() {
		return parentFolder;
	}

	@Override
	public String getName() {
		return node.getName();
	}
	
	@Override
	public Connection getConnection() {
		return node.getConnection();
	}

	@Override
	public ConnectionNode getConnectionNode() {
		return node.getConnectionNode();
	}
	
	@Override
	public Color getColor() {
		return node.getColor();
	}

	@Override
	public boolean isContainer() {
		return true;
	}
	
	@Override
	public void fetchToolTip(Consumer consumer, boolean isHover) {
		node.fetchToolTip(consumer, isHover);
	}
}
