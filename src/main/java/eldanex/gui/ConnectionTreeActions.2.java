package eldanex.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.documents.prototype.DocumentPrototype;
import t3.eldanex.gui.entries.PrototypeEntry;
import t3.eldanex.gui.navigator.NavigatorProvider;
import t3.eldanex.gui.bookmark.QueryEditor;
import t3.eldanex.gui.sqltab.SqlTabPanel;
import t3.eldanex.gui.views.CollectionPrototype;
import t3.eldanex.gui.views.tasks.source.SourcePickerDialog;
import t3.eldanex.mongodb.app.AppController;
import t3.task.BsonFolderImportItem;
import t3.task.ExportItem;
import t3.task.ui.ItemType;
import t3.task.ui.ItemTypeDialog;
import t3.utils.ClosedItems;
import t3.utils.ConnectionSelection;
import t3.utils.Editor;
import t3.utils.FeatureGate;
import t3.utils.FileFilter;
import t3.utils.FileType;
import t3.utils.NamedThread;
import t3.utils.PlatformUtils;
import t3.utils.connman.Connection;
import t3.utils.conntree.ConnectionTreeNode;
import t3.utils.docsview.DocsView;
import t3.utils.events.ShellEventListener;
import t3.utils.export.importing.ImportChoice;
import t3.utils.export.importing.ImportWizardModel;
import t3.utils.export.sources.ExportCollection;
import t3.utils.export.sources.ExportSource;
import t3.utils.export.sources.ExportView;
import t3.utils.export.wizard.model.ExportWizardModel;
import t3.utils.export.wizard.model.dialog.ExportWizardDialog;
import t3.utils.gui.dialogs.InfoDialog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.widgets.FileSaveDialog;
import t3.utils.widgets.ItemUtils;
import t3.utils.widgets.MultiFileDialog;
import t3.utils.widgets.tabs.ClosableTab;
import t3.utils.widgets.tabs.EditorTabFolder;
import t3.utils.widgets.tabs.Tab;
import t3.utils.widgets.tabs.TabContent;
import t3.utils.widgets.tabs.TabDocument;
import t3.utils.widgets.tabs.TabTarget;

// Main GUI controller: saving and closing editor tabs, opening prototypes, starting tasks
// and switching the menu actions of each shell.
public final class ConnectionTreeActions implements ShellEventListener {
	final Shell mainShell;
	private EldaNexPanel mainMenu;
	private AppController appController;
	
	protected HashMap shellMenus = new HashMap();
	
	EditorTabFolder tabFolder;
	private NavigatorProvider navigator;
	private boolean busy;

	public void closeTab(TabContent content) {
		TabDocument document = content.getDocument();
		Tab tab = document.getTab();
		Map map = tab.takeItems(content.getTabItem(), true);
		tab.closeDocument(document, new ClosedItems(map), false);
	}

	/**
	 * Blocks the calling thread until the display thread has opened the prototype, for at most 30
	 * seconds. It must not run on the display thread: the posted runnable could not start until
	 * the wait timed out, and the result would be null.
	 */
	private Object openPrototypeAndWait(Object prototype) {
		Object lock = new Object();
		Object result;
		// The lock is taken before the runnable is posted. The callbacks need this same lock to
		// notify, so they cannot signal before wait() has released it, and no wakeup is lost.
		synchronized(lock) {
			final AtomicReference reference = new AtomicReference<>();
			mainShell.getDisplay().asyncExec(() -> {
				openPrototype(prototype, tabContent -> {
					reference.set(tabContent);
					synchronized(lock) {
						lock.notify();
					}
				},
					(Consumer<Exception>) error -> {
					MessageDialogs.showError(getShell(), "Error Opening View", error);
					synchronized(lock) {
						lock.notify();
					}
				}
				);
			});
			try {
				// A timeout, an interrupt or the error callback all leave the reference unset, so
				// the caller gets null. A spurious wakeup also ends the wait early.
				lock.wait(30000);
			} catch(InterruptedException interrupted) {
				// Restores the interrupt flag so code further up the calling thread still sees the
				// interrupt.
				Thread.currentThread().interrupt();
			}
			result = reference.get();
		}
		return result;
	}

	/**
	 * Exactly one of the two callbacks is invoked. onOpened normally receives the opened tab
	 * content, but an unavailable CollectionPrototype is passed through unchanged. Callers must
	 * therefore not assume a TabContent.
	 */
	private void openPrototype(Object prototype, Consumer onOpened, Consumer onError) {
		if(prototype instanceof CollectionPrototype) {
			if(((CollectionPrototype)prototype).getState().isAvailable()) {
				openCollectionFind(((CollectionPrototype)prototype).getDocument(),
						(Consumer<ClosableTab>) tabItem -> onOpened.accept(tabItem.getContent()), onError);
			} else {
				onOpened.accept(prototype);
			}
		} else if(prototype instanceof CollectionTab) {
			CollectionTab collectionTab = (CollectionTab)prototype;
			onOpened.accept(openCollectionOf(collectionTab.getDocument().getTab(), collectionTab.getDatabase(), collectionTab.getCollectionName(), collectionTab.getConnection()));
		} else if(prototype instanceof DocumentPrototype) {
			onOpened.accept(openDocumentPrototype((DocumentPrototype)prototype));
		} else if(prototype instanceof PrototypeEntry) {
			onOpened.accept(openPrototypeEntry((PrototypeEntry)prototype));
		} else if(prototype instanceof SqlTabPanel) {
			onOpened.accept(openPrototypeSqlTab((SqlTabPanel)prototype));
		} else {
			// Any other type is reported through onError, not thrown.
			onError.accept(new Exception((new StringBuilder()).append("Unknown prototype: ").append(prototype).toString()));
		}
	}

	private static void activateTab(Editor editor) {
		if(editor instanceof Control) {
			TabContent contentTab = (TabContent)editor;
			Composite parent = contentTab.getParent();
			if(parent instanceof TabDocument) {
				TabDocument document = (TabDocument)parent;
				// Matches by identity and activates every item that holds this content.
				for(ClosableTab tabItem : document.getItems()) {
					if(tabItem.getContent() == contentTab) {
						tabItem.setActive(true);
					}
				}

			}
		}
	}

	private String formatFailures(Map failures) {
		// Sorts by full File path, then prints only the file name, one failure per line. Example:
		// {b/x.json: "bad", a/y.json: "eof"} gives "y.json: eof\nx.json: bad". An empty map gives
		// "".
		return (String)failures.entrySet().stream().sorted(Comparator.comparing(entry -> (File)((Map.Entry)entry).getKey()))
		.map(entry -> (new StringBuilder()).append(((File)((Map.Entry)entry).getKey()).getName()).append(": ").append(((Exception)((Map.Entry)entry).getValue()).getMessage()).toString())
		.collect(Collectors.joining("\n"));
	}

	/**
	 * Only returns the chosen files and logs each path on the editor; reading them is left to the
	 * caller.
	 */
	private List pickAndLoadFiles(Editor editor) {
		FileType fileType = editor.getFileType();
		FileFilter filters[] = fileType.getFilters();
		MultiFileDialog multiFileDialog = (MultiFileDialog)(new MultiFileDialog(getShell(), (new StringBuilder()).append("Open ").append(fileType.getName()).toString())).setFilters(filters);
		List<File> files = multiFileDialog.getFiles();
		files.stream().map(File::getPath).forEach(editor::logOpenedFile);
		return files;
	}

	private File chooseSaveFile(Editor editor) {
		FileFilter filters[] = editor.getFileType().getFilters();
		FileSaveDialog fileSaveDialog = (FileSaveDialog)((FileSaveDialog)((FileSaveDialog)(new FileSaveDialog(getShell(), "Save file")).setDefaultName("untitled")).setFilePath(editor.getScriptPath())).setFilters(filters);
		String path = fileSaveDialog.getSelectedPath();
		// Null means the dialog was cancelled.
		return path != null ? new File(path) : null;
	}

	public void saveActiveTab(Tab tab) {
		if(tab == null) {
			return;
		}
		ClosableTab item = tab.getActiveItem();
		if(item == null) {
			return;
		}
		TabContent content = item.getContent();
		if(!(content instanceof Editor)) {
			return;
		} else {
			saveTab((Editor)content);
			return;
		}
	}

	public void saveActiveTabAs(Tab tab) {
		if(tab == null) {
			return;
		}
		ClosableTab item = tab.getActiveItem();
		if(item == null) {
			return;
		}
		TabContent content = item.getContent();
		if(!(content instanceof Editor)) {
			return;
		} else {
			saveTabAs((Editor)content);
			return;
		}
	}

	/**
	 * Returns true when the editor may close. A QueryEditor with unsaved changes decides entirely
	 * through its own prompt, and isModified is not consulted.
	 */
	public boolean confirmClose(Editor editor) {
		if(editor instanceof QueryEditor) {
			QueryEditor queryEditor = (QueryEditor)editor;
			if(queryEditor.hasUnsavedChanges()) {
				return queryEditor.confirmSaveChanges();
			}
		}
		if(!editor.isModified()) {
			return true;
		}
		// Three-way answer: null means cancel, so the editor stays open; false closes it without
		// saving; true saves synchronously and closes only if the save succeeded.
		Boolean dirty = askToSaveChanges(editor);
		if(dirty == null) {
			return false;
		}
		if(!dirty.booleanValue()) {
			return true;
		} else {
			return saveScript(editor, false, false);
		}
	}

	public void saveTab(Editor editor) {
		saveScript(editor, false, true);
	}

	/**
	 * Returns whether the save succeeded. With async=true it returns true as soon as the worker
	 * starts, and a later failure only reaches editor.reportError. A dead editor, a cancelled file
	 * chooser or content that cannot be serialized return false before any thread is started.
	 */
	public boolean saveScript(final Editor editor, boolean saveAs, boolean async) {
		final String currentPath = editor.getScriptPath();
		if(!editor.isAlive()) {
			return false;
		}
		String targetPath;
		// A file is chosen when the editor has no path, is not linked to its file, or a "save as"
		// was requested. Otherwise the current path is overwritten.
		if(currentPath == null || !editor.isLinked() || saveAs) {
			File file = chooseSaveFile(editor);
			if(file == null) {
				return false;
			}
			targetPath = file.getPath();
		} else {
			targetPath = currentPath;
		}
		final String content;
		// The content is captured here, on the calling thread, so the background worker only
		// writes text it already holds.
		try {
			content = editor.getContent();
		} catch(Exception error1) {
			editor.reportError("Failed to serialize script", error1);
			return false;
		}
		Callable callable = () -> {
			// Null content counts as a failure and reports no error.
			if(content == null) {
				return Boolean.valueOf(false);
			}
			// Linked state, path and modified flag change only after the write succeeds, so a
			// failed save leaves the editor dirty and on its old path.
			if(editor.saveScript(targetPath, content)) {
				editor.setLinked(true);
				editor.setScriptPath(targetPath);
				editor.setModified(false);
				return Boolean.valueOf(true);
			} else
			{
				return Boolean.valueOf(false);
			}
		};
		if(async) {
			new NamedThread(() -> {
				try {
					callable.call();
				} catch(Exception error) {
					editor.reportError("Failed to save script", error);
				}
			}
				, "3T::saveScript").start();
			return true;
		}
		try {
			return ((Boolean)callable.call()).booleanValue();
		} catch(Exception error) {
			editor.reportError("Failed to save script", error);
		}
		return false;
	}

	public void saveTabAs(Editor editor) {
		saveScript(editor, true, true);
	}

	/**
	 * Returns null for cancel, false for "don't save", true for "save". When the editor is not a
	 * Control or has no tab item, it returns false without asking, so confirmClose lets the editor
	 * close unsaved.
	 */
	public Boolean askToSaveChanges(Editor editor) {
		if(editor instanceof Control) {
			Control control = (Control)editor;
			CTabItem item = ItemUtils.tabItemOf(control);
			if(item == null) {
				return Boolean.valueOf(false);
			}
			ItemUtils.clearMarkers(control);
			// Strips every '*' from the tab text, including any that belong to the name itself.
			String title = item.getText().replaceAll("\\*", "");
			String label = StringUtils.isBlank(title) ? "Current script" : (new StringBuilder()).append("Script '").append(title).append("'").toString();
			StringBuilder builder = new StringBuilder();
			builder.append(label);
			builder.append(" contains unsaved changes.\n\n");
			builder.append("Would you like to save the changes now?\n\n");
			builder.append("(Use ");
			if(PlatformUtils.isWindows()) {
				builder.append("Control+Shift+F4");
			} else
			if(PlatformUtils.isMac()) {
				builder.append("\u2318+Shift+W");
			} else
			{
				builder.append("Control+Shift+W");
			}
			builder.append(" to close a tab without being prompted to save.)");
			// On macOS the editor control gets focus before the dialog opens.
			if(PlatformUtils.isMac()) {
				control.setFocus();
			}
			return MessageDialogs.confirm(editor.getShell(), editor.getFileType().getName(), builder.toString());
		} else
		{
			return Boolean.valueOf(false);
		}
	}

	/**
	 * Null for an invalid shell or one with no registered panel.
	 */
	public EldaNexPanel getShellState(Shell shell) {
		if(ItemUtils.isInvalid(shell)) {
			return null;
		} else
		{
			return (EldaNexPanel)shellMenus.get(shell);
		}
	}

	public Collection getShellStates() {
		return shellMenus.values();
	}

	private void releaseResources() {
		if(appController != null) {
			appController.shutdown();
		}
		closeAllEditors();
	}

	public void runIntelliShellScripts() {
		Object provider = null;
		DataSession session = navigator.getSession();
		if(session.isTreeFocused()) {
			List nodes = session.getSelectedNodes();
			startImportTasks(nodes);
		} else
		{
			startImportTasks((List)null);
		}
	}

	/**
	 * Only ExportCollection and ExportView entries are kept. If none remain, the user picks one
	 * source, and any dialog result other than 0 aborts.
	 */
	public void startImportTasks(List tasks) {
		List selected = new ArrayList();
		if(CollectionUtils.isNotEmpty(tasks)) {
			for(ExportSource source : (List<ExportSource>)tasks) {
				if(!(source instanceof ExportCollection) && !(source instanceof ExportView)) {
					continue;
				}
				selected.add(source);
			}

		}
		if(CollectionUtils.isEmpty(tasks) || CollectionUtils.isEmpty(selected)) {
			SourcePickerDialog sourcePickerDialog = new SourcePickerDialog(getShell(), null);
			if(sourcePickerDialog.open() != 0) {
				return;
			}
			selected.add(sourcePickerDialog.getSelectedSource());
		}
		openIntelliShellTab(selected);
	}

	public void launchExportWizard() {
		TabContent active = tabFolder.getActiveContent();
		DataSession session = navigator.getSession();
		// While the tree has focus or the controller is busy, this only refreshes the session and
		// no export starts.
		if(!session.isTreeFocused() && !busy) {
			if(active instanceof DocsView) {
				((DocsView)active).exportResults();
			} else
			{
				ExportWizardModel model = new ExportWizardModel();
				ExportWizardDialog wizard = new ExportWizardDialog(getShell(), model, Set.of(ItemType.EXPORT));
				int result = wizard.open();
				// Same result codes as the import wizard: 0 runs the export, 1 cancels, anything
				// else opens the result item as an export editor.
				if(result == 0) {
					runExportTask(model.getSource(), model.getTarget(), "T3WizardDialog");
				} else
				if(result != 1) {
					DocumentTabManager.getInstance().openExport((ExportItem)wizard.getResultItem());
				}
			}
		} else
		{
			session.refresh();
		}
	}

	public void openTaskDialog() {
		showTaskDialog(getShell());
	}

	public static void showTaskDialog(Shell shell) {
		ItemTypeDialog dialog = new ItemTypeDialog(shell);
		if(dialog.open() == 0) {
			ItemType selectedType = dialog.getSelectedType();
			if(selectedType.equals(ItemType.EXPORT)) {
				getInstance().launchExportWizard();
			} else
			if(selectedType.equals(ItemType.INTELLISHELL_SCRIPT)) {
				getInstance().runIntelliShellScripts();
			} else
			{
				ConnectionTreeActions pr = getInstance();
				pr.runTaskFromSelection(selectedType);
			}
		}

	}

	/**
	 * A null selection yields a null connection and empty database and collection names. Openers
	 * that return nothing leave the result at true, and a disposed shell gives false.
	 */
	public boolean runTask(ItemType type, ConnectionSelection selection) {
		if(getShell().isDisposed()) {
			return false;
		}
		DataSession session = navigator.getSession();
		Pair pair = session.getSelectionState();
		Connection connection = selection == null ? null : (Connection)selection.connection;
		UUID uuid = connection == null ? null : connection.getUuid();
		String database = selection == null ? "" : (String)selection.database;
		String collection = selection == null ? "" : (String)selection.collection;
		boolean result = true;
		switch(type) {
			case JSON_IMPORT:
				openJsonImportTab(connection, database, collection);
				break;

			case CSV_IMPORT:
				openCsvImportTab(connection, database, collection);
				break;

			case COLLECTION_IMPORT:
				openCollectionImportTab(connection, database, collection);
				break;

			case SQL_IMPORT:
				result = openSqlImportTab(connection, database, collection);
				break;

			case MIGRATION_FROM_SQL:
				result = openMigrationFromSqlTab(uuid, database);
				break;

			case MIGRATION_TO_SQL:
				List list = Collections.emptyList();
				if(pair != null) {
					list = (List)pair.getSecond();
				}
				result = openMigrationToSqlTab(connection, list);
				break;

			case BSON_ARCHIVE_IMPORT:
				openImportTab(connection, database, collection);
				break;

			case BSON_FOLDER_IMPORT:
				BsonFolderImportItem item = new BsonFolderImportItem("", uuid);
				openBsonFolderImport(item);
				break;

			case DCS:
				List list1 = session.getTreeNodes();
				// A compare node is passed only when exactly one tree node is selected.
				ConnectionTreeNode node = list1.size() != 1 ? null : (ConnectionTreeNode)list1.get(0);
				result = openCompareAndSync(connection, node);
				break;

			case RESCHEMA:
				// The first database/collection pair of the tree selection takes precedence over
				// the passed selection.
				if(pair != null) {
					List list2 = (List)pair.getSecond();
					if(!list2.isEmpty()) {
						result = openReschemaTab(connection, (String)((Pair)list2.get(0)).getFirst(), (String)((Pair)list2.get(0)).getSecond());
						break;
					}
				}
				result = openReschemaTab(connection, database, collection);
				break;

			case DATA_MASKING:
				Connection connection1 = null;
				List newList = new ArrayList();
				// With the tree focused, the selection state supplies the connection and pairs.
				// Without one, only the first tree node's connection is used, with no pairs.
				// Otherwise the explicit selection supplies a single pair.
				if(session.isTreeFocused()) {
					if(pair != null) {
						connection1 = (Connection)pair.getFirst();
						newList = (List)pair.getSecond();
					} else
					{
						List list5 = session.getTreeNodes();
						if(!list5.isEmpty()) {
							ConnectionTreeNode connectionTreeNode = (ConnectionTreeNode)list5.get(0);
							connection1 = connectionTreeNode.getConnection();
						}
					}
				} else
				if(selection != null) {
					connection1 = (Connection)selection.connection;
					newList.add(Pair.create((String)selection.database, (String)selection.collection));
				}
				result = openDataMasking(connection1, newList);
				break;

			default:
				break;
		}
		return result;
	}

	/**
	 * An active tab is used only when its class is exactly CollectionTab; subclasses fall through
	 * to the navigator selection. When the tree has focus or the controller is busy, the navigator
	 * selection always wins.
	 */
	public boolean runTaskFromSelection(ItemType type) {
		if(getShell().isDisposed()) {
			return false;
		}
		ActivePrototype active = findActivePrototype(tabFolder);
		DataSession session = navigator.getSession();
		ConnectionSelection selection;
		if(session.isTreeFocused() || busy) {
			selection = session.getSelectedConnection();
		} else
		if(active != null && active.getClass().equals(CollectionTab.class)) {
			if(active.supports(type.getDescription())) {
				return false;
			}
			selection = new ConnectionSelection(active.getConnection(), active.getDatabase(), active.getCollectionName());
		} else
		{
			selection = session.getSelectedConnection();
		}
		return runTask(type, selection);
	}

	void launchImportWizard() {
		ImportWizardModel importSelection = new ImportWizardModel();
		ExportWizardDialog wizard = new ExportWizardDialog(getShell(), importSelection, Set.of(ItemType.JSON_IMPORT, ItemType.CSV_IMPORT, ItemType.SQL_IMPORT, ItemType.BSON_ARCHIVE_IMPORT, ItemType.BSON_FOLDER_IMPORT, ItemType.COLLECTION_IMPORT));
		DataSession session = navigator.getSession();
		// Tree focus is recorded before the wizard opens. If the tree lost focus while the wizard
		// was up, the task runs on the navigator's selected connection, not on the active tab.
		boolean treeFocused = session.isTreeFocused();
		int result = wizard.open();
		// Result 0 runs the chosen task, 1 is cancel, and any other code opens the wizard's result
		// item in an editor.
		if(result == 0) {
			ImportChoice importChoice = importSelection.getChoice();
			if(!session.isTreeFocused() && treeFocused) {
				runTask(importChoice.getTaskType(), session.getSelectedConnection());
			} else
			{
				runTaskFromSelection(importChoice.getTaskType());
			}
		} else
		if(result != 1) {
			wizard.getResultItem().openEditor();
		}
	}

	private void refreshShellState(Shell shell, boolean enabled) {
		EldaNexPanel state = getShellState(shell);
		if(state == null) {
			return;
		} else
		{
			// The multiple-tabs flag can only be true when actions are enabled.
			state.applyState(enabled, enabled && hasMultipleEditorTabs());
			return;
		}
	}

	/**
	 * Always counts tabs of the main shell's active document, whatever shell is being refreshed.
	 */
	private boolean hasMultipleEditorTabs() {
		Tab tab = Tab.fromShell(mainShell);
		if(tab == null) {
			return false;
		}
		TabDocument document = tab.getActiveDocument();
		if(ItemUtils.isInvalid(document)) {
			return false;
		} else
		{
			return document.getItemCount() > 1;
		}
	}

	public void enableAllActions() {
		getMainShellState().setCloseEnabled(true);
		getMainShellState().setRunEnabled(true);
		getMainShellState().setSaveEnabled(true);
		getMainShellState().setRefreshEnabled(true);
		getMainShellState().setCopyEnabled(true);
		getMainShellState().setUndoEnabled(true);
	}

	EldaNexPanel getMainShellState() {
		return mainMenu;
	}

	void showInfoDialog(Shell shell) {
		new InfoDialog(shell, FeatureGate.getInstance().getInfo()).open();
	}

	public boolean isMainShell(Shell shell) {
		return shell == mainShell;
	}

	/**
	 * Shared order in the enable* methods: apply the set, then force the six main-menu flags on
	 * for the main shell, then refresh. For the main shell, the set therefore cannot disable
	 * close, run, save, refresh, copy or undo.
	 */
	public void enableFullEditorActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withNew().withOpen().withClose().withRefresh().withRename().withCopy().withRun().withSelection());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void enableEditorActionsNoView(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withNew().withOpen().withClose().withRename().withCopy().withRun());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void enableBasicActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withClose().withEdit());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void enableReadOnlyActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withClose().withEdit());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void applyActionSet(Shell shell, boolean withRun, boolean withDebug) {
		EldaNexPanel state = getShellState(shell);
		if(state == null) {
			return;
		}
		ActionSet actions = (new ActionSet()).withClose().withSelection().withSave();
		if(withRun) {
			actions = actions.withRun();
		}
		if(withDebug) {
			actions = actions.withDebug();
		}
		state.apply(actions);
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	private void clearActions(Shell shell) {
		getShellState(shell).apply(new ActionSet());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void applyEditActions(Shell shell, boolean withDebug) {
		EldaNexPanel state = getShellState(shell);
		ActionSet actions = (new ActionSet()).withClose().withSave().withRename().withDelete();
		if(withDebug) {
			actions.withDebug();
			actions.withRun();
		}
		if(null != state) {
			state.apply(actions);
		}
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void enableSaveActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withUndo().withSave().withRun().withDebug().withSelection());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void enableRunActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withClose().withRun());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void enableNavigationActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withClose().withEdit());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void enableTextActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withClose());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void enableSelectionActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withClose());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void applyViewActions(Shell shell, boolean withDebug) {
		EldaNexPanel state = getShellState(shell);
		ActionSet actions = (new ActionSet()).withRefresh().withSave();
		if(withDebug) {
			actions.withDebug();
		}
		state.apply(actions);
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void enableDebugActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withFormat());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	private void refreshShell(Shell shell) {
		refreshShellState(shell, true);
	}

	private void enableRunSelectionActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withRun());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	private void enableCommentActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withRun().withEdit());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void enableFormatActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withClose().withRun());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void enableIndentActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withClose().withRun());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void enableUndoActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withClose());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void enableFindActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withClose().withRun());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void resetActions(Shell shell) {
		getShellState(shell).apply(new ActionSet());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	public void enableToggleActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withRun());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	private void enableCloseActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withClose().withEdit());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	private void enableTabActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withClose().withEdit());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	/**
	 * Sets the multiple-tabs flag directly, even though every action is cleared, and skips
	 * refreshShellState.
	 */
	private void resetActionsWithMulti(Shell shell) {
		EldaNexPanel state = getShellState(shell);
		if(state != null) {
			state.apply(new ActionSet());
		}
		if(isMainShell(shell)) {
			enableAllActions();
		}
		if(state == null) {
			return;
		} else
		{
			state.setMultipleEditorTabs(hasMultipleEditorTabs());
			return;
		}
	}

	private void enableNewTabActions(Shell shell) {
		getShellState(shell).apply((new ActionSet()).withClose().withEdit());
		if(isMainShell(shell)) {
			enableAllActions();
		}
		refreshShellState(shell, true);
	}

	/**
	 * Refreshes first and then applies an empty set, so this shell ends with all actions cleared.
	 */
	private void clearActionsAfterRefresh(Shell shell) {
		refreshShellState(shell, true);
		EldaNexPanel state = getShellState(shell);
		if(state == null) {
			return;
		} else
		{
			state.apply(new ActionSet());
			return;
		}
	}

	private TabTarget resolveEditorAction(Tab tab) {
		// Null whenever the navigator tree has focus, which makes executeScriptFor refresh the
		// navigator instead.
		return !navigator.getSession().isTreeFocused() ? findTabView(tab) : null;
	}

	public void refreshActiveDocument() {
		executeScriptFor(tabFolder.getActiveDocument());
	}

	void executeScriptFor(TabDocument document) {
		Tab tab = document.getTab();
		if(tab == null || tab.isDisposed()) {
			return;
		}
		TabTarget target = resolveEditorAction(tab);
		Connection connection = null;
		String database = null;
		String collection = null;
		// While busy, the tab's target is ignored, which forces the navigator refresh below.
		if(target == null || busy) {
		} else
		{
			connection = target.getConnection();
			database = target.getDatabase();
			collection = target.getCollectionName();
		}
		// An aggregation editor opens only with a connection and valid database and collection
		// names.
		if(connection == null || isInvalidTitle(database) || isInvalidTitle(collection)) {
			navigator.getSession().refreshActive();
		} else
		{
			openAggregationEditor(document, connection, database, collection);
		}
	}
}
