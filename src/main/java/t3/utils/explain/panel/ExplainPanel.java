/*
 * Panel that runs explain off the UI thread and shows the answer as a summary line and a key/value
 * tree. explain clears the view and starts a daemon thread. The thread hands the answer or the
 * error back through asyncExec, and show then fills the view. The query field names the latest
 * request, so a late answer for an earlier query is dropped.
 */
package t3.utils.explain.panel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.utils.execution.queries.ExecutedQuery;
import t3.utils.explain.ExplainMode;

/**
 * Runs MongoDB's explain command for a query and shows the plan: a summary line (the winning
 * plan's stages, documents returned and examined, time) and the whole answer as a tree.
 */
public class ExplainPanel extends Composite {

	private final Combo mode;
	private final Label summary;
	private final Tree tree;
	/**
	 * The query of the latest explain call; the Explain button reruns it with the verbosity now
	 * selected.
	 */
	private ExecutedQuery query;
	private Document result;

	public ExplainPanel(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));
		Composite bar = new Composite(this, SWT.NONE);
		bar.setLayout(new GridLayout(3, false));
		bar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		new Label(bar, SWT.NONE).setText("Verbosity:");
		mode = new Combo(bar, SWT.READ_ONLY);
		for (ExplainMode m : ExplainMode.values()) {
			mode.add(m.getVerbosity());
		}
		mode.select(0);
		Button refresh = new Button(bar, SWT.PUSH);
		refresh.setText("Explain");
		refresh.addListener(SWT.Selection, e -> {
			if (query != null) {
				// Combo index equals ExplainMode ordinal because the combo was filled from
				// values() in order.
				explain(query, ExplainMode.values()[mode.getSelectionIndex()]);
			}
		});
		summary = new Label(this, SWT.WRAP);
		summary.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		tree = new Tree(this, SWT.BORDER | SWT.FULL_SELECTION);
		tree.setHeaderVisible(true);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		TreeColumn key = new TreeColumn(tree, SWT.LEFT);
		key.setText("Key");
		key.setWidth(260);
		TreeColumn value = new TreeColumn(tree, SWT.LEFT);
		value.setText("Value");
		value.setWidth(420);
	}

	/** Explains the query in the background and shows the answer. */
	public void explain(ExecutedQuery query, ExplainMode explainMode) {
		this.query = query;
		mode.select(explainMode.ordinal());
		summary.setText("Explaining " + query.getCollectionName() + " ...");
		tree.removeAll();
		// The explain call blocks on the server, so it runs here and not on the UI thread.
		Thread thread = new Thread(() -> {
			Document answer = null;
			Exception error = null;
			try {
				answer = query.explain(explainMode);
			} catch (Exception e) {
				Logger.warn(e, "Explain failed");
				error = e;
			}
			// Copied into effectively final locals so the lambda below can capture them.
			Document shown = answer;
			Exception failure = error;
			// Both checks are needed: the panel may be disposed before the answer arrives, and
			// getDisplay on a disposed widget fails.
			if (!isDisposed()) {
				getDisplay().asyncExec(() -> {
					// this.query == query drops answers from explains that a newer call has
					// replaced.
					if (!isDisposed() && this.query == query) {
						show(shown, failure);
					}
				});
			}
		}, "SQL - Explain");
		thread.setDaemon(true);
		thread.start();
	}

	/** The last explain answer, or null. */
	public Document getResult() {
		return result;
	}

	public String getSummary() {
		return summary.getText();
	}

	private void show(Document answer, Exception error) {
		// On failure result becomes null, so getResult reflects only the last explain that
		// succeeded.
		result = answer;
		tree.removeAll();
		if (error != null) {
			summary.setText("Explain failed: " + error.getMessage());
		} else {
			summary.setText(summarize(answer));
			fill(null, answer);
			for (TreeItem item : tree.getItems()) {
				item.setExpanded(true);
			}
		}
		// A relayout makes the label's height follow the new summary text.
		layout(true, true);
	}

	/** "COLLSCAN > SORT > LIMIT; returned 2 of 5 documents examined in 1 ms". */
	public static String summarize(Document answer) {
		StringBuilder text = new StringBuilder();
		Document planner = answer.get("queryPlanner", Document.class);
		if (planner != null && planner.get("winningPlan") instanceof Document) {
			List<String> stages = new ArrayList<>();
			Object stage = planner.get("winningPlan");
			// Each stage feeds on its inputStage, and inserting at index 0 puts the innermost
			// stage first. Example: LIMIT → SORT → COLLSCAN gives "Plan: COLLSCAN > SORT > LIMIT".
			while (stage instanceof Document) {
				stages.add(0, String.valueOf(((Document) stage).get("stage")));
				stage = ((Document) stage).get("inputStage");
			}
			text.append("Plan: ").append(String.join(" > ", stages));
		}
		// An explained aggregation may answer with a "stages" list instead of a queryPlanner, and
		// only its length is shown.
		if (answer.get("stages") instanceof List) {
			text.append(text.length() > 0 ? "; " : "").append(((List<?>) answer.get("stages")).size()).append(" pipeline stages");
		}
		Document stats = answer.get("executionStats", Document.class);
		if (stats != null) {
			text.append("; returned ").append(stats.get("nReturned")).append(", documents examined ")
					.append(stats.get("totalDocsExamined")).append(", keys examined ").append(stats.get("totalKeysExamined"))
					.append(", ").append(stats.get("executionTimeMillis")).append(" ms");
		}
		// An answer with none of the known sections still gets a non-empty summary.
		return text.length() == 0 ? "Explained." : text.toString();
	}

	private void fill(TreeItem parent, Object value) {
		// Documents are Maps, so nested documents recurse through add. Scalars at top level add
		// nothing.
		if (value instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				add(parent, String.valueOf(e.getKey()), e.getValue());
			}
		} else if (value instanceof List) {
			int i = 0;
			for (Object element : (List<?>) value) {
				// List elements are keyed by position: [0], [1], ...
				add(parent, "[" + i++ + "]", element);
			}
		}
	}

	private void add(TreeItem parent, String key, Object value) {
		// A null parent means a top-level row of the tree.
		TreeItem item = parent == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
		item.setText(0, key);
		if (value instanceof Map || value instanceof List) {
			// Containers show a size, such as "{ 3 fields }" or "[ 2 ]", and expand into child
			// rows.
			item.setText(1, value instanceof Map ? "{ " + ((Map<?, ?>) value).size() + " fields }" : "[ " + ((List<?>) value).size() + " ]");
			fill(item, value);
		} else {
			item.setText(1, String.valueOf(value));
		}
	}
}
