/*
 * Shows one document in a single reusable window: the first show() builds a shell filled by a
 * DocumentsPane, and later calls only retitle the shell and hand the pane the node's connection,
 * database name and document. The shell and the pane are created and disposed together. reset()
 * disposes them and clears both fields. A window the user closed counts as disposed and is rebuilt
 * on the next show().
 */
package t3.utils.docsview;

import java.util.List;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

import t3.utils.mongo.data.DataContext;

/**
 * The program's document viewer: a window showing one document (its fields, values and types),
 * reused for the next document shown.
 */
public class DocumentsView {
	private final DataContext context;
	private Shell shell;
	private DocumentsPane pane;

	public DocumentsView(DataContext context) {
		this.context = context;
	}

	/** Shows the document (opening the window when it is not open). Call on the UI thread. */
	public void show(DocumentNode node) {
		if (shell == null || shell.isDisposed()) {
			// With no context, or a context without a shell, the window is top-level; otherwise
			// the context's shell owns it.
			Shell parent = context == null ? null : context.getShell();
			shell = parent == null ? new Shell(SWT.SHELL_TRIM) : new Shell(parent, SWT.SHELL_TRIM);
			GridLayoutFactory.fillDefaults().applyTo(shell);
			pane = new DocumentsPane(shell, SWT.NONE);
			pane.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.FILL, true, true));
			shell.setSize(600, 450);
			shell.open();
		}
		shell.setText(node.getTitle() == null ? "Document" : node.getTitle());
		pane.setConnection(node.getConnection());
		pane.setDatabaseName(node.getDatabaseName());
		pane.setDocuments(List.of(node.getDocument()), 1);
		shell.setActive();
	}

	/** Closes the window. */
	public void reset() {
		if (shell != null && !shell.isDisposed()) {
			shell.dispose();
		}
		shell = null;
		pane = null;
	}
}
