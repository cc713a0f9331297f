/*
 * Wraps a unit tab's tree viewer together with that unit's context, so operations can read the
 * current selection and show the results of their changes. getSelectedField and getFallbackField
 * tell an operation which field to act on. addField and selectSource refresh the viewer afterwards
 * and move the selection.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

/** The field tree viewer of a unit tab and what the operations ask of it. */
public class ViewerHolder {

	private final TreeViewer viewer;
	private final MaskingContext context;

	public ViewerHolder(TreeViewer viewer, MaskingContext context) {
		this.viewer = viewer;
		this.context = context;
	}

	public TreeViewer getTreeViewer() {
		return viewer;
	}

	/** The selected field, or null. */
	public FieldNode getSelectedField() {
		// An empty selection has a null first element and fails the instanceof test, as does any
		// element that isn't a FieldNode, so the result is null rather than a cast failure.
		Object selected = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		return selected instanceof FieldNode ? (FieldNode) selected : null;
	}

	/** The field to work on when none is selected: the source root. */
	public FieldNode getFallbackField() {
		return context.getRoot();
	}

	/** Shows a field just added and selects it. */
	public void addField(FieldNode field) {
		// Refresh comes first so the new node exists in the viewer before its parent is expanded
		// and it is selected; a field with no parent has nothing to expand.
		viewer.refresh();
		if (field.getParent() != null) {
			viewer.setExpandedState(field.getParent(), true);
		}
		viewer.setSelection(new StructuredSelection(field), true);
	}

	/** Shows the tree of the root and selects the root. */
	public void selectSource(SourceNode root) {
		// Returns early once the viewer's control is disposed, since SWT rejects calls on disposed
		// widgets.
		if (viewer.getControl().isDisposed()) {
			return;
		}
		viewer.setInput(new SourceNode[] { root });
		// Level 2 shows the root and its direct fields.
		viewer.expandToLevel(2);
		viewer.setSelection(new StructuredSelection(root), true);
	}
}
