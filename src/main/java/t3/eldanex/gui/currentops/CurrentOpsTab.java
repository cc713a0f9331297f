/*
 * Shows the server's in-progress operations in a document tree, optionally narrowed to the tab's
 * database or collection. The Refresh button and the filter check box both call refresh. It reads
 * the check box on the UI thread, runs the currentOp command through Background, and then fills
 * the tree and the status line with the count and time, or shows the error.
 */
package t3.eldanex.gui.currentops;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.gui.documents.DocumentTree;
import t3.eldanex.gui.stats.Background;
import t3.utils.connman.Connection;
import t3.utils.swt.tabs.TabDocument;
import t3.utils.widgets.tabs.ConnectionTabContent;

/**
 * The operations in progress on the server (currentOp), for the whole server or only those on a
 * database or collection; one row per operation, its fields below.
 */
public class CurrentOpsTab extends Composite implements ConnectionTabContent {
	private final Connection connection;
	private final String databaseName;
	private final String collectionName;
	private final Label status;
	private final Button onlyNamespace;
	private final DocumentTree operations;

	private CurrentOpsTab(Composite parent, ConnectionTreeActions appWindow, Connection connection, String database, String collection) {
		super(parent, SWT.NONE);
		this.connection = connection;
		this.databaseName = database;
		this.collectionName = collection;
		setLayout(new GridLayout(3, false));
		Button refresh = new Button(this, SWT.PUSH);
		refresh.setText("Refresh");
		refresh.addListener(SWT.Selection, e -> refresh());
		// With no database the check box is disabled and unticked, so the whole server is always
		// listed; with one it starts ticked.
		onlyNamespace = new Button(this, SWT.CHECK);
		onlyNamespace.setText(database == null ? "Only this database" : "Only " + (collection == null ? database : database + "." + collection));
		onlyNamespace.setSelection(database != null);
		onlyNamespace.setEnabled(database != null);
		onlyNamespace.addListener(SWT.Selection, e -> refresh());
		status = new Label(this, SWT.NONE);
		status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		operations = new DocumentTree(this, SWT.NONE);
		operations.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
	}

	public static CurrentOpsTab create(TabDocument parent, ConnectionTreeActions appWindow, Connection connection, String database, String collection) {
		return new CurrentOpsTab(parent, appWindow, connection, database, collection);
	}

	/** {currentOp: 1[, ns: /^db\.(coll$)?/]} on admin: the operations in progress. */
	public static List<Document> currentOps(Connection connection, String database, String collection) {
		Document command = new Document("currentOp", 1);
		if (database != null) {
			// Each name is quoted so dots and other regex characters match literally: database
			// shop and collection people give ^\Qshop\E\.\Qpeople\E$, which matches only that
			// namespace, while shop alone gives ^\Qshop\E\., which matches every collection in it.
			String ns = "^" + Pattern.quote(database) + "\\." + (collection == null ? "" : Pattern.quote(collection) + "$");
			command.append("ns", new Document("$regex", ns));
		}
		// currentOp is run on admin; a reply without inprog yields an empty list, which is copied
		// into a mutable one.
		return new ArrayList<>(connection.getDatabase("admin").runCommand(command).getList("inprog", Document.class, List.of()));
	}

	public void refresh() {
		if (connection == null) {
			status.setText("No connection selected");
			return;
		}
		// Read here on the UI thread, so the background task never touches the widget.
		boolean filtered = onlyNamespace.getSelection();
		status.setText("Loading...");
		Background.run(this, "currentOp", () -> currentOps(connection, filtered ? databaseName : null, filtered ? collectionName : null), ops -> {
			operations.setDocuments(ops);
			// The time is stamped without nanoseconds, e.g. 14:05:09.
			status.setText(ops.size() + " operation(s) in progress at " + java.time.LocalTime.now().withNano(0));
		}, error -> status.setText("Failed: " + error.getMessage()));
	}

	public DocumentTree getOperations() {
		return operations;
	}

	public String getStatusText() {
		return status.getText();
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
}
