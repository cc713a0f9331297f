/*
 * Describes one view. It copies the pipeline it is given and returns that list directly, so
 * callers that change it change the view.
 */
package t3.utils.connman;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/** A view: its name, the collection (or view) it reads and its aggregation pipeline. */
public class ViewDefinition implements Driver {
	public String name;
	public String viewOn;
	public final List<Document> pipeline;

	public ViewDefinition(String name, String viewOn, List<Document> pipeline) {
		this.name = name;
		this.viewOn = viewOn;
		// A null pipeline becomes an empty list; otherwise a new list is made so later changes to
		// the caller's list do not reach this view.
		this.pipeline = pipeline == null ? new ArrayList<>() : new ArrayList<>(pipeline);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getViewOn() {
		return viewOn;
	}

	@Override
	public List<Document> getPipeline() {
		return pipeline;
	}

	@Override
	public String toString() {
		return name;
	}
}
