/*
 * Builds the overview page of a masking tab: two connection panels side by side and a checkbox
 * table of the job's units. The widgets it creates are written back into the tab's fields
 * sourcePanel, targetPanel and unitTable, so the tab must exist before this is built and reads
 * them afterwards. Tick state maps to each unit's enabled flag in both directions, selection
 * changes are passed on to the tab folder, and a double-click hands off to the tab's editUnit.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

import eldanex.gui.ConnectionPanel;
import eldanex.gui.ConnectionPanelState;

/**
 * The overview of a data masking tab: source and target connections and the table of all units
 * (ticked = enabled). Double-click opens a unit.
 */
class OverviewPanel extends Composite {

	/**
	 * Function from a unit to the text of one cell, used by column.
	 */
	private interface CellText {
		String text(MaskingContext unit);
	}

	OverviewPanel(DataMaskingTab tab, Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout(2, true));
		// The panel state depends on whether the tab already has a connection, so the panel offers
		// either selecting one or changing it.
		tab.sourcePanel = connectionPanel(tab, "Source", tab.getSourceConnection() == null ? ConnectionPanelState.SELECT_SOURCE
				: ConnectionPanelState.CHANGE_SOURCE, true);
		tab.targetPanel = connectionPanel(tab, "Target", tab.getTargetConnection() == null ? ConnectionPanelState.SELECT_TARGET
				: ConnectionPanelState.CHANGE_TARGET, false);

		Label label = new Label(this, SWT.NONE);
		label.setText("Units (ticked units run with \"Run enabled units\"):");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// MULTI lets several rows be selected at once.
		CheckboxTableViewer table = CheckboxTableViewer.newCheckList(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		table.getTable().setHeaderVisible(true);
		table.getTable().setLinesVisible(true);
		table.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		table.setContentProvider(ArrayContentProvider.getInstance());
		// Position in the job's unit list plus one, so the first unit shows 1; a unit not in the
		// list would show 0 because indexOf returns -1.
		column(table, "#", 50, unit -> String.valueOf(tab.job.getUnits().indexOf(unit) + 1));
		column(table, "Source", 240, unit -> unit.getLocation().toString());
		column(table, "Target", 240, unit -> unit.getTargetRef().toString());
		column(table, "Masked fields", 110, unit -> String.valueOf(unit.countMaskedFields()));
		// Tick state is read from the unit each time the viewer asks, never kept in the table.
		table.setCheckStateProvider(new ICheckStateProvider() {
			@Override
			public boolean isChecked(Object element) {
				return ((MaskingContext) element).isEnabled();
			}

			@Override
			public boolean isGrayed(Object element) {
				return false;
			}
		});
		// Ticking writes straight to the unit, which notifies its listeners and the job only if
		// the flag really changed.
		table.addCheckStateListener(e -> ((MaskingContext) e.getElement()).setEnabled(e.getChecked()));
		table.addSelectionChangedListener(e -> {
			// Passes table selection changes on as a selection event of the tab's folder so its
			// listeners update; skipped while tabFolder is still null.
			if (tab.tabFolder != null) {
				tab.tabFolder.notifyListeners(SWT.Selection, new Event());
			}
		});
		table.addDoubleClickListener(e -> tab.editUnit());
		// ArrayContentProvider turns the given list into rows on each refresh.
		table.setInput(tab.job.getUnits());
		// Handed to the tab only after the table is fully set up.
		tab.unitTable = table;
	}

	private ConnectionPanel connectionPanel(DataMaskingTab tab, String title, ConnectionPanelState state, boolean source) {
		Group group = new Group(this, SWT.NONE);
		group.setText(title);
		group.setLayout(new GridLayout(1, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Both the connection supplier and the change callback pick source or target by the flag,
		// so one method builds both panels.
		ConnectionPanel panel = new ConnectionPanel(group, state, source ? tab::getSourceConnection : tab::getTargetConnection,
				connection -> {
					if (source) {
						tab.onSourceChanged(connection);
					} else {
						tab.onTargetChanged(connection);
					}
				});
		panel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return panel;
	}

	/**
	 * Adds a left-aligned column of the given width whose labels come from the CellText function.
	 */
	private static void column(CheckboxTableViewer table, String title, int width, CellText text) {
		TableViewerColumn column = new TableViewerColumn(table, SWT.LEFT);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return text.text((MaskingContext) element);
			}
		});
	}
}
