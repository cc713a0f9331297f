/*
 * Building a TabView attaches a FocusGainedHandler to the viewer's control. The viewer must
 * already have its control when the TabView is made.
 */
package eldanex.gui;

import org.eclipse.jface.viewers.Viewer;

/**
 * A tab's view of a viewer: the viewer is refreshed each time its control gains focus, so it
 * shows what changed while another tab was active.
 */
class TabView {
	final Viewer editor;

	TabView(Viewer editor) {
		this.editor = editor;
		editor.getControl().addFocusListener(new FocusGainedHandler(this, editor.getControl()));
	}
}
