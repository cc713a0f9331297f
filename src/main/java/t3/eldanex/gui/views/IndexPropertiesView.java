/*
 * Shows one index's listIndexes entry in a FieldTree, with its size from collStats added, and
 * loads it through Background.run on each refresh. indexProperties does the server work as a
 * static method and returns null when the index is gone, which refresh turns into a status
 * message.
 */
package t3.eldanex.gui.views;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.gui.stats.Background;
import t3.eldanex.gui.stats.FieldTree;
import t3.utils.connman.Connection;
import t3.utils.swt.tabs.TabDocument;

/**
 * One index's properties: its specification as listIndexes gives it (keys, name, unique, sparse,
 * hidden, TTL, partial filter, collation ...) and its size from collStats.
 */
public class IndexPropertiesView extends InfoView {
	private final String indexName;
	private final Label status;
	private final FieldTree fields;

	private IndexPropertiesView(Composite parent, ConnectionTreeActions appWindow, Connection connection, String database, String collection, String indexName) {
		super(parent, appWindow, connection);
		this.indexName = indexName;
		setDatabaseName(database);
		setCollectionName(collection);
		// Two columns hold the Refresh button and the status in one row, with the tree spanning
		// both below.
		setLayout(new GridLayout(2, false));
		Button refresh = new Button(this, SWT.PUSH);
		refresh.setText("Refresh");
		refresh.addListener(SWT.Selection, e -> refresh());
		status = new Label(this, SWT.NONE);
		status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		fields = new FieldTree(this, SWT.NONE);
		fields.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
	}

	public static IndexPropertiesView create(TabDocument parent, ConnectionTreeActions appWindow, Connection connection, String database, String collection, String indexName) {
		return new IndexPropertiesView(parent, appWindow, connection, database, collection, indexName);
	}

	/** The index's listIndexes entry plus "size" (bytes, when collStats tells); null when there is no such index. */
	public static Document indexProperties(Connection connection, String database, String collection, String indexName) {
		// Scans all indexes for an exact name match; index names are unique within a collection.
		for (Document index : connection.getDatabase(database).getCollection(collection).listIndexes()) {
			if (indexName.equals(index.getString("name"))) {
				// A copy, so adding size leaves the listed document untouched.
				Document properties = new Document(index);
				try {
					// collStats reports indexSizes keyed by index name; an index missing from it
					// gets no size field.
					Document sizes = connection.getDatabase(database).runCommand(new Document("collStats", collection)).get("indexSizes", Document.class);
					if (sizes != null && sizes.get(indexName) != null) {
						properties.append("size", sizes.get(indexName));
					}
				} catch (RuntimeException e) {
					// A failing collStats does not lose the specification; size then holds the
					// error text instead of a number.
					properties.append("size", "not available: " + e.getMessage());
				}
				return properties;
			}
		}
		return null;
	}

	@Override
	public void refresh() {
		status.setText("Loading...");
		// The tree and the status change only in the Background.run callbacks.
		Background.run(this, "indexProperties", () -> indexProperties(getConnection(), getDatabaseName(), getCollectionName(), indexName), result -> {
			fields.setDocument(result);
			// A null result means no index has the name, for example after it was dropped.
			status.setText(result == null ? "The index " + indexName + " does not exist (any more)."
					: "Index " + indexName + " of " + getDatabaseName() + "." + getCollectionName());
		}, error -> status.setText("Failed: " + error.getMessage()));
	}

	public String getIndexName() {
		return indexName;
	}

	public FieldTree getFields() {
		return fields;
	}
}
