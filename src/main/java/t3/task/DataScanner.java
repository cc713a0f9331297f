/*
 * Static helpers used by the job tabs. loadSchema samples up to SAMPLE_SIZE documents of a MongoDB
 * collection on a named background thread. It folds their keys into a tree of SqlColumn nodes,
 * merging fields with the same name and recursing into sub-documents, and collects each field's
 * dotted path the first time it appears. A settings flag records whether the sampling notice was
 * shown, so needsWarning and showNotice work as a pair. The other helpers list an import's units
 * in a dialog and check that source files exist.
 */
package t3.task;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.bson.Document;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCollection;

import t3.utils.NamedThread;
import t3.utils.connman.Connection;
import t3.utils.export.units.ImportUnitEntry;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.settings.AppSettings;
import t3.utils.sqlexport.model.SqlColumn;
import t3.utils.sqlexport.model.SqlType2;

/**
 * Helpers of the job tabs: the field tree of a collection from a sample of its documents, the
 * sampling notice, the preview of an import's units and the check of its source files.
 */
public final class DataScanner {

	/** Documents read to find a collection's fields. */
	public static final int SAMPLE_SIZE = 1000;

	/**
	 * Settings key of the notice flag; when it is absent, the notice has not been shown.
	 */
	private static final String NOTICE_KEY = "dataScanner.noticeShown";

	private DataScanner() {
	}

	/** Whether the sampling notice has not been shown yet. */
	public static boolean needsWarning() {
		return !AppSettings.getInstance().store().getBoolean(NOTICE_KEY, false);
	}

	/** Tells (once) that the fields come from a sample of the documents. */
	public static void showNotice(Shell shell) {
		// The flag is set before the dialog opens, so the notice counts as shown even if the user
		// just dismisses it.
		AppSettings.getInstance().store().putBoolean(NOTICE_KEY, true);
		MessageDialogs.showInfo(shell, "Fields from a sample",
				"The fields offered are read from a sample of " + SAMPLE_SIZE + " documents of each collection. "
						+ "Fields found only in other documents can be added by hand.");
	}

	/**
	 * Reads the fields of a collection from a sample of its documents, off the UI thread; the
	 * callback then gets the root (the collection, with a child per field, nested for
	 * sub-documents) and the field paths found. A failure gives a root without fields.
	 */
	public static void loadSchema(Object owner, Connection connection, String database, String collection,
			BiConsumer<SqlColumn, List<String>> callback) {
		new NamedThread(() -> {
			// Built before the query so that a failure still hands the callback a root, only
			// without children.
			SqlColumn root = new SqlColumn(null, collection, SqlType2.SOURCE);
			List<String> paths = new ArrayList<>();
			try {
				MongoCollection<Document> coll = connection.getDatabase(database).getCollection(collection);
				// The $sample stage picks documents at random, so repeated scans of a large
				// collection may find different fields.
				List<Document> sample = coll.aggregate(Collections.singletonList(new Document("$sample", new Document("size", SAMPLE_SIZE))))
						.into(new ArrayList<>());
				for (Document doc : sample) {
					addFields(root, doc, "", paths);
				}
			} catch (RuntimeException e) {
				Logger.warn(e, "Could not read the fields of {}.{}", database, collection);
			}
			// Runs on the background thread, not the SWT UI thread, so a callback that touches
			// widgets must pass that work to the display itself.
			callback.accept(root, paths);
		}, "scan " + collection).start();
	}

	/** Same as {@link #loadSchema}. */
	public static void scan(Object owner, Connection connection, String database, String collection,
			BiConsumer<SqlColumn, List<String>> callback) {
		loadSchema(owner, connection, database, collection, callback);
	}

	/**
	 * Each path extends the parent's path, so a key city inside address gives address.city. A key
	 * already among the parent's children reuses that node, so a field seen in many documents
	 * appears once in the tree and once in paths.
	 */
	private static void addFields(SqlColumn parent, Map<String, Object> doc, String prefix, List<String> paths) {
		for (Map.Entry<String, Object> e : doc.entrySet()) {
			String path = prefix + e.getKey();
			SqlColumn column = null;
			for (SqlColumn child : parent.getChildren()) {
				if (child.getName().equals(e.getKey())) {
					column = child;
				}
			}
			if (column == null) {
				column = new SqlColumn(parent, e.getKey(), SqlType2.FIELD);
				paths.add(path);
			}
			// Only embedded documents recurse; arrays and other values stay leaf fields.
			if (e.getValue() instanceof Document) {
				addFields(column, (Document) e.getValue(), path + ".", paths);
			}
		}
	}

	/** Lists an import's units (enabled or not) in a dialog. */
	public static void showPreview(Shell shell, List<ImportUnitEntry> items) {
		StringBuilder text = new StringBuilder();
		for (ImportUnitEntry entry : items) {
			// Writes one line per unit: enabled units get a bullet, the others a (disabled)
			// prefix.
			text.append(entry.isEnabled() ? "\u2022 " : "(disabled) ").append(entry.getUnit().getSummary()).append('\n');
		}
		MessageDialogs.showInfo(shell, "Import Preview", items.isEmpty() ? "The import has no units." : text.toString());
	}

	/** Whether every source file exists; a null path (a source that is not a file) counts as valid. */
	public static boolean areAllSourcesValid(List<String> paths) {
		for (String path : paths) {
			// Null entries are skipped. Files.exists also returns false when the file's existence
			// cannot be determined.
			if (path != null && !Files.exists(Paths.get(path))) {
				return false;
			}
		}
		return true;
	}
}
