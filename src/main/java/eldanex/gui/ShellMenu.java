/*
 * Builds one shell's menu bar and keeps each item's enabled state in step with the current
 * ActionSet and the per-action override flags. Every item made through item() is recorded as an
 * Entry. apply, applyState and each setter change state and then call update, which walks the
 * entries and sets each item's enabled state. Shortcut bindings read the item's enabled state, so
 * disabling an item also disables its key. Setters have an effect only after attach has built the
 * entries.
 */
package eldanex.gui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import t3.common.licensing.dialogs.manager.LicenseManagerDialog;
import t3.eldanex.gui.dialogs.DialogType;
import t3.eldanex.gui.dialogs.FeaturesDialog;
import t3.folders.gui.FolderView;
import t3.utils.LinkedItem;
import t3.utils.gui.MenuItemWithIcon;
import t3.utils.help.HelpTopic;
import t3.utils.shortcuts.Shortcut;
import t3.utils.shortcuts.ShortcutTable;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.Tab;
import t3.utils.widgets.tabs.TabArea;

/**
 * The menu bar of a shell: the main window's full menu, or the shorter menu of a shell that shows
 * a detached tab folder (editorArea). Which items are enabled follows the ActionSet of the shell's
 * active view (apply) and the main window's overrides (set...Enabled). The shortcuts shown in the
 * items are handled through getShortcutTable(), from the window's key filter.
 */
public class ShellMenu {
	final ConnectionTreeActions appWindow;
	final Tab editorArea;
	private final boolean mainShell;
	/**
	 * item() fills this table for every entry that has a shortcut. Each binding fires only while
	 * its item exists and is enabled.
	 */
	private final ShortcutTable shortcutTable = new ShortcutTable();
	/**
	 * Holds every item built through item(), in creation order. Close Window, What's New, Check
	 * for Updates and the link items are made directly, so they never get an entry and update
	 * never disables them.
	 */
	private final List<Entry> entries = new ArrayList<>();
	/**
	 * Starts empty, so before the first apply only items with no action or with an override flag
	 * set are enabled.
	 */
	private ActionSet actions = new ActionSet();
	/**
	 * Master switch from applyState. When false, every item that has an action is disabled,
	 * whatever the set or the overrides say.
	 */
	private boolean enabled = true;
	private boolean multipleEditorTabs;
	/**
	 * Each override flag enables its action even when the ActionSet lacks it. apply clears all of
	 * them.
	 */
	private boolean closeEnabled;
	private boolean runEnabled;
	private boolean saveEnabled;
	private boolean refreshEnabled;
	private boolean copyEnabled;
	private boolean undoEnabled;
	/**
	 * The folder the file and tab actions use when editorArea is null. It stays null until
	 * setTabArea runs.
	 */
	private TabArea tabArea;
	private Menu menuBar;

	/** An item, the action that enables it (null: always enabled) and its shortcut. */
	private static final class Entry {
		final MenuItem item;
		final ActionSet.Action action;

		Entry(MenuItem item, ActionSet.Action action) {
			this.item = item;
			this.action = action;
		}
	}

	/**
	 * Leaves mainShell false, so the menu has no Connect, Exit, Tools or Help items.
	 */
	ShellMenu(ConnectionTreeActions appWindow, Tab editorArea) {
		this(appWindow, editorArea, false);
	}

	ShellMenu(ConnectionTreeActions appWindow, Tab editorArea, boolean mainShell) {
		this.appWindow = appWindow;
		this.editorArea = editorArea;
		this.mainShell = mainShell;
	}

	/** Builds the menu of a detached tab folder's shell. */
	void create() {
		attach(editorArea.getShell());
	}

	/** Builds the menu bar on the shell. */
	void attach(Shell shell) {
		// menuBar must exist before the build methods run, since submenu hangs every header on it.
		// update runs last so the new entries get their enabled state at once.
		menuBar = new Menu(shell, SWT.BAR);
		buildFileMenu(shell);
		buildViewMenu();
		if (mainShell) {
			buildToolsMenu();
			buildHelpMenu(shell);
		}
		shell.setMenuBar(menuBar);
		update();
	}

	void setTabArea(TabArea tabArea) {
		this.tabArea = tabArea;
	}

	public ShortcutTable getShortcutTable() {
		return shortcutTable;
	}

	/** The tab folder the file and tab actions work on. */
	private Tab activeFolder() {
		// editorArea is preferred. When it is null, tabArea is used. If both are null, the actions
		// receive null.
		return editorArea != null ? editorArea : tabArea;
	}

	private void buildFileMenu(Shell shell) {
		Menu menu = submenu("&File");
		if (mainShell) {
			// Connect and, further down, Exit exist only on the main shell.
			item(menu, "&Connect...", Shortcut.of(SWT.MOD1 | 'N'), null, () -> appWindow.getApp().connect(true, true));
			separator(menu);
		}
		item(menu, "&Open File...", HelpTopic.MAIN_MENU_FILE_OPEN_FILE, ActionSet.Action.OPEN, () -> appWindow.openFileInTab(activeFolder()));
		item(menu, "&Save", HelpTopic.MAIN_MENU_FILE_SAVE_FILE, ActionSet.Action.SAVE, () -> appWindow.saveActiveTab(activeFolder()));
		item(menu, "Save &As...", HelpTopic.MAIN_MENU_FILE_SAVE_FILE_AS, ActionSet.Action.SAVE, () -> appWindow.saveActiveTabAs(activeFolder()));
		separator(menu);
		item(menu, "&Close Tab", Shortcut.of(SWT.MOD1 | 'W'), ActionSet.Action.CLOSE, this::closeActiveTab);
		if (mainShell) {
			separator(menu);
			item(menu, "E&xit", Shortcut.of(SWT.MOD1 | 'Q'), null, shell::close);
		} else {
			// Built directly rather than through item(), so it has no entry and no shortcut.
			MenuItem close = new MenuItem(menu, SWT.PUSH);
			close.setText("Close &Window");
			close.addSelectionListener(new TabCloseListener(this));
		}
	}

	private void buildViewMenu() {
		Menu menu = submenu("&View");
		// Passes a null Runnable, so the click action comes only from the RefreshListener added
		// next. The F5 binding in item() replays a Selection event, which reaches that listener.
		MenuItem refresh = item(menu, "&Refresh", Shortcut.of(SWT.F5), ActionSet.Action.REFRESH, null);
		refresh.addSelectionListener(new RefreshListener(this));
		if (mainShell) {
			item(menu, "Show/Hide &Global Toolbar", HelpTopic.MAIN_MENU_VIEW_TOGGLE_GLOBAL_TOOLBAR, null, GlobalToolBar::toggleVisibility);
			// The (Shortcut) cast picks the Shortcut overload of item, since a bare null would
			// match both the HelpTopic and the Shortcut versions.
			item(menu, "Reset &Layout", (Shortcut) null, null, appWindow::resetLayout);
		}
	}

	private void buildToolsMenu() {
		Menu menu = submenu("&Tools");
		item(menu, "&Query Manager", (Shortcut) null, null, appWindow::openQueryManager);
		item(menu, "&Tasks", (Shortcut) null, null, appWindow::openTasksTab);
		item(menu, "&My Resources", (Shortcut) null, null, () -> FolderView.open(appWindow));
		separator(menu);
		item(menu, "&Import...", (Shortcut) null, null, appWindow::launchImportWizard);
		item(menu, "&Export...", (Shortcut) null, null, appWindow::launchExportWizard);
		separator(menu);
		item(menu, "&Schema Explorer", (Shortcut) null, null, appWindow::openSchemaExplorer);
		item(menu, "Data &Compare", (Shortcut) null, null, appWindow::compareAndSyncSelection);
		item(menu, "&Users", (Shortcut) null, null, appWindow::openUsersTabForSelection);
		item(menu, "&Roles", (Shortcut) null, null, appWindow::openRolesTabForSelection);
	}

	private void buildHelpMenu(Shell shell) {
		Menu menu = submenu("&Help");
		MenuItem whatsNew = new MenuItem(menu, SWT.PUSH);
		whatsNew.setText("&What's New");
		whatsNew.addSelectionListener(new ShowOptionsListener(this));
		MenuItemWithIcon updates = new MenuItemWithIcon(menu, SWT.PUSH);
		updates.setText("Check for &Updates...");
		updates.addSelectionListener(new ManualUpdateCheckListener(this, updates));
		separator(menu);
		item(menu, "&Features...", (Shortcut) null, null, () -> new FeaturesDialog(shell, DialogType.LICENSE_CHANGED, null).showDialog());
		item(menu, "&Registration...", (Shortcut) null, null, () -> LicenseManagerDialog.open(shell, false));
		item(menu, "&Licence Information", (Shortcut) null, null, () -> appWindow.showInfoDialog(shell));
		separator(menu);
		// Adds one item per LinkedItem constant, in enum order, each with its own
		// LaunchLinkListener.
		for (LinkedItem link : LinkedItem.values()) {
			MenuItem linkItem = new MenuItem(menu, SWT.PUSH);
			linkItem.setText(link.getTitle());
			linkItem.addSelectionListener(new LaunchLinkListener(this, link));
		}
	}

	/** Closes the active tab of the folder, asking first when an editor has unsaved changes. */
	private void closeActiveTab() {
		Tab folder = activeFolder();
		ClosableTab item = folder == null ? null : folder.getActiveItem();
		// A null folder, no active item or a disposed item ends the close quietly.
		if (item == null || item.isDisposed()) {
			return;
		}
		// Only Editor content is asked about, and a refused confirmation leaves the tab open. Any
		// other content is disposed straight away.
		if (item.getContent() instanceof t3.utils.Editor && !appWindow.confirmClose((t3.utils.Editor) item.getContent())) {
			return;
		}
		item.dispose();
	}

	private Menu submenu(String text) {
		MenuItem header = new MenuItem(menuBar, SWT.CASCADE);
		header.setText(text);
		Menu menu = new Menu(header);
		header.setMenu(menu);
		return menu;
	}

	private static void separator(Menu menu) {
		new MenuItem(menu, SWT.SEPARATOR);
	}

	private MenuItem item(Menu menu, String text, HelpTopic topic, ActionSet.Action action, Runnable run) {
		// Takes the topic's first shortcut. A null topic, or one with no shortcuts, gives an item
		// without a shortcut.
		Shortcut shortcut = topic == null || topic.getShortcuts().isEmpty() ? null : topic.getShortcuts().get(0);
		return item(menu, text, shortcut, action, run);
	}

	/**
	 * The shortcut is shown in the item's text and handled by the shortcut table (not as a native
	 * accelerator, so a key never runs an action twice).
	 */
	private MenuItem item(Menu menu, String text, Shortcut shortcut, ActionSet.Action action, Runnable run) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		// SWT shows the text after a tab character as the item's accelerator text, so the shortcut
		// appears right-aligned without being registered as a native accelerator.
		item.setText(shortcut == null ? text : text + "\t" + shortcut.format());
		Entry entry = new Entry(item, action);
		entries.add(entry);
		// With a Runnable, both the click and the key call it directly. The key's guard rechecks
		// the item, so a disabled or disposed item ignores the key.
		if (run != null) {
			item.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> run.run()));
			if (shortcut != null) {
				shortcutTable.bind(shortcut).enabledIf(() -> !item.isDisposed() && item.isEnabled()).run(run);
			}
		} else if (shortcut != null) {
			shortcutTable.bind(shortcut).enabledIf(() -> !item.isDisposed() && item.isEnabled())
					.run(() -> item.notifyListeners(SWT.Selection, null));
		}
		return item;
	}

	/** Enables exactly the items whose action the view supports (the set replaces the overrides). */
	public void apply(ActionSet actionSet) {
		actions = actionSet;
		// Clearing the overrides makes the new set the only source. For example,
		// setSaveEnabled(true) followed by apply of a set without SAVE leaves Save and Save As
		// disabled.
		closeEnabled = runEnabled = saveEnabled = refreshEnabled = copyEnabled = undoEnabled = false;
		update();
	}

	/** Enables or disables all actions; multipleEditorTabs tells whether several tabs are open. */
	public void applyState(boolean enabled, boolean multipleEditorTabs) {
		this.enabled = enabled;
		this.multipleEditorTabs = multipleEditorTabs;
		update();
	}

	public void setCloseEnabled(boolean on) {
		closeEnabled = on;
		update();
	}

	public void setRunEnabled(boolean on) {
		runEnabled = on;
		update();
	}

	public void setSaveEnabled(boolean on) {
		saveEnabled = on;
		update();
	}

	public void setRefreshEnabled(boolean on) {
		refreshEnabled = on;
		update();
	}

	public void setCopyEnabled(boolean on) {
		copyEnabled = on;
		update();
	}

	public void setUndoEnabled(boolean on) {
		undoEnabled = on;
		update();
	}

	public void setMultipleEditorTabs(boolean multiple) {
		multipleEditorTabs = multiple;
		update();
	}

	public boolean hasMultipleEditorTabs() {
		return multipleEditorTabs;
	}

	private boolean isOn(ActionSet.Action action) {
		// An item with no action always counts as on.
		if (action == null) {
			return true;
		}
		// Each override is ORed with the set: CLOSE is on if closeEnabled is set or the set has
		// CLOSE. Actions without an override flag, such as OPEN, depend on the set alone.
		switch (action) {
			case CLOSE:
				return closeEnabled || actions.has(action);
			case RUN:
				return runEnabled || actions.has(action);
			case SAVE:
				return saveEnabled || actions.has(action);
			case REFRESH:
				return refreshEnabled || actions.has(action);
			case COPY:
				return copyEnabled || actions.has(action);
			case UNDO:
				return undoEnabled || actions.has(action);
			default:
				return actions.has(action);
		}
	}

	private void update() {
		for (Entry entry : entries) {
			// Disposed items stay in the list but are skipped, so setEnabled is never called on
			// them.
			if (!entry.item.isDisposed()) {
				// For example, with enabled false, Save is disabled even though saveEnabled is
				// true, while Connect (null action) stays enabled.
				entry.item.setEnabled(entry.action == null || (enabled && isOn(entry.action)));
			}
		}
	}
}
