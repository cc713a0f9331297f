/*
 * Tree node with a name, an icon, a parent and children; isTopLevel treats the root and its direct
 * children as top level.
 */
package t3.utils.bookmark.ui;

import java.util.Collection;

import t3.utils.gui.icons.IconName;

/**
 * A named node of a tree
 */
public interface NamedTreeNode
{
	public void dispose();
	
	public String getName();
	
	public IconName getContentWidget();

	public NamedTreeNode getParent();

	public Collection getChildren();
	
	public default boolean isTopLevel()
	{
		return getParent() == null || getParent().getParent() == null;
	}
}
