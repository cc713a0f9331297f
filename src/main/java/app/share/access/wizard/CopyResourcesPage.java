/*
 * Final wizard page, where the user picks resources to copy into the new shared folder. It builds
 * a title, a hint and a tab panel with one ConnectionSelector per ResourceType, in the order
 * MongoDB connections, SQL connections, tasks and bookmarks. Each selector is kept in a field.
 * collectSelections later reads those selectors into a map keyed by resource type, so it must run
 * after createPageBody and returns only what the selectors still alive hold.
 */
package app.share.access.wizard;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import eldanex.gui.ConnectionTreeActions;
import app.sharing.ResourceType;
import app.share.access.ConnectionSelector;
import t3.utils.gui.FontKey;
import t3.utils.gui.Fonts;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.LayoutFactory;
import t3.utils.swt.TabPanel;

public class CopyResourcesPage extends BaseSharePage {
	/**
	 * Each tab composite and its selector come from the tab factory methods passed to
	 * ItemUtils.create while the page body is built.
	 */
	private TabPanel tabs;
	private Composite connectionsTab;
	private Composite sqlConnectionsTab;
	private Composite tasksTab;
	private Composite bookmarksTab;
	private ConnectionSelector mongoConnectionList;
	private ConnectionSelector sqlConnectionList;
	private ConnectionSelector taskList;
	private ConnectionSelector bookmarkList;

	@Override
	void createPageBody(Composite parent) {
		Composite container = new Composite(parent, 1);
		container.setLayout(LayoutFactory.defaults().margins(0, 0).build());
		container.setLayoutData(
				GridDataBuilder.defaults().align(GridData.FILL, GridData.FILL).grab(true, true).hint(600, 400)
						.build());

		Label label = new Label(container, SWT.NULL);
		Font dialogTitleMainFont = Fonts.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, ItemUtils.getDisplay());
		label.setFont(dialogTitleMainFont);
		label.setText("Copy resources to the shared folder");
		label.setLayoutData(GridDataBuilder.defaults().grab(true, false).build());

		Label label2 = new Label(container, SWT.NULL);
		label2.setText("Select the resources to be copied to the shared folder.");
		label2.setLayoutData(GridDataBuilder.defaults().grab(true, false).build());

		tabs = new TabPanel(container, true);
		tabs.setLayoutData(
				GridDataBuilder.fillDefaults().align(GridData.FILL, GridData.FILL).grab(true, true).build());

		// Each tab is made with a factory that builds the container and its selector, then
		// registered under its caption; the order of these calls fixes the tab order.
		connectionsTab = ItemUtils.create(tabs, this::createConnectionsTab);
		tabs.addTab("Connections", connectionsTab);

		sqlConnectionsTab = ItemUtils.create(tabs, this::createSqlConnectionsTab);
		tabs.addTab("SQL Connections", sqlConnectionsTab);

		tasksTab = ItemUtils.create(tabs, this::createTasksTab);
		tabs.addTab("Tasks", tasksTab);

		bookmarksTab = ItemUtils.create(tabs, this::createBookmarksTab);
		tabs.addTab("Bookmarks", bookmarksTab);
	}

	/**
	 * Shared by all four tabs: a fill-layout container that grabs space in both directions so the
	 * selector list can stretch.
	 */
	private Composite createTabContainer(Composite parent) {
		final Composite tabContainer = new Composite(parent, SWT.NONE);
		tabContainer.setLayout(LayoutFactory.fillDefaults().build());
		tabContainer.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).build());
		return tabContainer;
	}

	private Composite createConnectionsTab(Composite parent) {
		Composite tabContainer = createTabContainer(parent);
		// Lists items of the MongoDB connection type through the global connection tree actions.
		mongoConnectionList = new ConnectionSelector(ConnectionTreeActions.getInstance(), tabContainer,
				ResourceType.MONGODB_CONNECTION);
		mongoConnectionList.setLayoutData(
				GridDataBuilder.defaults().align(GridData.FILL, GridData.FILL).grab(true, true).build());

		return tabContainer;
	}

	private Composite createSqlConnectionsTab(Composite parent) {
		Composite tabContainer = createTabContainer(parent);
		sqlConnectionList = new ConnectionSelector(ConnectionTreeActions.getInstance(), tabContainer,
				ResourceType.SQL_CONNECTION);
		sqlConnectionList.setLayoutData(
				GridDataBuilder.defaults().align(GridData.FILL, GridData.FILL).grab(true, true).build());

		return tabContainer;
	}

	private Composite createTasksTab(Composite parent) {
		Composite tabContainer = createTabContainer(parent);
		// Tasks and bookmarks reuse ConnectionSelector, differing only in the ResourceType passed.
		taskList = new ConnectionSelector(ConnectionTreeActions.getInstance(), tabContainer, ResourceType.TASK);
		taskList.setLayoutData(
				GridDataBuilder.defaults().align(GridData.FILL, GridData.FILL).grab(true, true).build());

		return tabContainer;
	}

	private Composite createBookmarksTab(Composite parent) {
		Composite tabContainer = createTabContainer(parent);
		bookmarkList = new ConnectionSelector(ConnectionTreeActions.getInstance(), tabContainer,
				ResourceType.BOOKMARK);
		bookmarkList.setLayoutData(
				GridDataBuilder.defaults().align(GridData.FILL, GridData.FILL).grab(true, true).build());

		return tabContainer;
	}

	/**
	 * Nothing follows this page, so the wizard never offers Next from it.
	 */
	@Override
	public boolean canFlipToNextPage() {
		return false;
	}

	@Override
	public boolean isPageValid() {
		return super.isPageValid();
	}

	/**
	 * Each value is the selector's current selection. A disposed selector is skipped, so the map
	 * can hold fewer than four keys, e.g. only tasks and bookmarks if both connection selectors
	 * are gone.
	 */
	public Map collectSelections() {
		Map selections = new LinkedHashMap<>();
		// keep selections in the order of the tabs
		if (!ItemUtils.isDisposed(mongoConnectionList)) {
			selections.put(ResourceType.MONGODB_CONNECTION, mongoConnectionList.getSelectedItems());
		}
		if (!ItemUtils.isDisposed(sqlConnectionList)) {
			selections.put(ResourceType.SQL_CONNECTION, sqlConnectionList.getSelectedItems());
		}
		if (!ItemUtils.isDisposed(taskList)) {
			selections.put(ResourceType.TASK, taskList.getSelectedItems());
		}
		if (!ItemUtils.isDisposed(bookmarkList)) {
			selections.put(ResourceType.BOOKMARK, bookmarkList.getSelectedItems());
		}
		return selections;
	}
}
