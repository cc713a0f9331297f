package t3.utils.panes;

import t3.utils.state.ShellEventListener;

/** A pane of a tab (the tree of the query manager ...) whose layout is saved with the tab. */
public interface Pane extends ShellEventListener {
}
