package eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ToggleUpdatesListener extends SelectionAdapter {
	
	final EldaNexPanel owner;
	ToggleUpdatesListener(EldaNexPanel owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Always enables the main window's tabs; this listener never disables them.
		MainWindow.getInstance().setTabsEnabled(true);
	}
}
