/*
 * Builds a resizable table listing every Feature with Yes or No from FeatureGate, below a line
 * describing the current licence status, with a single Close button. showDialog opens it without
 * blocking. close runs the onClose callback only when the shell really closed.
 */
package t3.eldanex.gui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import t3.utils.Feature;
import t3.utils.FeatureGate;

/**
 * Lists the program's features and whether the licence in force grants each. showDialog() opens
 * it without blocking; onClose (may be null) runs when it closes.
 */
public class FeaturesDialog extends Dialog {
	private final DialogType type;
	private final Runnable onClose;

	public FeaturesDialog(Shell parent, DialogType type, Runnable onClose) {
		super(parent);
		this.type = type;
		this.onClose = onClose;
		// Adds resizing to the default dialog style so the table can grow with the window.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/** Opens the dialog and returns at once. */
	public void showDialog() {
		// Has to be set before open, which would otherwise wait until the dialog closes.
		setBlockOnOpen(false);
		open();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(FeatureGate.getName() + " - " + type.getTitle());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Label intro = new Label(area, SWT.WRAP);
		intro.setText("Licence: " + FeatureGate.describe(FeatureGate.currentStatus())
				+ "\nFeatures marked \"No\" need a licence that grants them (Help > Registration).");
		intro.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		Table table = new Table(area, SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tableData.heightHint = 360;
		table.setLayoutData(tableData);
		new TableColumn(table, SWT.NONE).setText("Feature");
		new TableColumn(table, SWT.NONE).setText("Available");
		// One row per Feature constant in declaration order; each feature's availability is read
		// once, when the area is built.
		for (Feature feature : Feature.values()) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(new String[] { feature.getDisplayName(), FeatureGate.isEnabled(feature) ? "Yes" : "No" });
		}
		// Columns are packed after the rows exist, so each width fits its longest text.
		for (TableColumn column : table.getColumns()) {
			column.pack();
		}
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button uses the OK id, so pressing it takes the ordinary OK path and closes the
		// dialog.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	public boolean close() {
		boolean closed = super.close();
		// super.close can return false and leave the dialog open; the callback runs only after a
		// real close.
		if (closed && onClose != null) {
			onClose.run();
		}
		return closed;
	}
}
