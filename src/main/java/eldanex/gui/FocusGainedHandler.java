/*
 * Reads the owner's package-visible editor field at each focus event instead of holding its own
 * reference, so the refresh targets whatever editor the TabView holds at that moment.
 */
package eldanex.gui;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Control;

/**
 * Refreshes the owner's editor when keyboard focus is gained.
 */
class FocusGainedHandler extends FocusAdapter {

    final Control sibling;
    final TabView owner;

    FocusGainedHandler(TabView owner, Control sibling) {
        this.owner = owner;
        this.sibling = sibling;
    }

    @Override
    public void focusGained(FocusEvent e) {
        owner.editor.refresh();
    }
}
