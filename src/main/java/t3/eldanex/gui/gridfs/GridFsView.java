/*
 * Lists the files of one GridFS bucket in a table, with a Refresh button and a status line. The
 * bucket name is set on the view, and loadContent reads the bucket on a NamedThread. The files, or
 * an error message, go back to the UI thread through ItemUtils.runLater, where show rebuilds the
 * table. refresh and the Refresh button both end in loadContent, and getCollectionName reports the
 * bucket name, so the bucket stands where a collection would.
 */
package t3.eldanex.gui.gridfs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.model.GridFSFile;

import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.gui.documents.DocumentTree;
import t3.eldanex.gui.views.InfoView;
import t3.utils.NamedThread;
import t3.utils.connman.Connection;
import t3.utils.swt.ItemUtils;

/** The files of a GridFS bucket: name, size, upload date, content type and _id of each. */
public class GridFsView extends InfoView {
	private final Table table;
	private final Label statusLabel;
	private String bucketName;
	/**
	 * The files last shown, in table row order; empty after a failed load.
	 */
	private final List<GridFSFile> files = new ArrayList<>();

	public static GridFsView create(Composite parent, ConnectionTreeActions appWindow, Connection connection) {
		return new GridFsView(parent, appWindow, connection);
	}

	protected GridFsView(Composite parent, ConnectionTreeActions appWindow, Connection connection) {
		super(parent, appWindow, connection);
		// Two columns: the button and the status label share the first row, and the table spans
		// both columns below.
		setLayout(new GridLayout(2, false));
		Button refresh = new Button(this, SWT.PUSH);
		refresh.setText("Refresh");
		refresh.addListener(SWT.Selection, e -> loadContent());
		statusLabel = new Label(this, SWT.NONE);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// Column titles paired with widths in pixels; each width is parsed as its column is
		// created.
		for (String[] column : new String[][] {{"Filename", "260"}, {"Size (bytes)", "110"}, {"Upload date", "200"}, {"Content type", "130"}, {"_id", "240"}}) {
			TableColumn tableColumn = new TableColumn(table, SWT.LEFT);
			tableColumn.setText(column[0]);
			tableColumn.setWidth(Integer.parseInt(column[1]));
		}
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	@Override
	public String getCollectionName() {
		return bucketName;
	}

	@Override
	public void refresh() {
		loadContent();
	}

	/** Lists the bucket's files off the UI thread. */
	public void loadContent() {
		// Without a connection or a bucket there is nothing to list; the status says so and no
		// thread starts.
		if (getConnection() == null || bucketName == null) {
			statusLabel.setText("No bucket chosen");
			return;
		}
		statusLabel.setText("Loading...");
		// Connection, database and bucket are copied before the thread starts, so changing the
		// bucket during a load does not change what that load reads.
		Connection connection = getConnection();
		String database = getDatabaseName();
		String bucket = bucketName;
		new NamedThread(() -> {
			List<GridFSFile> found = new ArrayList<>();
			String error = null;
			try {
				// find() with no filter lists every file in the bucket into found.
				GridFSBuckets.create(connection.getDatabase(database), bucket).find().into(found);
			} catch (RuntimeException e) {
				// Only the message of a driver failure is kept, and show then drops any files
				// already read.
				error = e.getMessage();
			}
			String failure = error;
			ItemUtils.runLater(this, () -> show(found, failure));
		}, "GridFS " + database + "." + bucket).start();
	}

	private void show(List<GridFSFile> found, String error) {
		// Old rows are removed first, also on error, so a failed reload never leaves stale files
		// on screen.
		files.clear();
		table.removeAll();
		if (error != null) {
			statusLabel.setText("The files could not be listed: " + error);
			return;
		}
		files.addAll(found);
		for (GridFSFile file : found) {
			TableItem item = new TableItem(table, SWT.NONE);
			// Content type comes from the contentType key of the file's metadata; a file without
			// metadata or without that key shows an empty cell.
			String contentType = file.getMetadata() == null ? "" : String.valueOf(file.getMetadata().getOrDefault("contentType", ""));
			// ObjectId ids are unwrapped so shortText prints them in ObjectId form; other id types
			// are passed as their BSON value and printed through String.valueOf.
			item.setText(new String[] {file.getFilename(), String.valueOf(file.getLength()),
					file.getUploadDate() == null ? "" : file.getUploadDate().toInstant().toString(), contentType,
					DocumentTree.shortText(file.getId().isObjectId() ? file.getObjectId() : file.getId())});
		}
		statusLabel.setText(found.size() + " file(s) in " + getDatabaseName() + "." + bucketName);
		// Relayout so the status label's new text width is applied.
		layout(true, true);
	}

	public List<GridFSFile> getFiles() {
		return files;
	}

	public String getStatusText() {
		return statusLabel.getText();
	}
}
