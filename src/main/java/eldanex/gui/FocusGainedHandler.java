package eldanex.gui;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

/**
 * Refreshes the owner's editor when keyboard focus is gained.
 */
class FocusGainedHandler extends FocusAdapter {

    final TabControl sibling;
    final TabView owner;

    FocusGainedHandler(TabView owner, TabControl sibling) {
        this.owner = owner;
        this.sibling = sibling;
    }

    @Override
    public void focusGained(FocusEvent e) {
        // Runs on every focus gain, including repeated ones with no edits in between.
        owner.editor.refresh();
    }
}
