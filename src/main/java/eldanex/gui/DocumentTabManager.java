package eldanex.gui;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;

import t3.compare.sync.DcsTaskTuple;
import t3.compare.sync.RemoveUserListener;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingTab;
import t3.eldanex.gui.intellishell.model.IntelliShellScriptJob;
import t3.eldanex.gui.intellishell.script.panel.IntelliShellScriptPanel;
import t3.eldanex.gui.reschema.ReschemaTab;
import t3.eldanex.gui.migrationfromsql.MigrationFromSqlTab;
import t3.eldanex.gui.migrationtosql.MigrationToSqlTab;
import t3.task.BsonArchiveImportItem;
import t3.task.BsonFolderImportItem;
import t3.task.CollectionImportItem;
import t3.task.CsvImportItem;
import t3.task.DataCompareTask;
import t3.task.DataMaskingItem;
import t3.task.ExportItem;
import t3.task.IntelliShellScriptItem;
import t3.task.JsonImportItem;
import t3.task.MigrationFromSqlItem;
import t3.task.MigrationToSqlItem;
import t3.task.ReschemaItem;
import t3.task.SqlImportTask;
import t3.task.Task;
import t3.task.ui.Refreshable;
import t3.task.ui.ItemType;
import t3.utils.Feature;
import t3.utils.FeatureGate;
import t3.utils.usage.UsageLogger;
import t3.utils.connman.ConnectionManager;
import t3.utils.export.wizard.ui.ExportPanel;
import t3.utils.export.imports.AccessEditingSupport;
import t3.utils.export.imports.ImportPanel;
import t3.utils.export.imports.BsonFolderImportPanel;
import t3.utils.export.imports.CollectionImportPanel;
import t3.utils.export.imports.JsonImportPanel;
import t3.utils.export.importer.sql.SqlImportTab;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.Tab;
import t3.utils.swt.tabs.TabContent;
import t3.utils.swt.tabs.TabDocument;

/**
 * Central component that tracks open tabs per {@link Task} and is responsible
 * for opening corresponding task-based tabs.
 * 
 */
public class DocumentTabManager {
	
	/**
	 * Singleton instance.
	 */
	private static DocumentTabManager instance;
	
	/**
	 * Target application window.
	 */
	private ConnectionTreeActions appWindow = ConnectionTreeActions.getInstance();
	
	/**
	 * Tracks opened tabs per task item.
	 */
	private BiMap<Pair<UUID, ItemType>, TabContent<?>> tabByItem =
			HashBiMap.create();
	
	/**
	 * Disallow external usage.
	 */
	private DocumentTabManager() {}
	
	/**
	 * @return the singleton instance.
	 */
	public static DocumentTabManager getInstance() {
		if (instance == null) {
			// Created on first call, so appWindow is the ConnectionTreeActions instance current at that
			// moment.
			instance = new DocumentTabManager();
		}
		return instance;
	}
	
	/**
	 * @param s the internal task item whose corresponding tab might be open.
	 * @return true if the specified task's tab is open.
	 */
	public boolean isOpen(Task s) {
		// Keyed by getNameAndType, so tasks with equal keys share one tab; the entry lasts until
		// the tab content is disposed.
		return tabByItem.containsKey(s.getNameAndType());
	}
	
	/**
	 * Puts focus on the given task-based tab.
	 * 
	 * @param tab the tab to focus.
	 */
	private void focusTab(TabContent<?> tab) {
		// A tracked tab that is not in the main tab folder is neither selected nor focused.
		if (appWindow.getTabFolder().findTab(tab) != null) {
			appWindow.getTabFolder().selectTab(tab);
			tab.setFocus();
		}
	}
	
	/**
	 * Focuses an already open tab for the given task.
	 * 
	 * @return true if the given task's tab was focused, otherwise false.
	 */
	private boolean focusExisting(Task s) {
		// Returns true even when focusTab found nothing to select, so callers never open a second
		// tab for the same key.
		if (isOpen(s)) {
			focusTab(tabByItem.get(s.getNameAndType()));
			return true;
		}
		
		return false;
	}
	
	/**
	 * Registers an already created tab for the given task.
	 * 
	 * @param tab the tab on which the task is being executed.
	 * @param s the task being executed in the given tab.
	 */
	public void register(TabContent<?> tab, Task s) {
		// The inverse view finds the key this tab is already registered under, if any.
		Pair<UUID, ItemType> fromItem = tabByItem.inverse().get(tab);
		
		if (fromItem == null) {
			// We haven't seen this tab yet
			tabByItem.put(s.getNameAndType(), tab);
			// The dispose listener is added only on first registration, so a tab never gets more
			// than one.
			trackDisposal(tab);
		} else {
			Pair<UUID, ItemType> newKey = s.getNameAndType();
			// Equal keys need no change.
			if (!fromItem.equals(newKey)) {
				// The task key for this tab changed
				tabByItem.remove(fromItem);
				// The old key must go first: HashBiMap.put throws IllegalArgumentException for a
				// tab still bound to another key.
				tabByItem.put(newKey, tab);
			}
		}
	}
	
	/**
	 * Listens for disposal of the given control and removes it from the tracked
	 * tabs upon disposal.
	 */
	private void trackDisposal(TabContent<?> c) {
		c.addListener(SWT.Dispose, (Event e) -> {
			// Removal by value drops whatever key the tab holds at disposal, including keys
			// changed later by register.
			tabByItem.inverse().remove(c);
		});
	}
	
	/**
	 * Opens a tab for the given task, specific to its task type. If the task's
	 * corresponding tab is already open, the tab is focused instead. The main
	 * tab folder is used if the given destination is null or disposed.
	 * 
	 * @param destFolder the desired folder within which to open the new tab.
	 * @param destTabIndex the index within the destFolder at which to add the
	 * new tab.
	 * @param origin the task which to open a tab.
	 */
	public void openItem(Tab destFolder, int destTabIndex, Task origin) {
		// Each cast relies on getTaskType matching the task's class, otherwise a
		// ClassCastException is thrown; unlisted types open nothing.
		switch (origin.getTaskType()) {
		case COLLECTION_IMPORT:
			openCollectionImportTab(destFolder, destTabIndex,
					(CollectionImportItem)origin);
			break;
		case BSON_ARCHIVE_IMPORT:
			openBsonArchiveImportTab(destFolder, destTabIndex,
					(BsonArchiveImportItem)origin);
			break;
		case BSON_FOLDER_IMPORT:
			openBsonFolderImportTab(destFolder, destTabIndex,
					(BsonFolderImportItem)origin);
			break;
		case CSV_IMPORT:
			openCsvImportTab(destFolder, destTabIndex, (CsvImportItem)origin);
			break;
		case EXPORT:
			openExportTab(destFolder, destTabIndex, (ExportItem)origin);
			break;
		case JSON_IMPORT:
			openJsonImportTab(destFolder, destTabIndex, (JsonImportItem)origin);
			break;
		case MIGRATION_FROM_SQL:
			openMigrationFromSqlTab(destFolder, destTabIndex,
					(MigrationFromSqlItem)origin);
			break;
		case MIGRATION_TO_SQL:
			openMigrationToSqlTab(destFolder, destTabIndex,
					(MigrationToSqlItem)origin);
			break;
		case RESCHEMA:
			openReschemaTab(destFolder, destTabIndex, (ReschemaItem)origin);
			break;
		case SQL_IMPORT:
			openSqlImportTab(destFolder, destTabIndex, (SqlImportTask)origin);
			break;
		case INTELLISHELL_SCRIPT:
			openIntelliShellScriptTab(destFolder, destTabIndex,
					(IntelliShellScriptItem)origin);
			break;
		case DCS:
			openDcsTab(destFolder, destTabIndex, (DataCompareTask)origin);
			break;
		case DATA_MASKING:
			openDataMaskingTab(destFolder, destTabIndex,
					(DataMaskingItem) origin);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Opens a tab with the given configuration and registers it in the
	 * tab-task mapping.
	 * 
	 * @param destFolder the desired folder within which to open the new tab.
	 * @param destTabIndex the index within the destFolder at which to add the
	 * new tab.
	 * @param s the task being executed in the new tab.
	 * @param tabSupplier a supplier for the new tab given the tab context.
	 */
	private void openTab(Tab destFolder, int destTabIndex,
			Task s, Function<TabContext,? extends TabContent<?>> tabSupplier) {
		// An open tab for the same key is focused instead; destFolder and destTabIndex are then
		// ignored.
		if (focusExisting(s)) {
			return;
		}
		
		// The requested index only applies to the requested folder, so it is reset to -1, the
		// value the public open methods pass, when falling back to the main folder.
		if (destFolder == null || destFolder.isDisposed()) {
			destFolder = appWindow.getTabFolder();
			destTabIndex = -1;
		}
		
		TabDocument doc = destFolder.getDocument();
		ClosableTab tab = destFolder.createTabAt(doc, destTabIndex, false);
		tab.setShowClose(true);
		
		TabContext context = new TabContext(this, tab, doc, s);
		// The supplier runs after the ClosableTab exists, because each tab content is created on
		// context.tab; context.item is the task itself, not a copy.
		TabContent<?> tabcontent = tabSupplier.apply(context);
		tab.setText(s.getName());
		tab.setControl(tabcontent);
		// Activated through the main tab folder even when the tab was placed in another
		// destination folder.
		appWindow.getTabFolder().activateTab(tab);
		appWindow.enableReadOnlyActions(appWindow.getShell());
		
		// The content control, not the ClosableTab, is tracked and stored, so reloadTab and
		// focusTab work on the content.
		trackDisposal(tabcontent);
		// A put with an already present key would replace its tab, but focusExisting above returns
		// early in that case.
		tabByItem.put(s.getNameAndType(), tabcontent);
	}
	
	/**
	 * Opens an export-based tab for the given ExportItem.
	 * 
	 * @param s the export item which to open a tab.
	 * @see ExportItem
	 */
	public void openExport(ExportItem s) {
		openExportTab(null, -1, s);
	}
	
	/**
	 * Opens a tab for the given ExportItem. If the item's corresponding tab is
	 * already open, the tab is focused instead. The main tab folder is used if
	 * the given destination is null or disposed.
	 * 
	 * @param destFolder the desired folder within which to open the new tab.
	 * @param destTabIndex the index within the destFolder at which to add the
	 * new tab.
	 * @param s the export item which to open a tab.
	 * @see ExportItem
	 */
	private void openExportTab(Tab destFolder, int destTabIndex, ExportItem s) {
		openTab(destFolder, destTabIndex, s, context -> {
			// The tab loads a copy() of the task, not the task object held by the caller.
			ExportItem export = (ExportItem) s.copy();
			ExportPanel tab = ExportPanel
					.create(context.folder, context.tab, export.getName());
			tab.loadItem(export);
			return tab;
		});
	}
	
	/**
	 * Opens an reschema-based tab for the given ReschemaItem.
	 * 
	 * @param s the reschema item which to open a tab.
	 * @see ReschemaItem
	 */
	public void openReschema(ReschemaItem s) {
		openReschemaTab(null, -1, s);
	}
	
	/**
	 * Opens a tab for the given ReschemaItem. If the item's corresponding tab
	 * is already open, the tab is focused instead. The main tab folder is used
	 * if the given destination is null or disposed.
	 * 
	 * @param destFolder the desired folder within which to open the new tab.
	 * @param destTabIndex the index within the destFolder at which to add the
	 * new tab.
	 * @param s the reschema item which to open a tab.
	 * @see ReschemaItem
	 */
	private void openReschemaTab(Tab destFolder, int destTabIndex,
			ReschemaItem s) {
		// Checked before openTab, so when the feature is refused, not even an already open tab
		// gets focus.
		if (!FeatureGate.checkFeature(appWindow.getShell(), Feature.RESCHEMA)) {
			return;
		}
		
		openTab(destFolder, destTabIndex, s, context -> {
			ReschemaItem reschema = (ReschemaItem) context.item.copy();
			ReschemaTab tab = ReschemaTab
					.create(context.folder, context.tab, reschema.getName());
			tab.loadItem(reschema);
			return tab;
		});
	}
	
	/**
	 * Opens an CSV import-based tab for the given CsvImportItem.
	 * 
	 * @param s the CSV import item which to open a tab.
	 * @see CsvImportItem
	 */
	public void openCsvImport(CsvImportItem s) {
		openCsvImportTab(null, -1, s);
	}
	
	private void openCsvImportTab(Tab destFolder, int destTabIndex,
			CsvImportItem s) {
		openTab(destFolder, destTabIndex, s, context -> {
			// The CSV tab gets a copy of the CSV config, taken from a copy of the item.
			CsvImportItem copyItem = (CsvImportItem) context.item.copy();
			return AccessEditingSupport.create(context.folder, context.tab,
					copyItem.getName(), copyItem.getCsvConfig().copy());
		});
	}
	
	/**
	 * Opens an BSON archive-based tab for the given BsonArchiveImportItem.
	 * 
	 * @param s the BSON import item which to open a tab.
	 * @see BsonArchiveImportItem
	 */
	public void openBsonArchiveImport(BsonArchiveImportItem s) {
		openBsonArchiveImportTab(null, -1, s);
	}
	
	private void openBsonArchiveImportTab(Tab destFolder, int destTabIndex,
			BsonArchiveImportItem s) {
		// Import tabs receive a copy of the import config plus the task name; no loadItem is
		// called.
		openTab(destFolder, destTabIndex, s, c -> ImportPanel
				.create(c.folder, c.tab, s
						.getImportConfig()
						.copy(), s.getName()));
	}
	
	/**
	 * Opens a BSON folder-based tab for the given BsonFolderImportItem.
	 * 
	 * @param s the BSON import item which to open a tab.
	 * @see BsonFolderImportItem
	 */
	public void openBsonFolderImport(BsonFolderImportItem s) {
		openBsonFolderImportTab(null, -1, s);
	}
	
	private void openBsonFolderImportTab(Tab destFolder, int destTabIndex,
			BsonFolderImportItem s) {
		openTab(destFolder, destTabIndex, s, c -> BsonFolderImportPanel
				.create(c.folder, c.tab,
						s.getImportConfig().copy(), s.getName(), s.getFolderPath()));
	}
	
	/**
	 * Opens a collection import-based tab for the given CollectionImportItem.
	 * 
	 * @param s the collection import item which to open a tab.
	 * @see CollectionImportItem
	 */
	public void openCollectionImport(CollectionImportItem s) {
		openCollectionImportTab(null, -1, s);
	}
	
	private void openCollectionImportTab(Tab destFolder, int destTabIndex,
			CollectionImportItem s) {
		openTab(destFolder, destTabIndex, s, c -> CollectionImportPanel
				.create(c.folder, c.tab,
						s.getName(), s.getImportConfig().copy()));
	}
	
	/**
	 * Opens an JSON-based tab for the given JsonImportItem.
	 * 
	 * @param s the JSON item which to open a tab.
	 * @see JsonImportItem
	 */
	public void openJsonImport(JsonImportItem s) {
		openJsonImportTab(null, -1, s);
	}
	
	private void openJsonImportTab(Tab destFolder, int destTabIndex,
			JsonImportItem s) {
		openTab(destFolder, destTabIndex, s, c -> JsonImportPanel
				.create(c.folder, c.tab,
						s.getName(), s.getImportConfig().copy()));
	}
	
	/**
	 * Opens a SQL-based tab for the given SqlImportTask and
	 * registers it in the tab-task mapping.
	 * 
	 * @param s the task being executed in the new tab.
	 * @see SqlImportTask
	 */
	public void openSqlImport(SqlImportTask s) {
		openSqlImportTab(null, -1, s);
	}
	
	private void openSqlImportTab(Tab destFolder, int destTabIndex,
			SqlImportTask s) {
		if (!FeatureGate.checkFeature(appWindow.getShell(), Feature.SQL_IMPORT)) {
			return;
		}
		
		openTab(destFolder, destTabIndex, s, context -> {
			// Logged inside the supplier, so it counts only newly created tabs, not refocused ones
			// or refused features.
			UsageLogger.INSTANCE.logOpenedSqlImportTab();
			return SqlImportTab.create(context.folder, context.tab,
					s.getJob().copy(), s.getName());
		});
	}
	
	/**
	 * Opens a migration-from-sql-export-based tab for the given
	 * MigrationFromSqlItem.
	 * 
	 * @param s the migration-from-sql item which to open a tab.
	 * @see MigrationFromSqlItem
	 */
	public void openMigrationFromSql(MigrationFromSqlItem s) {
		openMigrationFromSqlTab(null, -1, s);
	}
	
	private void openMigrationFromSqlTab(Tab destFolder, int destTabIndex,
			MigrationFromSqlItem s) {
		if (!FeatureGate.checkFeature(appWindow.getShell(), Feature.SQL_MIGRATION)) {
			return;
		}
		
		openTab(destFolder, destTabIndex, s, context -> {
			UsageLogger.INSTANCE.logOpenedMigrationFromSqlTab();
			return MigrationFromSqlTab.create(context.folder, context.tab,
					s.getMigrationConfig().copy(), s.getName());
		});
	}
	
	/**
	 * Opens a migration-to-sql-import-based tab for the given
	 * MigrationToSqlItem.
	 * 
	 * @param s the migration-to-sql item which to open a tab.
	 * @see MigrationToSqlItem
	 */
	public void openMigrationToSql(MigrationToSqlItem s) {
		openMigrationToSqlTab(null, -1, s);
	}
	
	private void openMigrationToSqlTab(Tab destFolder, int destTabIndex,
			MigrationToSqlItem s) {
		if (!FeatureGate.checkFeature(appWindow.getShell(), Feature.SQL_MIGRATION)) {
			return;
		}
		
		openTab(destFolder, destTabIndex, s, context -> {
			UsageLogger.INSTANCE.logOpenedMigrationToSqlTab();
			return MigrationToSqlTab.create(context.folder, context.tab,
					s.getMigrationConfig().copy(), s.getName());
		});
	}
	
	private void openIntelliShellScriptTab(Tab destFolder, int destTabIndex,
			IntelliShellScriptItem s) {
		openTab(destFolder, destTabIndex, s, context -> {
			// Unlike openIntelliShellScript, the job passed to create comes from the copied item,
			// not from getJobSource.
			IntelliShellScriptItem copyItem = s.createCopy();
			IntelliShellScriptPanel intelliShell = IntelliShellScriptPanel
					.create(context.folder, context.tab, copyItem.getScriptJob(),
							copyItem.getName());
			intelliShell.loadItem(copyItem);
			return intelliShell;
		});
	}
	
	/**
	 * Opens a dcs-based tab for the given DataCompareTask and registers it in
	 * the tab-task mapping.
	 * 
	 * @param s the task being executed in the new tab.
	 * @see DataCompareTask
	 */
	public void openDcs(DataCompareTask s) {
		openDcsTab(null, -1, s);
	}
	
	private void openDcsTab(Tab destFolder, int destTabIndex,
			DataCompareTask s) {
		openTab(destFolder, destTabIndex, s, context -> {
			// Only the source and target ids are read from this copy; the tab gets a second copy
			// below.
			DcsTaskTuple connections = s.getCompareConfig().copy();
			List sourceConnections = new ArrayList<>();
			java.util.List<UUID> sourceIDs = connections.getSourceIds();
			// Connections are looked up per id and keep the order of getSourceIds; the same holds
			// for targets.
			for (UUID sourceConnectionID : sourceIDs) {
				sourceConnections.add(ConnectionManager
						.getInstance().getConnection(sourceConnectionID));
			}
			List targetConnections = new ArrayList<>();
			java.util.List<UUID> targetIDs = connections.getTargetIds();
			for (UUID targetConnectionID : targetIDs) {
				targetConnections.add(ConnectionManager
						.getInstance().getConnection(targetConnectionID));
			}
			UsageLogger.INSTANCE.logOpenedDataCompareAndSync();
			RemoveUserListener tab = RemoveUserListener
					.create(context.folder, context.tab,
							s.getName(), appWindow.createHandler(), true);
			tab.loadConnections(sourceConnections, targetConnections, s.getCompareConfig()
					.copy());
			return tab;
		});
	}
	
	/**
	 * Reloads the tab for the given task, if any.
	 * @param s the task for which to reload a corresponding tab.
	 */
	public void reloadTab(Task s) {
		if (isOpen(s)) {
			TabContent<?> tab = tabByItem.get(s.getNameAndType());
			// Only contents implementing Refreshable are reloaded; other open tabs are left as
			// they are.
			if (tab instanceof Refreshable) {
				((Refreshable)tab).refresh();
			}
		}
	}
	
	/**
	 * Opens an data masking-based tab for the given DataMaskingItem.
	 * 
	 * @param s the data masking item which to open a tab.
	 * @see DataMaskingItem
	 */
	public void openDataMasking(DataMaskingItem s) {
		openDataMaskingTab(null, -1, s);
	}
	
	private void openDataMaskingTab(Tab destFolder, int destTabIndex,
			DataMaskingItem s) {
		if (!FeatureGate
				.checkFeature(appWindow.getShell(), Feature.DATA_MASKING)) {
			return;
		}
		
		openTab(destFolder, destTabIndex, s, context -> {
			UsageLogger.INSTANCE.logDataMaskingOpened();
			return DataMaskingTab
					.create(context.folder, context.tab,
							s.getMaskingConfig().copy(), s.getName());
		});
	}
	
	/**
	 * Same bookkeeping as openTab, but always in the main tab folder, created with createTab
	 * rather than at an index, and with no feature check or tab context.
	 */
	public void openIntelliShellScript(IntelliShellScriptItem s,
			boolean focusEditor) {
		if (focusExisting(s)) {
			return;
		}
		
		// The tab gets a copy of the job source, then loadItem receives a separate copy of the
		// item.
		IntelliShellScriptJob item = s.getJobSource().copy();
		String name = s.getName();
		Tab destFolder = appWindow.getTabFolder();
		TabDocument doc = destFolder.getDocument();
		ClosableTab tab = destFolder.createTab(doc, false);
		tab.setShowClose(true);
		tab.setText(name);
		IntelliShellScriptPanel intellishellTab = IntelliShellScriptPanel
				.create(doc, tab, item, name);
		UsageLogger.INSTANCE.logIntelliShellScriptTabOpened();
		intellishellTab.loadItem(s.createCopy());
		// setup tab content and put it in folder
		tab.setControl(intellishellTab);
		appWindow.getTabFolder().activateTab(tab);
		// tab will have focus
		if (focusEditor && null != intellishellTab) {
			intellishellTab.setInitialFocus(1);
		}
		// Tracked under the content control, as in openTab, so closing the tab frees the key.
		trackDisposal(intellishellTab);
		tabByItem.put(s.getNameAndType(), intellishellTab);
	}
}
