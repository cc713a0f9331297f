/*
 * Builds a MongoDB mapReduce command for one collection from four text areas and an output field,
 * and shows the resulting documents in an embedded DocumentsPane. run parses the query and reads
 * the fields on the UI thread. It then passes these plain values to the static mapReduce inside a
 * Background task. On success it fills the results pane and writes the count and elapsed time to
 * the status line, and on failure it changes only the status. mapReduce reads no widgets, so
 * callers can use it without the view.
 */
package t3.eldanex.gui.mapreduce;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.types.Code;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import eldanex.gui.ConnectionTreeActions;
import t3.eldanex.gui.stats.Background;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocumentsPane;
import t3.utils.mapreduce.MapReduceSource;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabDocument;

/**
 * A map-reduce job on a collection (the mapReduce command): map, reduce and optional finalize
 * functions, a query selecting the input, and the output (inline, or a collection that is then
 * shown). Run shows the resulting documents.
 */
public class MapReduceView extends Composite implements MapReduceSource {
	/**
	 * The output value meaning results come back inside the command's reply rather than in a
	 * collection.
	 */
	static final String INLINE = "inline";
	private final Connection connection;
	private final String databaseName;
	private final String collectionName;
	private final Text map;
	private final Text reduce;
	private final Text finalize;
	private final Text query;
	private final Text out;
	private final Label status;
	private final DocumentsPane results;

	private MapReduceView(Composite parent, Connection connection, String database, String collection, String map, String reduce, String out) {
		super(parent, SWT.NONE);
		this.connection = connection;
		this.databaseName = database;
		this.collectionName = collection;
		setLayout(new GridLayout(1, false));
		SashForm sash = new SashForm(this, SWT.VERTICAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Composite inputs = new Composite(sash, SWT.NONE);
		inputs.setLayout(new GridLayout(2, true));
		// The default map emits 1 per document keyed by _id and the default reduce sums the
		// values, so each result is an _id with its count.
		this.map = code(inputs, "Map:", map != null ? map : "function () {\n\temit(this._id, 1);\n}");
		this.reduce = code(inputs, "Reduce:", reduce != null ? reduce : "function (key, values) {\n\treturn Array.sum(values);\n}");
		this.finalize = code(inputs, "Finalize (optional):", "");
		this.query = code(inputs, "Query (JSON, optional):", "{}");
		Composite run = new Composite(inputs, SWT.NONE);
		run.setLayout(new GridLayout(4, false));
		run.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		new Label(run, SWT.NONE).setText("Output (inline or a collection name):");
		this.out = new Text(run, SWT.BORDER);
		// Empty text, null or the string "null" all become inline.
		this.out.setText(out == null || out.isEmpty() || "null".equals(out) ? INLINE : out);
		this.out.setLayoutData(new GridData(200, SWT.DEFAULT));
		Button runButton = new Button(run, SWT.PUSH);
		runButton.setText("Run");
		runButton.addListener(SWT.Selection, e -> run());
		status = new Label(run, SWT.NONE);
		status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		results = new DocumentsPane(sash, SWT.NONE);
		results.setConnection(connection);
		results.setDatabaseName(database);
		results.setEmbedded(true);
		// The inputs and the results share the height equally.
		sash.setWeights(1, 1);
	}

	public static MapReduceView create(TabDocument document, ConnectionTreeActions appWindow, Connection connection, String database,
			String collection, String map, String reduce, String out, ClosableTab tab) {
		MapReduceView view = new MapReduceView(document, connection, database, collection, map, reduce, out);
		// The tab title reads "Map-Reduce: " plus database.collection, e.g. "Map-Reduce:
		// shop.orders".
		tab.setShowClose(true);
		tab.setText("Map-Reduce: " + database + "." + collection);
		tab.setControl(view);
		return view;
	}

	private Text code(Composite parent, String label, String initial) {
		Composite box = new Composite(parent, SWT.NONE);
		box.setLayout(new GridLayout(1, false));
		box.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		new Label(box, SWT.NONE).setText(label);
		Text text = new Text(box, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		text.setFont(JFaceResources.getTextFont());
		text.setText(initial);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		return text;
	}

	/**
	 * Runs mapReduce on the collection; out is "inline" or an output collection (replaced).
	 * Returns the resulting documents (those of the output collection, at most 1000).
	 */
	public static List<Document> mapReduce(Connection connection, String database, String collection, String map, String reduce,
			String finalize, Document query, String out) {
		// Map and reduce go into the command as BSON JavaScript Code values rather than strings.
		Document command = new Document("mapReduce", collection).append("map", new Code(map)).append("reduce", new Code(reduce));
		// A blank finalize and an empty query are left out of the command entirely.
		if (finalize != null && !finalize.trim().isEmpty()) {
			command.append("finalize", new Code(finalize));
		}
		if (query != null && !query.isEmpty()) {
			command.append("query", query);
		}
		// Blank text or "inline" (after trimming) asks for inline results; any other text names
		// the output collection, which the command replaces.
		boolean inline = out == null || out.trim().isEmpty() || INLINE.equals(out.trim());
		command.append("out", inline ? new Document("inline", 1) : out.trim());
		Document answer = connection.getDatabase(database).runCommand(command);
		if (inline) {
			// Inline results are in the reply's results array; a reply without it gives an empty
			// list.
			return new ArrayList<>(answer.getList("results", Document.class, List.of()));
		}
		// With a collection output the documents are read back from that collection, at most 1000
		// of them.
		return connection.getDatabase(database).getCollection(out.trim()).find().limit(1000).into(new ArrayList<>());
	}

	public void run() {
		Document filter;
		try {
			// Blank query text means no filter; invalid JSON stops the run and shows the parser's
			// message in the status.
			filter = query.getText().trim().isEmpty() ? new Document() : Document.parse(query.getText());
		} catch (RuntimeException e) {
			status.setText("Query: invalid JSON (" + e.getMessage() + ")");
			return;
		}
		// The texts are read here on the UI thread, and the background task gets only these
		// copies.
		String mapCode = map.getText();
		String reduceCode = reduce.getText();
		String finalizeCode = finalize.getText();
		String output = out.getText();
		status.setText("Running...");
		// The elapsed time covers the background run and the hand-back to the success callback.
		long start = System.currentTimeMillis();
		Background.run(this, "mapReduce", () -> mapReduce(connection, databaseName, collectionName, mapCode, reduceCode, finalizeCode, filter, output), docs -> {
			results.setDocuments(docs, 1);
			status.setText(docs.size() + " result(s) in " + (System.currentTimeMillis() - start) + " ms");
		}, error -> status.setText("Failed: " + error.getMessage()));
	}

	public DocumentsPane getDocumentsView() {
		return results;
	}

	public String getStatusText() {
		return status.getText();
	}

	@Override
	public String getMap() {
		return map.getText();
	}

	@Override
	public String getReduce() {
		return reduce.getText();
	}

	@Override
	public Object getOut() {
		return out.getText();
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
