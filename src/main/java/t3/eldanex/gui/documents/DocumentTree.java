/*
 * Shows a page of BSON documents in an SWT tree and builds nested rows only when they are
 * expanded. setDocuments replaces the page and makes one top row per document. Each row with
 * content gets a single empty placeholder child, so the expand arrow appears. The Expand listener
 * swaps that placeholder for real rows through fillChildren and child, which repeat the same
 * placeholder step one level down. Every row at any depth carries its owning document under "doc",
 * so selection and the open listeners always resolve to a whole document. shortText and typeName
 * format the value and type columns; GridFsView also uses shortText.
 */
package t3.eldanex.gui.documents;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.ObjectId;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A page of documents as a tree: one row per document, its fields below (sub-documents and
 * arrays open further). Key, value and type columns. Double-click or Enter on a row reports the
 * document it belongs to.
 */
public class DocumentTree extends Composite {
	/**
	 * Longest text shortText keeps before appending "..."; a 250-character value shows as its
	 * first 200 characters plus "...", 203 in all.
	 */
	private static final int MAX_TEXT = 200;
	private final Tree tree;
	/**
	 * The page shown, in row order, so top-level row i holds documents.get(i); getDocuments hands
	 * out this same list.
	 */
	private final List<Document> documents = new ArrayList<>();
	private final List<Consumer<Document>> openListeners = new ArrayList<>();
	/**
	 * Number in the first row's label; row i is labelled firstNumber + i.
	 */
	private int firstNumber = 1;

	public DocumentTree(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		tree = new Tree(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		column("Key", 220);
		column("Value", 420);
		column("Type", 110);
		// DefaultSelection is SWT's double-click or Enter event; it reports the document owning
		// the first selected row, even when that row is a nested field.
		tree.addListener(SWT.DefaultSelection, e -> {
			Document document = getSelectedDocument();
			if (document != null) {
				openListeners.forEach(l -> l.accept(document));
			}
		});
		// Child rows are created on expansion, so only the branches the user opens cost widgets.
		tree.addListener(SWT.Expand, e -> fillChildren((TreeItem) e.item));
	}

	private void column(String title, int width) {
		TreeColumn column = new TreeColumn(tree, SWT.LEFT);
		column.setText(title);
		column.setWidth(width);
	}

	public Tree getTree() {
		return tree;
	}

	/** Shows the documents; rows are numbered from firstNumber. */
	public void setDocuments(List<Document> docs, int firstNumber) {
		this.firstNumber = firstNumber;
		documents.clear();
		documents.addAll(docs);
		// Redraw is switched off during the rebuild and restored in finally, so a failure part way
		// never leaves the tree frozen.
		tree.setRedraw(false);
		try {
			// removeAll also drops the nested rows, so no row from the previous page keeps its
			// document.
			tree.removeAll();
			for (int i = 0; i < documents.size(); i++) {
				Document document = documents.get(i);
				TreeItem item = new TreeItem(tree, SWT.NONE);
				Object id = document.get("_id");
				// Example: with firstNumber 21, the third document (i = 2) is labelled "(23)"
				// followed by its shortened _id; a document without _id shows just "(23)".
				String key = "(" + (firstNumber + i) + ")" + (id == null ? "" : " " + shortText(id));
				item.setText(new String[] {key, shortText(document), "Document"});
				// Top rows keep the document both as plain data, which fillChildren falls back on,
				// and under "doc", which selection reads.
				item.setData(document);
				item.setData("doc", document);
				addPlaceholder(item, document);
			}
		} finally {
			tree.setRedraw(true);
		}
	}

	public void setDocuments(List<Document> docs) {
		setDocuments(docs, 1);
	}

	public List<Document> getDocuments() {
		return documents;
	}

	public int getFirstNumber() {
		return firstNumber;
	}

	/** The document of the (first) selected row, or null. */
	public Document getSelectedDocument() {
		TreeItem[] selection = tree.getSelection();
		// With several rows selected only the first counts.
		return selection.length == 0 ? null : (Document) selection[0].getData("doc");
	}

	/** Selects the row of the document at the index. */
	public void select(int index) {
		// index counts top-level rows only, that is, the document's position within the page;
		// out-of-range values are ignored.
		if (index >= 0 && index < tree.getItemCount()) {
			tree.setSelection(tree.getItem(index));
		}
	}

	public void addOpenListener(Consumer<Document> listener) {
		openListeners.add(listener);
	}

	/**
	 * A single empty child marks a non-empty Map (Documents included) or List as expandable; empty
	 * ones and scalars get no arrow.
	 */
	private static void addPlaceholder(TreeItem item, Object value) {
		if ((value instanceof Map && !((Map<?, ?>) value).isEmpty()) || (value instanceof List && !((List<?>) value).isEmpty())) {
			new TreeItem(item, SWT.NONE);
		}
	}

	private void fillChildren(TreeItem item) {
		// Goes on only when the sole child is the untouched placeholder, with no "value" data and
		// no text. Real child rows always have key text and a non-null "value", so a second
		// expansion returns here and rows are never built twice.
		if (item.getItemCount() != 1 || item.getItem(0).getData("value") != null || item.getItem(0).getText().length() > 0) {
			return;
		}
		item.getItem(0).dispose();
		// Nested rows keep their value under "value"; top rows only have plain data, which holds
		// the document.
		Object value = item.getData("value") != null ? item.getData("value") : item.getData();
		Document owner = (Document) item.getData("doc");
		if (value instanceof Map) {
			// Map entries come in the map's iteration order, which for a Document is field order.
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				child(item, String.valueOf(entry.getKey()), entry.getValue(), owner);
			}
		} else if (value instanceof List) {
			List<?> list = (List<?>) value;
			for (int i = 0; i < list.size(); i++) {
				// Array elements get keys "[0]", "[1]" and so on.
				child(item, "[" + i + "]", list.get(i), owner);
			}
		}
	}

	private static void child(TreeItem parent, String key, Object value, Document owner) {
		TreeItem item = new TreeItem(parent, SWT.NONE);
		item.setText(new String[] {key, shortText(value), typeName(value)});
		// A null value is stored as "" so that "value" is never null on a real row, which the
		// placeholder check in fillChildren relies on; the row text still reads "null" with type
		// "Null".
		item.setData("value", value == null ? "" : value);
		item.setData("doc", owner);
		addPlaceholder(item, value);
	}

	/** The value as the shell shows it, cut to one line of MAX_TEXT characters. */
	public static String shortText(Object value) {
		String text;
		if (value instanceof Document) {
			// Documents are written by the driver's JSON writer in shell mode.
			text = ((Document) value).toJson(JsonWriterSettings.builder().outputMode(JsonMode.SHELL).build());
		} else if (value instanceof Map || value instanceof List) {
			// Plain maps and lists are wrapped as field v of a one-field Document so the same
			// writer formats them, and then the wrapper is cut away. For {"v": [1, 2]}, the text
			// after the first colon, minus the closing brace and trimmed, is [1, 2].
			text = new Document("v", value).toJson(JsonWriterSettings.builder().outputMode(JsonMode.SHELL).build());
			text = text.substring(text.indexOf(':') + 1, text.length() - 1).trim();
		} else if (value instanceof String) {
			text = "\"" + value + "\"";
		} else if (value instanceof ObjectId) {
			text = "ObjectId(\"" + ((ObjectId) value).toHexString() + "\")";
		} else if (value instanceof Date) {
			// Dates print in the ISO-8601 UTC form of Instant.toString.
			text = "ISODate(\"" + ((Date) value).toInstant() + "\")";
		} else {
			text = String.valueOf(value);
		}
		// Newlines become spaces so the value fits on one row.
		text = text.replace('\n', ' ');
		return text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) + "..." : text;
	}

	/**
	 * Types not matched below fall back to the Java simple class name, so a Double shows as
	 * "Double" and an ObjectId as "ObjectId". Map is tested before the others, so Documents read
	 * "Document".
	 */
	public static String typeName(Object value) {
		if (value == null) {
			return "Null";
		} else if (value instanceof Map) {
			return "Document";
		} else if (value instanceof List) {
			return "Array";
		} else if (value instanceof Date) {
			return "Date";
		} else if (value instanceof Integer) {
			return "Int32";
		} else if (value instanceof Long) {
			return "Int64";
		}
		return value.getClass().getSimpleName();
	}
}
