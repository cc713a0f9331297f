/*
 * Holds an aggregation pipeline for one collection and turns it into three forms. openCursor runs
 * it on the bound database, toCommand builds the aggregate command body that explain wraps, and
 * toShellCode builds mongo shell text.
 */
package t3.utils.execution.queries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bson.Document;

import com.mongodb.client.MongoCursor;

/**
 * An aggregation pipeline.
 */
public class AggregateQuery extends ExecutedQuery {

	private final List<Document> pipeline;

	public AggregateQuery(String collectionName, String sql, List<Document> pipeline) {
		super(collectionName, sql);
		// The caller's list is copied and wrapped, so later changes to that list never reach this
		// query or the explain command.
		this.pipeline = Collections.unmodifiableList(new ArrayList<>(pipeline));
	}

	public List<Document> getPipeline() {
		return pipeline;
	}

	@Override
	public MongoCursor<Document> openCursor() {
		return getCollection().aggregate(pipeline).iterator();
	}

	@Override
	public Document toCommand() {
		// The empty cursor document is there because the aggregate command takes a cursor option.
		return new Document("aggregate", getCollectionName()).append("pipeline", pipeline).append("cursor", new Document());
	}

	@Override
	public String toShellCode() {
		StringBuilder code = new StringBuilder(collectionCode()).append(".aggregate([");
		for (int i = 0; i < pipeline.size(); i++) {
			code.append(i == 0 ? "\n\t" : ",\n\t").append(json(pipeline.get(i)));
		}
		// Two stages give ".aggregate([\n\t{...},\n\t{...}\n])", while an empty pipeline gives
		// ".aggregate([])".
		return code.append(pipeline.isEmpty() ? "])" : "\n])").toString();
	}
}
