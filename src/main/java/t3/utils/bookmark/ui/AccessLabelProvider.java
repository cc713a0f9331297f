/*
 * Creates a panel of three push buttons in one grid row, each calling its Consumer with null when
 * pressed. Edit and Delete start disabled until the owner enables them, and the Query Manager
 * button sits at the right edge. setApplyEnabled only records a flag.
 */
package t3.utils.bookmark.ui;

import java.util.function.Consumer;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * The button row above the saved queries of the manager dialog: edit, delete and open the Query
 * Manager. Apply has no button of its own here (the dialog's Load does it); its state is kept for
 * the double-click.
 */
public class AccessLabelProvider {

	private final Composite panel;
	private final Button editButton;
	private final Button deleteButton;
	private boolean applyEnabled;

	public AccessLabelProvider(Composite parent, TabKind kind, ManagerTab tab, Consumer<Void> onEdit,
			Consumer<Void> onApply, Consumer<Void> onDelete, Consumer<Void> onOpenManager) {
		panel = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(3).spacing(5, 0).applyTo(panel);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(panel);
		editButton = button("&Edit...", onEdit);
		deleteButton = button("&Delete", onDelete);
		Button manager = button("Open &Query Manager", onOpenManager);
		// Grabbing the spare width with END alignment pushes this button to the right edge of the
		// row.
		GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER).grab(true, false).applyTo(manager);
		setEditEnabled(false);
		setDeleteEnabled(false);
	}

	private Button button(String text, Consumer<Void> action) {
		Button b = new Button(panel, SWT.PUSH);
		b.setText(text);
		b.addListener(SWT.Selection, e -> action.accept(null));
		return b;
	}

	public void setEditEnabled(boolean enabled) {
		// Calls made after the button is disposed are ignored instead of failing with an SWT
		// error.
		if (!editButton.isDisposed())
			editButton.setEnabled(enabled);
	}

	public void setDeleteEnabled(boolean enabled) {
		if (!deleteButton.isDisposed())
			deleteButton.setEnabled(enabled);
	}

	public void setApplyEnabled(boolean enabled) {
		// Only recorded; no button in this panel reflects it.
		applyEnabled = enabled;
	}

	public Composite getControl() {
		return panel;
	}
}
