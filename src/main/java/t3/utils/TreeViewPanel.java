/*
 * A composite whose only child is a tree viewer sized by a TreeColumnLayout, so columns share the
 * panel's width by weight. The constructor sets a flat content provider and a first "Name" column.
 * The rows are whatever array or collection is set as the viewer's input, and none of them has
 * children. Subclasses reach the viewer, the first column and the layout through the protected
 * fields to add more columns.
 */
package t3.utils;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A panel with a one-column tree of rows given as an array (setInput); LabeledEntry rows show
 * their icon and name. Subclasses add columns through columnLayout. In a grid it fills its cell.
 */
public class TreeViewPanel extends Composite {

	protected final TreeColumnLayout columnLayout = new TreeColumnLayout();
	protected final TreeViewer viewer;
	protected final TreeViewerColumn firstColumn;

	public TreeViewPanel(Composite parent) {
		super(parent, SWT.NONE);
		// The column layout must be this composite's layout for the ColumnWeightData given to its
		// columns to take effect.
		setLayout(columnLayout);
		// Grid data is set only when the parent uses a GridLayout; other parents keep whatever
		// layout data they expect.
		if (parent.getLayout() instanceof GridLayout) {
			setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		}
		viewer = new TreeViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		viewer.getTree().setHeaderVisible(true);
		viewer.getTree().setLinesVisible(true);
		viewer.setContentProvider(new RowsProvider());
		firstColumn = new TreeViewerColumn(viewer, SWT.NONE);
		firstColumn.getColumn().setText("Name");
		// Weight 1 gives the Name column all the width while it is alone, and a share by weight
		// once subclasses add weighted columns.
		columnLayout.setColumnData(firstColumn.getColumn(), new ColumnWeightData(1));
		firstColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// Elements that are not LabeledEntry show their String.valueOf text and no icon.
				return element instanceof LabeledEntry ? ((LabeledEntry) element).getName() : String.valueOf(element);
			}

			@Override
			public Image getImage(Object element) {
				return element instanceof LabeledEntry ? ((LabeledEntry) element).getIcon() : null;
			}
		});
	}

	public TreeViewer getViewer() {
		return viewer;
	}

	/** Rows without children, from an array or collection input. */
	private static final class RowsProvider extends ArrayContentProvider implements ITreeContentProvider {
		@Override
		public Object[] getChildren(Object parentElement) {
			// Every row is a leaf, so the tree shows a flat list with no expand arrows.
			return new Object[0];
		}

		@Override
		public Object getParent(Object element) {
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			return false;
		}
	}
}
