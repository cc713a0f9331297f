/*
 * Builds a message, a filter field and a list of the database's collection names, which are read
 * once from the connection. Each filter change refills the list from that cached name list. Every
 * refill or selection reruns the OK check, which needs at least one selected name. Pressing OK
 * copies the selection into a list that outlives the dialog's widgets.
 */
package t3.utils.gui.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.connman.Connection;

/**
 * Lets the user pick one (or, with multiSelect, several) of a database's collections from a
 * list that a filter field narrows.
 */
public class CollectionPickerDialog extends BaseDialog {
	private final Connection connection;
	private final String databaseName;
	private final String title;
	private final String message;
	private final boolean multiSelect;
	private org.eclipse.swt.widgets.List list;
	/**
	 * Stays empty when reading the names fails, so the list shows nothing and OK stays disabled.
	 */
	private List<String> names = new ArrayList<>();
	private final List<String> selected = new ArrayList<>();

	public CollectionPickerDialog(Shell parentShell, Connection connection, String databaseName, String title, String message, boolean multiSelect) {
		super(parentShell);
		this.connection = connection;
		this.databaseName = databaseName;
		this.title = title;
		this.message = message;
		this.multiSelect = multiSelect;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(1, false));
		new Label(area, SWT.WRAP).setText(message);
		Text filter = new Text(area, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH);
		filter.setMessage("Filter");
		filter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		list = new org.eclipse.swt.widgets.List(area, SWT.BORDER | SWT.V_SCROLL | (multiSelect ? SWT.MULTI : SWT.SINGLE));
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 240;
		data.widthHint = 320;
		list.setLayoutData(data);
		try {
			names = new ArrayList<>(connection.getCollectionNames(databaseName));
		} catch (RuntimeException e) {
			new Label(area, SWT.WRAP).setText("Could not read the collections: " + e.getMessage());
		}
		// The button bar does not exist yet, so the contentChanged call in this fill cannot set
		// OK; createContents does that afterwards.
		fill("");
		filter.addModifyListener(e -> fill(filter.getText()));
		list.addListener(SWT.Selection, e -> contentChanged());
		// DefaultSelection comes from a double click or Enter on an item, and it accepts at once
		// when something is selected.
		list.addListener(SWT.DefaultSelection, e -> {
			if (isValid()) {
				buttonPressed(IDialogConstants.OK_ID);
			}
		});
		return area;
	}

	private void fill(String filter) {
		list.removeAll();
		for (String name : names) {
			// Matching ignores case: the filter "Us" keeps "users" and "AllUsers". Each refill
			// drops the selection, so OK is disabled until the user picks again.
			if (name.toLowerCase().contains(filter.toLowerCase())) {
				list.add(name);
			}
		}
		contentChanged();
	}

	@Override
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		updateButtons();
		return contents;
	}

	@Override
	protected boolean isValid() {
		return list != null && list.getSelectionCount() > 0;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// The selection is copied before super closes the dialog and disposes the list. On
			// Cancel the list stays as it was, empty unless an earlier OK filled it.
			selected.clear();
			for (String name : list.getSelection()) {
				selected.add(name);
			}
		}
		super.buttonPressed(buttonId);
	}

	public List<String> getSelectedCollections() {
		// Returns the internal list itself, not a copy.
		return selected;
	}
}
