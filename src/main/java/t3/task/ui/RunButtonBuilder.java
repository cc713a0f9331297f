/*
 * Holds a run label and a base style, then creates the tab's TaskToolBar with them and fixed
 * values for the remaining arguments.
 */
package t3.task.ui;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Builds a task tab's toolbar ({@link TaskToolBar}): load, save, save as, schedule and the run
 * button with the given label, all going through the tab's {@link TaskController}.
 */
public class RunButtonBuilder {

	/**
	 * The run button's label unless withLabel changes it.
	 */
	private String label = "Run";
	private int style = SWT.NONE;

	public RunButtonBuilder withLabel(String label) {
		this.label = label;
		return this;
	}

	/**
	 * Resets the base style to SWT.NONE.
	 */
	public RunButtonBuilder withDefaultStyle() {
		this.style = SWT.NONE;
		return this;
	}

	public TaskToolBar create(Composite parent, int extraStyle, TaskController controller) {
		// The builder's style is combined with the caller's extra style bits by OR.
		return new TaskToolBar(parent, style | extraStyle, controller, true, label, false, null, List.of(), List.of(), false, false);
	}
}
