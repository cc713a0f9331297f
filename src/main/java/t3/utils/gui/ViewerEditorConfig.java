/*
 * Decides which viewer events open a cell editor, checking the event type and, for key presses,
 * the configured key.
 */
package t3.utils.gui;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;

/**
 * When a viewer's cell editor opens: on a double click, from code, when tabbing between cells,
 * and on the activation key if one is given (e.g. SWT.F2).
 */
public class ViewerEditorConfig extends ColumnViewerEditorActivationStrategy {
	private final int activationKey;

	public ViewerEditorConfig(ColumnViewer viewer) {
		// A key of 0 means no key press opens the editor.
		this(viewer, 0);
	}

	public ViewerEditorConfig(ColumnViewer viewer, int activationKey) {
		super(viewer);
		this.activationKey = activationKey;
	}

	@Override
	protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
		switch (event.eventType) {
		case ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION:
		case ColumnViewerEditorActivationEvent.PROGRAMMATIC:
		case ColumnViewerEditorActivationEvent.TRAVERSAL:
			return true;
		case ColumnViewerEditorActivationEvent.KEY_PRESSED:
			// With SWT.F2 given, pressing F2 opens the editor. Any other key, or any key when the
			// key is 0, does not.
			return activationKey != 0 && event.keyCode == activationKey;
		default:
			return false;
		}
	}
}
