/*
 * Runs when the create button is pressed. It first brings every sub tab in line with the model,
 * then stops at an invalid sub tab, a missing connection or a declined rebuild. Otherwise it locks
 * the tab, shows progress and hands a copy of the model to the app's createIndex. The success and
 * error callbacks report the outcome back to the tab.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * "Create Index" / "Re-create Index": brings all sub tabs in line with the model, refuses an
 * invalid definition (the first sub tab with a problem is shown), asks before an existing index is
 * dropped, then has the AppController build the index; the tab shows the outcome.
 */
class IndexTabCreateButtonListener extends SelectionAdapter {
	final IndexTab indexTab;

	IndexTabCreateButtonListener(IndexTab indexTab) {
		this.indexTab = indexTab;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		syncSubTabs();
		// selectInvalidTab has switched the folder to the sub tab with the problem; activeTab is
		// set to match, so the next sync treats that tab as the one in view.
		if (indexTab.selectInvalidTab()) {
			CTabItem shown = indexTab.tabFolder.getSelection();
			if (shown != null && shown.getControl() instanceof Composite) {
				indexTab.activeTab = (Composite) shown.getControl();
			}
			return;
		}
		if (indexTab.getConnection() == null) {
			// This goes through the same path as a failed build, so the message appears in the
			// tab.
			indexTab.onBuildError(new IllegalStateException("Not connected."));
			return;
		}
		if (!indexTab.isNew() && !indexTab.confirmRebuild()) {
			return;
		}
		// The tab is locked before the asynchronous call, and the callbacks report back
		// afterwards.
		indexTab.setEditable(false);
		indexTab.showProgress();
		indexTab.statusLabel.setText("Building index ...");
		// The flag is true for an existing index, which is rebuilt with its original name; the
		// callbacks receive the built index's name or the error.
		indexTab.appWindow.getApp().createIndex(indexTab.getConnection(), indexTab.getDatabaseName(),
			indexTab.getCollectionName(), indexTab.getModel().copy(), !indexTab.isNew(), indexTab.originalName,
			name -> {
				indexTab.onIndexBuilt((String) name);
				return null;
			},
			error -> indexTab.onBuildError((Throwable) error));
	}

	/**
	 * The sub tab in view writes its state into the model (the JSON tab only when its JSON is
	 * valid); the others reload from the model, so every check sees the same definition.
	 */
	private void syncSubTabs() {
		Composite active = indexTab.activeTab;
		if (active instanceof IndexJsonSubTab) {
			// Invalid JSON is not written, so the model keeps its last valid state.
			if (((IndexJsonSubTab) active).validate(false)) {
				((IndexSubTab) active).applyParentState(indexTab);
			}
		} else if (active instanceof IndexSubTab) {
			((IndexSubTab) active).applyParentState(indexTab);
		}
		// Every other sub tab then reloads from the model the active tab just wrote.
		for (CTabItem item : indexTab.tabFolder.getItems()) {
			Control c = item.getControl();
			if (c instanceof IndexSubTab && c != active) {
				((IndexSubTab) c).loadValue();
			}
		}
	}
}
