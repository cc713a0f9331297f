/*
 * Supplies the connection tree's labels through JFace. The outer provider delegates to a nested
 * provider that takes styled text from each node, picks an icon by node type and colours the
 * background with the node's own or inherited colour. Elements that are not tree nodes fall back
 * to their string form with no icon.
 */
package t3.utils.conntree;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

import t3.utils.conntree.folders.BucketsNode;
import t3.utils.conntree.folders.DatabaseObjectNode;
import t3.utils.conntree.folders.ViewsNode;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

/** Text, icon and colour of the connection tree's nodes. */
public class ConnectionTreeLabelProvider extends DelegatingStyledCellLabelProvider {

	public ConnectionTreeLabelProvider() {
		// The delegating base class asks the nested Styled provider for styled text, image and
		// colours.
		super(new Styled());
	}

	static class Styled extends LabelProvider implements IStyledLabelProvider, IColorProvider {

		@Override
		public StyledString getStyledText(Object element) {
			if (element instanceof ConnectionTreeNode) {
				return ((ConnectionTreeNode) element).getStyledLabel();
			}
			return new StyledString(String.valueOf(element));
		}

		@Override
		public String getText(Object element) {
			return element instanceof ConnectionTreeNode ? ((ConnectionTreeNode) element).getName() : String.valueOf(element);
		}

		@Override
		public Image getImage(Object element) {
			// The first matching branch wins. ViewsNode and BucketsNode are folder types, so they
			// are tested before the general DatabaseObjectNode branch. FunctionNode is a
			// CollectionNode, so it gets the collection icon.
			IconName icon = null;
			if (element instanceof ConnectionNode || element instanceof ConnectionProxyNode || element instanceof ReplicaNode) {
				icon = IconName.Server;
			} else if (element instanceof DatabaseNode) {
				icon = IconName.Database;
			} else if (element instanceof ViewsNode || element instanceof SchemaSource) {
				icon = IconName.OpenConnectionsTreeView;
			} else if (element instanceof BucketsNode || element instanceof BucketNode) {
				icon = IconName.OpenConnectionsTreeGridFsBucket;
			} else if (element instanceof DatabaseObjectNode || element instanceof ReplicaSetFolder || element instanceof StarredItemsNode) {
				icon = IconName.OpenConnectionsTreeFolder;
			} else if (element instanceof CollectionNode) {
				icon = IconName.OpenConnectionsTreeCollection;
			} else if (element instanceof IndexNode) {
				icon = IconName.Index;
			}
			// Unknown element types get no icon rather than a default one.
			return icon == null ? null : IconLoader.load(icon);
		}

		@Override
		public Color getForeground(Object element) {
			// Null keeps the viewer's default text colour.
			return null;
		}

		/** A node with a colour of its own (or above it) is shown on that colour. */
		@Override
		public Color getBackground(Object element) {
			// Null leaves the row on the default background.
			return element instanceof ConnectionTreeNode ? ((ConnectionTreeNode) element).getColor() : null;
		}
	}
}
