/*
 * A MenuItem subclass that adds only a way to remove the item's image.
 */
package t3.utils.gui;

import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/** A menu item meant to carry an icon beside its text. */
public class MenuItemWithIcon extends MenuItem {

	public MenuItemWithIcon(Menu parent, int style) {
		super(parent, style);
	}

	/** Shows no icon. */
	public void clearImage() {
		setImage(null);
	}

	/**
	 * SWT rejects subclasses of its widgets unless this check is overridden to do nothing.
	 */
	@Override
	protected void checkSubclass() {
		// a plain extension of MenuItem
	}
}
