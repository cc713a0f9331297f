/*
 * Asks for a task name and a target folder, offering the top level and every folder of the
 * library, with nested folders listed depth-first under their path. folderIds runs parallel to the
 * combo's items, so a selected index maps straight to a folder id. OK stores the trimmed name and
 * that id for getName and getFolderId.
 */
package t3.task.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.task.Task;
import t3.task.TaskManager;

/** Asks a task's name and the library folder it goes in (top level or a folder). */
public class TaskNameDialog extends Dialog {

	private Text nameText;
	private Combo folderCombo;
	/**
	 * Entry i is the id for combo item i; null stands for the top level.
	 */
	private final List<UUID> folderIds = new ArrayList<>();
	/**
	 * Keeps the initial name, or empty, when the dialog is cancelled.
	 */
	private String name = "";
	/**
	 * Null means the top level.
	 */
	private UUID folderId;

	public TaskNameDialog(Shell parent) {
		super(parent);
	}

	public TaskNameDialog(Shell parent, String initialName, UUID initialFolder) {
		super(parent);
		this.name = initialName == null ? "" : initialName;
		this.folderId = initialFolder;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Save Task");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(area);
		new Label(area, SWT.NONE).setText("Task name:");
		nameText = new Text(area, SWT.BORDER);
		nameText.setText(name);
		GridDataFactory.fillDefaults().grab(true, false).hint(260, SWT.DEFAULT).applyTo(nameText);
		new Label(area, SWT.NONE).setText("Folder:");
		folderCombo = new Combo(area, SWT.READ_ONLY);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(folderCombo);
		folderCombo.add("(top level)");
		// Index 0 is the top level, added before the folders so ids and items stay aligned.
		folderIds.add(null);
		addFolders(null, "");
		// An initial folder not in the list (indexOf gives -1) falls back to the top level.
		int index = Math.max(0, folderIds.indexOf(folderId));
		folderCombo.select(index);
		return area;
	}

	/**
	 * Walks the library depth-first from parentId, adding each folder right before its subfolders;
	 * e.g. folder "B" inside "A" is listed as "A / B" just under "A".
	 */
	private void addFolders(UUID parentId, String prefix) {
		TaskManager manager = TaskManager.getInstance();
		for (Object child : manager.getChildren(parentId)) {
			Task task = (Task) child;
			if (task.isFolder()) {
				folderCombo.add(prefix + task.getName());
				folderIds.add(task.getId());
				addFolders(task.getId(), prefix + task.getName() + " / ");
			}
		}
	}

	@Override
	protected void okPressed() {
		// The name is not checked here; an empty string can come back.
		name = nameText.getText().trim();
		// With no selection (-1) the top level is taken.
		folderId = folderIds.get(Math.max(0, folderCombo.getSelectionIndex()));
		super.okPressed();
	}

	public String getName() {
		return name;
	}

	public UUID getFolderId() {
		return folderId;
	}
}
