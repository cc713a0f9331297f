/*
 * Runs a schema analysis on a background thread and hands progress and the result back to its tab
 * on the display thread. runAnalysis checks the input, records a cancel flag for the tab in
 * running, and starts a thread that calls analyse. remove sets that flag and drops the entry, and
 * the final asyncExec shows a result only if running still maps the tab to the same flag. analyse
 * counts the matching documents, reads a sample through find or a $sample pipeline, and feeds it
 * to a SchemaAnalyzer. Results are opened on a thread, saved on the caller's thread, and exported
 * as HTML.
 */
package t3.analysis.session;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import t3.analysis.schema.Schema;
import t3.e.analysistab.AnalysisTab;
import t3.e.analysistab.AnalysisWindow;
import t3.e.analysistab.SampleMode;
import t3.schema.MainWindow;
import t3.schema.result.AnalysisResult;
import t3.schema.result.FieldStats;
import t3.schema.result.SchemaAnalyzer;
import t3.utils.NamedThread;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.gui.dialogs.MessageDialogs;

/** The program's schema analysis service: runs analyses, saves and opens their results. */
public class AnalysisSession implements AnalysisWindow {

	/** Told how many documents of how many were read (0 before the query returns). */
	public interface Progress {
		void report(int done, long total);
	}

	/**
	 * Progress is reported every 100 documents read, plus once before counting and once after the
	 * loop.
	 */
	private static final int PROGRESS_STEP = 100;

	private final ConnectionManager connectionStore;
	/**
	 * Removing a tab's entry both marks its analysis cancelled and stops its result or error from
	 * being shown.
	 */
	private final Map<AnalysisTab, AtomicBoolean> running = new ConcurrentHashMap<>();
	private BiConsumer<Schema, String> openSchemaHandler;
	private Runnable onClose;

	public AnalysisSession(ConnectionManager connectionStore) {
		this.connectionStore = connectionStore;
	}

	@Override
	public void setOpenSchemaHandler(BiConsumer<Schema, String> handler) {
		openSchemaHandler = handler;
	}

	@Override
	public void setOnClose(Runnable onClose) {
		this.onClose = onClose;
	}

	@Override
	public ConnectionManager getConnectionStore() {
		return connectionStore;
	}

	@Override
	public void onTabActivated() {
		if (onClose != null) {
			onClose.run();
		}
	}

	@Override
	public void remove(AnalysisTab tab) {
		// Only a tab with a running analysis is cancelled and triggers onClose. For any other tab
		// the call does nothing.
		AtomicBoolean cancelled = running.remove(tab);
		if (cancelled != null) {
			cancelled.set(true);
			if (onClose != null) {
				onClose.run();
			}
		}
	}

	@Override
	public void runAnalysis(AnalysisTab tab, Shell shell, MainWindow target, String database, String collection,
			SampleMode sampleMode, boolean randomSample, boolean limited) {
		Display display = shell.getDisplay();
		// A missing target or connection is reported before the names are checked. Either problem
		// shows an error and returns the tab to its input.
		String problem = target == null || !target.getConnectionOptional().isPresent()
				? "The analysis has no connection: open the schema explorer from a connected collection."
				: checkNames(database, collection);
		if (problem != null) {
			MessageDialogs.showError(shell, "Run Analysis", problem);
			tab.showInputAgain();
			return;
		}
		// Each run gets a fresh flag. A second run on the same tab replaces the entry, so the
		// older run fails the remove(tab, cancelled) check at its end and its result or error is
		// dropped.
		AtomicBoolean cancelled = new AtomicBoolean();
		running.put(tab, cancelled);
		Connection connection = target.getConnectionOptional().get();
		new NamedThread(() -> {
			try {
				AnalysisResult result = analyse(connection, target, database, collection, sampleMode, randomSample, limited,
						(done, total) -> display.asyncExec(() -> {
							if (!tab.isDisposed() && !cancelled.get()) {
								tab.reportProgress(done, total);
							}
						}), cancelled::get);
				display.asyncExec(() -> {
					// remove(tab, cancelled) succeeds only while this run's own flag is still
					// mapped. That means a cancelled or replaced run shows nothing, and a finished
					// run also clears its entry here.
					if (running.remove(tab, cancelled) && !tab.isDisposed()) {
						tab.displayResult(result);
					}
				});
			} catch (RuntimeException e) {
				Logger.warn(e, "Schema analysis of {}.{} failed", database, collection);
				display.asyncExec(() -> {
					if (running.remove(tab, cancelled) && !tab.isDisposed()) {
						MessageDialogs.showError(shell, "Schema Analysis Failed", e.getMessage(), e);
						tab.showInputAgain();
					}
				});
			}
		}, "schema analysis " + collection).start();
	}

	/** Null when the names are fine, else what is wrong. */
	public static String checkNames(String database, String collection) {
		// isBlank makes whitespace-only names count as missing, so "  " gives the database
		// message. The database is checked first.
		if (database == null || database.isBlank()) {
			return "Please enter a database name.";
		}
		if (collection == null || collection.isBlank()) {
			return "Please enter a collection name.";
		}
		return null;
	}

	/**
	 * Reads the documents the sample mode names (random ones with $sample, else the first ones),
	 * limited to the target's filter and projection when asked, and counts their fields. A
	 * cancelled analysis stops early and counts what it has read.
	 */
	public AnalysisResult analyse(Connection connection, MainWindow target, String database, String collection,
			SampleMode sampleMode, boolean randomSample, boolean limited, Progress progress, BooleanSupplier cancelled) {
		String problem = checkNames(database, collection);
		if (problem != null) {
			throw new IllegalArgumentException(problem);
		}
		// Unless limited, the target's filter is ignored and projection is null. When limited, a
		// blank filter or projection string parses to an empty Document.
		Document filter = limited ? parse(target.getFilter().orElse(null), "filter") : new Document();
		Document projection = limited ? parse(target.getProjection().orElse(null), "projection") : null;
		MongoCollection<Document> source = connection.getDatabase(database).getCollection(collection);
		// The first report, (0, 0), goes out before the count runs, as the Progress contract
		// states.
		progress.report(0, 0);
		// An empty filter uses the argument-free count. Otherwise only matching documents are
		// counted, so total is the size of the filtered set.
		long total = filter.isEmpty() ? source.countDocuments() : source.countDocuments(filter);
		long wanted = sampleMode.sampleSize(total);
		SchemaAnalyzer analyzer = new SchemaAnalyzer();
		// When the sample mode gives 0 or less, nothing is read and the result covers zero
		// documents.
		if (wanted > 0) {
			try (MongoCursor<Document> cursor = open(source, filter, projection, wanted, total, randomSample)) {
				int read = 0;
				// The loop stops at wanted documents, on cancel, or when the cursor runs out.
				// Cancel is checked before each document, so a stop keeps what was already added.
				while (read < wanted && !cancelled.getAsBoolean() && cursor.hasNext()) {
					analyzer.add(cursor.next());
					read++;
					// With wanted 250, reports go out at 100 and 200, and the final report after
					// the loop gives 250.
					if (read % PROGRESS_STEP == 0) {
						progress.report(read, wanted);
					}
				}
			}
		}
		// The final report uses the analyzer's own count, which is below wanted after a cancel or
		// a short cursor.
		progress.report((int) analyzer.getDocumentCount(), wanted);
		// The result carries a new MainWindow for the target. It keeps the filter and projection
		// only when limited, so an unlimited result records empty strings.
		MainWindow analysed = new MainWindow(database, collection, target.isView());
		analysed.attachConnection(connectionStore, connection, target.isConnectionForeignOwned());
		analysed.setFilter(limited ? target.getFilter().orElse("") : "");
		analysed.setProjection(limited ? target.getProjection().orElse("") : "");
		// ", random" is added only when the $sample path was taken, that is, random was requested
		// and wanted is below total.
		String sample = sampleMode + (randomSample && wanted < total ? ", random" : "");
		return new AnalysisResult(analysed, connection.getId(), analyzer.getDocumentCount(), total, sample, Instant.now(),
				analyzer.getFields());
	}

	private static MongoCursor<Document> open(MongoCollection<Document> source, Document filter, Document projection,
			long wanted, long total, boolean randomSample) {
		// $sample is used only when fewer documents are wanted than match. With random set and
		// wanted at or above total, the find path reads them all.
		if (randomSample && wanted < total) {
			List<Bson> pipeline = new ArrayList<>();
			// The stages run $match, $sample, $project, so the sample is drawn from matching
			// documents and the projection trims only the chosen ones.
			if (!filter.isEmpty()) {
				pipeline.add(new Document("$match", filter));
			}
			pipeline.add(new Document("$sample", new Document("size", wanted)));
			if (projection != null && !projection.isEmpty()) {
				pipeline.add(new Document("$project", projection));
			}
			// allowDiskUse lets the server spill the aggregation to disk instead of failing at its
			// memory limit.
			return source.aggregate(pipeline).allowDiskUse(true).iterator();
		}
		// The driver takes a null projection as no projection. limit takes an int, so wanted is
		// capped at Integer.MAX_VALUE.
		return source.find(filter).projection(projection).limit((int) Math.min(Integer.MAX_VALUE, wanted)).iterator();
	}

	private static Document parse(String json, String what) {
		if (json == null || json.isBlank()) {
			return new Document();
		}
		try {
			return Document.parse(json);
		} catch (RuntimeException e) {
			// Parse errors become an IllegalArgumentException that names which text failed, for
			// example "The filter is not valid JSON: ...". runAnalysis then shows it as the
			// failure message.
			throw new IllegalArgumentException("The " + what + " is not valid JSON: " + e.getMessage(), e);
		}
	}

	@Override
	public void openResults(String directory, String fileName, BiConsumer<AnalysisResult, Throwable> callback) {
		// The callback runs on the reading thread, not the display thread. It receives either a
		// result with null, or null with the exception, so callers must switch to the UI
		// themselves.
		new NamedThread(() -> {
			try {
				callback.accept(AnalysisResult.read(Paths.get(directory, fileName)), null);
			} catch (IOException | RuntimeException e) {
				Logger.warn(e, "Could not read analysis results {}", fileName);
				callback.accept(null, e);
			}
		}, "open analysis results").start();
	}

	@Override
	public void saveResults(AnalysisResult result, String directory, String fileName, Shell shell) {
		Path file = Paths.get(directory, fileName);
		// Runs on the caller's thread. Failures are logged, shown only when a live shell was
		// given, and never thrown.
		try {
			result.write(file);
		} catch (IOException | RuntimeException e) {
			Logger.warn(e, "Could not save analysis results to {}", file);
			if (shell != null && !shell.isDisposed()) {
				MessageDialogs.showError(shell, "Save Results", "Couldn't save the analysis results to " + file, e);
			}
		}
	}

	@Override
	public void generateDocumentation(AnalysisResult result, File file) throws IOException {
		// The US number format gives comma grouping whatever the system locale, so 12345 prints as
		// 12,345.
		NumberFormat numbers = NumberFormat.getNumberInstance(Locale.US);
		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>");
		String name = result.getDatabaseName() + "." + result.getCollectionName();
		// Names, the sample description, the filter and field paths go through escape. Counts and
		// the creation time are written as they format.
		html.append(escape(name)).append("</title>\n<style>body{font-family:sans-serif}table{border-collapse:collapse}")
				.append("td,th{border:1px solid #bbb;padding:4px 8px;text-align:left}</style></head><body>\n<h1>")
				.append(result.getSource().isView() ? "View " : "Collection ").append(escape(name)).append("</h1>\n<p>")
				.append(numbers.format(result.getDocumentCount())).append(" of ").append(numbers.format(result.getTotalCount()))
				.append(" documents analysed (").append(escape(result.getSampleDescription())).append(") on ")
				.append(result.getCreated()).append(".</p>\n");
		result.getSource().getFilter().ifPresent(f -> html.append("<p>Filter: <code>").append(escape(f)).append("</code></p>\n"));
		html.append("<table><tr><th>Field</th><th>Types</th><th>Documents</th><th>Share</th></tr>\n");
		for (FieldStats field : result.getFields()) {
			html.append("<tr><td><code>").append(escape(field.getPath())).append("</code></td><td>")
					.append(escape(field.describeTypes())).append("</td><td>").append(numbers.format(field.getCount()))
					.append("</td><td>").append(String.format(Locale.US, "%.1f %%", 100 * field.getShare(result.getDocumentCount())))
					.append("</td></tr>\n");
		}
		html.append("</table>\n</body></html>\n");
		// Files.writeString creates the file or overwrites an existing one with the UTF-8 text.
		Files.writeString(file.toPath(), html, StandardCharsets.UTF_8);
	}

	private static String escape(String text) {
		// & is replaced first so the ampersands of the later entities are not escaped again. For
		// example, a<b&c becomes a&lt;b&amp;c. Null gives an empty string.
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	public void showDocuments(Schema schema, String queryName) {
		// When no handler has been set, the request is ignored.
		if (openSchemaHandler != null) {
			openSchemaHandler.accept(schema, queryName);
		}
	}
}
