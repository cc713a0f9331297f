/*
 * Wires a ContextMenuBuilder to a control: it adds a menu when the control has none, and a key
 * listener that runs the first item, in adding order, whose topic matches.
 */
package t3.utils.menus;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/** Attaches a {@link ContextMenuBuilder}'s actions to a control. */
public final class ContextMenus {
	private ContextMenus() {
	}

	/**
	 * The actions' shortcuts work while the control has the focus; a control without a context
	 * menu gets one listing the actions.
	 */
	public static void attach(Control control, ContextMenuBuilder builder) {
		// A control that already has a menu keeps it unchanged, and the actions then work only by
		// key.
		if (control.getMenu() == null) {
			Menu menu = new Menu(control);
			builder.fill(menu);
			control.setMenu(menu);
		}
		control.addListener(SWT.KeyDown, e -> {
			for (ContextMenuBuilder.Item item : builder.getItems()) {
				if (item.topic.matches(e.keyCode, e.stateMask)) {
					ContextMenuBuilder.run(item);
					e.doit = false;
					return;
				}
			}
		});
	}
}
