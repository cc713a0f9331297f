/*
 * Opens a GridFS bucket's file list in a tab. create builds the view, sets the database and
 * bucket, and places the view into the tab item when that is still open. Only then does it call
 * loadContent, because loadContent shows "No bucket chosen" and returns while the bucket name is
 * unset.
 */
package t3.eldanex.gui.gridfs;

import org.eclipse.swt.widgets.Composite;

import eldanex.gui.ConnectionTreeActions;
import t3.utils.connman.Connection;
import t3.utils.swt.tabs.ClosableTab;

/** A bucket's files view opened in its own tab for a database and bucket. */
public class BucketEditor extends GridFsView {

	public static BucketEditor create(Composite parent, ConnectionTreeActions appWindow, Connection connection,
			String databaseName, String bucketName, ClosableTab tabItem) {
		BucketEditor editor = new BucketEditor(parent, appWindow, connection);
		editor.setDatabaseName(databaseName);
		editor.setBucketName(bucketName);
		if (tabItem != null && !tabItem.isDisposed()) {
			tabItem.setControl(editor);
		}
		editor.loadContent();
		return editor;
	}

	protected BucketEditor(Composite parent, ConnectionTreeActions appWindow, Connection connection) {
		super(parent, appWindow, connection);
	}
}
