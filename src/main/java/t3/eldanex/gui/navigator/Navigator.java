/*
 * Builds a vertical column: a header row with a title and a toggle button, then a sash that splits
 * the DataSession tree from a TaskPanel. The sash starts with the tree maximized, so the task
 * panel stays hidden until showTaskPanel clears the maximized control. Collapsing hides the sash
 * and excludes it from the grid layout, leaving only the header, and the collapsed flag drives the
 * toggle's arrow and tooltip. The tab helpers delegate to the ConnectionTreeActions window's tab
 * folder, so they need that window to hold one.
 */
package t3.eldanex.gui.navigator;

import java.util.Optional;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import eldanex.gui.ConnectionTreeActions;
import eldanex.gui.DataSession;
import t3.utils.Refreshable;
import t3.utils.context.panel.TabPanelModel;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabContent;
import t3.utils.tabs.TabContext;
import t3.utils.tasks.TaskManager;
import t3.utils.widgets.WeightedSashForm;

/**
 * The left-hand panel of the main window: the tree of open connections (see {@link DataSession})
 * above the panel of running tasks, with a button that collapses the panel to its header.
 */
public class Navigator extends Composite {
	private final ConnectionTreeActions window;
	private final Composite header;
	private final Button collapseButton;
	private final WeightedSashForm treeSplitter;
	private final DataSession session;
	private final TaskPanel taskPanel;
	private final TaskManager taskManager = new TaskManager();
	/**
	 * False at start, so the tree is shown; it changes only through setCollapsed, which keeps the
	 * flag, the sash's visibility and the button's text in step.
	 */
	private boolean collapsed;

	public Navigator(Composite parent, ConnectionTreeActions window) {
		super(parent, SWT.NONE);
		this.window = window;
		GridLayoutFactory.fillDefaults().spacing(0, 2).applyTo(this);

		header = new Composite(this, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).margins(4, 2).applyTo(header);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(header);
		Label title = new Label(header, SWT.NONE);
		title.setText("Open Connections");
		GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).applyTo(title);
		collapseButton = new Button(header, SWT.PUSH | SWT.FLAT);
		collapseButton.setText("\u00ab");
		collapseButton.setToolTipText("Collapse the connection tree");
		// One button toggles both ways, reading the collapsed flag at click time.
		collapseButton.addListener(SWT.Selection, e -> {
			if (collapsed) {
				expand();
			} else {
				collapse();
			}
		});

		treeSplitter = new WeightedSashForm(this, SWT.VERTICAL);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(treeSplitter);
		Composite treePane = new Composite(treeSplitter, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(treePane);
		// The tree widget is created inside treePane, so the grid data below places it within that
		// pane's layout.
		session = new DataSession(treePane, window);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(session.getTree());
		taskPanel = new TaskPanel(treeSplitter);
		// Weights of 3 to 1 give the tree three quarters of the height once the task panel is
		// revealed.
		treeSplitter.setWeights(3, 1);
		// Starts with only the tree visible; isTaskBarMinimized reports true until showTaskPanel
		// clears this.
		treeSplitter.setMaximizedControl(treePane);
	}

	// ---- the tree

	public DataSession getSession() {
		return session;
	}

	public DataSession getDataSession() {
		return session;
	}

	public DataSession getConnectionTree() {
		return session;
	}

	/** The first selected tree node, if any. */
	public Optional<Object> getSelection() {
		// An empty Optional when nothing is selected; with several nodes selected, the first one
		// in the list the session returns.
		return session.getSelectedNodes().stream().findFirst();
	}

	public WeightedSashForm getTreeSplitter() {
		return treeSplitter;
	}

	/** The split between the tree and the task panel. */
	public WeightedSashForm getTreeViewPane() {
		return treeSplitter;
	}

	// ---- collapsing

	public boolean isCollapsed() {
		return collapsed;
	}

	/** Shows only the header (the main window then narrows the panel). */
	public void collapse() {
		setCollapsed(true);
	}

	public void expand() {
		setCollapsed(false);
	}

	private void setCollapsed(boolean collapsed) {
		this.collapsed = collapsed;
		treeSplitter.setVisible(!collapsed);
		((org.eclipse.swt.layout.GridData) treeSplitter.getLayoutData()).exclude = collapsed;
		collapseButton.setText(collapsed ? "\u00bb" : "\u00ab");
		collapseButton.setToolTipText(collapsed ? "Show the connection tree" : "Collapse the connection tree");
		// Lays out all descendants so the header takes the freed space at once.
		layout(true, true);
	}

	// ---- tasks

	public TaskManager getTaskManager() {
		return taskManager;
	}

	public TaskPanel getTaskPanel() {
		return taskPanel;
	}

	public TaskPanel getTaskBar() {
		return taskPanel;
	}

	/** Shows the task panel under the tree. */
	public void showTaskPanel() {
		// Expands first, since the task panel lives inside the hidden sash.
		if (collapsed) {
			expand();
		}
		treeSplitter.setMaximizedControl(null);
		// Refreshes now rather than waiting for the panel's one-second timer.
		taskPanel.refresh();
	}

	public void showTaskBar() {
		showTaskPanel();
	}

	public boolean isTaskBarMinimized() {
		// True while the tree alone is maximized, that is, while the task panel is hidden.
		return treeSplitter.getMaximizedControl() != null;
	}

	/** The task panel always stays inside the navigator (it has no window of its own). */
	public boolean isTaskBarPoppedOut() {
		return false;
	}

	// ---- the tab area beside it

	public TabContext getTabContext() {
		return TabContext.of(window.getTabFolder());
	}

	public TabPanelModel getTabPanelModel() {
		return new TabPanelModel(window.getTabFolder());
	}

	/** Closes the selected tab of the tab area. */
	public void closeTab() {
		ClosableTab tab = window.getTabFolder().getSelectedTab();
		// Guards against no selected tab and against a tab that is already disposed.
		if (tab != null && !tab.isDisposed()) {
			tab.dispose();
		}
	}

	/** Refreshes the selected tab's content when it can be refreshed. */
	public void refreshTab() {
		TabContent<?> content = window.getTabFolder().getActiveContent();
		// Contents that are not Refreshable are left as they are.
		if (content instanceof Refreshable) {
			((Refreshable) content).refresh();
		}
	}
}
