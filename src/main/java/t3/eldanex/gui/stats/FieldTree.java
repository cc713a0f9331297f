/*
 * Turns a document into a three-column SWT tree by walking it recursively. Each field becomes an
 * item, and maps (a Document is a Map) and lists get child items for their entries. The tree is
 * rebuilt whole on each setDocument, and getText reads top-level values back from it.
 */
package t3.eldanex.gui.stats;

import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

import t3.eldanex.gui.documents.DocumentTree;

/**
 * One document's fields as a tree: key, value and type columns; sub-documents and arrays open
 * further. Used by the server tool tabs to show a command's answer.
 */
public class FieldTree extends Composite {
	private final Tree tree;

	public FieldTree(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		tree = new Tree(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		String[] titles = { "Key", "Value", "Type" };
		int[] widths = { 260, 420, 100 };
		for (int i = 0; i < titles.length; i++) {
			TreeColumn column = new TreeColumn(tree, SWT.LEFT);
			column.setText(titles[i]);
			column.setWidth(widths[i]);
		}
	}

	public Tree getTree() {
		return tree;
	}

	/** Shows the document's fields (top level open, the rest one level at a time). */
	public void setDocument(Document document) {
		// Redraw stays off while items are removed and added, and the finally turns it back on
		// even if building fails.
		tree.setRedraw(false);
		try {
			tree.removeAll();
			// A null document leaves the tree empty.
			if (document != null) {
				for (Map.Entry<String, Object> entry : document.entrySet()) {
					add(null, entry.getKey(), entry.getValue());
				}
			}
		} finally {
			tree.setRedraw(true);
		}
	}

	/** The shown value of a top-level key, as text (for tests and the status line). */
	public String getText(String key) {
		for (TreeItem item : tree.getItems()) {
			// The first top-level match wins; nested keys are not searched, and an unknown key
			// gives null.
			if (item.getText(0).equals(key)) {
				return item.getText(1);
			}
		}
		return null;
	}

	private void add(TreeItem parent, String key, Object value) {
		TreeItem item = parent == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
		item.setText(new String[] { key, DocumentTree.shortText(value), DocumentTree.typeName(value) });
		// The whole subtree is built at once: for {a: {b: 1}, c: [x, y]}, item a gets child b, and
		// item c gets children [0] and [1].
		if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				add(item, String.valueOf(entry.getKey()), entry.getValue());
			}
		} else if (value instanceof List) {
			List<?> list = (List<?>) value;
			for (int i = 0; i < list.size(); i++) {
				add(item, "[" + i + "]", list.get(i));
			}
		}
	}
}
