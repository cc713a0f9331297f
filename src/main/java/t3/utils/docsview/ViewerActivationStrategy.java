/*
 * Adds nothing of its own: the JFace highlighter it extends draws the focused cell of the given
 * column viewer highlighted.
 */
package t3.utils.docsview;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;

/** Marks the table cell that has the keyboard focus (for cell-by-cell editing). */
public class ViewerActivationStrategy extends FocusCellOwnerDrawHighlighter {

	public ViewerActivationStrategy(ColumnViewer viewer) {
		super(viewer);
	}
}
