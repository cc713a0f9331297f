/*
 * Wraps a JFace TreeViewer fed by a ConnectionTreeContentProvider with the given flags, and a
 * label provider that shows node names and greys out disabled nodes. Every selection change is
 * passed to the callback as a structured selection. The input object is kept so that refresh can
 * set it again, picking up connections added to or removed from that list since.
 */
package eldanex.gui;

import java.util.function.Consumer;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.conntree.ConnectionTreeContentProvider;
import t3.utils.conntree.ConnectionTreeNode;

/**
 * A chooser over the open connections (connections, databases, collections, views ...), as the
 * "open a saved query" dialog shows it. It shares the nodes of the main connection tree.
 */
public class ConnectionTree extends Composite {

	private final TreeViewer viewer;
	private final Object input;

	/**
	 * @param multi whether several nodes can be selected
	 * @param flags ConnectionTreeContentProvider flags (what to show besides collections)
	 * @param onSelection called with the selection whenever it changes
	 * @param input the connection nodes to show (a List)
	 * @param panel a row under the tree; it gets a short hint
	 */
	public ConnectionTree(Composite parent, boolean multi, int flags, Consumer<IStructuredSelection> onSelection,
			Object input, Composite panel) {
		super(parent, SWT.NONE);
		this.input = input;
		GridLayoutFactory.fillDefaults().applyTo(this);
		// Takes spare space in its parent and asks for 260 pixels of height.
		GridDataFactory.fillDefaults().grab(true, true).hint(SWT.DEFAULT, 260).applyTo(this);
		viewer = new TreeViewer(this, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | (multi ? SWT.MULTI : SWT.SINGLE));
		GridDataFactory.fillDefaults().grab(true, true).applyTo(viewer.getControl());
		viewer.setContentProvider(new ConnectionTreeContentProvider(viewer, flags));
		viewer.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// Elements that aren't nodes are shown through String.valueOf, so null shows as
				// "null".
				return element instanceof ConnectionTreeNode node ? node.getName() : String.valueOf(element);
			}

			@Override
			public Color getForeground(Object element) {
				return element instanceof ConnectionTreeNode node && node.isDisabled()
						? getDisplay().getSystemColor(SWT.COLOR_GRAY) : null;
			}
		});
		// Fires for clicks and for selections set by code alike.
		viewer.addSelectionChangedListener(e -> onSelection.accept(viewer.getStructuredSelection()));
		viewer.setInput(input);
		if (panel != null) {
			Label hint = new Label(panel, SWT.WRAP);
			hint.setText("Expand a connection to choose a database, collection or view.");
			GridDataFactory.fillDefaults().grab(true, false).applyTo(hint);
		}
	}

	public TreeViewer getViewer() {
		return viewer;
	}

	/** Shows the current connections again. */
	public void refresh() {
		// Does nothing once the tree widget is disposed, for example after the dialog has closed.
		if (!viewer.getControl().isDisposed()) {
			// Setting the input again rebuilds the roots from the list's current contents; the
			// refresh then updates the labels.
			viewer.setInput(input);
			viewer.refresh();
		}
	}
}
