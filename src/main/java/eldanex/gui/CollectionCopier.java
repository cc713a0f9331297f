/*
 * Asks for confirmation, then, on a background thread named copyCollections, reads every document
 * of each source collection and upserts it into the target by _id. Results go back to the UI
 * thread with asyncExec. On success the target database is reloaded through the DataSession and
 * the document count is shown; a runtime failure is logged and shown as an error. Each source is
 * opened through its own node's connection, so sources may sit on other connections than the
 * target.
 */
package eldanex.gui;

import java.util.List;

import org.bson.Document;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import t3.eldanex.mongodb.app.AppController;
import t3.utils.NamedThread;
import t3.utils.conntree.CollectionNode;
import t3.utils.context.panel.TabPanelModel;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.tabs.TabContext;

/**
 * Copies the documents of collections into one existing collection (paste onto a collection).
 * A document whose _id is already in the target replaces it. The copy runs off the UI thread;
 * the target's database is refreshed and the count shown when it ends.
 */
final class CollectionCopier {
	final TabContext context;
	final DataSession session;
	final AppController app;
	final Shell shell;
	final TabPanelModel panels;

	CollectionCopier(TabContext context, DataSession session, AppController app, Shell shell, TabPanelModel panels) {
		this.context = context;
		this.session = session;
		this.app = app;
		this.shell = shell;
		this.panels = panels;
	}

	/** Asks first; true when the copy was started. */
	boolean copy(List<CollectionNode> sources, CollectionNode target) {
		// If there is nothing to copy, or the target has no connection, it returns false without
		// asking.
		if (sources == null || sources.isEmpty() || target == null || target.getConnection() == null) {
			return false;
		}
		String targetName = target.getDatabaseName() + "." + target.getName();
		if (!MessageDialogs.confirm(shell, "Copy Collections", "Copy the documents of " + sources.size()
				+ " collection(s) into " + targetName + "?\n\nDocuments with an _id already in the target replace it.", "Copy")) {
			return false;
		}
		new NamedThread(() -> {
			try {
				MongoCollection<Document> to = target.getConnection().getDatabase(target.getDatabaseName()).getCollection(target.getName());
				long count = 0;
				for (CollectionNode source : sources) {
					for (Document document : source.getConnection().getDatabase(source.getDatabaseName()).getCollection(source.getName()).find()) {
						// Upsert keyed on the source _id: an existing document with that _id is
						// replaced whole; otherwise the document is inserted.
						to.replaceOne(Filters.eq("_id", document.get("_id")), document, new ReplaceOptions().upsert(true));
						count++;
					}
				}
				// An effectively final copy of the count, for use in the lambda.
				long copied = count;
				shell.getDisplay().asyncExec(() -> {
					// The window may have closed while the copy ran, so the result is shown only
					// if the shell still exists.
					if (!shell.isDisposed()) {
						session.refreshDatabase(target.getConnection(), target.getDatabaseName());
						MessageDialogs.showInfo(shell, "Copy Collections", copied + " document(s) copied into " + targetName + ".");
					}
				});
			} catch (RuntimeException e) {
				Logger.error(e, "Copying into {} failed", targetName);
				shell.getDisplay().asyncExec(() -> {
					if (!shell.isDisposed()) {
						MessageDialogs.showError(shell, "Copy Collections", e);
					}
				});
			}
		}, "copyCollections").start();
		return true;
	}
}
