/*
 * Offers the top level and every library folder as move targets, then gives back the chosen
 * folder's id. Folders are listed depth-first under their path, and the recursion stops at the
 * moved item, so neither it nor anything inside it can be chosen. ids stays parallel to the list's
 * items, mapping the selected index to an id.
 */
package t3.tasks.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.task.Task;
import t3.task.TaskManager;

/** Chooses the folder a task or folder moves to (not the moved folder itself or one inside it). */
class FolderChooser extends Dialog {

	/**
	 * The task or folder being moved; used for the title, the exclusion and the initial selection.
	 */
	private final Task moved;
	/**
	 * Entry i is the folder id of list item i; null is the top level.
	 */
	private final List<UUID> ids = new ArrayList<>();
	/**
	 * Written out in full because java.util.List is imported too.
	 */
	private org.eclipse.swt.widgets.List list;
	/**
	 * Null for the top level, and before OK.
	 */
	private UUID folderId;

	FolderChooser(Shell parent, Task moved) {
		super(parent);
		this.moved = moved;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Move '" + moved.getName() + "'");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		new Label(area, SWT.NONE).setText("Move to:");
		list = new org.eclipse.swt.widgets.List(area, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		GridDataFactory.fillDefaults().grab(true, true).hint(280, 220).applyTo(list);
		list.add("(top level)");
		ids.add(null);
		addFolders(null, "");
		// Starts on the item's current folder; one that is not listed falls back to the top level.
		list.select(Math.max(0, ids.indexOf(moved.getFolderId())));
		return area;
	}

	private void addFolders(UUID parentId, String prefix) {
		for (Object o : TaskManager.getInstance().getChildren(parentId)) {
			Task task = (Task) o;
			// Skipping the moved folder also skips its whole subtree, since its children are never
			// visited.
			if (task.isFolder() && !task.equals(moved)) {
				list.add(prefix + task.getName());
				ids.add(task.getId());
				addFolders(task.getId(), prefix + task.getName() + " / ");
			}
		}
	}

	@Override
	protected void okPressed() {
		// With no selection the top level is taken.
		folderId = ids.get(Math.max(0, list.getSelectionIndex()));
		super.okPressed();
	}

	UUID getFolderId() {
		return folderId;
	}
}
