/*
 * The base of named units of work on one collection. Subclasses implement execute, which returns
 * the resulting documents and may throw any exception.
 */
package t3.utils.query;

import java.util.List;

import org.bson.Document;

import com.mongodb.client.MongoCollection;

/** A piece of work on one collection that gives documents (an aggregation, a distinct ...). */
public abstract class QueryTask {
	private final String name;

	protected QueryTask(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract List<Document> execute(MongoCollection<Document> collection) throws Exception;

	@Override
	public String toString() {
		// The name also serves as the task's text form.
		return name;
	}
}
