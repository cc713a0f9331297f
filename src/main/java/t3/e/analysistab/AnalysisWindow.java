/*
 * Declares the service behind the analysis tabs: it runs an analysis for a tab in the background,
 * stops it, reads and writes saved results and exports HTML documentation. A tab hands its input
 * to runAnalysis, and calls remove when the user cancels. Progress and the result, or the return
 * to the input page, go back to that same tab. Showing documents goes through the handler given to
 * setOpenSchemaHandler, so that handler is what actually opens them.
 */
package t3.e.analysistab;

import java.io.File;
import java.util.function.BiConsumer;

import org.eclipse.swt.widgets.Shell;

import t3.analysis.schema.Schema;
import t3.schema.MainWindow;
import t3.schema.result.AnalysisResult;
import t3.utils.connman.ConnectionManager;

/** The schema analysis service the analysis tabs use (one for the program, made at start). */
public interface AnalysisWindow {

	/** Called with a query on the analysed source and its name, to show the documents. */
	void setOpenSchemaHandler(BiConsumer<Schema, String> handler);

	/** Run when an analysis tab is activated or stops, to bring the window's actions up to date. */
	void setOnClose(Runnable onClose);

	ConnectionManager getConnectionStore();

	/**
	 * Analyses the collection (or view) in the background; the tab is told of the progress and
	 * shown the result, or put back to its input page on failure or cancel.
	 */
	void runAnalysis(AnalysisTab tab, Shell shell, MainWindow target, String database, String collection,
			SampleMode sampleMode, boolean randomSample, boolean limited);

	/** Stops the tab's running analysis, if any. */
	void remove(AnalysisTab tab);

	void onTabActivated();

	/** Reads a saved result in the background; the callback gets it, or null and the error. */
	void openResults(String directory, String fileName, BiConsumer<AnalysisResult, Throwable> callback);

	/** Writes the result as JSON; it then remembers the file. Errors are shown on the shell. */
	void saveResults(AnalysisResult result, String directory, String fileName, Shell shell);

	/** Writes the result as an HTML page describing the fields. */
	void generateDocumentation(AnalysisResult result, File file) throws java.io.IOException;

	/** Shows the documents of the analysed source that match the query (through the handler). */
	void showDocuments(Schema schema, String queryName);
}
