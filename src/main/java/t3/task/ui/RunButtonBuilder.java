package t3.task.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Builds a task tab's toolbar ({@link TaskToolBar}): load, save, save as, schedule and the run
 * button with the given label, all going through the tab's {@link TaskController}.
 */
public class RunButtonBuilder {

	private String label = "Run";
	private String runSelectionLabel;
	private int style = SWT.NONE;
	private boolean includeLoad = true;
	private final List<ToolItemSpec> extraItems = new ArrayList<>();
	private final List<ToolItemSpec> extraCustomItems = new ArrayList<>();

	public RunButtonBuilder withLabel(String label) {
		this.label = label;
		return this;
	}

	/** Adds a "run selection" button with this label. */
	public RunButtonBuilder withRunSelection(String label) {
		this.runSelectionLabel = label;
		return this;
	}

	public RunButtonBuilder withDefaultStyle() {
		this.style = SWT.NONE;
		return this;
	}

	public RunButtonBuilder withoutLoad() {
		this.includeLoad = false;
		return this;
	}

	/** An item before the task buttons. */
	public RunButtonBuilder withItem(ToolItemSpec item) {
		extraItems.add(item);
		return this;
	}

	/** An item after the run buttons. */
	public RunButtonBuilder withCustomItem(ToolItemSpec item) {
		extraCustomItems.add(item);
		return this;
	}

	public TaskToolBar create(Composite parent, int extraStyle, TaskController controller) {
		return new TaskToolBar(parent, style | extraStyle, controller, includeLoad, label,
				runSelectionLabel != null, runSelectionLabel, extraItems, extraCustomItems, false, false);
	}
}
