/*
 * Lets the user edit an aggregation query's text in one tall text area, and builds a new query
 * object from that text when asked.
 */
package t3.utils.bookmark.ui.dialog.editor;

import java.time.Instant;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.aggregation.editor.ResourceSharePayloadB;
import t3.eldanex.gui.store.QueryBookmark;

/** Page for an aggregation query: the aggregate call or the pipeline array. */
public class AggregationQueryEditor implements QueryEditor {

	private final Text text;

	public AggregationQueryEditor(Composite page, ResourceSharePayloadB initial) {
		text = QueryEditor.textArea(page, "Aggregation:", initial.getPayload(), 300);
	}

	@Override
	public QueryBookmark createQuery() {
		// The typed text goes in unchanged, with the current time; the pipeline parse below only
		// validates it, and its result is discarded.
		ResourceSharePayloadB query = new ResourceSharePayloadB(text.getText(), Instant.now());
		query.getPipeline(); // throws when the pipeline is not valid
		return query;
	}
}
