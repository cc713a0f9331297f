/*
 * Marks a view built by DatabaseContents.getViews from a listCollections entry; adds nothing to
 * ViewDefinition.
 */
package t3.utils.connman;

import java.util.List;

import org.bson.Document;

/** A view as the server lists it (see {@link Connection#getViews(String)}). */
public class ViewInfo extends ViewDefinition {

	public ViewInfo(String name, String viewOn, List<Document> pipeline) {
		super(name, viewOn, pipeline);
	}
}
