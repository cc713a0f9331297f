/*
 * Base of a translated query aimed at one collection, which the subclasses run, explain and print
 * as shell code. A query is created unbound; bind then attaches a database, and getCollection and
 * explain throw IllegalStateException until that happens. explain wraps the subclass's toCommand
 * in an explain command with the chosen verbosity and runs it on the bound database. toString and
 * toShellCode need no database, so an unbound query can still be shown.
 */
package t3.utils.execution.queries;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import t3.utils.explain.ExplainMode;

/**
 * A query translated from SQL, to be run against one collection: a find or an aggregation.
 * Bound to a database before it runs.
 */
public abstract class ExecutedQuery {

	/**
	 * Shell mode writes values as shell constructors rather than strict JSON, so the printed code
	 * can be pasted into the mongo shell.
	 */
	static final JsonWriterSettings SHELL = JsonWriterSettings.builder().outputMode(JsonMode.SHELL).build();

	private final String collectionName;
	private final String sql;
	/**
	 * Both stay null until bind, and bind may be called again to point the query at another
	 * database.
	 */
	private String databaseName;
	private MongoDatabase database;

	protected ExecutedQuery(String collectionName, String sql) {
		this.collectionName = collectionName;
		this.sql = sql;
	}

	/** Sets the database the query runs against; returns this query. */
	public ExecutedQuery bind(String databaseName, MongoDatabase database) {
		this.databaseName = databaseName;
		this.database = database;
		return this;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public String getCollectionName() {
		return collectionName;
	}

	/** The SQL text the query was translated from. */
	public String getSql() {
		return sql;
	}

	public MongoDatabase getDatabase() {
		return database;
	}

	public MongoCollection<Document> getCollection() {
		if (database == null) {
			throw new IllegalStateException("The query is not bound to a database.");
		}
		return database.getCollection(collectionName);
	}

	/** Runs the query and returns a cursor over its results. */
	public abstract MongoCursor<Document> openCursor();

	/** The query as the body of a find or aggregate command. */
	public abstract Document toCommand();

	/** The query as mongo shell code. */
	public abstract String toShellCode();

	/** Runs the explain command for this query. */
	public Document explain(ExplainMode mode) {
		if (database == null) {
			throw new IllegalStateException("The query is not bound to a database.");
		}
		// Example: a find on "c" with QUERY_PLANNER sends { explain: { find: "c", filter: {} },
		// verbosity: "queryPlanner" }.
		Document command = new Document("explain", toCommand()).append("verbosity", mode.getVerbosity());
		return database.runCommand(command);
	}

	static String json(Document document) {
		return document.toJson(SHELL);
	}

	protected String collectionCode() {
		// Backslashes are escaped before quotes; the other order would double the backslashes
		// added for quotes. Example: a"b becomes db.getCollection("a\"b").
		return "db.getCollection(\"" + collectionName.replace("\\", "\\\\").replace("\"", "\\\"") + "\")";
	}

	@Override
	public String toString() {
		return toShellCode();
	}
}
