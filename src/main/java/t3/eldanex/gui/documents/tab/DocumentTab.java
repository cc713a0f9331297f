/*
 * Shows one document, found by its _id, in a JSON editor pane and writes edits back. create builds
 * the tab, puts it into the given tab item and starts load. load queries the collection on a
 * NamedThread and passes the result back to the UI thread with ItemUtils.runLater. Saving goes
 * from the pane to replace, which sends the document with an insert or update action to the main
 * window's app. After a write, the pane's callback runs load again, so the editor shows the stored
 * state.
 */
package t3.eldanex.gui.documents.tab;

import java.util.function.Consumer;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

import com.mongodb.client.model.Filters;

import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.gui.documents.DocumentEditorPane;
import t3.eldanex.gui.validation.ValidationRules;
import t3.utils.NamedThread;
import t3.utils.connman.Connection;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.widgets.tabs.ConnectionTabContent;

/** One document, found by its _id, as JSON; Save replaces it through AppController's task. */
public class DocumentTab extends Composite implements ConnectionTabContent, t3.utils.gui.TabContent<Object> {
	private final ConnectionTreeActions appWindow;
	private final Connection connection;
	private final String databaseName;
	private final String collectionName;
	private final Object documentId;
	private final DocumentEditorPane editor;

	public static DocumentTab create(Composite parent, ConnectionTreeActions appWindow, Connection connection,
			String databaseName, String collectionName, Object documentId, ClosableTab tabItem) {
		DocumentTab tab = new DocumentTab(parent, appWindow, connection, databaseName, collectionName, documentId);
		// The tab item may be missing or already closed; the tab is still built and loaded in that
		// case.
		if (tabItem != null && !tabItem.isDisposed()) {
			tabItem.setText("Document " + databaseName + "." + collectionName);
			tabItem.setControl(tab);
		}
		tab.load();
		return tab;
	}

	protected DocumentTab(Composite parent, ConnectionTreeActions appWindow, Connection connection, String databaseName,
			String collectionName, Object documentId) {
		super(parent, SWT.NONE);
		this.appWindow = appWindow;
		this.connection = connection;
		this.databaseName = databaseName;
		this.collectionName = collectionName;
		this.documentId = documentId;
		setLayout(new FillLayout());
		editor = new DocumentEditorPane(this, SWT.NONE);
		// The pane does not write by itself; every save is routed through replace.
		editor.setWriter(this::replace);
		// After a write the document is read back, so the editor shows what the server kept.
		editor.setOnWritten(document -> load());
	}

	/** Reads the document off the UI thread and shows it. */
	public void load() {
		new NamedThread(() -> {
			Document found = null;
			String error = null;
			try {
				// first() gives null when no document has this _id; a driver failure is caught and
				// only its message is kept.
				found = connection.getDatabase(databaseName).getCollection(collectionName).find(Filters.eq("_id", documentId)).first();
			} catch (RuntimeException e) {
				error = e.getMessage();
			}
			// Copied into effectively final locals so the UI lambda can capture them.
			Document document = found;
			String failure = error;
			ItemUtils.runLater(this, () -> {
				if (document != null) {
					editor.open(document, false);
				} else {
					// With no document, the editor still opens on a stub holding just the _id. Its
					// text is then replaced by a comment line with the error or the not-found
					// note, and the editor is made read-only.
					editor.open(new Document("_id", documentId), false);
					editor.setText(failure != null ? "// " + failure : "// No document with this _id");
					editor.setReadOnly(true);
				}
			});
		}, "Document " + databaseName + "." + collectionName).start();
	}

	private void replace(Document document, boolean insert, Consumer<Throwable> done) {
		// Without a main window there is nowhere to send the write, so the callback gets an
		// exception at once.
		if (appWindow == null) {
			done.accept(new IllegalStateException("Documents are written through the main window"));
			return;
		}
		ValidationRules command = new ValidationRules();
		command.validator = document;
		// The document and the action travel in a ValidationRules object; done is passed on so the
		// pane learns of completion or failure.
		command.action = insert ? "insert" : "update";
		appWindow.getApp().updateDocument(connection, databaseName, collectionName, command, (Consumer<Throwable>) done::accept);
	}

	public DocumentEditorPane getEditor() {
		return editor;
	}

	/** The control showing the document (the main window asks tabs for their documents view). */
	public DocumentEditorPane getDocumentsView() {
		return editor;
	}

	public Object getDocumentId() {
		return documentId;
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	@Override
	public String getDatabaseName() {
		return databaseName;
	}

	@Override
	public String getCollectionName() {
		return collectionName;
	}

	/** Public, so that calls reach the state registration instead of SWT's package-private register(). */
	@Override
	public void register() {
		t3.utils.gui.TabContent.super.register();
	}
}
