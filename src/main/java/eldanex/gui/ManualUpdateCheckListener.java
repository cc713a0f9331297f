/*
 * Menu listener that runs a manual update check on a background NamedThread, keeping the menu item
 * disabled until that check has returned.
 */
package eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;

import t3.utils.NamedThread;
import t3.utils.gui.MenuItemWithIcon;
import t3.utils.online.updates.UpdateManager;

class ManualUpdateCheckListener extends SelectionAdapter {
	final ShellMenu owner;
	final MenuItemWithIcon button;

	ManualUpdateCheckListener(ShellMenu owner, MenuItemWithIcon button) {
		this.owner = owner;
		this.button = button;
	}

	@Override
	public void widgetSelected(final SelectionEvent event) {
		button.setEnabled(false);
		MenuItemWithIcon button = this.button;
		new NamedThread(() -> {
			UpdateManager.getInstance().performManualUpdateCheck();
			// Widgets may only be touched on the UI thread, so re-enabling is posted back with
			// asyncExec; the dispose check covers the menu being torn down during the check.
			Display.getDefault().asyncExec(() -> {
				if (!button.isDisposed()) {
					button.setEnabled(true);
				}
			});
		}, "performManualUpdateCheck").start();
	}
}
