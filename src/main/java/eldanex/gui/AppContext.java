/*
 * Declares what the main window and its tabs call for connections, tree-node data operations,
 * queries and shared helpers. Connections can be opened blocking, returning a Connection, or
 * asynchronously, returning a ListenableFuture. The query, batch and task methods all begin with a
 * connection, database name, collection name and QueryListener. Many parameters and results use
 * raw List, Collection, Optional, Function, Consumer and ListenableFuture types, so the compiler
 * does not check element or callback types and callers must match what the implementation expects.
 */
package eldanex.gui;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import com.google.common.util.concurrent.ListenableFuture;
import com.mongodb.client.model.TimeSeriesOptions;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.index.model.IndexDefinition;
import t3.eldanex.gui.schema.SchemaTools;
import t3.eldanex.gui.validation.ValidationRules;
import t3.utils.ConfigStore;
import t3.utils.DbRefInfo;
import t3.utils.connman.ConnectOptions;
import t3.utils.connman.ConnectTrigger;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.SqlConnectionStore;
import t3.utils.connman.events.ConnectionEventCallback;
import t3.utils.conntree.CollectionNode;
import t3.utils.conntree.ConnectionNode;
import t3.utils.conntree.DatabaseNode;
import t3.utils.conntree.SchemaSource;
import t3.utils.docsview.DocumentNode;
import t3.utils.docsview.DocumentsView;
import t3.utils.document.DocumentField;
import t3.utils.document.RootDocument;
import t3.utils.events.EventLog;
import t3.utils.help.HelpTopic;
import t3.utils.mongo.data.DataContext;
import t3.utils.notifications.Notifier;
import t3.utils.parsing.ParseException;
import t3.utils.query.QueryListener;
import t3.utils.query.QueryTask;
import t3.utils.query.ReturnFields;
import t3.utils.sqlexport.SqlExporter;
import t3.utils.tabs.TabContext;
import t3.utils.toolbar.Toolbar;

/**
 * What the main window and its tabs need from the application controller: connections, the
 * tree nodes' data operations, queries and the shared helpers.
 */
public interface AppContext {

	Notifier getNotifier();
	Toolbar getToolbar();
	ConnectionManager getConnectionManager();
	SqlConnectionStore getConnectionStore();
	EventLog getEventLog();
	/**
	 * Takes no connection identity, only a focus flag, so which connection gets opened is decided
	 * entirely by the implementation.
	 */
	Connection connect(boolean focus);
	Connection openConnection(UUID connectionId, boolean showError);
	/**
	 * Returns a raw ListenableFuture rather than a Connection, so whatever the future completes
	 * with must be cast by the caller.
	 */
	ListenableFuture connectAsync(UUID connectionId, boolean showError);
	Connection openConnection(UUID connectionId);
	Connection openConnection(ConnectionInfo connection);
	Connection openConnection(ConnectionInfo connection, ConnectionEventCallback eventCallback);
	ListenableFuture connectAsync(UUID connectionId);
	ListenableFuture connectAsync(ConnectionInfo connection, ConnectionEventCallback eventCallback);
	/**
	 * Has a void return, so the outcome of this connect can reach the caller only through
	 * eventCallback or other side effects.
	 */
	void connectWithOptions(ConnectionInfo connection, ConnectOptions options, ConnectionEventCallback eventCallback, ConnectTrigger connectTrigger);
	boolean closeConnection(Connection connection);
	void revealNode(Connection connection, Object node);
	void showDocument(DocumentNode node);
	void resetDocs();
	void enableShell(Shell shell);
	ConfigStore createConfigStore();
	void applyPreferences();
	DocumentsView getDocsView();
	TabContext getTabContext();
	DataContext getDataContext();
	SqlExporter getSqlExporter();
	SchemaTools getSchemaTools();
	/**
	 * Clear, drop and delete each take a raw List, so the node type of its elements is not
	 * enforced by this signature.
	 */
	void clearCollections(List collections);
	void dropCollections(List collections);
	void deleteCollections(List collections);
	void dropIndexes(List indexNodes);
	/**
	 * One shouldHide flag applies to every index node in the list; there is no per-index choice.
	 */
	void setIndexHidden(List indexNodes, boolean shouldHide);
	/**
	 * Has a void return, so success or failure is reported only through the raw onSuccess Function
	 * and onFailure Consumer callbacks.
	 */
	void createIndex(Connection connection, String databaseName, String collectionName, IndexDefinition indexDef, boolean dropExisting, String oldIndexName, Function onSuccess, Consumer onFailure);
	/**
	 * Unlike createIndex, the callback here is typed to accept an IndexDefinition, and the void
	 * return means the loaded definition arrives only through it.
	 */
	void loadIndex(Connection connection, String databaseName, String collectionName, String selectedIndexName, Function<IndexDefinition, ?> callback);
	/**
	 * ParseException is checked, so every caller must handle malformed JSON explicitly.
	 */
	RootDocument parseDocument(String json) throws ParseException;
	void renameCollection(CollectionNode collNode);
	void renameView(SchemaSource view);
	/**
	 * Takes every creation option in one call, including capped and time-series settings and a raw
	 * Optional for collation, so callers supply all of them even when creating a plain collection.
	 */
	void addCollection(DatabaseNode dbNode, String collectionName, boolean capped, long cappedSize, long cappedMax, String collectionOptions, ValidationRules validation, Optional collationOptions, boolean timeSeries, long timeSeriesExpiredAfterSeconds, TimeSeriesOptions timeSeriesOptions);
	void addGridFsBucket(DatabaseNode dbNode);
	void addDatabase(ConnectionNode connNode);
	void dropDatabases(List dbNodes);
	/**
	 * The four runQuery variants share this parameter list, and the Flagged ones add hasId. Each
	 * returns only a boolean, so any query results can reach the caller only through listener.
	 * taskOptions is a plain int.
	 */
	boolean runQuery(Connection connection, String databaseName, String collectionName, QueryListener listener, String queryJson, int limit, int skip, ReturnFields returnFields, int taskOptions);
	boolean runQueryChecked(Connection connection, String databaseName, String collectionName, QueryListener listener, String queryJson, int limit, int skip, ReturnFields returnFields, int taskOptions);
	boolean runQueryFlagged(Connection connection, String databaseName, String collectionName, QueryListener listener, String queryJson, boolean hasId, int limit, int skip, ReturnFields returnFields, int taskOptions);
	boolean runQueryFlaggedChecked(Connection connection, String databaseName, String collectionName, QueryListener listener, String queryJson, boolean hasId, int limit, int skip, ReturnFields returnFields, int taskOptions);
	/**
	 * Every batch overload takes its queries as a raw List. This one adds batchGroupSeq, while
	 * runBatchFlagged adds stopOnError and continueOnError instead.
	 */
	void runBatch(Connection connection, String databaseName, String collectionName, QueryListener listener, List queries, String batchGroupSeq);
	void runBatch(Connection connection, String databaseName, String collectionName, QueryListener listener, List queries);
	void runBatchFlagged(Connection connection, String databaseName, String collectionName, QueryListener listener, List queries, boolean stopOnError, boolean continueOnError);
	void runTask(Connection connection, String databaseName, String collectionName, QueryListener listener, QueryTask task);
	/**
	 * Adds an originator String to runTask's arguments. runTaskChecked takes the same arguments
	 * but returns a boolean.
	 */
	void runTaskWith(Connection connection, String databaseName, String collectionName, QueryListener listener, QueryTask task, String originator);
	boolean runTaskChecked(Connection connection, String databaseName, String collectionName, QueryListener listener, QueryTask task, String originator);
	void removeListener(QueryListener listener);
	void closeAllConnections();
	/**
	 * Returns a raw Collection, so callers must cast each element.
	 */
	Collection getConnections();
	boolean hasHelp(HelpTopic topic);
	List getHelp(HelpTopic topic);
	DbRefInfo toDbRef(DocumentField field);
	void createDocument(Connection connection, String databaseName, String collectionName, Function afterDocCreate);
	void updateDocument(Connection connection, String databaseName, String collectionName, ValidationRules mongoQueryCommand, Consumer afterDocUpdate);
}
