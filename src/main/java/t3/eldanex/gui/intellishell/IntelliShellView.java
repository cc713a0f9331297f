/*
 * Runs the editor's script, or the selected part of it, through MongoShell against the
 * connection's address and database, and shows what the run printed in a read-only area under the
 * editor. runScript reads the script and the address on the UI thread and runs the shell on a
 * daemon thread. It posts the result back with asyncExec, and the running flag together with the
 * disabled Run button allow one run at a time. The ScriptDocument methods let the window's open
 * and save actions read and replace the text, set the file path and mark the tab modified, and
 * these can be called off the UI thread. Every title change therefore goes through runInUi, so the
 * tab item is only touched on the UI thread.
 */
package t3.eldanex.gui.intellishell;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.gui.shell.QueryAcceptor;
import t3.eldanex.gui.shell.ShellQueryType;
import t3.eldanex.gui.store.QueryBookmark;
import t3.utils.FileType;
import t3.utils.ScriptDocument;
import t3.utils.ScriptFiles;
import t3.utils.connman.Connection;
import t3.utils.editor.EditorKind;
import t3.utils.editor.code.CodeEditor;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.shell.MongoShell;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabDocument;
import t3.utils.widgets.tabs.ConnectionTabContent;

/**
 * The IntelliShell tab: a script editor on a connection's database. Run hands the script (or the
 * selected part) to mongosh with the connection's address and shows what it prints. Scripts are
 * opened from and saved to .js files.
 */
public class IntelliShellView extends Composite implements ConnectionTabContent, ScriptDocument, QueryAcceptor {

	/**
	 * Window actions used for open, save, sibling tabs and close confirmation; canClose treats a
	 * null window as nothing to confirm.
	 */
	private final ConnectionTreeActions appWindow;
	private final Connection connection;
	private final String database;
	private final String collection;
	private final CodeEditor editor;
	private final Text output;
	private final Button run;
	/**
	 * The volatile fields can be written from threads other than the UI thread (openScript,
	 * setScriptPath and setModified2 may be called from them) and are read by title() on the UI
	 * thread.
	 */
	private volatile String scriptPath;
	private volatile boolean linked;
	private volatile boolean modified;
	/**
	 * Set before the worker starts and cleared on the UI thread only once the output is shown, so
	 * a second Run or Ctrl+Enter in between returns at once.
	 */
	private volatile boolean running;

	IntelliShellView(Composite parent, ConnectionTreeActions appWindow, Connection connection, String database, String collection,
			String initialText) {
		super(parent, SWT.NONE);
		this.appWindow = appWindow;
		this.connection = connection;
		this.database = database;
		this.collection = collection;
		setLayout(new GridLayout(1, false));
		Composite bar = new Composite(this, SWT.NONE);
		bar.setLayout(new GridLayout(7, false));
		bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		run = button(bar, "Run (Ctrl+Enter)", this::runScript);
		button(bar, "Open...", () -> appWindow.openFiles(this));
		button(bar, "Save", () -> appWindow.saveTab(this));
		button(bar, "Save As...", () -> appWindow.saveTabAs(this));
		button(bar, "mongosh...", this::chooseShell);
		// A null database shows as an empty name before the @.
		Label where = new Label(bar, SWT.NONE);
		where.setText("  " + (database == null ? "" : database) + " @ " + connection.getDisplayName());
		SashForm sash = new SashForm(this, SWT.VERTICAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		editor = new CodeEditor(sash, SWT.BORDER, EditorKind.JAVA_JSON, 10);
		// The text is set before the modify listener is added, so the starting text does not mark
		// the tab modified.
		editor.setText(initialText == null ? "" : initialText);
		editor.addTextModifyListener(e -> setModified2(true));
		editor.getTextWidget().addListener(SWT.KeyDown, e -> {
			// MOD1 is Ctrl (Command on macOS); doit = false stops the Enter from also inserting a
			// line break.
			if ((e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) && (e.stateMask & SWT.MOD1) != 0) {
				e.doit = false;
				runScript();
			}
		});
		output = new Text(sash, SWT.MULTI | SWT.BORDER | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		// The editor gets 55 parts of the height and the output 45.
		sash.setWeights(new int[] { 55, 45 });
		// The flag is set directly, without a title update, so a new tab starts without the *
		// mark.
		modified = false;
	}

	private static Button button(Composite bar, String text, Runnable action) {
		Button b = new Button(bar, SWT.PUSH);
		b.setText(text);
		b.addListener(SWT.Selection, e -> action.run());
		return b;
	}

	/** Opens the shell in the tab item (template: the start command; null for an empty editor). */
	public static IntelliShellView create(TabDocument document, ConnectionTreeActions appWindow, Connection connection, String database,
			String collection, ShellQueryType template, ClosableTab item) {
		// A null template gives an empty editor; otherwise the template's command for the
		// collection becomes the starting text.
		String text = template == null ? "" : template.buildCommand(collection);
		IntelliShellView view = new IntelliShellView(document, appWindow, connection, database, collection, text);
		// With no item the tab title is not set here.
		if (item != null) {
			item.setText(view.title());
		}
		return view;
	}

	private String title() {
		// With no path and database test this gives "IntelliShell: test"; after saving to a.js it
		// is "a.js", and "*a.js" once edited again.
		String name = scriptPath != null ? new File(scriptPath).getName() : "IntelliShell: " + (database == null ? connection.getDisplayName() : database);
		return (modified ? "*" : "") + name;
	}

	private void updateTitle() {
		// This can run from asyncExec after the view is gone, so disposal is checked first.
		if (isDisposed()) {
			return;
		}
		ClosableTab item = getTabItem();
		if (item != null && !item.isDisposed()) {
			item.setText(title());
		}
	}

	/** Runs the selected text, or the whole script, with mongosh; the output replaces the previous one. */
	public void runScript() {
		if (running) {
			return;
		}
		// The selection text is empty when nothing is selected, so a blank selection falls back to
		// the whole editor text.
		String selected = editor.getTextWidget().getSelectionText();
		String script = selected.isBlank() ? editor.getText() : selected;
		// A blank script does nothing and leaves Run enabled.
		if (script.isBlank()) {
			return;
		}
		running = true;
		run.setEnabled(false);
		output.setText("Running ...\n");
		// The address and script are captured here, so the worker reads no editor text.
		String address = connection.getConnectionInfo().toConnectionString();
		Thread thread = new Thread(() -> {
			String text;
			try {
				MongoShell.Result result = MongoShell.run(address, database, script, this::isDisposedSafe);
				// On failure the exit code is appended to the output, e.g. the printed text
				// followed by "(mongosh ended with exit code 1)".
				text = result.output + (result.isSuccess() ? "" : "\n(mongosh ended with exit code " + result.exitCode + ")");
			} catch (Exception e) {
				// Any exception becomes the shown text plus a warning in the log, so the UI step
				// below still runs and enables Run again.
				Logger.warn(e, "Running the script failed");
				text = "Failed: " + e.getMessage();
			}
			// An effectively final copy, so the posted lambda can capture it.
			String shown = text;
			if (!isDisposedSafe()) {
				getDisplay().asyncExec(() -> {
					// Checked again on the UI thread because the tab can close between posting and
					// running.
					if (!isDisposed()) {
						output.setText(shown);
						running = false;
						run.setEnabled(true);
					}
				});
			}
		}, "mongosh");
		// Daemon, so a long script does not keep the JVM alive when the application exits.
		thread.setDaemon(true);
		thread.start();
	}

	private boolean isDisposedSafe() {
		return isDisposed();
	}

	/** Lets the user choose the mongosh program (kept in the settings). */
	private void chooseShell() {
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		dialog.setText("Choose the mongosh program");
		String path = dialog.open();
		// FileDialog.open returns null on cancel, and the stored path is then kept.
		if (path != null) {
			MongoShell.setPath(path);
		}
	}

	/**
	 * Opens another shell tab on the same connection and database (for a further file opened at
	 * once); returns it, or null when it could not be opened.
	 */
	public IntelliShellView openSibling() {
		// A one-element array lets the callback hand back the new tab; it stays null if the
		// callback has not run when openIntelliShell returns, for example after a failure.
		IntelliShellView[] opened = new IntelliShellView[1];
		appWindow.openIntelliShell(getDocument(), connection, database, ShellQueryType.EMPTY, collection, null, null,
				tab -> opened[0] = (IntelliShellView) tab.getContent(), e -> Logger.warn(e, "Opening a shell tab failed"), null, null);
		return opened[0];
	}

	/** What the last run printed. */
	public String getOutput() {
		return output.getText();
	}

	/** The control showing the results. */
	public Text getDocumentsView() {
		return output;
	}

	public CodeEditor getEditor() {
		return editor;
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	@Override
	public String getDatabaseName() {
		return database;
	}

	@Override
	public String getCollectionName() {
		return collection;
	}

	@Override
	public void openBookmark(QueryBookmark bookmark, boolean viewed) {
		// setText fires the modify listener, which marks the tab modified, so the flag is cleared
		// after it; a null payload clears the editor.
		editor.setText(bookmark.getPayload() == null ? "" : bookmark.getPayload());
		setModified2(false);
	}

	// ScriptDocument / Editor

	@Override
	public FileType getFileType() {
		return FileType.SCRIPT;
	}

	@Override
	public void logOpenedFile(String path) {
		Logger.info("Opening {} in IntelliShell", path);
	}

	@Override
	public String getScriptPath() {
		return scriptPath;
	}

	@Override
	public void setScriptPath(String path) {
		this.scriptPath = path;
		// May be called off the UI thread, so the title update goes through runInUi.
		runInUi(this::updateTitle);
	}

	@Override
	public boolean isAlive() {
		return !isDisposed();
	}

	@Override
	public boolean isLinked() {
		return linked;
	}

	@Override
	public void setLinked(boolean linked) {
		this.linked = linked;
	}

	@Override
	public String getContent() throws Exception {
		// The editor is read through syncExec so this works from any thread; the result is null if
		// the view is disposed before or during the read.
		if (isDisposed()) {
			return null;
		}
		String[] text = new String[1];
		getDisplay().syncExec(() -> text[0] = isDisposed() ? null : editor.getText());
		return text[0];
	}

	@Override
	public boolean saveScript(String path, String content) throws Exception {
		// Writes the content passed in, not the editor's text, and leaves the modified flag to the
		// caller.
		if (isDisposed()) {
			return false;
		}
		ScriptFiles.writeScript(path, content);
		return true;
	}

	@Override
	public boolean openScript(String path, String content) throws Exception {
		if (isDisposed()) {
			return false;
		}
		// The content is converted on the calling thread and then applied in one syncExec. Because
		// setText fires the modify listener and marks the view modified, modified is reset after
		// it and the title is drawn again.
		String text = ScriptFiles.readScriptContent(content);
		getDisplay().syncExec(() -> {
			if (!isDisposed()) {
				editor.setText(text);
				scriptPath = path;
				modified = false;
				updateTitle();
			}
		});
		// False when the tab closed before the text could be applied.
		return !isDisposed();
	}

	@Override
	public void reportError(String message, Exception e) {
		Logger.error(e, message);
		if (!isDisposed()) {
			// The dialog is posted, so reportError can be called from any thread.
			getDisplay().asyncExec(() -> MessageDialogs.showError(getShell(), "Script", message, e));
		}
	}

	@Override
	public boolean hasUnsavedChanges2() {
		return modified;
	}

	@Override
	public void setModified2(boolean modified) {
		this.modified = modified;
		runInUi(this::updateTitle);
	}

	/**
	 * On the UI thread the action runs at once; otherwise it is posted, so it runs later and
	 * updateTitle checks disposal again.
	 */
	private void runInUi(Runnable action) {
		if (isDisposed()) {
			return;
		}
		if (getDisplay().getThread() == Thread.currentThread()) {
			action.run();
		} else {
			getDisplay().asyncExec(action);
		}
	}

	// Closing the tab asks to save unsaved changes.

	@Override
	public boolean canClose() {
		// Without a window there is nothing to ask, and the tab closes.
		return appWindow == null || appWindow.confirmClose(this);
	}
}
