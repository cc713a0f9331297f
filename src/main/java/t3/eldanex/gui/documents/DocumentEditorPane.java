/*
 * Panel with a title, Save and Close buttons, a JSON code editor and an error line, used for one
 * document at a time. open loads a document as shell-mode JSON and keeps that text as the saved
 * baseline. save parses the editor text, disables Save and hands the document to the Writer. The
 * Writer's callback then either shows the failure, or records the new baseline, notifies onWritten
 * and closes. isModified compares the editor with the baseline, and close resets the baseline so a
 * dismissed pane reports no change. Save stays disabled while the pane is read-only or has no
 * writer.
 */
package t3.eldanex.gui.documents;

import java.util.function.Consumer;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonParseException;
import org.bson.json.JsonWriterSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.editor.EditorKind;
import t3.utils.editor.RemoveUserListener;
import t3.utils.editor.code.CodeEditor;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabContent;

/**
 * Edits one document as JSON (shell syntax: ObjectId("..."), ISODate("...")): a new one to insert
 * or an existing one to replace. Save hands the parsed document to the writer; its answer (null
 * = written) closes the pane or shows the error.
 */
public class DocumentEditorPane extends Composite implements RemoveUserListener {

	/** Writes the document: insert = a new one; calls done with null or the failure. */
	public interface Writer {
		/**
		 * The pane's handling of done updates SWT widgets, which SWT allows only on the UI thread.
		 */
		void write(Document document, boolean insert, Consumer<Throwable> done);
	}

	private final Label title;
	private final CodeEditor editor;
	private final Label error;
	private final Button save;
	private final Button cancel;
	private Writer writer;
	private Consumer<Document> onWritten;
	private Runnable onClosed;
	private boolean insert;
	private boolean readOnly;
	/**
	 * Editor text at the last open, successful save or close; isModified compares against it.
	 */
	private String original = "";

	public DocumentEditorPane(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout(3, false));
		title = new Label(this, SWT.NONE);
		title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		save = new Button(this, SWT.PUSH);
		save.setText("Save");
		cancel = new Button(this, SWT.PUSH);
		cancel.setText("Close");
		editor = new CodeEditor(this, SWT.BORDER, EditorKind.JAVA_JSON, 10);
		editor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		error = new Label(this, SWT.WRAP);
		error.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
		error.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		save.addListener(SWT.Selection, e -> save());
		cancel.addListener(SWT.Selection, e -> close());
		// Refreshes Save on every edit, though its state depends only on readOnly and writer.
		editor.addTextModifyListener(e -> updateButtons());
	}

	public void setWriter(Writer writer) {
		this.writer = writer;
	}

	/** Called with the written document after a successful save. */
	public void setOnWritten(Consumer<Document> onWritten) {
		this.onWritten = onWritten;
	}

	public void setOnClosed(Runnable onClosed) {
		this.onClosed = onClosed;
	}

	/** Shows the document; insert = it is new (Save inserts it), else Save replaces it. */
	public void open(Document document, boolean insert) {
		this.insert = insert;
		Object id = document.get("_id");
		// An existing document without _id is titled "Document" with nothing after it.
		title.setText(insert ? "New document" : "Document " + (id == null ? "" : DocumentTree.shortText(id)));
		original = toJson(document);
		editor.setText(original);
		error.setText("");
		updateButtons();
		layout(true, true);
	}

	/** Pretty JSON in shell syntax, which Document.parse reads back. */
	public static String toJson(Document document) {
		// SHELL output writes typed values such as ObjectId and ISODate in shell syntax; indent
		// puts each field on its own line.
		return document.toJson(JsonWriterSettings.builder().outputMode(JsonMode.SHELL).indent(true).build());
	}

	public String getText() {
		return editor.getText();
	}

	public void setText(String text) {
		editor.setText(text);
	}

	public boolean isInsert() {
		return insert;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		editor.getTextWidget().setEditable(!readOnly);
		updateButtons();
	}

	public String getError() {
		return error.getText();
	}

	private void updateButtons() {
		// Guards against a disposed button, since this also runs from the write callback and the
		// modify listener.
		if (!save.isDisposed()) {
			save.setEnabled(!readOnly && writer != null);
		}
	}

	/** Parses and writes the text; a parse error or a failed write is shown in the pane. */
	public void save() {
		if (readOnly || writer == null) {
			return;
		}
		Document document;
		try {
			// Both exception types become the error line instead of escaping the button listener.
			document = Document.parse(editor.getText());
		} catch (JsonParseException | IllegalArgumentException e) {
			error.setText("Invalid JSON: " + e.getMessage());
			layout(true, true);
			return;
		}
		error.setText("Saving...");
		// Save stays off until the writer answers, so the same document isn't written twice
		// meanwhile.
		save.setEnabled(false);
		writer.write(document, insert, failure -> {
			// The pane may be gone by the time the writer answers, and then nothing is touched.
			if (isDisposed()) {
				return;
			}
			updateButtons();
			if (failure != null) {
				error.setText((insert ? "Insert" : "Update") + " failed: " + failure.getMessage());
				layout(true, true);
				return;
			}
			// The saved text becomes the baseline before close, so the pane no longer counts as
			// modified.
			original = editor.getText();
			error.setText("");
			if (onWritten != null) {
				onWritten.accept(document);
			}
			close();
		});
	}

	public void close() {
		// A closed pane reports unmodified, even when it held unsaved edits.
		original = editor.getText();
		if (onClosed != null) {
			onClosed.run();
		}
	}

	@Override
	public boolean isModified() {
		// A hidden or disposed pane never counts as modified.
		return !isDisposed() && getVisible() && !editor.getText().equals(original);
	}

	@Override
	public void bringToFront() {
		// Walks up to the nearest TabContent and selects its tab; the walk stops at that first one
		// even when its tab is missing or disposed.
		for (Composite parent = getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof TabContent) {
				ClosableTab tab = ((TabContent<?>) parent).getTabItem();
				if (tab != null && !tab.isDisposed()) {
					tab.getFolder().setSelection(tab);
				}
				break;
			}
		}
		getShell().forceActive();
		editor.setFocus();
	}
}
