/*
 * An SWT composite showing documents in a tree, with a status label below and a replaceable
 * filter. setDocuments keeps a copy of the full result list and shows only the part the filter
 * accepts. applyFilter can later redisplay that copy under a new filter. The connection, database
 * name and embedded flag are only stored here for other code to read. Export writes what the tree
 * currently holds to a file the user picks, as indented relaxed JSON.
 */
package t3.utils.docsview;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.documents.DocumentTree;
import t3.utils.connman.Connection;

/**
 * The plain documents view: a tree of documents (field, value, type) with a status line, and
 * export of the shown documents as a JSON array.
 */
public class DocumentsPane extends Composite implements ResultPanel, ResultsView {
	protected final DocumentTree tree;
	protected final Label status;
	private List<Document> documents;
	/**
	 * Starts by accepting everything, so documents show before any filter has been applied.
	 */
	private ResultFilter filter = document -> true;
	private Connection connection;
	private String databaseName;
	private boolean embedded;

	public DocumentsPane(Composite parent, int style) {
		super(parent, style);
		// No margins, and 2 pixels between the tree and the status line.
		GridLayoutFactory.fillDefaults().spacing(0, 2).applyTo(this);
		tree = new DocumentTree(this, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(tree);
		status = new Label(this, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(status);
	}

	/** Shows the documents (numbered from firstNumber) through the current filter. */
	public void setDocuments(List<Document> documents, int firstNumber) {
		// Copied, so later changes to the caller's list do not change what filtering works on.
		this.documents = new ArrayList<>(documents);
		tree.setDocuments(this.documents.stream().filter(filter::accept).collect(Collectors.toList()), firstNumber);
		// Counts every document given, not just those that pass the filter; e.g. 10 documents with
		// 4 filtered out still read "10 documents".
		setStatus(documents.size() + " document" + (documents.size() == 1 ? "" : "s"));
	}

	public void setStatus(String text) {
		if (!status.isDisposed()) {
			status.setText(text == null ? "" : text);
			// Relaid out because the new text may need a different width.
			layout(true, true);
		}
	}

	/** Shows only the loaded documents the filter accepts (with refresh, at once). */
	public void applyFilter(ResultFilter filter, boolean refresh) {
		// A null filter restores accepting everything.
		this.filter = filter == null ? document -> true : filter;
		// Without refresh, or before any documents are set, the new filter takes effect at the
		// next setDocuments.
		if (refresh && documents != null && !tree.isDisposed()) {
			// Keeps the tree's current first number, so numbering does not restart.
			tree.setDocuments(documents.stream().filter(this.filter::accept).collect(Collectors.toList()), tree.getFirstNumber());
		}
	}

	@Override
	public List<Document> getResults() {
		// The full unfiltered copy, or null before any documents are set.
		return documents;
	}

	public DocumentTree getTree() {
		return tree;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public boolean isEmbedded() {
		return embedded;
	}

	/** Embedded in another tab (no own title or tab item). */
	public void setEmbedded(boolean embedded) {
		this.embedded = embedded;
	}

	public boolean canClose() {
		return true;
	}

	/** Asks for a file and writes the shown documents to it as a JSON array. */
	@Override
	public void exportResults() {
		// Checks the full result list, while the export below writes the tree's documents.
		if (documents == null) {
			MessageDialog.openInformation(getShell(), "Export", "There are no results to export.");
			return;
		}
		FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
		dialog.setFilterExtensions(new String[] { "*.json", "*.*" });
		dialog.setFileName("results.json");
		// Makes the dialog ask before replacing an existing file.
		dialog.setOverwrite(true);
		String file = dialog.open();
		// Null when the user cancelled the dialog.
		if (file == null) {
			return;
		}
		try {
			write(Path.of(file), tree.getDocuments());
		} catch (IOException e) {
			// Only I/O failures are caught; they are shown with their message.
			MessageDialog.openError(getShell(), "Export", "Could not write " + file + ": " + e.getMessage());
		}
	}

	/** Writes documents as a relaxed extended JSON array. */
	public static void write(Path file, List<Document> documents) throws IOException {
		JsonWriterSettings settings = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).indent(true).build();
		// Example: two documents give "[\n{...},\n{...}\n]\n", and an empty list gives "[\n\n]\n".
		String json = documents.stream().map(d -> d.toJson(settings)).collect(Collectors.joining(",\n", "[\n", "\n]\n"));
		// writeString creates the file or truncates an existing one before writing.
		Files.writeString(file, json, StandardCharsets.UTF_8);
	}
}
