/*
 * Shows a collection query's five parts in separate fields and joins the edited text back into one
 * query through ResourceSharePayloadD.compose.
 */
package t3.utils.bookmark.ui.dialog.editor;

import org.bson.Document;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.store.QueryBookmark;
import t3.utils.sharing.ResourceSharePayloadD;

/** Page for a collection query: filter, projection, sort, skip and limit. */
public class CollectionQueryEditor implements QueryEditor {

	private final Text filter;
	private final Text projection;
	private final Text sort;
	private final Text skip;
	private final Text limit;

	public CollectionQueryEditor(Composite page, ResourceSharePayloadD initial) {
		Document projectionDoc = initial.getProjection();
		Document sortDoc = initial.getSort();
		filter = QueryEditor.textArea(page, "Filter:", initial.getFilter().toJson(), 120);
		// Projection and sort may be null in the initial query and then show as empty fields; the
		// filter is read without that check.
		projection = QueryEditor.textField(page, "Projection:", projectionDoc == null ? "" : projectionDoc.toJson());
		sort = QueryEditor.textField(page, "Sort:", sortDoc == null ? "" : sortDoc.toJson());
		// A skip or limit of 0 or less shows as an empty field, and number turns an empty field
		// back into 0, so 0 round-trips as blank.
		skip = QueryEditor.textField(page, "Skip:", initial.getSkip() > 0 ? String.valueOf(initial.getSkip()) : "");
		limit = QueryEditor.textField(page, "Limit:", initial.getLimit() > 0 ? String.valueOf(initial.getLimit()) : "");
	}

	@Override
	public QueryBookmark createQuery() {
		String text = ResourceSharePayloadD.compose(filter.getText(), projection.getText(), sort.getText(),
				number(skip.getText()), number(limit.getText()));
		return new ResourceSharePayloadD(text);
	}

	/**
	 * Blank text counts as 0; otherwise the trimmed text must be a whole number, so " 25 " gives
	 * 25 while "ten" makes parseInt throw NumberFormatException, which reaches createQuery's
	 * caller as a refusal.
	 */
	private static int number(String text) {
		return text.isBlank() ? 0 : Integer.parseInt(text.trim());
	}
}
